/*
 * Tests the pom_mftorder edit form through Client. They cover quantities typed on an initial bill,
 * pick and return pushes from component lists, row deletion with child orders, opening the child
 * expansion, and listing pick, return and split orders. Helpers store orders whose rows are given
 * as "producttype bizstatus planstatus" text, plus component lists, pick or return orders,
 * children and split orders linked to a row id. setUp clears Store and logs in to ORG01.
 */
package kd.mmc.pom.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class MftOrderEditTest {
    private DynamicObject org;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Client.record("bos_org", "number", "ORG01", "name", "一车间");
        DynamicObject user = Client.record("bos_user", "number", "U01", "name", "李四");
        Client.login((Long) user.getPkValue(), (Long) org.getPkValue());
    }

    /** A stored order; each row is "producttype bizstatus planstatus", e.g. "C A C" for a released main product. */
    private DynamicObject order(String billno, boolean init, String status, String... rows) {
        DynamicObject order = Store.newObject("pom_mftorder");
        order.set("billno", billno);
        order.set("org", org);
        order.set("isinitbill", init);
        order.set("billstatus", status);
        for (String row : rows) {
            // Parts are split on single spaces; a row text with fewer than three parts throws
            // ArrayIndexOutOfBoundsException.
            String[] s = row.split(" ");
            DynamicObject entry = order.getDynamicObjectCollection("treeentryentity").addNew();
            entry.set("producttype", s[0]);
            entry.set("bizstatus", s[1]);
            entry.set("planstatus", s[2]);
        }
        Store.save(order);
        return order;
    }

    private static Object rowId(DynamicObject order, int row) {
        return order.getDynamicObjectCollection("treeentryentity").get(row).getPkValue();
    }

    /** A component list of the order row with the given number of component rows. */
    private static DynamicObject stock(Object orderEntryId, int components) {
        DynamicObject stock = Store.newObject("pom_mftstock");
        stock.set("billno", "STK-" + orderEntryId);
        // The component list is tied to an order row only through orderentryid; no order id is
        // set.
        stock.set("orderentryid", orderEntryId);
        for (int i = 0; i < components; i++) {
            stock.getDynamicObjectCollection("stockentry").addNew();
        }
        Store.save(stock);
        return stock;
    }

    /** A pick or return order (by its bill type's form id) drawn from the component list. */
    private static DynamicObject proorder(String billformid, DynamicObject stock) {
        DynamicObject order = Store.newObject("im_mdc_mftproorder");
        // Every pick or return order is one im_mdc_mftproorder record with a new bill type. Only
        // that bill type's billformid tells pick from return.
        order.set("billtype", Client.record("bos_billtype", "billformid", billformid));
        order.getDynamicObjectCollection("billentry").addNew().set("mainbillid", stock.getPkValue());
        Store.save(order);
        return order;
    }

    private static DynamicObject childOf(DynamicObject order, int row) {
        DynamicObject child = Store.newObject("pom_mftorder");
        child.set("billno", "CHILD-" + row);
        DynamicObject entry = child.getDynamicObjectCollection("treeentryentity").addNew();
        // A row "has a child order" when some other order's row holds its order id and row id as
        // source.
        entry.set("srcorderid", order.getPkValue());
        entry.set("srcorderentryid", rowId(order, row));
        Store.save(child);
        return child;
    }

    private static BigDecimal dec(Object v) {
        // Going through toString lets ints, strings and BigDecimals be compared with compareTo,
        // which ignores scale.
        return new BigDecimal(v.toString());
    }

    @Test
    void initialBillWritesStockAndReportQuantitiesIntoFirstSelectedRow() {
        DynamicObject order = order("MO-1", true, "A", "C A C", "C A C", "C A C");
        Client bill = Client.open("pom_mftorder", order.getPkValue()).selectRows("treeentryentity", 1, 2);
        bill.set("entryquainwaqty", 8).set("entryunquainwaqty", "1").set("entryscrinwaqty", 1);
        assertEquals(0, dec(10).compareTo((BigDecimal) bill.get("entrystockqty")));
        assertEquals(0, dec(8).compareTo((BigDecimal) bill.get("quainwaqty", 1)));
        assertEquals(0, dec(10).compareTo((BigDecimal) bill.get("stockqty", 1)));

        bill.set("entryqualifiedqty", 5).set("entryacceptqty", 1).set("entryworkwasteqty", 1)
                .set("entrymtlcostqty", 1).set("entryreworkqty", 1).set("entryrepairqty", 1);
        assertEquals(0, dec(10).compareTo((BigDecimal) bill.get("entryrptqty")));
        assertEquals(0, dec(10).compareTo((BigDecimal) bill.get("entryreportqty")));
        assertEquals(0, dec(2).compareTo((BigDecimal) bill.get("entryscrapqty")));
        for (String[] f : new String[][] {{"qualifiedqty", "5"}, {"repairqty", "1"}, {"rptqty", "10"}, {"reportqty", "10"}, {"scrapqty", "2"}}) {
            assertEquals(0, dec(f[1]).compareTo((BigDecimal) bill.get(f[0], 1)), f[0]);
        }
        // Only the first selected row is written.
        for (int row : new int[] {0, 2}) {
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.get("stockqty", row)));
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.get("rptqty", row)));
        }
    }

    @Test
    void billNotInitialOrNotInStatusAOrWithoutSelectionWritesNothing() {
        // Each case is {isinitbill, billstatus, select marker}, with an empty marker meaning no
        // row selected. All three must leave row 0 at zero.
        String[][] cases = {{"false", "A", "0"}, {"true", "B", "0"}, {"true", "A", ""}};
        for (String[] c : cases) {
            DynamicObject order = order("MO-" + c[0] + c[1], Boolean.parseBoolean(c[0]), c[1], "C A C");
            Client bill = Client.open("pom_mftorder", order.getPkValue());
            if (!c[2].isEmpty()) {
                bill.selectRows("treeentryentity", 0);
            }
            bill.set("entryquainwaqty", 8).set("entryqualifiedqty", 5).set("entrymtlcostqty", 1);
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.get("stockqty", 0)), String.join(",", c));
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.get("rptqty", 0)), String.join(",", c));
            assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) bill.get("quainwaqty", 0)), String.join(",", c));
        }
    }

    @Test
    void pushPickOpensConvertFormWithComponentRows() {
        DynamicObject order = order("MO-1", false, "C", "C A C", "C A C");
        DynamicObject stock = stock(rowId(order, 1), 2);
        stock(rowId(order, 0), 1);
        Client bill = Client.open("pom_mftorder", order.getPkValue()).selectRows("treeentryentity", 1);
        bill.clickItem("tbmain", "pushpick");
        FormShowParameter shown = bill.shown();
        assertEquals("mft_botp_convertop", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals("mft_botp_convertop", bill.child().view().getFormShowParameter().getFormId());
        JSONObject param = JSON.parseObject((String) shown.getCustomParam("opparam"));
        assertEquals("pom_mftstock", param.getString("sourceEntityNumber"));
        assertEquals("im_mdc_mftproorder", param.getString("targetEntityNumber"));
        Set<Long> entryIds = param.getJSONArray("selectedRows").stream()
                .map(r -> ((JSONObject) r).getLong("entryPrimaryKeyValue")).collect(Collectors.toSet());
        Set<Object> expected = stock.getDynamicObjectCollection("stockentry").stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
        assertEquals(expected, entryIds);
        assertTrue(param.getJSONArray("selectedRows").stream().allMatch(r -> stock.getPkValue().equals(((JSONObject) r).getLong("primaryKeyValue"))));

        bill.clickItem("tbmain", "pushreturn");
        assertEquals("im_mdc_mftreturnorder", JSON.parseObject((String) bill.shown().getCustomParam("opparam")).getString("targetEntityNumber"));
    }

    @Test
    void pushPickRefusesMissingSelectionBadRowsAndRowsWithoutComponents() {
        // Row 0 is valid but its component list is empty. Row 1 is not a main product, and row 2
        // has wrong business and plan status. Row 3 is valid with no list at all.
        DynamicObject order = order("MO-7", false, "C", "C A C", "A A C", "C B A", "C A C");
        stock(rowId(order, 0), 0);
        Client bill = Client.open("pom_mftorder", order.getPkValue());
        bill.clickItem("tbmain", "pushpick");
        assertEquals(List.of("未选中分录"), bill.messages());

        bill.messages().clear();
        // One message collects every bad selected row by 1-based number and leaves out valid row
        // 1. No convert form opens.
        bill.selectRows("treeentryentity", 0, 1, 2).clickItem("tbmain", "pushreturn");
        assertEquals(1, bill.messages().size());
        String msg = bill.messages().get(0);
        assertTrue(msg.startsWith("生产工单领料失败。"), msg);
        assertTrue(msg.contains("生产工单：MO-7 第2行，产品类型不为主产品。"), msg);
        assertTrue(msg.contains("生产工单：MO-7 第3行，业务状态不为正常计划状态不为下达。"), msg);
        assertTrue(!msg.contains("第1行"), msg);
        assertNull(bill.shown());

        bill.messages().clear();
        // Both valid rows lack component rows to push, so a single message names the order and
        // nothing opens.
        bill.selectRows("treeentryentity", 0, 3).clickItem("tbmain", "pushpick");
        assertEquals(List.of("生产工单MO-7关联的组件清单不存在需要下推的数据。"), bill.messages());
        assertNull(bill.shown());
    }

    @Test
    void deleteRowsWithChildOrdersAsksFirstAndDeletesOnYes() {
        DynamicObject order = order("MO-1", false, "A", "C A C", "C A C", "C A C");
        childOf(order, 1);
        childOf(order, 2);
        Client bill = Client.open("pom_mftorder", order.getPkValue()).selectRows("treeentryentity", 0, 1, 2);
        bill.clickItem("tbmain", "deleteentry");
        assertEquals(List.of("生产工单第【2,3】行分录存在关联的下级工单，删除操作会同步删除下级所有工单。"), bill.confirms());
        assertEquals(3, bill.view().getModel().getEntryEntity("treeentryentity").size());

        bill.answer(MessageBoxResult.Yes);
        assertEquals(1, bill.confirms().size());
        assertEquals(0, bill.view().getModel().getEntryEntity("treeentryentity").size());
    }

    @Test
    void deleteRowsCancelledConfirmKeepsRowsAndRowsWithoutChildGoAtOnce() {
        DynamicObject order = order("MO-1", false, "A", "C A C", "C A C", "C A C");
        childOf(order, 0);
        Client bill = Client.open("pom_mftorder", order.getPkValue()).selectRows("treeentryentity", 0);
        // Cancel keeps all rows. Deleting the childless last row needs no confirm, so the count
        // stays 1 and the first two rows keep their order and seq.
        bill.clickItem("tbmain", "deleteentry").answer(MessageBoxResult.Cancel);
        assertEquals(3, bill.view().getModel().getEntryEntity("treeentryentity").size());

        bill.selectRows("treeentryentity", 2).clickItem("tbmain", "deleteentry");
        assertEquals(1, bill.confirms().size());
        List<DynamicObject> rows = bill.view().getModel().getEntryEntity("treeentryentity");
        assertEquals(List.of(rowId(order, 0), rowId(order, 1)), rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(2, rows.get(1).getInt("seq"));
    }

    @Test
    void genChildOrderOpensChildExpansionForSelectedRow() {
        DynamicObject order = order("MO-1", false, "C", "C A C", "C A C");
        Client bill = Client.open("pom_mftorder", order.getPkValue()).selectRows("treeentryentity", 1);
        bill.clickItem("tbmain", "genchildorder");
        FormShowParameter shown = bill.shown();
        assertEquals("pom_childexpend", shown.getFormId());
        assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
        assertEquals(rowId(order, 1), shown.getCustomParam("entryid"));
        assertEquals("genchildorder", shown.getCloseCallBack().getActionId());
        assertSame(bill.view().plugins().get(0), shown.getCloseCallBack().getPlugin());
    }

    @Test
    void genChildOrderNeedsSelectionAndSavedChangesWhenAsked() {
        DynamicObject order = order("MO-1", false, "A", "C A C");
        Client bill = Client.open("pom_mftorder", order.getPkValue());
        // Without a selection the operation fails with a tip before any form opens.
        assertTrue(!bill.operate("genchildorder").isSuccess());
        assertEquals(List.of("请选择要执行的数据。"), bill.tips());

        // checkDataChange in the page cache makes unsaved edits block the operation. The first run
        // has none and opens, and after entryreworkqty changes the second tip asks to save first.
        bill.view().getPageCache().put("checkDataChange", "true");
        bill.selectRows("treeentryentity", 0).operate("genchildorder");
        assertEquals("pom_childexpend", bill.shown().getFormId());
        // Clearing shownForms lets the null check below prove the blocked run opened nothing.
        bill.view().shownForms.clear();
        bill.set("entryreworkqty", 1);
        assertTrue(!bill.operate("genchildorder").isSuccess());
        assertEquals("检测到有更改内容，请保存后再进行操作。", bill.tips().get(1));
        assertNull(bill.shown());
    }

    @Test
    void viewPickOrdersOpensPickAndReturnOrdersOfTheRows() {
        DynamicObject order = order("MO-1", false, "C", "C A C", "C A C");
        DynamicObject stock0 = stock(rowId(order, 0), 1);
        DynamicObject stock1 = stock(rowId(order, 1), 1);
        DynamicObject pick = proorder("im_mdc_mftproorder", stock0);
        DynamicObject ret = proorder("im_mdc_mftreturnorder", stock1);
        proorder("im_mdc_other", stock1);
        Client bill = Client.open("pom_mftorder", order.getPkValue());
        bill.clickItem("tbmain", "viewmftprooder");
        FormShowParameter shown = bill.shown();
        assertEquals("pom_proorder", shown.getFormId());
        assertEquals(ShowType.MainNewTabPage, shown.getOpenStyle().getShowType());
        Map<String, Set<Long>> found = shown.getCustomParam("paramList");
        assertEquals(Set.of(pick.getPkValue()), found.get("im_mdc_mftproorder"));
        assertEquals(Set.of(ret.getPkValue()), found.get("im_mdc_mftreturnorder"));

        // Selecting row 1 alone leaves the pick set empty but present.
        bill.selectRows("treeentryentity", 1).clickItem("tbmain", "viewmftprooder");
        found = bill.shown().getCustomParam("paramList");
        assertEquals(Set.of(), found.get("im_mdc_mftproorder"));
        assertEquals(Set.of(ret.getPkValue()), found.get("im_mdc_mftreturnorder"));
    }

    @Test
    void viewPickOrdersTellsWhenNoComponentListOrNoPickOrder() {
        DynamicObject order = order("MO-1", false, "C", "C A C", "C A C");
        stock(rowId(order, 1), 1);
        Client bill = Client.open("pom_mftorder", order.getPkValue()).selectRows("treeentryentity", 0);
        bill.clickItem("tbmain", "viewmftprooder");
        bill.selectRows("treeentryentity", 1).clickItem("tbmain", "viewmftprooder");
        assertEquals(List.of("没有生产组件清单。", "没有下游领料单。"), bill.tips());
        assertNull(bill.shown());
    }

    @Test
    void viewSplitOrdersListsOrdersSplitFromSelectedRowsOfTheOrg() {
        DynamicObject order = order("MO-1", false, "C", "C A C", "C A C");
        DynamicObject otherOrg = Client.record("bos_org", "number", "ORG02");
        DynamicObject split = split(rowId(order, 1), org);
        split(rowId(order, 0), org);
        split(rowId(order, 1), otherOrg);
        Client bill = Client.open("pom_mftorder", order.getPkValue()).selectRows("treeentryentity", 1);
        bill.clickItem("tbmain", "viewsplitorder");
        assertEquals(ShowType.MainNewTabPage, bill.shown().getOpenStyle().getShowType());
        List<DynamicObject> listed = bill.child().rows();
        assertEquals(List.of(split.getPkValue()), listed.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    /**
     * Marks a new order as split from the given row through its row's splitentryid, in the given
     * org.
     */
    private static DynamicObject split(Object fromEntryId, DynamicObject org) {
        DynamicObject split = Store.newObject("pom_mftorder");
        split.set("billno", "SPLIT-" + fromEntryId);
        split.set("org", org);
        split.getDynamicObjectCollection("treeentryentity").addNew().set("splitentryid", fromEntryId);
        Store.save(split);
        return split;
    }
}
