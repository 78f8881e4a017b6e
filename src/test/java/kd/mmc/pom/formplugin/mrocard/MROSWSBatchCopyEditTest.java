/*
 * Tests the batch-copy form, which takes rows pairing a source maintenance order with a target
 * order and gives each target a copy of the source order's supplementary sheet. setUp stores an
 * org, a logged-in user with that default org, source and target projects and a card user. It also
 * stores order MO-1 on the source project with swsnum 1 and order MO-2 on the target project with
 * swsnum 0. Sheet SWS-1 of MO-1 has two entry rows. form() fills the header and one entry row per
 * pair. Tests then click copy, pickers, the sheet link, import or the org field, and check tips,
 * stored sheets and row values.
 */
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
        srcProject = Client.record("pmpd_project", "number", "P-SRC");
        tarProject = Client.record("pmpd_project", "number", "P-TAR");
        cardUser = Client.record("pom_carduser", "number", "C01", "user", user.getPkValue());
        // MO-1 (swsnum 1) and MO-2 (swsnum 0) are the one pair the tests treat as valid. The
        // import logs report MO-1 as a target that already has a sheet and MO-2 as a source with
        // none, so swapping them fails.
        order("MO-1", srcProject, 1, "C", "A", "C");
        order("MO-2", tarProject, 0, "C", "B", "C");
        // The sheet refers to its order only through the bill number in sorderno.
        sheet = Store.newObject("pom_mrosws");
        sheet.set("billno", "SWS-1");
        sheet.set("sorderno", "MO-1");
        // Two entry rows, so the copy's row count and fresh row keys can be checked.
        sheet.getDynamicObjectCollection("billentry").addNew();
        sheet.getDynamicObjectCollection("billentry").addNew();
        Store.save(sheet);
    }

    /**
     * Stores an order in the setUp org with one tree row carrying project, task status and plan
     * status. In the picker test, billstatus "C" with task "A" or "B" and plan "C" is accepted.
     * Billstatus "B", task "C", "D" or "G", or plan "A" are refused.
     */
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

    /**
     * Arguments are read two at a time, source then target, each pair into a new entryentity row,
     * so the count must be even; form() with none leaves the entry empty.
     */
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
        // Row 0's tarmroswsid holds the new sheet's primary key and tarmrosws its bill number; the
        // copy is loaded by that key to compare its fields.
        Object id = form.get("tarmroswsid", 0);
        DynamicObject copy = Store.find("pom_mrosws", id);
        assertEquals(copy.getString("billno"), form.get("tarmrosws", 0));
        assertEquals("MO-2", copy.getString("sorderno"));
        assertEquals(org.getPkValue(), copy.getDynamicObject("org").getPkValue());
        assertEquals(cardUser.getPkValue(), copy.getDynamicObject("carduser").getPkValue());
        assertEquals(2, copy.getDynamicObjectCollection("billentry").size());
        // The copy's entry rows are new objects: the first row's key differs from the source
        // sheet's first row.
        assertNotEquals(sheet.getDynamicObjectCollection("billentry").get(0).getPkValue(),
                copy.getDynamicObjectCollection("billentry").get(0).getPkValue());
    }

    @Test
    void batchCopyIsRefusedWithoutRowsOrWithARowMissingAnOrder() {
        Client empty = form();
        empty.click("btnbatchcopy");
        assertEquals(List.of("请录入“检修工单对照关系”。"), empty.tips());

        // Row 2 has an empty target, so the whole batch is refused before any copy: the store
        // still holds only SWS-1 although row 1 is valid.
        Client form = form("MO-1", "MO-2", "MO-1", "");
        form.click("btnbatchcopy");
        assertEquals(List.of("检修工单对照关系第2行源检修工单或目标检修工单不允许为空。"), form.tips());
        assertTrue(form.successes().isEmpty());
        assertEquals(1, Store.query("pom_mrosws").size());
    }

    @Test
    void aFailedPushShowsItsTipAndChangesNoRow() {
        Client form = form("MO-1", "MO-2");
        // Setting MO-2 to billstatus "B" after the form is filled makes the push from order to
        // sheet fail its rule condition. The tip names the target order and ends in a newline.
        DynamicObject target = Store.query("pom_mroorder", new kd.bos.orm.query.QFilter("billno", "=", "MO-2")).get(0);
        target.set("billstatus", "B");
        Store.save(target);
        form.click("btnbatchcopy");

        assertEquals(List.of("下推补充工作单失败:MO-2源单不满足转换规则的条件。\n"), form.tips());
        // The failed row's sheet number is left as an empty string.
        assertEquals("", form.get("tarmrosws", 0));
        assertTrue(form.successes().isEmpty());
        assertEquals(1, Store.query("pom_mrosws").size());
    }

    @Test
    void aFailedSaveShowsItsReasonAndStoresNoSheet() {
        // A first successful copy gives a second stored sheet, whose number is read back to
        // predict the next one.
        form("MO-1", "MO-2").click("btnbatchcopy");
        String last = Store.query("pom_mrosws").get(1).getString("billno");
        // The number is expected to be "MROSWS-" plus six digits; substring(7) drops the
        // seven-character prefix, so MROSWS-000004 would give MROSWS-000005.
        String next = String.format("MROSWS-%06d", Long.parseLong(last.substring(7)) + 1);
        DynamicObject taken = Store.newObject("pom_mrosws");
        taken.set("billno", next);
        // Storing a sheet under the predicted number first makes the next copy's save collide with
        // it.
        Store.save(taken);
        order("MO-3", tarProject, 0, "C", "B", "C");
        Client form = form("MO-1", "MO-3");
        form.click("btnbatchcopy");

        // The duplicate-number reason appears twice after the prefix, each time ending in a
        // newline.
        assertEquals(List.of("保存补充工作单失败:单据编号" + next + "已存在。\n单据编号" + next + "已存在。\n"), form.tips());
        assertEquals("", form.get("tarmrosws", 0));
        assertTrue(form.successes().isEmpty());
        // Three sheets remain: SWS-1, the first copy and the one that took the number; the failed
        // save adds none.
        assertEquals(3, Store.query("pom_mrosws").size());
    }

    @Test
    void theNewSheetNumberOpensTheSheetInViewMode() {
        Client form = form("MO-1", "MO-2");
        form.click("btnbatchcopy");
        // Clicking the new sheet number in row 0 opens that sheet as a bill in view mode.
        form.clickLink("entryentity", "tarmrosws", 0);

        BillShowParameter shown = (BillShowParameter) form.view().shownForms.get(0);
        assertEquals("pom_mrosws", shown.getFormId());
        assertEquals(form.get("tarmroswsid", 0), shown.getPkId());
        assertEquals(OperationStatus.VIEW, shown.getStatus());
        assertEquals("MO-2", form.child().get("sorderno"));
    }

    @Test
    void openingFillsTheDefaultOrg() {
        // A freshly opened form takes its org from the logged-in user's defaultorg.
        assertEquals(org.getPkValue(), ((DynamicObject) Client.open("pom_mroswsbatchcopy").get("org")).getPkValue());
    }

    @Test
    void orgF7ListsGrantedOrgsAndCardUserF7ListsSealHoldersWhenAuthorised() {
        DynamicObject other = Client.record("bos_org", "number", "ORG02");
        Client.record("bos_org", "number", "ORG03");
        // The card user's user, who is also the logged-in user, gets this item on pom_mrosws in
        // ORG02 only. ORG01 gets a different item and ORG03 none, so the org picker lists ORG02
        // alone.
        Client.record("perm_grant", "user", cardUser.get("user"), "org", other.getPkValue(), "entitynum", "pom_mrosws",
                "permitem", "47156aff000000ac");
        Client.record("perm_grant", "user", cardUser.get("user"), "org", org.getPkValue(), "entitynum", "pom_mrosws",
                "permitem", "other");
        Client form = form();
        assertEquals(List.of("ORG02"), numbers(form.f7("org").rows()));

        // C02 refers to user id 42, which has no user record here.
        Client.record("pom_carduser", "number", "C02", "user", 42L);
        // Without an org parameter, every card user is listed.
        assertEquals(List.of("C01", "C02"), numbers(form.f7("carduser").rows()));
        // Once ORG01's parameter sets sealauth, only card users whose user holds a seal of type
        // "NRC" are listed: C02's user has one, C01's user only "OTHER".
        Client.record("pom_mroparameter", "org", org.getPkValue(), "sealauth", true);
        Client.record("pom_seal", "user", 42L, "sealtype", "NRC");
        Client.record("pom_seal", "user", cardUser.get("user"), "sealtype", "OTHER");
        assertEquals(List.of("C02"), numbers(form.f7("carduser").rows()));
    }

    private static List<String> numbers(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void orderPickersNeedOrgAndProjectThenListEligibleOrdersIntoTheCurrentRow() {
        Client form = Client.open("pom_mroswsbatchcopy");
        form.addRow("entryentity");
        // With org cleared, the source cell gives the org tip. With org set, both cells give the
        // project tips, so three tips appear and no picker opens.
        form.set("org", null);
        form.clickCell("srcmroorder", 0);
        form.set("org", org.getPkValue());
        form.clickCell("srcmroorder", 0).clickCell("tarmroorder", 0);
        assertEquals(List.of("请先录入生产组织。", "请先填写“源项目号”。", "请先填写“目标项目号”。"), form.tips());
        assertTrue(form.view().shownForms.isEmpty());

        // Eligibility cases: MO-3 is on the source project but has swsnum 0; MO-4 to MO-7 are on
        // the target project but differ from MO-2 in billstatus, task status or plan status.
        order("MO-3", srcProject, 0, "C", "A", "C");
        order("MO-4", tarProject, 0, "B", "A", "C");
        order("MO-5", tarProject, 0, "C", "C", "C");
        order("MO-6", tarProject, 0, "C", "D", "A");
        order("MO-7", tarProject, 0, "C", "G", "C");
        form.set("srcproject", srcProject.getPkValue()).set("tarproject", tarProject.getPkValue());
        form.addRow("entryentity");
        // Row 1 already holds MO-7 as target, so the picks below must land in row 0, the row whose
        // cell was clicked.
        form.set("tarmroorder", "MO-7", 1);
        form.clickCell("srcmroorder", 0);
        Client sources = form.child();
        // Only MO-1 is offered as source; MO-3 shares the project but has swsnum 0.
        assertEquals(List.of("MO-1"), billnos(sources.rows()));
        sources.pick(sources.rows().get(0).getPkValue());
        form.clickCell("tarmroorder", 0);
        // Of MO-2 and MO-4 to MO-7, only MO-2 is offered as target.
        assertEquals(List.of("MO-2"), billnos(form.child().rows()));
        form.child().pick(form.child().rows().get(0).getPkValue());
        // Picking writes the bill number into the clicked row, not its primary key.
        assertEquals("MO-1", form.get("srcmroorder", 0));
        assertEquals("MO-2", form.get("tarmroorder", 0));
    }

    private static List<String> billnos(List<DynamicObject> rows) {
        return rows.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void importIsRefusedWithOneTipNamingAllThatIsMissing() {
        Client form = Client.open("pom_mroswsbatchcopy");
        form.set("org", null);
        form.importEntry("entryentity", List.of(Map.of("srcmroorder", "MO-1", "tarmroorder", "MO-2")));
        // Import joins all three missing-header messages into one tip, unlike the cell clicks,
        // which give separate tips, and imports no row.
        assertEquals(List.of("请先录入生产组织。请先填写“源项目号”。请先填写“目标项目号”。"), form.tips());
        assertTrue(form.view().getModel().getEntryEntity("entryentity").isEmpty());
    }

    @Test
    void importDropsAndLogsEachFailingRowWithAllItsMessages() {
        // MO-3 is a valid target moved to ORG02, so only its org check fails.
        DynamicObject other = Client.record("bos_org", "number", "ORG02");
        DynamicObject elsewhere = order("MO-3", tarProject, 0, "C", "A", "C");
        elsewhere.set("org", other);
        Store.save(elsewhere);
        // MO-4 is on the source project with swsnum 2, billstatus "A", task "C", plan "A" and
        // order type "外委", so it fails every target check at once.
        DynamicObject bad = order("MO-4", srcProject, 2, "A", "C", "A");
        bad.set("mroordertypeid", Client.record("fmm_mroordertype", "id", 1568897944227163136L, "name", "外委"));
        Store.save(bad);
        Client form = form();
        form.importEntry("entryentity", List.of(
                Map.of("srcmroorder", "MO-1", "tarmroorder", "MO-2"),
                Map.of("srcmroorder", "MO-9", "tarmroorder", "MO-4"),
                Map.of("srcmroorder", "MO-2", "tarmroorder", "MO-1"),
                Map.of("srcmroorder", "MO-1", "tarmroorder", "MO-3"),
                Map.of("srcmroorder", "MO-1", "tarmroorder", "MO-3")));

        // Only the first row, MO-1 to MO-2, is kept; failing rows are logged by their 1-based
        // position in the import, 2 to 5.
        assertEquals(1, form.view().getModel().getEntryEntity("entryentity").size());
        assertEquals("MO-2", form.get("tarmroorder", 0));
        Map<Integer, List<String>> logs = form.importLog().getLogs();
        assertEquals(List.of(2, 3, 4, 5), List.copyOf(logs.keySet()));
        // All messages of one row are joined into a single string; an unknown source gets one
        // message while every failed target check is listed.
        assertEquals(List.of("“源检修工单”MO-9在系统中不存在，请检查。"
                + "“目标检修工单”MO-4单据状态不为已审核，请检查。"
                + "“目标检修工单”MO-4与“目标项目号”P-TAR不匹配，请检查。"
                + "“目标检修工单”MO-4已存在补卡单，请检查。"
                + "“目标检修工单”MO-4检修工单类型为外委，不允许创建补卡单，请检查。"
                + "“目标检修工单”MO-4的任务状态不是计划、下达、完工、，请检查。"
                + "“目标检修工单”MO-4的排产状态不是已排产，请检查。"), logs.get(2));
        assertEquals(List.of("“源检修工单”MO-2与“源项目号”P-SRC不匹配，请检查。"
                + "“源检修工单”MO-2不存在补卡单，请检查。"
                + "“目标检修工单”MO-1与“目标项目号”P-TAR不匹配，请检查。"
                + "“目标检修工单”MO-1已存在补卡单，请检查。"), logs.get(3));
        // Row 5 repeats row 4's target, so it gets the duplicate message before the org message;
        // row 4's log is not asserted.
        assertEquals(List.of("“目标检修工单”MO-3数据重复，请检查。“目标检修工单”MO-3在生产组织中不存在，请检查。"), logs.get(5));
        assertEquals(4, form.importLog().getFailed());
    }

    @Test
    void changingOrgAsksThenClearsOrRestoresAndProjectAndTargetChangesClearTheirColumns() {
        DynamicObject other = Client.record("bos_org", "number", "ORG02");
        Client form = form("MO-1", "MO-2");
        // Row 0 is given a sheet number and id so the project change below can be seen to clear
        // them.
        form.set("tarmrosws", "SWS-9", 0).set("tarmroswsid", 9L, 0);
        form.set("org", other.getPkValue());
        assertEquals(List.of("切换组织将会清空页面信息，是否继续?"), form.confirms());
        // Answering No restores ORG01 and keeps the entry row.
        form.answer(MessageBoxResult.No);
        assertEquals(org.getPkValue(), ((DynamicObject) form.get("org")).getPkValue());
        assertEquals(1, form.view().getModel().getEntryEntity("entryentity").size());

        // Changing the target project clears the target order, sheet number and sheet id (to 0)
        // but keeps the source order.
        form.set("tarproject", srcProject.getPkValue());
        assertEquals("", form.get("tarmroorder", 0));
        assertEquals("", form.get("tarmrosws", 0));
        assertEquals(0L, form.get("tarmroswsid", 0));
        assertEquals("MO-1", form.get("srcmroorder", 0));

        // Answering Yes keeps the new org and clears both projects and all entry rows.
        form.set("org", other.getPkValue());
        form.answer(MessageBoxResult.Yes);
        assertEquals(other.getPkValue(), ((DynamicObject) form.get("org")).getPkValue());
        assertNull(form.get("srcproject"));
        assertNull(form.get("tarproject"));
        assertTrue(form.view().getModel().getEntryEntity("entryentity").isEmpty());
    }
}
