package kd.mmc.pom.formplugin.mroorder;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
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
    DynamicObject org, top, model, mtc, customer, project;

    static DynamicObject rec(String entity, Object... kv) {
        return Client.record(entity, kv);
    }

    static Object id(DynamicObject o) {
        return o.getPkValue();
    }

    static List<Object> ids(Client list) {
        return list.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @BeforeEach
    void setUp() {
        Store.clear();
        org = rec("bos_org", "number", "ORG01");
        Client.login((Long) id(rec("bos_user", "number", "U01")), (Long) id(org));
        top = rec("mpdm_mrtypeconfig", "number", "A320");
        model = rec("mpdm_mrtypeconfig", "number", "A320-214", "parent", id(rec("mpdm_mrtypeconfig", "number", "A320-200", "parent", id(top))));
        mtc = rec("mpdm_materialmtcinfo", "number", "MTC1", "maintenequipmodel", model);
        customer = rec("bd_customer", "number", "C1");
        project = rec("bd_project", "number", "P1", "isspecial", true);
    }

    @Test
    void newOrderTakesDefaults() {
        DynamicObject base = rec("bd_measureunits", "number", "EA");
        DynamicObject unit = rec("bd_measureunits", "number", "SET");
        DynamicObject master = rec("bd_material", "number", "M1", "baseunit", base);
        DynamicObject mft = rec("bd_materialmftinfo", "number", "M1", "masterid", master, "mftunit", unit);
        rec("pom_mroparameter", "productmaterial", id(mft));
        DynamicObject fault = rec("mpdm_transacttype", "number", "409");
        rec("mpdm_transactproduct", "number", "T409", "isfault", true, "createorg", id(org), "status", "C", "enable", true, "transactiontype", fault);
        Client c = Client.open("pom_mroorder");
        assertEquals("T409", ((DynamicObject) c.get("transactiontype")).getString("number"));
        assertNotNull(c.get("planendtime"));
        assertNotNull(c.get("entryplanbegintime"));
        assertFalse(c.visible("entryjobcontent"));
        assertEquals(id(mft), ((DynamicObject) c.get("entrymaterial")).getPkValue());
        assertEquals(id(unit), ((DynamicObject) c.get("unit")).getPkValue());
        assertEquals(id(base), ((DynamicObject) c.get("entrybaseunit")).getPkValue());
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) c.get("planbaseqty")));
        assertEquals(id(master), ((DynamicObject) c.get("materielmasterid", 0)).getPkValue());
        assertTrue(c.mustInput("entryqty") && c.mustInput("entryplanendtime") && !c.mustInput("entryproject"));

        // a second fault type of the org, or none set up: no default, and no material without the parameter
        rec("mpdm_transactproduct", "number", "T409B", "isfault", true, "createorg", id(org), "status", "C", "enable", true, "transactiontype", fault);
        Store.delete("pom_mroparameter", id(Store.query("pom_mroparameter").get(0)));
        Client again = Client.open("pom_mroorder");
        assertNull(again.get("transactiontype"));
        assertNull(again.get("material"));
    }

    @Test
    void wbsAndTasksNeedTheRowsProject() {
        DynamicObject wbs = rec("pmas_wbs", "number", "W1", "projectnum", project);
        rec("pmas_wbs", "number", "W2", "projectnum", rec("bd_project", "number", "P2"));
        DynamicObject task = rec("pmas_projecttask", "number", "T1", "projectnum", project, "wbs", wbs);
        Client c = Client.open("pom_mroorder");
        assertNull(c.f7("entrymultprojecttask"));
        assertEquals(List.of("请先录入项目号。"), c.tips());
        c.set("entryproject", id(project));
        assertEquals(List.of(id(wbs)), ids(c.f7("entrymulwbs")));
        c.f7("entrymultprojecttask").pick(id(task));
        DynamicObjectCollection picked = (DynamicObjectCollection) c.get("entrymulwbs");
        assertEquals(id(wbs), picked.get(0).get("fbasedataid_id"));
        assertTrue(c.visible("entrycontractno"));
        // a new project clears tasks and WBS and the ATA
        c.set("entryata", "X");
        c.set("entryproject", id(rec("bd_project", "number", "P3")));
        assertTrue(((DynamicObjectCollection) c.get("entrymulwbs")).isEmpty());
        assertTrue(((DynamicObjectCollection) c.get("entrymultprojecttask")).isEmpty());
        assertEquals("", c.get("entryata"));
    }

    @Test
    void unitListsFollowGroupAndMaterial() {
        DynamicObject hour = rec("bd_measureunits", "number", "H", "group", rec("bd_measureunitgroup", "number", "Time"));
        DynamicObject base = rec("bd_measureunits", "number", "EA");
        DynamicObject box = rec("bd_measureunits", "number", "BOX");
        rec("bd_measureunits", "number", "KG");
        DynamicObject master = rec("bd_material", "number", "M1", "baseunit", base);
        rec("bd_multimeasureunit", "materialid", id(master), "measureunitid", id(box), "desmuid", id(base), "converttype", "1");
        rec("bd_multimeasureunit", "materialid", id(master), "measureunitid", id(hour), "desmuid", id(base), "converttype", "2");
        Client c = Client.open("pom_mroorder");
        assertEquals(List.of(id(hour)), ids(c.f7("entryworkhourunit")));
        c.set("entrymaterial", id(rec("bd_materialmftinfo", "number", "M1", "masterid", master)));
        assertEquals(List.of(id(box)), ids(c.f7("entryunit")));
    }

    @Test
    void zonesAndAreasFollowTheModelAndExcludeEachOther() {
        DynamicObject z1 = rec("mpdm_mrozone", "number", "Z1", "status", "C", "enable", true, "materialtype", id(top));
        DynamicObject z2 = rec("mpdm_mrozone", "number", "Z2", "status", "C", "enable", true, "materialtype", id(top));
        DynamicObject z0 = rec("mpdm_mrozone", "number", "Z0", "status", "C", "enable", true, "materialtype", 0L);
        rec("mpdm_mrozone", "number", "Z3", "status", "A", "enable", true, "materialtype", id(top));
        Client c = Client.open("pom_mroorder");
        assertEquals(List.of(id(z0)), ids(c.f7("entryzone")));
        c.set("entrymaterielmtc", id(mtc));
        assertEquals(List.of(id(z1), id(z2)), ids(c.f7("entrymulzone")));
        c.set("entrymulzone", new Object[] {id(z1)});
        assertEquals(List.of(id(z2)), ids(c.f7("entryzone")));
        c.set("entryzone", id(z2));
        assertEquals(List.of(id(z1)), ids(c.f7("entrymulzone")));
        DynamicObject a1 = rec("mpdm_mroarea", "number", "A1", "status", "C", "enable", true);
        DynamicObject a2 = rec("mpdm_mroarea", "number", "A2", "status", "C", "enable", true);
        c.set("entryarea", id(a1));
        assertEquals(List.of(id(a2)), ids(c.f7("entrymularea")));
        c.set("entrymularea", new Object[] {id(a2)});
        assertEquals(List.of(id(a1)), ids(c.f7("entryarea")));
    }

    @Test
    void workCardNeedsCustomerAndPartThenFillsTheRow() {
        DynamicObject zone = rec("mpdm_mrozone", "number", "Z1");
        DynamicObject area = rec("mpdm_mroarea", "number", "A1");
        DynamicObject card = Store.newObject("mpdm_mrocardroute");
        card.set("number", "WC1");
        card.set("materialtype", id(top));
        card.set("mulzone", new Object[] {id(zone)});
        card.set("mulworkarea", new Object[] {id(area)});
        DynamicObject page = card.getDynamicObjectCollection("pageentity").addNew();
        page.set("pageseq", "3");
        page.set("pagesumhours", "2.5");
        Store.save(card);
        DynamicObject open = rec("mpdm_mrocardroute", "number", "WC0", "customer", id(customer));
        rec("mpdm_mrocardroute", "number", "WC2", "materialtype", id(model));
        rec("mpdm_mrocardroute", "number", "WC3", "customer", id(rec("bd_customer", "number", "C9")));
        Client c = Client.open("pom_mroorder");
        assertNull(c.f7("entryworkcard"));
        assertEquals(List.of("请先录入客户、航线件。"), c.tips());
        assertEquals(List.of(id(card), id(open)), ids(c.set("entrymaterielmtc", id(mtc)).set("entrycustomer", id(customer)).f7("entryworkcard")));
        // reference cards: the airline part's top type, then the work card's type
        assertEquals(List.of(id(card)), ids(c.f7("entryrefwordcard")));
        c.f7("entryworkcard").pick(id(card));
        assertEquals("3", c.get("entrypageseq"));
        assertEquals(0, new BigDecimal("2.5").compareTo((BigDecimal) c.get("entryplanhours")));
        assertEquals(id(zone), ((DynamicObjectCollection) c.get("entrymulzone")).get(0).get("fbasedataid_id"));
        assertEquals(id(area), ((DynamicObjectCollection) c.get("entrymularea")).get(0).get("fbasedataid_id"));
        assertEquals(List.of(id(card)), ids(c.f7("entryrefwordcard")));
    }

    /** An order with project, customer, airline part and a work card on its row. */
    private Client orderWithCard() {
        DynamicObject card = rec("mpdm_mrocardroute", "number", "WC1");
        return Client.open("pom_mroorder").set("entryproject", id(project)).set("entrycustomer", id(customer))
                .set("entrymaterielmtc", id(mtc)).set("entryworkcard", id(card));
    }

    @Test
    void changingProjectAsksBeforeClearingTheWorkCard() {
        DynamicObject p2 = rec("bd_project", "number", "P2", "autojob", true);
        Client c = orderWithCard();
        assertNull(c.f7("entryproject"));
        assertEquals(List.of("项目号变更时，会同步清空工作卡，是否更改？"), c.confirms());
        c.answer(MessageBoxResult.Yes).child().pick(id(p2));
        assertEquals(id(p2), ((DynamicObject) c.get("entryproject")).getPkValue());
        assertNull(c.get("entryworkcard"));
    }

    @Test
    void noOnATypedChangeRestoresTheEarlierValues() {
        rec("bd_project", "number", "P2");
        rec("bd_customer", "number", "C2");
        Client c = orderWithCard();
        Object card = ((DynamicObject) c.get("entryworkcard")).getPkValue();
        c.type("entryproject", "P2").answer(MessageBoxResult.No);
        assertEquals(id(project), ((DynamicObject) c.get("entryproject")).getPkValue());
        assertEquals(card, ((DynamicObject) c.get("entryworkcard")).getPkValue());
        c.type("entrycustomer", "C2").answer(MessageBoxResult.No);
        assertEquals(id(customer), ((DynamicObject) c.get("entrycustomer")).getPkValue());
        assertEquals(card, ((DynamicObject) c.get("entryworkcard")).getPkValue());
        c.type("entrycustomer", "C2").answer(MessageBoxResult.Yes);
        assertEquals("C2", ((DynamicObject) c.get("entrycustomer")).getString("number"));
        assertNull(c.get("entryworkcard"));
    }

    @Test
    void ataIsCheckedAgainstTheDocTypeParameters() {
        DynamicObject docType = rec("mpdm_doctype", "number", "AMM", "name", "AMM");
        rec("mpdm_doctypeparam", "doctype", id(docType), "segments", 3, "separator", "-");
        rec("mpdm_doctypeparam", "doctype", id(docType), "customer", id(customer), "segments", 2, "separator", ".");
        Client c = Client.open("pom_mroorder").set("atatype", id(docType), 0);
        c.set("entryata", "32 11 00");
        assertEquals("32-11-00", c.get("entryata"));
        assertEquals("32-11-00", c.get("ata"));
        c.set("entryata", "32-11");
        assertEquals(List.of("ATA编码32-11不符合文件类型AMM的格式。"), c.tips());
        assertEquals("", c.get("entryata"));
        // the customer's own parameter wins
        c.set("customer", id(customer), 0).set("entryata", "3211");
        assertEquals("32.11", c.get("entryata"));
    }

    @Test
    void pickedMaterialAndExpenseTypeFillTheirFields() {
        DynamicObject master = rec("bd_material", "number", "M1");
        DynamicObject trans = rec("mpdm_transactproduct", "number", "T1");
        DynamicObject free = rec("mpdm_dailyexptypedef", "number", "E0");
        Client c = Client.open("pom_mroorder").set("dailyexptype", id(free));
        assertTrue(c.enabled("transactiontype"));
        c.set("dailyexptype", id(rec("mpdm_dailyexptypedef", "number", "E1", "affairtype", trans)));
        assertEquals(id(trans), ((DynamicObject) c.get("transactiontype")).getPkValue());
        assertFalse(c.enabled("transactiontype"));
        c.set("entrymaterial", id(rec("bd_materialmftinfo", "number", "M1", "masterid", master)));
        assertEquals(id(master), ((DynamicObject) c.get("materielmasterid", 0)).getPkValue());
    }

    @Test
    void controlNumberPickFillsItsNumber() {
        DynamicObject ok = rec("mpdm_businesscontrol", "number", "BC1", "status", "C", "enable", true);
        rec("mpdm_businesscontrol", "number", "BC2", "status", "C", "enable", false);
        Client c = Client.open("pom_mroorder");
        c.click("entrycontrolno");
        Client list = c.child();
        assertEquals(List.of(id(ok)), ids(list));
        list.pick(id(ok));
        assertEquals("BC1", c.get("entrycontrolno"));
    }

    @Test
    void operationsShowTechPanelCheckCopyAndOpenCards() {
        Client c = Client.open("pom_mroorder");
        c.operate("save");
        assertFalse(c.visible("flexpanelmro"));
        DynamicObject tech = rec("sfc_mromanuftech", "mftentryseq", c.get("treeentryentity.id"));
        c.operate("submit");
        assertTrue(c.visible("flexpanelmro"));
        assertEquals(id(tech), ((BillShowParameter) c.shown()).getPkId());
        Object order = c.get("id");
        c.operate("partcard");
        assertEquals("pom_mropartcard", c.shown().getFormId());
        assertEquals(order, c.shown().getCustomParam("mroorder"));
        DynamicObject card = rec("pom_mrosupportcrad", "mroorder", order);
        c.click("bar_supportcard");
        assertEquals(id(card), c.child().get("id"));
        // copy: the order becomes an unsaved draft copy; a sub-order is refused
        c.operate("copy");
        assertEquals(0L, c.get("id"));
        assertEquals("A", c.get("billstatus"));
        DynamicObject sub = rec("pom_mroorder", "billno", "MO-9", "issuborder", true);
        Client s = Client.open("pom_mroorder", id(sub));
        assertFalse(s.operate("copy").isSuccess());
        assertEquals(List.of("子工单MO-9由上级工单生成，不能复制。"), s.tips());
    }

    @Test
    void newLeavesNoUnsavedChangeOnlyOnANonDraft() {
        DynamicObject mft = rec("bd_materialmftinfo", "number", "M1", "masterid", rec("bd_material", "number", "M1"));
        rec("pom_mroparameter", "productmaterial", id(mft));
        Client submitted = Client.open("pom_mroorder", id(rec("pom_mroorder", "billno", "MO-1", "billstatus", "B")));
        assertTrue(submitted.operate("new").isSuccess());
        assertTrue(submitted.confirms().isEmpty());
        assertEquals(0L, submitted.get("id"));
        Client draft = Client.open("pom_mroorder", id(rec("pom_mroorder", "billno", "MO-2", "billstatus", "A")));
        assertFalse(draft.operate("new").isSuccess());
        assertEquals(List.of("数据已修改，是否保存？"), draft.confirms());
    }
}
