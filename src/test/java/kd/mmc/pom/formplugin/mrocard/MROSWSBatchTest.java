/*
 * Tests the batch form for supplementary sheets: opening it from the sheet list, drawing orders
 * into it through a multi-select list, and clearing the chosen orders. Chosen orders are kept in
 * two text fields: ordernos with bill numbers and orderids with primary keys, each joined by ";"
 * in the same order. setUp logs a user into ORG01 and stores project PRJ01; batch() opens the form
 * with that org and project already set.
 */
package kd.mmc.pom.formplugin.mrocard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class MROSWSBatchTest {
    private DynamicObject org;
    private DynamicObject project;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Client.record("bos_org", "number", "ORG01");
        DynamicObject user = Client.record("bos_user", "number", "U01");
        Client.login((Long) user.getPkValue(), (Long) org.getPkValue());
        project = Client.record("pmpd_project", "number", "PRJ01");
    }

    /**
     * Stores an order with one tree row and returns its primary key; org, project, swsnum,
     * issuborder, billstatus and the row's task and business statuses are the fields the draw list
     * filters on.
     */
    private Object order(String billno, DynamicObject org, DynamicObject project, int swsnum, boolean sub,
            String billstatus, String taskstatus, String bizstatus) {
        DynamicObject order = Store.newObject("pom_mroorder");
        order.set("billno", billno);
        order.set("org", org);
        order.set("swsnum", swsnum);
        order.set("issuborder", sub);
        order.set("billstatus", billstatus);
        DynamicObject task = order.getDynamicObjectCollection("treeentryentity").addNew();
        task.set("project", project);
        task.set("taskstatus", taskstatus);
        task.set("bizstatus", bizstatus);
        Store.save(order);
        return order.getPkValue();
    }

    /**
     * Short form for an order of the setUp org and project that is audited ("C"), has no sheet and
     * is not a suborder, so only the two statuses vary.
     */
    private Object order(String billno, String taskstatus, String bizstatus) {
        return order(billno, org, project, 0, false, "C", taskstatus, bizstatus);
    }

    private Client batch() {
        Client batch = Client.open("pom_mroswsbatch");
        batch.set("org", org).set("project", project);
        return batch;
    }

    @Test
    void batchnewOpensTheBatchFormAsANewBill() {
        Client list = Client.openList("pom_mrosws");
        list.operate("batchnew");
        BillShowParameter shown = (BillShowParameter) list.view().shownForms.get(0);
        assertEquals("pom_mroswsbatch", shown.getFormId());
        assertNull(shown.getPkId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        // The opened bill starts with an empty ordernos.
        assertEquals("", list.child().get("ordernos"));
    }

    @Test
    void batchdrawOffersOnlyOpenOrdersOfTheOrgAndProjectAndPickingFillsNumbersAndIds() {
        Object a = order("MO-A", "A", "A");
        Object b = order("MO-B", "B", "B");
        Object d = order("MO-D", "D", "A");
        DynamicObject otherOrg = Client.record("bos_org", "number", "ORG02");
        DynamicObject otherProject = Client.record("pmpd_project", "number", "PRJ02");
        // Each X- order differs from an offered one in a single field: org, project, swsnum,
        // suborder flag, billstatus, task status or business status.
        order("X-ORG", otherOrg, project, 0, false, "C", "A", "A");
        order("X-PRJ", org, otherProject, 0, false, "C", "A", "A");
        order("X-SWS", org, project, 1, false, "C", "A", "A");
        order("X-SUB", org, project, 0, true, "C", "A", "A");
        order("X-UNAUDITED", org, project, 0, false, "B", "A", "A");
        order("X-TASK", "C", "A");
        order("X-BIZ", "A", "C");
        // X-SPLIT's first row has the right project but task "C", and its second row has open
        // statuses on another project; the test expects it left out because no single row matches
        // both.
        DynamicObject split = Store.find("pom_mroorder", order("X-SPLIT", "C", "A"));
        DynamicObject other = split.getDynamicObjectCollection("treeentryentity").addNew();
        other.set("project", otherProject);
        other.set("taskstatus", "A");
        other.set("bizstatus", "A");
        Store.save(split);

        Client batch = batch();
        batch.operate("batchdraw");
        Client list = batch.child();
        assertTrue(((ListShowParameter) list.view().getFormShowParameter()).isMultiSelect());
        Set<Object> offered = list.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        assertEquals(Set.of(a, b, d), offered);

        // Fields follow pick order, not creation order: picking MO-D then MO-A gives "MO-D;MO-A".
        list.pick(d, a);
        assertEquals("MO-D;MO-A", batch.get("ordernos"));
        assertEquals(d + ";" + a, batch.get("orderids"));
    }

    @Test
    void reopeningPreselectsHeldOrdersAndClosingWithoutPickKeepsFields() {
        Object a = order("MO-A", "A", "A");
        Object b = order("MO-B", "A", "A");
        Client batch = batch();
        batch.operate("batchdraw");
        batch.child().pick(a);

        batch.operate("batchdraw");
        Client list = batch.child();
        // Reopening the list preselects the orders already held in orderids.
        assertEquals(List.of(a), List.copyOf(list.selection()));
        // Closing without picking leaves both fields as they were.
        list.close();
        assertEquals("MO-A", batch.get("ordernos"));
        assertEquals(String.valueOf(a), batch.get("orderids"));

        batch.operate("batchdraw");
        // Picking MO-B keeps MO-A ahead of it in the fields.
        batch.child().pick(b);
        assertEquals("MO-A;MO-B", batch.get("ordernos"));
    }

    @Test
    void projectChangeAndGenerateClearTheChosenOrders() {
        Object a = order("MO-A", "A", "A");
        Client batch = batch();
        batch.operate("batchdraw");
        batch.child().pick(a);
        // Changing the project empties both fields.
        batch.set("project", Client.record("pmpd_project", "number", "PRJ02"));
        assertEquals("", batch.get("ordernos"));
        assertEquals("", batch.get("orderids"));

        batch.set("ordernos", "MO-A").set("orderids", String.valueOf(a));
        // The generate operation also empties both fields.
        batch.operate("generate");
        assertEquals("", batch.get("ordernos"));
        assertEquals("", batch.get("orderids"));
    }
}
