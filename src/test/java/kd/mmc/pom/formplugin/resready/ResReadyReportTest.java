/*
 * Drives the resource-readiness report through Client: the query's project, order, restype and
 * text filters over pom_resreadyrecord lines, the folding of line statuses up to order and task
 * statuses by the org's levels, the two summary lists and their drill-down into the detail, the
 * linked filter pickers, message push and opening from the message centre. setUp empties Store and
 * creates one org, a logged-in user, two customers and one project for each, and lines() adds the
 * shared fixture on top. Each test opens its own report through report() or Client.openReport.
 */
package kd.mmc.pom.formplugin.resready;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.standin.Client;
import kd.bos.standin.Store;
import kd.mmc.pom.common.resready.util.ResReadyBussinessUtil;

class ResReadyReportTest {
    /**
     * Made fresh in setUp before each test; p1 belongs to c1 and p2 to c2, which the
     * customer-to-project linking in the filter tests relies on.
     */
    private DynamicObject org;
    private DynamicObject user;
    private DynamicObject c1;
    private DynamicObject c2;
    private DynamicObject p1;
    private DynamicObject p2;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Client.record("bos_org", "number", "ORG01");
        user = Client.record("bos_user", "number", "U01");
        Client.login((Long) user.getPkValue(), (Long) org.getPkValue());
        c1 = Client.record("bd_customer", "number", "C1", "name", "航空一");
        c2 = Client.record("bd_customer", "number", "C2", "name", "航空二");
        p1 = Client.record("pmpd_project", "number", "P1", "name", "A320 C检", "customer", c1);
        p2 = Client.record("pmpd_project", "number", "P2", "name", "B737 A检", "customer", c2);
    }

    /** A readiness record of the org: one order resource line with its status. */
    private void line(DynamicObject project, String order, String task, String restype, String status, Object... more) {
        // The status goes into both the restype and the material status fields, and every line
        // starts with majorflag 0 and the same execondition, so only the pairs in more make lines
        // differ on those.
        DynamicObject r = Client.record("pom_resreadyrecord", "org", org, "projectnumber", project, "checkebill", order,
                "projecttask", task, "mrocard", order + "-" + task, "restype", restype, "readystatusrestype", status,
                "readystatusmaterial", status, "execondition", "停机", "majorflag", "0");
        // more holds field name and value pairs read two at a time; an odd count would run past
        // the end of the array.
        for (int i = 0; i < more.length; i += 2) {
            r.set((String) more[i], more[i + 1]);
        }
        // The pairs are set after the record was made, so it is saved again to keep them.
        Store.save(r);
    }

    private Client report() {
        // Opens with an empty parameter map, so no filter comes prefilled.
        return Client.openReport("pom_resready", new HashMap<>());
    }

    private static List<String> col(Client report, String list, String key) {
        return report.reportRows(list).stream().map(r -> r.getString(key)).collect(Collectors.toList());
    }

    private static Set<String> ids(Object value) {
        // Multi-select filter values are collections of rows whose fbasedataid_id holds the picked
        // key, read as text so they compare with getString("id").
        return ((DynamicObjectCollection) value).stream().map(r -> r.getString("fbasedataid_id")).collect(Collectors.toSet());
    }

    /** Lines of p1: O1 (T1, T2) and O2 (T1), a manpower line, and lines the query must leave out. */
    private void lines() {
        // The only line with a remark and a businessangle, which the text filters pick out below.
        line(p1, "O1", "T1", "0", "A", "remark", "左发动机", "businessangle", "1");
        line(p1, "O1", "T2", "0", "C");
        line(p1, "O1", "T1", "2", "B");
        // The only line with majorflag 1.
        line(p1, "O2", "T1", "0", "B", "majorflag", "1");
        line(p1, "O2", "T1", "0", "D");
        line(p1, "O2", "T1", "1", "A");
        // O3 is on p2, and the next record belongs to another org; neither may show up in p1's
        // queries.
        line(p2, "O3", "T3", "0", "A");
        Client.record("pom_resreadyrecord", "org", Client.record("bos_org", "number", "ORG02"), "projectnumber", p1,
                "checkebill", "O9", "restype", "0", "readystatusrestype", "A");
    }

    @Test
    void queryListsTheOrgsRowsOfTheChosenProjects() {
        lines();
        Client report = report().set("dimenradiogroup", "0").query();
        // Without a chosen project the query returns no rows, even with lines stored.
        assertTrue(report.reportRows("reportlistap").isEmpty());

        report.set("projectfilter", new Object[] {p1.getPkValue()}).query();
        // The six p1 lines of ORG01 come back, the restype 1 line included, while p2's O3 and
        // ORG02's O9 do not.
        assertEquals(Arrays.asList("O1", "O1", "O1", "O2", "O2", "O2"), col(report, "reportlistap", "checkebill"));
        assertEquals("P1", report.reportRows("reportlistap").get(0).getDynamicObject("projectnumber").getString("number"));

        // Orders are split on ';' and restypes given as a comma-wrapped list; O3 still drops out
        // as it is on p2, and of O2 only its two restype 0 lines remain.
        report.set("mroorderfilters", "O2;O3").set("restypefilter", ",0,").query();
        assertEquals(Arrays.asList("O2", "O2"), col(report, "reportlistap", "checkebill"));
    }

    @Test
    void filtersNarrowTheRows() {
        lines();
        Client report = report().set("dimenradiogroup", "0").set("projectfilter", new Object[] {p1.getPkValue()});
        // The remark filter matches part of a remark: 发动机 finds 左发动机.
        report.set("remarkfilters", "发动机").query();
        assertEquals(Arrays.asList("O1-T1"), col(report, "reportlistap", "mrocard"));
        // Each filter is cleared with an empty string before the next is set, so each check sees
        // one filter.
        report.set("remarkfilters", "").set("majorsignfilter", "1").query();
        assertEquals(Arrays.asList("O2-T1"), col(report, "reportlistap", "mrocard"));
        report.set("majorsignfilter", "").set("businessanglefilter", "1").query();
        assertEquals(Arrays.asList("O1-T1"), col(report, "reportlistap", "mrocard"));
        DynamicObject t2 = Client.record("pmts_task", "number", "T2", "name", "T2", "projectnum", p1);
        // The line stores the task as the text T2 while the filter holds a pmts_task key, so the
        // match goes through that task, whose number and name are both T2.
        report.set("businessanglefilter", "").set("projecttaskfilter", new Object[] {t2.getPkValue()}).query();
        assertEquals(Arrays.asList("O1-T2"), col(report, "reportlistap", "mrocard"));
    }

    @Test
    void orderAndTaskStatusesFoldThroughTheLevelsAndTheTaskFilterNeedsTheTaskDimension() {
        lines();
        Client report = report().set("dimenradiogroup", "0").set("projectfilter", new Object[] {p1.getPkValue()}).query();
        // O1: A, C, B -> C; O2: B, D (manpower A left out) -> D; T1: A, B, B, D -> D; T2: C
        assertEquals(Arrays.asList("C", "C", "C", "D", "D", "D"), col(report, "reportlistap", "readystatusmroorder"));
        // Rows run O1-T1, O1-T2, O1-T1 (restype 2), then the three O2-T1 lines; every row gets its
        // task's folded status, the manpower line as well.
        assertEquals(Arrays.asList("D", "C", "D", "D", "D", "D"), col(report, "reportlistap", "readystatusprotask"));
        // In the order dimension (0) the task status column is hidden.
        assertTrue(report.hidden("reportlistap", "readystatusprotask"));

        report.set("statusprotaskfilter", "C").query();
        // The task status filter has no effect in dimension 0: all six rows remain although only
        // T2 folds to C.
        assertEquals(6, report.reportRows("reportlistap").size());
        report.set("dimenradiogroup", "1").query();
        // In dimension 1 the same filter leaves just T2's line, and the column shows.
        assertEquals(Arrays.asList("O1-T2"), col(report, "reportlistap", "mrocard"));
        assertFalse(report.hidden("reportlistap", "readystatusprotask"));

        // stored levels of the org: A is the highest
        Client.record("pom_resreadylevel", "org", org, "status", "A", "level", 9);
        Client.record("pom_resreadylevel", "org", org, "status", "C", "level", 2);
        // Still in dimension 1; with A now above C and B unlisted, O1 (A, C, B) folds to A and its
        // three rows match, while O2 has no A among its counted lines.
        report.set("statusprotaskfilter", "").set("statusmroorderfilter", "A").query();
        assertEquals(Arrays.asList("O1", "O1", "O1"), col(report, "reportlistap", "checkebill"));
    }

    @Test
    void levelRules() {
        // No levels are stored for the org yet, so these calls run on the map getLeveMap returns
        // without them.
        Map<String, Integer> levels = ResReadyBussinessUtil.getLeveMap((Long) org.getPkValue());
        // Without stored levels the later letter wins in these cases: A with C gives C, C with B
        // gives C; an empty or null side yields the other status.
        assertEquals("C", ResReadyBussinessUtil.getLevelToStatus("A", "C", levels));
        assertEquals("C", ResReadyBussinessUtil.getLevelToStatus("C", "B", levels));
        assertEquals("B", ResReadyBussinessUtil.getLevelToStatus("", "B", levels));
        assertEquals("B", ResReadyBussinessUtil.getLevelToStatus("B", null, levels));
        Client.record("pom_resreadylevel", "org", org, "status", "B", "level", 7);
        levels = ResReadyBussinessUtil.getLeveMap((Long) org.getPkValue());
        // Once the org stores a level, the map holds only the stored entries, not a merge with the
        // four-entry map that getLeveMap(-1L) still returns.
        assertEquals(Map.of("B", 7), levels);
        // X has no level in the map, and the known B is returned.
        assertEquals("B", ResReadyBussinessUtil.getLevelToStatus("B", "X", levels));
        assertEquals(4, ResReadyBussinessUtil.getLeveMap(-1L).size());
    }

    @Test
    void summaryListsFillAfterTheQuery() {
        lines();
        // O4's only line has restype 1, and neither summary list gets a row for it.
        line(p1, "O4", "T4", "1", "C");
        Client report = report().set("dimenradiogroup", "0").set("projectfilter", new Object[] {p1.getPkValue()}).query();
        for (String list : new String[] {"reportlistapsum", "reportlistapequipsum"}) {
            List<DynamicObject> rows = report.reportRows(list);
            assertEquals(Arrays.asList("O1", "O2"), col(report, list, "checkebillsum"));
            assertEquals("C", rows.get(0).getString("materialstatussum"));
            // O1's tool status B comes from its restype 2 line.
            assertEquals("B", rows.get(0).getString("toolstatussum"));
            assertEquals("B", rows.get(1).getString("materialstatussum"));
            assertEquals("P1", rows.get(0).getDynamicObject("equipprojectnumbersum").getString("number"));
            // The execondition column shows in the order dimension.
            assertFalse(report.hidden(list, "execonditionsum"));
        }

        report.set("dimenradiogroup", "1").query();
        List<DynamicObject> rows = report.reportRows("reportlistapsum");
        // In dimension 1 the summary rows are per task, T1 then T2, and T4 gets none.
        assertEquals(Arrays.asList("T1", "T2"), col(report, "reportlistapsum", "projecttasksum"));
        // A task row lists its orders and cards joined by the full-width ；, in no fixed order, so
        // they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("O1", "O2")),
                new HashSet<>(Arrays.asList(rows.get(0).getString("checkebillsum").split("；"))));
        assertEquals(new HashSet<>(Arrays.asList("O1-T1", "O2-T1")),
                new HashSet<>(Arrays.asList(rows.get(0).getString("mrocardsum").split("；"))));
        assertEquals("B", rows.get(0).getString("materialstatussum"));
        assertTrue(report.hidden("reportlistapsum", "execonditionsum"));
        assertTrue(report.hidden("reportlistapsum", "majorflagsum"));
    }

    @Test
    void aFailingSummaryShowsItsMessage() {
        // A null restype is what makes the summary fail here.
        line(p1, "O1", "T1", null, "A");
        Client report = report().set("projectfilter", new Object[] {p1.getPkValue()}).query();
        // The detail still returns the line; the summary failure leaves its list empty and is
        // reported as an error message instead of ending the query.
        assertEquals(1, report.reportRows("reportlistap").size());
        assertTrue(report.reportRows("reportlistapsum").isEmpty());
        assertTrue(report.errors().contains("资源就绪明细表汇总信息查询失败，请联系系统管理员"));
    }

    @Test
    void doubleClickingSummaryRowsDrillsIntoTheDetail() {
        lines();
        line(p1, "O4", "T4", "1", "C");
        Client report = report().set("dimenradiogroup", "0").set("projectfilter", new Object[] {p1.getPkValue()}).query();
        // Row 1 of the order summary is O2, so the detail narrows to O2's three lines, the restype
        // 1 one included.
        report.doubleClick("reportlistapsum", 1);
        assertEquals(Arrays.asList("O2", "O2", "O2"), col(report, "reportlistap", "checkebill"));

        report.doubleClick("reportlistapequipsum", 0);
        // Drilling from the equipment summary is expected to leave only O2's restype 1 line.
        assertEquals(Arrays.asList("O2"), col(report, "reportlistap", "checkebill"));
        assertEquals(Arrays.asList("1"), col(report, "reportlistap", "restype"));

        // Drill-downs do not change the filters: a new query brings back all seven lines, O4's
        // included.
        report.query();
        assertEquals(7, report.reportRows("reportlistap").size());

        // Row 1 of the task summary is T2, whose only line is O1-T2.
        report.set("dimenradiogroup", "1").query().doubleClick("reportlistapsum", 1);
        assertEquals(Arrays.asList("O1-T2"), col(report, "reportlistap", "mrocard"));
        // A double-click with no row given leaves the narrowed detail as it was.
        report.doubleClick("reportlistapsum");
        assertEquals(Arrays.asList("O1-T2"), col(report, "reportlistap", "mrocard"));
        report.query();
        assertEquals(7, report.reportRows("reportlistap").size());
    }

    @Test
    void filterPanelKeepsCustomersProjectsOrdersAndTasksTogether() {
        DynamicObject t1 = Client.record("pmts_task", "number", "T1", "name", "T1", "projectnum", p1);
        Client.record("pmts_task", "number", "T3", "name", "T3", "projectnum", p2);
        Client report = report().set("customerfilters", new Object[] {c1.getPkValue()});
        // The customer filter narrows the project picker to that customer's projects, here only
        // p1.
        assertEquals(Arrays.asList(p1.getPkValue()),
                report.f7("projectfilter").rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));

        report.set("projectfilter", new Object[] {p1.getPkValue()}).set("mroorderfilters", "O1")
                .set("projecttaskfilter", new Object[] {t1.getPkValue()});
        // The task picker offers only tasks of the chosen projects, so T3 of p2 is left out.
        assertEquals(Arrays.asList(t1.getPkValue()),
                report.f7("projecttaskfilter").rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Setting the same customer again keeps the project, which still belongs to it.
        report.set("customerfilters", new Object[] {c1.getPkValue()});
        assertEquals(1, ids(report.get("projectfilter")).size());
        // Switching to c2 drops p1, which is not c2's, and with it the order text and task choices
        // that hung on that project.
        report.set("customerfilters", new Object[] {c2.getPkValue()});
        assertTrue(ids(report.get("projectfilter")).isEmpty());
        assertEquals("", report.get("mroorderfilters"));
        assertTrue(ids(report.get("projecttaskfilter")).isEmpty());
    }

    @Test
    void taskPickerAndOrderPickerNeedProjects() {
        Client report = report();
        // With no project chosen the task picker does not open.
        assertNull(report.f7("projecttaskfilter"));
        report.click("mroorderfilters");
        // One tip comes from the refused task picker and one from the order field click, and no
        // order picker opens.
        assertEquals(Arrays.asList("请先选择项目。", "请先选择项目。"), report.tips());
        assertNull(report.child());
    }

    @Test
    void pickedOrdersFillTheOrderField() {
        // Only MO1 and MO2 are on p1 with status C; MO3 has status A and MO4 is on p2, so the
        // picker leaves them out.
        Object o1 = order("MO1", p1, "C");
        Object o2 = order("MO2", p1, "C");
        order("MO3", p1, "A");
        order("MO4", p2, "C");
        Client report = report().set("projectfilter", new Object[] {p1.getPkValue()}).click("mroorderfilters");
        Client orders = report.child();
        assertEquals(Arrays.asList(o1, o2), orders.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        orders.pick(o1, o2);
        // Picked orders are joined with ';', the separator the query splits the order filter on.
        assertEquals("MO1;MO2", report.get("mroorderfilters"));
    }

    private Object order(String billno, DynamicObject project, String status) {
        // The project is set on a treeentryentity row, not on the header, so the order is built
        // row by row and saved here.
        DynamicObject order = Store.newObject("pom_mroorder");
        order.set("billno", billno);
        order.set("billstatus", status);
        order.getDynamicObjectCollection("treeentryentity").addNew().set("project", project);
        Store.save(order);
        return order.getPkValue();
    }

    @Test
    void pushOpensTheSendFormWithTheFilters() {
        DynamicObject item = Client.record("perm_permitem", "number", "PUSHMSG");
        // The grant names the report's own entity and the PUSHMSG item for this user and org.
        Client.record("perm_grant", "user", user.getPkValue(), "org", org.getPkValue(), "entitynum", "pom_resready",
                "permitem", item.getPkValue());
        Client report = report().set("projectfilter", new Object[] {p1.getPkValue()}).set("remarkfilters", "发动机");
        // No query runs first; the set filters are enough to open the send form.
        report.clickItem("toolbarap", "messagepush");
        FormShowParameter shown = report.view().shownForms.get(0);
        assertEquals("pom_ressendmsg_from", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        Map<?, ?> params = shown.getCustomParam("queryParams");
        // Only the filters that were set travel in queryParams, keyed by their field names.
        assertEquals(Set.of("projectfilter", "remarkfilters"), params.keySet());
        assertTrue(report.errors().isEmpty());
    }

    @Test
    void pushNeedsFiltersAndThePermission() {
        Client report = report();
        report.clickItem("toolbarap", "messagepush");
        // With no filter set the push stops at this error, and no permission message follows.
        assertEquals(Arrays.asList("请先设置查询条件并执行查询操作。"), report.errors());

        String denied = "无“资源就绪明细表”的“推送”权限，请联系管理员。";
        // Setting only the dimension counts as a condition, so this push reaches the permission
        // check and is denied.
        report.set("dimenradiogroup", "0").clickItem("toolbarap", "messagepush");
        DynamicObject item = Client.record("perm_permitem", "number", "PUSHMSG");
        Client.record("perm_grant", "user", user.getPkValue(), "org", org.getPkValue(), "entitynum", "pom_mroorder",
                "permitem", item.getPkValue());
        // A grant on pom_mroorder does not cover the report, so this push is denied as well.
        report.clickItem("toolbarap", "messagepush");
        assertEquals(Arrays.asList(denied, denied), report.errors().subList(1, 3));
        assertTrue(report.view().shownForms.isEmpty());
    }

    @Test
    void openedFromTheMessageCentreTheFiltersComeFilled() {
        lines();
        DynamicObject t1 = Client.record("pmts_task", "number", "T1", "name", "T1", "projectnum", p1);
        Map<String, Object> params = new HashMap<>();
        params.put("param1", "FromMsgCenter");
        // Ids come in as text, several joined by commas.
        params.put("customerIds", c1.getString("id"));
        params.put("projectIds", p1.getString("id") + "," + p2.getString("id"));
        // Order numbers arrive comma-separated and show up joined with ';' in the order field.
        params.put("mroorderIds", "O1,O2");
        params.put("projectTaskIds", t1.getString("id"));
        params.put("maj", "0");
        params.put("reo", "C");
        params.put("orderOrProject", "1");
        Client report = Client.openReport("pom_resready", params);
        assertEquals(Set.of(c1.getString("id")), ids(report.get("customerfilters")));
        // Both projects stay, although p2 belongs to c2.
        assertEquals(Set.of(p1.getString("id"), p2.getString("id")), ids(report.get("projectfilter")));
        assertEquals("O1;O2", report.get("mroorderfilters"));
        assertEquals(Set.of(t1.getString("id")), ids(report.get("projecttaskfilter")));
        assertEquals("0", report.get("majorsignfilter"));
        assertEquals("1", report.get("dimenradiogroup"));
        report.query();
        // Task t1, majorflag 0 and reo C leave O1's two T1 lines: O2's majorflag 0 lines on T1
        // drop out because O2 folds to D while O1 folds to C, so reo acts on the order status.
        assertEquals(Arrays.asList("O1-T1", "O1-T1"), col(report, "reportlistap", "mrocard"));
    }
}
