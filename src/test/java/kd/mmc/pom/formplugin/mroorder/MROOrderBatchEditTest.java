/*
 * Drives the quick MRO order form through Client against records in Store, and checks its
 * defaults, F7 lists, must-input flags, ATA format and card title. setUp empties and refills Store
 * before each test. Each test opens the form, sets or picks values, and asserts what the form then
 * shows. The helpers rec and no come from MROOrderEditTest.
 */
package kd.mmc.pom.formplugin.mroorder;

import static kd.mmc.pom.formplugin.mroorder.MROOrderEditTest.no;
import static kd.mmc.pom.formplugin.mroorder.MROOrderEditTest.rec;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class MROOrderBatchEditTest {
    Object org, top;
    /**
     * The device's maintenance model is a child of top, so lookups that climb from the device
     * reach B737.
     */
    DynamicObject customer, device;

    @BeforeEach
    void setUp() {
        // Clearing first keeps records from an earlier test out of this test's F7 lists.
        Store.clear();
        org = rec("bos_org");
        Client.login((Long) rec("bos_user"), (Long) org);
        customer = Client.record("bd_customer", "number", "C1");
        top = rec("mpdm_mrtypeconfig", "number", "B737");
        device = Client.record("mpdm_materialmtcinfo", "maintenequipmodel", Client.record("mpdm_mrtypeconfig", "parent", top));
    }

    @Test
    void newFormTakesOrgAndMaterialDefaults() {
        DynamicObject master = Client.record("bd_material", "baseunit", Client.record("bd_measureunits", "number", "EA"));
        // The parameter's product material points at a master whose base unit is EA, so the EA
        // checked below comes through two references.
        rec("pom_mroparameter", "productmaterial", rec("bd_materialmftinfo", "number", "M1", "masterid", master));
        Client c = Client.open("pom_mroorder_quick");
        assertEquals(org, ((DynamicObject) c.get("createorg")).getPkValue());
        assertEquals("EA", ((DynamicObject) c.get("baseunit")).getString("number"));
        // intValueExact would throw if the default quantity had a fractional part.
        assertEquals(1, ((java.math.BigDecimal) c.get("qty")).intValueExact());
    }

    @Test
    void zonesFollowTheProjectsDevice() {
        // Z0 has no material type (0L), Z1 and Z2 use top, and Z2 is disabled.
        rec("mpdm_mrozone", "number", "Z0", "status", "C", "enable", true, "materialtype", 0L);
        rec("mpdm_mrozone", "number", "Z1", "status", "C", "enable", true, "materialtype", top);
        rec("mpdm_mrozone", "number", "Z2", "status", "C", "enable", false, "materialtype", top);
        Client c = Client.open("pom_mroorder_quick");
        assertEquals(List.of("Z0", "Z1"), no(c.f7("zone")));
        // A project without devices leaves only the typeless Z0; with the device, its model's
        // parent B737 selects Z1 and drops Z0.
        assertEquals(List.of("Z0"), no(c.set("project", rec("pmpd_project")).f7("zone")));
        assertEquals(List.of("Z1"), no(c.set("project", rec("pmpd_project", "devices", device)).f7("zone")));
    }

    @Test
    void transactionTypesAndProjectsFilterEachOther() {
        // Each product's order type equals its number, so the listed numbers show which order
        // types pass the project filter.
        for (String type : new String[] {"DUMMYJOB_S", "SPECJOB_S", "BASICJOB_S", "INNERJOB_S", "PANELJOB_S", "NRCJOB_S"}) {
            rec("mpdm_transactproduct", "number", type, "mroordertype", type);
        }
        Object nrc = rec("pmpd_project", "number", "P1", "nrccontrol", true);
        Object auto = rec("pmpd_project", "number", "P2", "autojob", true);
        Client c = Client.open("pom_mroorder_quick");
        assertEquals(6, no(c.f7("transactiontype")).size());
        // The NRC-controlled project keeps DUMMYJOB_S, SPECJOB_S and NRCJOB_S; the auto-job
        // project keeps the other five.
        assertEquals(List.of("DUMMYJOB_S", "SPECJOB_S", "NRCJOB_S"), no(c.set("project", nrc).f7("transactiontype")));
        assertEquals(List.of("DUMMYJOB_S", "SPECJOB_S", "BASICJOB_S", "INNERJOB_S", "PANELJOB_S"),
                no(c.set("project", auto).f7("transactiontype")));
        // The indexes below assume creation order, so 5 is NRCJOB_S, 3 is INNERJOB_S and 0 is
        // DUMMYJOB_S.
        List<DynamicObject> types = Store.query("mpdm_transactproduct");
        c.f7("transactiontype").pick(types.get(5).getPkValue());
        assertEquals(List.of("P1"), no(c.f7("project")));
        assertEquals(List.of("P2"), no(c.set("transactiontype", types.get(3).getPkValue()).f7("project")));
        assertEquals(List.of("P1", "P2"), no(c.set("transactiontype", types.get(0).getPkValue()).f7("project")));
    }

    @Test
    void orderTypeSetsMustInputOfStageAndZone() {
        // BASICJOB_S requires stage and zone, DUMMYJOB_S only the stage, and SPECJOB_S not the
        // stage.
        Client c = Client.open("pom_mroorder_quick").set("transactiontype", rec("mpdm_transactproduct", "mroordertype", "BASICJOB_S"));
        assertTrue(c.mustInput("workstage") && c.mustInput("zone"));
        c.set("transactiontype", rec("mpdm_transactproduct", "mroordertype", "DUMMYJOB_S"));
        assertTrue(c.mustInput("workstage") && !c.mustInput("zone"));
        c.set("transactiontype", rec("mpdm_transactproduct", "mroordertype", "SPECJOB_S"));
        assertFalse(c.mustInput("workstage"));
        c = Client.open("pom_mroorder_quick_nozone").set("transactiontype", rec("mpdm_transactproduct", "mroordertype", "NRCJOB_S"));
        assertTrue(c.mustInput("workstage"));
    }

    @Test
    void controlNumberAtaAndCardTitle() {
        Object bc = rec("mpdm_businesscontrol", "number", "BC1", "enable", true);
        rec("mpdm_businesscontrol", "number", "BC2", "enable", false);
        Client c = Client.open("pom_mroorder_quick").click("controlno");
        assertEquals(List.of("BC1"), no(c.child()));
        c.child().pick(bc);
        // The pick stores the number text BC1 in controlno.
        assertEquals("BC1", c.get("controlno"));
        // the ATA: the doc type's general parameter, then the one of the project's customer and device
        Object docType = rec("mpdm_doctype", "name", "SRM");
        rec("mpdm_doctypeparam", "doctype", docType, "segments", 3);
        // The general parameter has three segments; the one for this customer and device has two,
        // joined by "/".
        rec("mpdm_doctypeparam", "doctype", docType, "customer", customer, "device", device, "segments", 2, "separator", "/");
        assertEquals("05-10-00", c.set("atatype", docType).set("ata", "051000").get("ata"));
        c.set("project", rec("pmpd_project", "customer", customer, "devices", device, "workcontent", "更换刹车"));
        // Setting the project empties the ATA and copies its work content into the card title.
        assertEquals(List.of("", "更换刹车"), List.of(c.get("ata"), c.get("cardtitle")));
        c.set("ata", "051000");
        // Now the two-segment parameter applies, so six digits fail and a tip names the code and
        // SRM.
        assertEquals(List.of("ATA编码051000不符合文件类型SRM的格式。"), c.tips());
        assertEquals("05/10", c.set("ata", "05 10").get("ata"));
    }
}
