package kd.mmc.pom.formplugin.mrocard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class MROSWSBatchCopyEditTest {
    private DynamicObject org;
    private DynamicObject srcProject;
    private DynamicObject tarProject;
    private DynamicObject cardUser;
    private DynamicObject sheet;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Client.record("bos_org", "number", "ORG01", "name", "维修中心");
        DynamicObject user = Client.record("bos_user", "number", "U01", "defaultorg", org.getPkValue());
        Client.login((Long) user.getPkValue(), (Long) org.getPkValue());
        srcProject = Client.record("bd_project", "number", "P-SRC");
        tarProject = Client.record("bd_project", "number", "P-TAR");
        cardUser = Client.record("pom_carduser", "number", "C01", "user", user.getPkValue());
        order("MO-1", srcProject, 1, "C", "A", "C");
        order("MO-2", tarProject, 0, "C", "B", "C");
        sheet = Store.newObject("pom_mrosws");
        sheet.set("billno", "SWS-1");
        sheet.set("sorderno", "MO-1");
        sheet.getDynamicObjectCollection("billentry").addNew();
        sheet.getDynamicObjectCollection("billentry").addNew();
        Store.save(sheet);
    }

    private DynamicObject order(String billno, DynamicObject project, int swsnum, String billstatus, String task, String plan) {
        DynamicObject order = Store.newObject("pom_mroorder");
        order.set("billno", billno);
        order.set("org", org);
        order.set("swsnum", swsnum);
        order.set("billstatus", billstatus);
        DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("project", project);
        row.set("taskstatus", task);
        row.set("planstatus", plan);
        Store.save(order);
        return order;
    }

    private Client form(String... pairs) {
        Client form = Client.open("pom_mroswsbatchcopy");
        form.set("srcproject", srcProject.getPkValue()).set("tarproject", tarProject.getPkValue());
        form.set("carduser", cardUser.getPkValue());
        for (int i = 0; i < pairs.length; i += 2) {
            int row = form.addRow("entryentity");
            form.set("srcmroorder", pairs[i], row).set("tarmroorder", pairs[i + 1], row);
        }
        return form;
    }

    @Test
    void batchCopyGivesEachTargetOrderACopyOfItsSourceSheet() {
        Client form = form("MO-1", "MO-2");
        form.click("btnbatchcopy");

        assertEquals(List.of("批量复制完成"), form.successes());
        Object id = form.get("tarmroswsid", 0);
        DynamicObject copy = Store.find("pom_mrosws", id);
        assertEquals(copy.getString("billno"), form.get("tarmrosws", 0));
        assertEquals("MO-2", copy.getString("sorderno"));
        assertEquals(org.getPkValue(), copy.getDynamicObject("org").getPkValue());
        assertEquals(cardUser.getPkValue(), copy.getDynamicObject("carduser").getPkValue());
        assertEquals(2, copy.getDynamicObjectCollection("billentry").size());
        assertNotEquals(sheet.getDynamicObjectCollection("billentry").get(0).getPkValue(),
                copy.getDynamicObjectCollection("billentry").get(0).getPkValue());
    }
}
