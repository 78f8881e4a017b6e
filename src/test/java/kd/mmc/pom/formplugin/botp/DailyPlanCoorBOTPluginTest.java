/*
 * Pushes pom_coordination bills to pom_dailyplan through the coordination_dailyplan rule and
 * checks the first oprentryentity row's order number and daily task, the plan's tasksrctype and
 * its built taskname. setUp clears Store, logs in and creates one project and three daily task
 * records. type() ties a bill type to a task list, bill() saves a source bill of that type, and
 * push() converts with auto-save and reads every stored plan back.
 */
package kd.mmc.pom.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class DailyPlanCoorBOTPluginTest {
    private DynamicObject project;
    private DynamicObject task1;
    private DynamicObject task2;
    private DynamicObject task3;

    @BeforeEach
    void setUp() {
        Store.clear();
        Client.login(1L, 1L);
        project = Client.record("pmpd_project", "number", "P1");
        task1 = Client.record("mpdm_dailyexptypedef", "number", "T1");
        task2 = Client.record("mpdm_dailyexptypedef", "number", "T2");
        task3 = Client.record("mpdm_dailyexptypedef", "number", "T3");
    }

    private DynamicObject type(String number) {
        DynamicObject billType = Client.record("bos_billtype", "number", number);
        // Every bill type gets its own record listing task1 and task2 under prodailytasks and
        // task3 under campadailytasks. Commercial bills are expected to take task1 and
        // non-commercial ones task3.
        Client.record("fmm_croindustrycotype", "crossindustrycoordtype", billType.getPkValue(),
                "prodailytasks", new Object[] {task1.getPkValue(), task2.getPkValue()}, "campadailytasks", task3.getPkValue());
        return billType;
    }

    /**
     * keyValues alternate field name and value; an odd count throws ArrayIndexOutOfBoundsException
     * on the last name.
     */
    private DynamicObject bill(DynamicObject billType, boolean air, Object... keyValues) {
        DynamicObject bill = Store.newObject("pom_coordination");
        bill.set("billstatus", "C");
        bill.set("billtype", billType);
        bill.set("projectno", project);
        bill.set("isairproject", air);
        // Every bill carries the material record numbered B-1234, which is why each expected task
        // name but one starts with it.
        bill.set("materielmtc", Client.record("mpdm_materialmtcinfo", "number", "B-1234"));
        for (int i = 0; i < keyValues.length; i += 2) {
            bill.set((String) keyValues[i], keyValues[i + 1]);
        }
        Store.save(bill);
        return bill;
    }

    private List<DynamicObject> push(DynamicObject... bills) {
        PushArgs args = new PushArgs();
        args.setRuleId("coordination_dailyplan");
        args.setSourceEntityNumber("pom_coordination");
        args.setTargetEntityNumber("pom_dailyplan");
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            rows.add(new ListSelectedRow(bill.getPkValue()));
        }
        args.setSelectedRows(rows);
        // With auto-save the plans are stored, so Store.query sees them.
        // taskNameFollowsTheBillType relies on the stored order matching the order of the pushed
        // bills.
        args.setAutoSave(true);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        // The conversion message becomes the failure text, so a rejected push reports why.
        assertTrue(result.isSuccess(), result.getMessage());
        return Store.query("pom_dailyplan");
    }

    private static DynamicObject row(DynamicObject plan) {
        return plan.getDynamicObjectCollection("oprentryentity").get(0);
    }

    /**
     * MO-1 has task3 and no project row, and MO-2 has task2 and a row for the project. Only MO-2
     * is expected, yet the plan's task is task1: the order is matched but the task still comes
     * from the bill type's first project task.
     */
    @Test
    void commercialBillTakesTheFirstOrderOfAProjectTaskAndTheFirstTask() {
        DynamicObject fac = type("pom_coordination_FAC_S");
        Client.record("pom_mroorder", "billno", "MO-1", "dailyexptype", task3.getPkValue());
        DynamicObject order = Store.newObject("pom_mroorder");
        order.set("billno", "MO-2");
        order.set("dailyexptype", task2);
        order.getDynamicObjectCollection("treeentryentity").addNew().set("project", project);
        Store.save(order);
        // isairproject true marks this bill as commercial.
        DynamicObject bill = bill(fac, true, "materialno", Client.record("bd_material", "number", "M01", "name", "螺母"));
        bill.getDynamicObjectCollection("entryentity").addNew().set("surfacetype", ",A,E,");
        bill.getDynamicObjectCollection("entryentity").addNew().set("surfacetype", "G");
        Store.save(bill);

        DynamicObject plan = push(bill).get(0);
        assertEquals("MO-2", row(plan).getString("orderno"));
        assertEquals(task1.getPkValue(), row(plan).getDynamicObject("dailyexptype").getPkValue());
        assertEquals("B", plan.getString("tasksrctype"));
        assertEquals("B-1234;MO-2;M01;螺母;Cadmium Plating 镉电镀;Bonderite M-CR 600 Aero-Bonderite M-CR 1500 Aero",
                plan.getString("taskname"));
    }

    @Test
    void commercialBillWithoutARelatedOrderSaysSo() {
        // With no matching order, orderno holds 无相关工单 and the name stops after the material mark
        // and that text.
        DynamicObject plan = push(bill(type("pom_coordination_MAC_S"), true)).get(0);
        assertEquals("无相关工单", row(plan).getString("orderno"));
        assertEquals("B-1234;无相关工单", plan.getString("taskname"));
    }

    @Test
    void nonCommercialBillTakesACampaignTaskAndNoOrder() {
        DynamicObject hea = type("pom_coordination_HEA_S");
        DynamicObject plan = push(bill(hea, false, "jobnum", Client.record("pom_jobnum", "headbillno", "JOB-7"),
                "heatmaterialno", Client.record("bd_material", "number", "M02", "name", "钢件"),
                "requirefinalstatus", "HRC40")).get(0);
        assertEquals("", row(plan).getString("orderno"));
        assertEquals(task3.getPkValue(), row(plan).getDynamicObject("dailyexptype").getPkValue());
        assertEquals("C", plan.getString("tasksrctype"));
        assertEquals("B-1234;JOB-7;钢件;HRC40", plan.getString("taskname"));
    }

    @Test
    void taskNameFollowsTheBillType() {
        List<DynamicObject> plans = push(
                bill(type("pom_coordination_INWORK_S"), false, "workreqdesc", "拆检"),
                bill(type("pom_coordination_SPR_S"), false, "spraypartdown", true, "issparymaterail", true),
                bill(type("pom_coordination_OTHER"), false),
                bill(type("pom_coordination_INWORK_S"), false, "workreqdesc", "长".repeat(250)));
        assertEquals("B-1234;拆检", plans.get(0).getString("taskname"));
        assertEquals("B-1234;底漆;是否喷零件号", plans.get(1).getString("taskname"));
        assertEquals("pom_coordination_OTHER", plans.get(2).getString("taskname"));
        assertEquals("字段超过最大长度", plans.get(3).getString("taskname"));
    }
}
