/*
 * Drives the full MRO order form through Client and Store. It checks a new order's defaults and
 * the F7 filters on entry fields such as WBS, tasks, units, zones, areas, work cards and control
 * numbers. It also checks the confirm and undo flow when project or customer change under a work
 * card, ATA formatting per doc type and customer, and the save, submit, copy and new operations.
 * setUp empties Store and builds an org, a logged-in user, a three-level type tree under A320, a
 * part modelled at its bottom, a customer and a project.
 */
package kd.mmc.pom.formplugin.mroorder;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class MROOrderEditTest {
    Object org, top, mtc, customer, project;

    /**
     * Creates a record through Client and returns only its primary key, the form most setters and
     * picks take.
     */
    static Object rec(String entity, Object... kv) {
        return Client.record(entity, kv).getPkValue();
    }

    /**
     * Turns a field value into numbers for assertions: a multi-select collection gives its
     * fbasedataid numbers, a single record its number, and null stays null.
     */
    static Object no(Object value) {
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(r -> r.getString("fbasedataid.number")).collect(Collectors.toList());
        }
        return value == null ? null : ((DynamicObject) value).getString("number");
    }

    /**
     * Lists the numbers of the rows an F7 list shows, in row order.
     */
    static List<String> no(Client list) {
        return list.rows().stream().map(o -> o.getString("number")).collect(Collectors.toList());
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        org = rec("bos_org");
        Client.login((Long) rec("bos_user"), (Long) org);
        top = rec("mpdm_mrtypeconfig", "number", "A320");
        // The nested rec runs first, so the tree is A320, an unnamed middle level, then A320-214;
        // the part's model sits two levels below top.
        Object model = rec("mpdm_mrtypeconfig", "number", "A320-214", "parent", rec("mpdm_mrtypeconfig", "parent", top));
        mtc = rec("mpdm_materialmtcinfo", "number", "MTC1", "maintenequipmodel", Store.find("mpdm_mrtypeconfig", model));
        customer = rec("bd_customer", "number", "C1");
        project = rec("pmpd_project", "number", "P1", "isspecial", true);
    }

    @Test
    void newOrderTakesDefaults() {
        DynamicObject master = Client.record("bd_material", "number", "M1", "baseunit", Client.record("bd_measureunits", "number", "EA"));
        Object mft = rec("bd_materialmftinfo", "number", "M1", "masterid", master, "mftunit", Client.record("bd_measureunits", "number", "SET"));
        rec("pom_mroparameter", "productmaterial", mft);
        DynamicObject fault = Client.record("mpdm_transacttype", "number", "409");
        // T1 is the only fault-type product of the login org with status C and enabled, and it
        // becomes the default below.
        rec("mpdm_transactproduct", "number", "T1", "isfault", true, "createorg", org, "status", "C", "enable", true, "transactiontype", fault);
        Client c = Client.open("pom_mroorder");
        assertEquals("T1", no(c.get("transactiontype")));
        assertNotNull(c.get("entryplanbegintime"));
        assertFalse(c.visible("entryjobcontent"));
        // Unit SET is the manufacturing info's mftunit, while entrybaseunit EA is the master's
        // base unit.
        assertEquals(List.of("M1", "SET", "EA", "M1"), List.of(no(c.get("entrymaterial")), no(c.get("unit")),
                no(c.get("entrybaseunit")), no(c.get("materielmasterid", 0))));
        // compareTo is used because BigDecimal equals also compares scale.
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) c.get("planbaseqty")));
        assertTrue(c.mustInput("entryqty") && !c.mustInput("entryproject"));
        // a second fault type of the org: no default; no parameter: no material
        rec("mpdm_transactproduct", "number", "T2", "isfault", true, "createorg", org, "status", "C", "enable", true, "transactiontype", fault);
        // Deleting the only parameter record removes the source of the default material.
        Store.delete("pom_mroparameter", Store.query("pom_mroparameter").get(0).getPkValue());
        Client again = Client.open("pom_mroorder");
        assertNull(again.get("transactiontype"));
        assertNull(again.get("material"));
    }

    @Test
    void wbsAndTasksNeedTheRowsProject() {
        DynamicObject wbs = Client.record("pmas_wbs", "number", "W1", "projectnum", Store.find("pmpd_project", project));
        // This WBS belongs to another project and must not appear in W1's list.
        rec("pmas_wbs", "projectnum", Client.record("pmpd_project"));
        Object task = rec("pmts_task", "projectnum", wbs.get("projectnum"), "wbs", wbs);
        Client c = Client.open("pom_mroorder");
        // Without a project on the row the task F7 opens nothing and leaves a tip.
        assertNull(c.f7("entrymultprojecttask"));
        assertEquals(List.of("请先录入项目号。"), c.tips());
        c.set("entryproject", project);
        assertEquals(List.of("W1"), no(c.f7("entrymulwbs")));
        // Picking a task also fills the row's WBS from the task.
        c.f7("entrymultprojecttask").pick(task);
        assertEquals(List.of("W1"), no(c.get("entrymulwbs")));
        assertTrue(c.visible("entrycontractno"));
        // a new project clears tasks, WBS and the ATA
        c.set("entryata", "X").set("entryproject", rec("pmpd_project", "number", "P3"));
        assertEquals(List.of(), no(c.get("entrymulwbs")));
        assertEquals(List.of(), no(c.get("entrymultprojecttask")));
        assertEquals("", c.get("entryata"));
    }

    @Test
    void unitListsFollowGroupAndMaterial() {
        // H is the only unit given a group, and the work-hour unit list shows only H.
        Object hour = rec("bd_measureunits", "number", "H", "group", Client.record("bd_measureunitgroup", "number", "Time"));
        Object base = rec("bd_measureunits", "number", "EA");
        Object box = rec("bd_measureunits", "number", "BOX");
        Object master = rec("bd_material", "number", "M1", "baseunit", Store.find("bd_measureunits", base));
        // BOX converts with type "1" and H with type "2"; once the material is set, only BOX is
        // listed for entryunit, not H or the base unit EA.
        rec("bd_multimeasureunit", "materialid", master, "measureunitid", box, "desmuid", base, "converttype", "1");
        rec("bd_multimeasureunit", "materialid", master, "measureunitid", hour, "desmuid", base, "converttype", "2");
        Client c = Client.open("pom_mroorder");
        assertEquals(List.of("H"), no(c.f7("entryworkhourunit")));
        c.set("entrymaterial", rec("bd_materialmftinfo", "masterid", Store.find("bd_material", master)));
        assertEquals(List.of("BOX"), no(c.f7("entryunit")));
    }

    /**
     * Every zone built here is enabled; only number, status and material type vary.
     */
    static Object zone(String number, String status, Object type) {
        return rec("mpdm_mrozone", "number", number, "status", status, "enable", true, "materialtype", type);
    }

    @Test
    void zonesAndAreasFollowTheModelAndExcludeEachOther() {
        Object z1 = zone("Z1", "C", top), z2 = zone("Z2", "C", top);
        zone("Z0", "C", 0L);
        // Z0 has no type and Z3 has status A instead of C.
        zone("Z3", "A", top);
        Client c = Client.open("pom_mroorder");
        // With no part on the row only the typeless Z0 is offered.
        assertEquals(List.of("Z0"), no(c.f7("entryzone")));
        c.set("entrymaterielmtc", mtc);
        // The part's model is two levels below A320, and the list shows A320's zones with status
        // C.
        assertEquals(List.of("Z1", "Z2"), no(c.f7("entrymulzone")));
        // Single and multi fields exclude each other's choices: z1 in the multi field leaves Z2,
        // z2 in the single field leaves Z1.
        assertEquals(List.of("Z2"), no(c.set("entrymulzone", new Object[] {z1}).f7("entryzone")));
        assertEquals(List.of("Z1"), no(c.set("entryzone", z2).f7("entrymulzone")));
        Object a1 = rec("mpdm_mroarea", "number", "A1", "status", "C", "enable", true);
        Object a2 = rec("mpdm_mroarea", "number", "A2", "status", "C", "enable", true);
        // Areas follow the same exclusion between entryarea and entrymularea.
        assertEquals(List.of("A2"), no(c.set("entryarea", a1).f7("entrymularea")));
        assertEquals(List.of("A1"), no(c.set("entrymularea", new Object[] {a2}).f7("entryarea")));
    }

    @Test
    void workCardNeedsCustomerAndPartThenFillsTheRow() {
        // The card gets one page entry with seq "3" and hours "2.5", and Store.save keeps it after
        // the entry is added.
        DynamicObject card = Client.record("mpdm_mrocardroute", "number", "WC1", "materialtype", top,
                "mulzone", rec("mpdm_mrozone", "number", "Z1"), "mulworkarea", rec("mpdm_mroarea", "number", "A1"));
        DynamicObject page = card.getDynamicObjectCollection("pageentity").addNew();
        page.set("pageseq", "3");
        page.set("pagesumhours", "2.5");
        Store.save(card);
        rec("mpdm_mrocardroute", "number", "WC0", "customer", customer);
        // WC2 points at another type config from the store and WC3 at another customer; neither is
        // listed below.
        rec("mpdm_mrocardroute", "number", "WC2", "materialtype", Store.query("mpdm_mrtypeconfig").get(2).getPkValue());
        rec("mpdm_mrocardroute", "number", "WC3", "customer", rec("bd_customer", "number", "C9"));
        Client c = Client.open("pom_mroorder");
        // The work card F7 needs customer and part, so at first it opens nothing and leaves a tip.
        assertNull(c.f7("entryworkcard"));
        assertEquals(List.of("请先录入客户、航线件。"), c.tips());
        c.set("entrymaterielmtc", mtc).set("entrycustomer", customer);
        // WC1 matches through the part's top type A320 and WC0 through customer C1.
        assertEquals(List.of("WC1", "WC0"), no(c.f7("entryworkcard")));
        // reference cards: the airline part's top type, later the work card's type
        assertEquals(List.of("WC1"), no(c.f7("entryrefwordcard")));
        c.f7("entryworkcard").pick(card.getPkValue());
        assertEquals("3", c.get("entrypageseq"));
        // The page hours text "2.5" arrives as a BigDecimal planned-hours value.
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) c.get("entryplanhours")));
        assertEquals(List.of(List.of("Z1"), List.of("A1")), List.of(no(c.get("entrymulzone")), no(c.get("entrymularea"))));
        // After the pick the list is unchanged, because the work card's type is also A320.
        assertEquals(List.of("WC1"), no(c.f7("entryrefwordcard")));
    }

    /**
     * Builds a row with project P1, customer C1, part MTC1 and work card WC1, where changing
     * project or customer asks for confirmation.
     */
    private Client orderWithCard() {
        return Client.open("pom_mroorder").set("entryproject", project).set("entrycustomer", customer)
                .set("entrymaterielmtc", mtc).set("entryworkcard", rec("mpdm_mrocardroute", "number", "WC1"));
    }

    @Test
    void changingProjectAsksBeforeClearingTheWorkCard() {
        Object p2 = rec("pmpd_project", "number", "P2", "autojob", true);
        Client c = orderWithCard();
        // With a work card present, opening the project F7 shows a confirm and no list.
        assertNull(c.f7("entryproject"));
        assertEquals(List.of("项目号变更时，会同步清空工作卡，是否更改？"), c.confirms());
        // Yes lets the list open; picking P2 then sets the project and clears the work card.
        c.answer(MessageBoxResult.Yes).child().pick(p2);
        assertEquals("P2", no(c.get("entryproject")));
        assertNull(c.get("entryworkcard"));
    }

    @Test
    void noOnATypedChangeRestoresTheEarlierValues() {
        rec("pmpd_project", "number", "P2");
        rec("bd_customer", "number", "C2");
        Client c = orderWithCard();
        // Typing a value and answering No restores both the old value and the work card, for
        // project and customer alike.
        c.type("entryproject", "P2").answer(MessageBoxResult.No);
        assertEquals(List.of("P1", "WC1"), List.of(no(c.get("entryproject")), no(c.get("entryworkcard"))));
        c.type("entrycustomer", "C2").answer(MessageBoxResult.No);
        assertEquals(List.of("C1", "WC1"), List.of(no(c.get("entrycustomer")), no(c.get("entryworkcard"))));
    }

    @Test
    void noOnATypedChangeOfAnEmptyFieldEmptiesItAgain() {
        rec("pmpd_project", "number", "P2");
        rec("bd_customer", "number", "C2");
        Client c = Client.open("pom_mroorder").set("entryworkcard", rec("mpdm_mrocardroute", "number", "WC1"));
        // With the field empty before, No empties it again and the work card stays.
        c.type("entryproject", "P2").answer(MessageBoxResult.No);
        assertEquals(Arrays.asList(null, "WC1"), Arrays.asList(no(c.get("entryproject")), no(c.get("entryworkcard"))));
        c.type("entrycustomer", "C2").answer(MessageBoxResult.No);
        assertEquals(Arrays.asList(null, "WC1"), Arrays.asList(no(c.get("entrycustomer")), no(c.get("entryworkcard"))));
    }

    @Test
    void ataIsCheckedAgainstTheDocTypeParameters() {
        Object docType = rec("mpdm_doctype", "number", "AMM", "name", "AMM");
        rec("mpdm_doctypeparam", "doctype", docType, "segments", 3, "separator", "-");
        // The general parameter uses three segments with "-", the customer's two segments with
        // ".".
        rec("mpdm_doctypeparam", "doctype", docType, "customer", customer, "segments", 2, "separator", ".");
        // atatype and later customer are set on row 0, and the formatted entry ATA is copied into
        // the header ata.
        Client c = Client.open("pom_mroorder").set("atatype", docType, 0).set("entryata", "32 11 00");
        assertEquals(List.of("32-11-00", "32-11-00"), List.of(c.get("entryata"), c.get("ata")));
        // Two segments fail the three-segment format, so a tip appears and the entry ATA is
        // cleared to "".
        c.set("entryata", "32-11");
        assertEquals(List.of("ATA编码32-11不符合文件类型AMM的格式。"), c.tips());
        assertEquals("", c.get("entryata"));
        // With customer C1 on the row its two-segment parameter applies, so "3211" becomes
        // "32.11".
        assertEquals("32.11", c.set("customer", customer, 0).set("entryata", "3211").get("entryata"));
    }

    @Test
    void dailyExpenseTypeSetsAndLocksTheTransactionType() {
        Client c = Client.open("pom_mroorder");
        Object trans = rec("mpdm_transactproduct", "number", "T1");
        // The expense type's affair type T1 becomes the transaction type, which is then disabled.
        c.set("dailyexptype", rec("mpdm_dailyexptypedef", "number", "E1", "affairtype", Store.find("mpdm_transactproduct", trans)));
        assertEquals("T1", no(c.get("transactiontype")));
        assertFalse(c.enabled("transactiontype"));
    }

    @Test
    void controlNumberPickFillsItsNumber() {
        Object ok = rec("mpdm_businesscontrol", "number", "BC1", "status", "C", "enable", true);
        rec("mpdm_businesscontrol", "number", "BC2", "status", "C", "enable", false);
        // Only the enabled control number is listed, and the pick stores its number text.
        Client c = Client.open("pom_mroorder").click("entrycontrolno");
        assertEquals(List.of("BC1"), no(c.child()));
        c.child().pick(ok);
        assertEquals("BC1", c.get("entrycontrolno"));
    }

    @Test
    void operationsShowTechPanelCheckCopyAndOpenCards() {
        Client c = Client.open("pom_mroorder");
        // After a plain save the flexpanelmro panel stays hidden.
        c.operate("save");
        assertFalse(c.visible("flexpanelmro"));
        // The tech record links to the order's tree entry id; after submit the panel shows and the
        // shown bill opens that record.
        Object tech = rec("sfc_mromanuftech", "mftentryseq", c.get("treeentryentity.id"));
        c.operate("submit");
        assertTrue(c.visible("flexpanelmro"));
        assertEquals(tech, ((BillShowParameter) c.shown()).getPkId());
        Object order = c.get("id");
        // partcard opens pom_mropartcard with the order id as custom parameter mroorder.
        c.operate("partcard");
        assertEquals("pom_mropartcard", c.shown().getFormId());
        assertEquals(order, c.shown().getCustomParam("mroorder"));
        Object card = rec("pom_mrosupportcrad", "mroorder", order);
        // Clicking bar_supportcard opens a child whose id is the support card made for this order.
        assertEquals(card, c.click("bar_supportcard").child().get("id"));
        // copy: the form shows an unsaved draft copy; a sub-order is refused
        c.operate("copy");
        // id 0 and billstatus A mark the copy as a new draft.
        assertEquals(List.of(0L, "A"), List.of(c.get("id"), c.get("billstatus")));
        Client s = Client.open("pom_mroorder", rec("pom_mroorder", "billno", "MO-9", "issuborder", true));
        // The refusal comes as a failed operation plus a tip naming billno MO-9.
        assertFalse(s.operate("copy").isSuccess());
        assertEquals(List.of("子工单MO-9由上级工单生成，不能复制。"), s.tips());
    }

    @Test
    void newLeavesNoUnsavedChangeOnlyOnANonDraft() {
        // The parameter lets new fill its default material.
        rec("pom_mroparameter", "productmaterial", rec("bd_materialmftinfo", "masterid", Client.record("bd_material")));
        Client submitted = Client.open("pom_mroorder", rec("pom_mroorder", "billno", "MO-1", "billstatus", "B"));
        // New on an order with status B succeeds without any confirm and shows a blank order with
        // id 0.
        assertTrue(submitted.operate("new").isSuccess());
        assertEquals(List.of(), submitted.confirms());
        assertEquals(0L, submitted.get("id"));
        Client draft = Client.open("pom_mroorder", rec("pom_mroorder", "billno", "MO-2", "billstatus", "A"));
        // On status A the same operation fails and raises the save confirm instead.
        assertFalse(draft.operate("new").isSuccess());
        assertEquals(List.of("数据已修改，是否保存？"), draft.confirms());
    }
}
