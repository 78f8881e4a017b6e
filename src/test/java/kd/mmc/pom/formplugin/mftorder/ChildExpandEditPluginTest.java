/*
 * Drives the pom_childexpend form through Client. Opened with a pom_mftorder row id, the form
 * shows the order and lists the row's component list expanded through BOMs into childexpand rows.
 * On btngen it saves child pom_mftorder and om_mftorder orders that point back by srcorderentryid.
 * setUp builds order MO-1 whose single row makes product P, plus a component list of that row with
 * rows A 20, B 10, C 5, a reworked A 5 and B 0. It also creates a BOM of A with child G, plan data
 * and two routes of A, and a pom_mftorder code rule.
 */
package kd.mmc.pom.formplugin.mftorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Client;
import kd.bos.standin.FormView;
import kd.bos.standin.Store;

class ChildExpandEditPluginTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 86400000L;
    /**
     * Used as both the row's expand-BOM time and planned finish time. The route versions at 10 and
     * 20 days lie before it, and the BOM version test sets dates one day either side.
     */
    private final Date finish = new Date(1_800_000_000_000L);
    private DynamicObject org;
    private DynamicObject pcs;
    private DynamicObject mftA;
    private DynamicObject mftB;
    private DynamicObject mftG;
    private DynamicObject tt;
    private DynamicObject bomA;
    private DynamicObject stock;
    /**
     * Id of MO-1's only row; it is the form's entryid parameter and the srcorderentryid that
     * generated children carry.
     */
    private long entryId;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Client.record("bos_org", "number", "ORG1");
        Client.login((Long) Client.record("bos_user", "number", "U1").getPkValue(), (Long) org.getPkValue());
        pcs = Client.record("bd_measureunits", "number", "PCS", "precision", 2);
        DynamicObject box = Client.record("bd_measureunits", "number", "BOX", "precision", 2);
        // PCS to BOX with numerator 1 and denominator 10. A's production unit is BOX, and the
        // child order for A's 20 PCS demand gets qty 2 (20 / 10).
        Client.record("bd_measureunitconv", "srcunit", pcs, "desunit", box, "numerator", 1, "denominator", 10);
        mftA = mft("A", "10030", box);
        mftB = mft("B", "10050", pcs);
        DynamicObject mftC = mft("C", "10040", pcs);
        mftG = mft("G", "10020", pcs);
        tt = types("pom_mftorder", "P");
        types("om_mftorder", "O");
        bomA = bom(mftA, null, mftG);
        DynamicObject org2 = Client.record("bos_org", "number", "ORG2");
        Client.record("bos_org_inwardrel", "org", org, "inwardorg", org2);
        // Yield 90 and lead time 2 for A's master material in ORG1. They show up as the child's
        // estscrapqty 0.2, that is 2 × (100 − 90)%, and a begin time two days before finish.
        Client.record("mpdm_materialplan", "material", mftA.get("masterid"), "createorg", org, "yield", 90, "leadtime", 2);
        route(mftA, 10);
        // Two routes of A; the child order is expected to take this one, whose version takes
        // effect at day 20 rather than day 10.
        DynamicObject newer = route(mftA, 20);
        // Code rule for pom_mftorder numbers: prefix MO-C and length 4 give MO-C0001, MO-C0002 and
        // so on.
        Client.record("bos_coderule", "bizobject", "pom_mftorder", "prefix", "MO-C", "length", 4);

        DynamicObject order = Store.newObject("pom_mftorder");
        order.set("billno", "MO-1");
        order.set("org", org);
        order.set("transactiontype", tt);
        DynamicObject row = order.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("material", mft("P", "10030", pcs));
        row.set("expendbomtime", finish);
        row.set("planfinishtime", finish);
        row.set("tracknumber", "T-1");
        row.set("planstatus", "C");
        row.set("taskstatus", "B");
        row.set("bizstatus", "A");
        Store.save(order);
        entryId = order.getDynamicObjectCollection("treeentryentity").get(0).getLong("id");
        stock = Store.newObject("pom_mftstock");
        stock.set("orderid", order.getPkValue());
        stock.set("orderentryid", entryId);
        stockEntry(mftA, 20, false);
        stockEntry(mftB, 10, false);
        stockEntry(mftC, 5, false);
        stockEntry(mftA, 5, true);
        stockEntry(mftB, 0, false);
        Store.save(stock);
        assertTrue(newer.getPkValue() != null);
    }

    private DynamicObject mft(String number, String attr, DynamicObject unit) {
        DynamicObject material = Client.record("bd_material", "number", number, "baseunit", pcs);
        return Client.record("bd_materialmftinfo", "number", "M" + number, "masterid", material, "createorg", org,
                "materialattr", attr, "ismainproduct", true, "mftunit", unit);
    }

    /** Default bill type, business type (bill type parameter) and transaction type of an order entity. */
    private DynamicObject types(String entity, String kind) {
        DynamicObject billType = Client.record("bos_billtype", "number", "BT-" + kind, "billformid", entity, "isdefault", true);
        DynamicObject bizType = Client.record("bd_biztype", "number", "BZ-" + kind);
        Client.record("bd_billtypeparameter", "billformid", entity, "billtype", billType, "biztype", bizType, "isdefault", true);
        // The transaction type is found through the business type and carries ordertype kind. The
        // row-type test relies on a row picking the one whose ordertype matches P or O.
        return Client.record("mpdm_transactproduct", "number", "TT-" + kind, "biztype", bizType, "ordertype", kind,
                "createorg", org, "isdefault", true);
    }

    /** A BOM of the material: two of each child per unit. */
    private DynamicObject bom(DynamicObject mft, DynamicObject configuredCode, DynamicObject... children) {
        DynamicObject bom = Store.newObject("pdm_mftbom");
        bom.set("material", mft);
        bom.set("createorg", org);
        bom.set("configuredcode", configuredCode);
        // The entry rows are built in a separate collection, each with its own id, and set on the
        // BOM as a whole before saving.
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("pdm_mftbom.entry", true), bom);
        for (DynamicObject child : children) {
            DynamicObject r = rows.addNew();
            r.set("id", DB.genGlobalLongId());
            r.set("entrymaterial", child);
            r.set("entryunit", pcs);
            r.set("entryqtytype", "A");
            // Quantity per unit is numerator / denominator = 2 / 1, hence every doubling in
            // expansion: A 20 gives G 40, and G 40 gives H 80.
            r.set("entryqtynumerator", new BigDecimal(2));
            r.set("entryqtydenominator", BigDecimal.ONE);
            // The 10 scrap rate only shows when the transaction type considers loss: H's 80
            // becomes 80 / (1 − 10%) = 88.888…, stored as 88.89.
            r.set("entryscraprate", new BigDecimal(10));
            r.set("entryfixscrap", BigDecimal.ZERO);
        }
        bom.set("entry", rows);
        Store.save(bom);
        return bom;
    }

    private DynamicObject route(DynamicObject mft, int day) {
        return Client.record("pdm_route", "material", mft, "createorg", org,
                "version", Client.record("pdm_routeversion", "effectivedate", new Date(day * DAY)));
    }

    /**
     * Demand and standard quantity are equal, in PCS, at a use ratio of 100. The rework flag
     * separates the fourth row from the first.
     */
    private void stockEntry(DynamicObject mft, int demand, boolean rework) {
        DynamicObject r = stock.getDynamicObjectCollection("stockentry").addNew();
        r.set("materialid", mft);
        r.set("materielmasterid", mft.get("masterid"));
        r.set("materialunitid", pcs);
        r.set("demandqty", demand);
        r.set("standqty", demand);
        r.set("useratio", 100);
        r.set("rework", rework);
    }

    /**
     * entryid may be null; withoutEntryTheGridStaysEmpty opens the form that way.
     */
    private Client open(Object entryid) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pom_childexpend");
        parameter.setCustomParam("entryid", entryid);
        return new Client(FormView.open(parameter, null));
    }

    /**
     * Reference fields are reduced to their number and other fields to a string, so levels read as
     * "1" and material rows as MA, MB.
     */
    private static List<String> rows(Client form, String field) {
        return form.view().getModel().getEntryEntity("childexpand").stream()
                .map(r -> r.get(field) instanceof DynamicObject ? r.getDynamicObject(field).getString("number") : r.getString(field))
                .collect(Collectors.toList());
    }

    /**
     * Child orders are found by the parent row id stored on their rows, not by any link on MO-1
     * itself.
     */
    private static List<DynamicObject> children(String entity, long entryId) {
        return Store.query(entity, new QFilter("treeentryentity.srcorderentryid", "=", entryId));
    }

    /**
     * Only MA, MB and MG appear. C needs showout, and the zero-demand B row adds nothing. Were the
     * reworked A row added into A, G would need 2 × 25 = 50 rather than 40. Row 0 (MA) gets
     * gentype B and the pom_mftorder types, row 1 (MB) gets C and the om_mftorder types, and G is
     * listed but not selected.
     */
    @Test
    void openingFillsTheOrderAndTheRowsFromTheComponentList() {
        Client form = open(entryId);
        assertEquals("MO-1", form.get("billno"));
        assertEquals("下达/下达/正常/无", form.get("orderstatus"));
        assertEquals(entryId, ((DynamicObject) form.get("orderentry")).getPkValue());
        assertEquals("TT-P", ((DynamicObject) form.get("transactiontype")).getString("number"));
        assertEquals("MP", ((DynamicObject) form.get("product")).getString("number"));
        assertEquals(finish, form.get("expendbomtime"));
        assertEquals(List.of("MA", "MB", "MG"), rows(form, "materialmftinfo"));
        assertEquals(List.of("1", "1", "2"), rows(form, "level"));
        assertEquals(List.of("true", "true", "false"), rows(form, "isselected"));
        assertEquals(List.of("B", "C", "A"), rows(form, "gentype"));
        assertEquals(List.of("BT-P", "BT-O"), rows(form, "billtype").subList(0, 2));
        assertEquals(List.of("TT-P", "TT-O"), rows(form, "ctransactiontype").subList(0, 2));
        assertEquals(0, new BigDecimal(40).compareTo((BigDecimal) form.get("cbaseqty", 2)));
        assertEquals(0, new BigDecimal(40).compareTo((BigDecimal) form.get("reqqty", 2)));
    }

    @Test
    void withoutEntryTheGridStaysEmpty() {
        assertTrue(open(null).view().getModel().getEntryEntity("childexpand").isEmpty());
    }

    @Test
    void reexpandRebuildsTheRowsWithPurchasedPartsWhenShown() {
        Client form = open(entryId);
        // showout must be set before btoreexpand; the rebuilt grid then includes C's row in
        // material order.
        form.set("showout", true).click("btoreexpand");
        assertEquals(List.of("MA", "MB", "MC", "MG"), rows(form, "materialmftinfo"));
    }

    @Test
    void changingGenerationBillOrBusinessTypeRefillsTheRow() {
        Client form = open(entryId);
        // Gentype A clears all three type fields of the row, and switching back to B refills the
        // default transaction type.
        form.set("gentype", "A", 1);
        assertNull(form.get("billtype", 1));
        assertNull(form.get("biztype", 1));
        assertNull(form.get("ctransactiontype", 1));
        form.set("gentype", "B", 1);
        assertEquals("TT-P", ((DynamicObject) form.get("ctransactiontype", 1)).getString("number"));
        // The X types add a second default transaction type TT-XP with ordertype P. Choosing bill
        // type BT-X must yield BZ-X and TT-XP, not TT-X whose ordertype is X.
        DynamicObject bizX = types("pom_mftorder", "X").getDynamicObject("biztype");
        Client.record("mpdm_transactproduct", "number", "TT-XP", "biztype", bizX, "ordertype", "P", "createorg", org, "isdefault", true);
        form.set("billtype", Store.query("bos_billtype", new QFilter("number", "=", "BT-X")).get(0).getPkValue(), 1);
        assertEquals("BZ-X", ((DynamicObject) form.get("biztype", 1)).getString("number"));
        assertEquals("TT-XP", ((DynamicObject) form.get("ctransactiontype", 1)).getString("number"));
        form.set("biztype", tt.get("biztype"), 1);
        assertEquals("TT-P", ((DynamicObject) form.get("ctransactiontype", 1)).getString("number"));
    }

    @Test
    void f7ListsTheTypesOfTheRowAndAsksForWhatIsMissing() {
        Client form = open(entryId);
        // Row 1 (gentype C) is offered only the om_mftorder types, and row 0 the pom_mftorder
        // business type.
        assertEquals(List.of("BT-O"), form.f7("billtype", 1).rows().stream().map(b -> b.getString("number")).collect(Collectors.toList()));
        assertEquals("BZ-P", form.f7("biztype", 0).rows().get(0).getString("number"));
        assertEquals(List.of("TT-O"), form.f7("ctransactiontype", 1).rows().stream().map(b -> b.getString("number")).collect(Collectors.toList()));
        // Clearing the row's bill type blocks both dependent lookups, and clearing the header org
        // blocks the transaction type lookup. Each block adds one tip in this order.
        form.set("billtype", null, 1);
        assertNull(form.f7("biztype", 1));
        assertNull(form.f7("ctransactiontype", 1));
        form.set("org", null);
        assertNull(form.f7("ctransactiontype", 0));
        assertEquals(List.of("请先选择单据类型信息。", "请先选择业务类型信息。", "生产组织为空，请检查生产工单数据。"), form.tips());
    }

    @Test
    void genchildorderSavesOneOrderPerSelectedRowAndReplacesEarlierOnes() {
        Client form = open(entryId);
        form.click("btngen");
        form.click("btngen");
        List<DynamicObject> made = children("pom_mftorder", entryId);
        assertEquals(1, made.size());
        DynamicObject child = made.get(0);
        assertEquals("MO-C0002", child.getString("billno"));
        assertEquals("TT-P", child.getDynamicObject("transactiontype").getString("number"));
        DynamicObject row = child.getDynamicObjectCollection("treeentryentity").get(0);
        assertEquals("MA", row.getDynamicObject("material").getString("number"));
        assertEquals("C", row.getString("producttype"));
        assertEquals(0, new BigDecimal(2).compareTo(row.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal("0.2").compareTo(row.getBigDecimal("estscrapqty")));
        assertEquals(finish.getTime() - 2 * DAY, row.getDate("planbegintime").getTime());
        assertEquals("ORG2", row.getDynamicObject("inwardept").getString("number"));
        assertEquals(bomA.getPkValue(), row.getDynamicObject("bomid").getPkValue());
        assertEquals(20 * DAY, row.getDate("processroute.version.effectivedate").getTime());
        assertEquals("T-1", row.getString("tracknumber"));
        List<DynamicObject> outsourced = children("om_mftorder", entryId);
        assertEquals(1, outsourced.size());
        assertTrue(outsourced.get(0).getString("billno").startsWith("CHILD_"));
    }

    @Test
    void genchildorderNeedsASelectedMainProductRow() {
        Client form = open(entryId);
        // Row 1 is pointed at B after B loses its main-product flag, so generation stops with a
        // row-numbered message. Deselecting rows 0 and 1 then leaves no selected row at all.
        mftB.set("ismainproduct", false);
        Store.save(mftB);
        form.set("materialmftinfo", mftB.getPkValue(), 1);
        form.click("btngen");
        form.set("isselected", false, 0).set("isselected", false, 1).click("btngen");
        assertEquals(List.of("子项物料第2行，物料生产信息【B】未勾选【可主产品】。\n生成失败", "未选择需要生成的子项"), form.tips());
        assertTrue(children("pom_mftorder", entryId).isEmpty());
    }

    @Test
    void aFailedSaveKeepsNoChildOrder() {
        // MO-C0001 is already taken, so the first generated number clashes. The exception carries
        // the save message, and no child stays stored.
        Client.record("pom_mftorder", "billno", "MO-C0001");
        KDBizException e = assertThrows(KDBizException.class, () -> open(entryId).click("btngen"));
        assertEquals("生成下级工单操作失败:单据编号MO-C0001已存在。", e.getMessage());
        assertTrue(children("pom_mftorder", entryId).isEmpty());
    }

    @Test
    void aFailedRegenerationKeepsTheEarlierChildOrders() {
        Client form = open(entryId);
        form.click("btngen");
        // The first run stored MO-C0001, and this record blocks the second run's MO-C0002. The
        // failed run must not remove the earlier child.
        Client.record("pom_mftorder", "billno", "MO-C0002");
        assertThrows(KDBizException.class, () -> form.click("btngen"));
        assertEquals(List.of("MO-C0001"), children("pom_mftorder", entryId).stream().map(o -> o.getString("billno"))
                .collect(Collectors.toList()));
    }

    @Test
    void withoutDefaultBusinessTypeTheRowsGenerateWithoutTransactionType() {
        // Without any pom_mftorder bill type parameter the default business type can't be found,
        // so row 0 opens and generates with no transaction type.
        Store.query("bd_billtypeparameter", new QFilter("billformid", "=", "pom_mftorder"))
                .forEach(p -> Store.delete("bd_billtypeparameter", p.getPkValue()));
        Client form = open(entryId);
        assertNull(form.get("ctransactiontype", 0));
        form.click("btngen");
        assertNull(children("pom_mftorder", entryId).get(0).get("transactiontype"));
    }

    @Test
    void expansionGoesDownTheLevelsAndAddsTheLossTheTransactionTypeAsksFor() {
        DynamicObject mftH = mft("H", "10030", pcs);
        bom(mftG, null, mftH);
        tt.set("isconsiderloss", true);
        Store.save(tt);
        Client.record("mpdm_materialplan", "material", mftH.get("masterid"), "createorg", org, "wastagerateformula", "A");
        Client form = open(entryId);
        assertEquals(List.of("MA", "MB", "MG", "MH"), rows(form, "materialmftinfo"));
        assertEquals(List.of("1", "1", "2", "3"), rows(form, "level"));
        assertEquals("MG", rows(form, "parentmaterial").get(3));
        assertEquals(0, new BigDecimal(40).compareTo((BigDecimal) form.get("reqqty", 2)));
        assertEquals(0, new BigDecimal(80).compareTo((BigDecimal) form.get("cbaseqty", 3)));
        assertEquals(new BigDecimal("88.89"), form.get("reqqty", 3));
    }

    @Test
    void aConfiguredBomIsExpandedOnItsOwnPathOnlyWhenTransactionTypeAndMaterialSaySo() {
        DynamicObject code = Client.record("bd_configuredcode", "number", "CFG1");
        bom(mftA, code, mft("K", "10030", pcs));
        DynamicObject material = mftA.getDynamicObject("masterid");
        material.set("isuseconfigbom", true);
        Store.save(material);
        stock.getDynamicObjectCollection("stockentry").get(0).set("entryconfiguredcode", code);
        stock.getDynamicObjectCollection("stockentry").get(0).set("materielmasterid", material);
        Store.save(stock);
        // Before ischksuperbom is set, the configured BOM is ignored and the plain BOM of A gives
        // MG at level 2.
        assertEquals(List.of("1", "1", "2"), rows(open(entryId), "level"));
        tt.set("ischksuperbom", true);
        Store.save(tt);
        Client form = open(entryId);
        assertEquals(List.of("MA", "MB", "MK"), rows(form, "materialmftinfo"));
        // With both flags and the row's configured code, A expands through the CFG1 BOM to K. K
        // has an empty level and MA as parent.
        assertEquals(List.of("1", "1", ""), rows(form, "level"));
        assertEquals("MA", rows(form, "parentmaterial").get(2));
    }

    @Test
    void theRowsBomVersionIsUsedOnlyWithinItsDates() {
        // The version spans one day before to one day after finish. The order row's bomid and the
        // stock row's bomreversion both point at it, so H replaces G.
        DynamicObject version = Client.record("pdm_bomversion", "effectdate", new Date(finish.getTime() - DAY),
                "invaliddate", new Date(finish.getTime() + DAY));
        DynamicObject bomV = bom(mftA, null, mft("H", "10030", pcs));
        bomV.set("version", version);
        bomV.set("type", Client.record("pdm_bomtype", "number", "T"));
        Store.save(bomV);
        DynamicObject order = Store.query("pom_mftorder").get(0);
        order.getDynamicObjectCollection("treeentryentity").get(0).set("bomid", bomV);
        Store.save(order);
        stock.getDynamicObjectCollection("stockentry").get(0).set("bomreversion", version);
        Store.save(stock);
        assertEquals(List.of("MA", "MB", "MH"), rows(open(entryId), "materialmftinfo"));
        // Moving invaliddate to 1 ms before finish puts finish outside the version, and expansion
        // falls back to bomA and G.
        version.set("invaliddate", new Date(finish.getTime() - 1));
        Store.save(version);
        assertEquals(List.of("MA", "MB", "MG"), rows(open(entryId), "materialmftinfo"));
    }
}
