/*
 * Checks the MRO order list through Client: which orders it shows by their order type, how copy
 * treats sub-orders, which filter columns the scan list offers, and which part or support card
 * opens from a selection. Each test starts from an emptied Store with a logged-in user and org
 * made in setUp, and builds its orders through order(), which returns the new record's key for
 * later selection.
 */
package kd.mmc.pom.formplugin.mroorder;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class MROOrderListTest {
    @BeforeEach
    void setUp() {
        // Emptying Store first keeps one test's records out of the next; the login then needs a
        // user and an org that exist after the clear.
        Store.clear();
        Client.login((Long) Client.record("bos_user").getPkValue(), (Long) Client.record("bos_org").getPkValue());
    }

    private static Object order(String billno, boolean sub, DynamicObject type) {
        // Every order is saved with billstatus C; sub marks a sub-order, and type may be null for
        // an order without a type.
        return Client.record("pom_mroorder", "billno", billno, "billstatus", "C", "issuborder", sub, "mroordertypeid", type).getPkValue();
    }

    private static List<String> billnos(Client list) {
        return list.rows().stream().map(o -> o.getString("billno")).collect(Collectors.toList());
    }

    @Test
    void listsOnlyOrdersOfShownTypes() {
        DynamicObject shown = Client.record("fmm_mroordertype", "number", "T1", "isshowlist", true);
        DynamicObject hidden = Client.record("fmm_mroordertype", "number", "T2", "isshowlist", false);
        order("MO-1", false, shown);
        order("MO-2", false, hidden);
        order("MO-3", false, null);
        // Only MO-1's type has isshowlist set, so MO-2 with the hidden type and MO-3 with no type
        // stay out.
        assertEquals(List.of("MO-1"), billnos(Client.openList("pom_mroorder")));
        // With only the hidden type left, the list is expected to apply no type narrowing at all,
        // so all three orders come back.
        Store.delete("fmm_mroordertype", shown.getPkValue());
        assertEquals(List.of("MO-1", "MO-2", "MO-3"), billnos(Client.openList("pom_mroorder")));
    }

    @Test
    void copyChecksTheSelectedOrders() {
        Object plain = order("MO-1", false, null);
        Object sub = order("MO-2", true, null);
        Client list = Client.openList("pom_mroorder");
        // One sub-order in the selection is enough to fail the whole copy, and the tip names that
        // order's bill number.
        assertFalse(list.select(plain, sub).operate("copy").isSuccess());
        assertEquals(List.of("子工单MO-2由上级工单生成，不能复制。"), list.tips());
        // A fresh list keeps the failed copy's tips and selection out of this check.
        list = Client.openList("pom_mroorder");
        assertTrue(list.select(plain).operate("copy").isSuccess());
        assertEquals("MO-1", list.child().get("billno"));
        // The copy keeps the source's bill number but has id 0 instead of the source's key.
        assertEquals(0L, list.child().get("id"));
    }

    @Test
    void scanListDropsTheSubOrderFilter() {
        assertTrue(Client.openList("pom_mroorder").filterColumns().contains("issuborder"));
        // Opening the list under pom_mroorder_scan leaves the issuborder column out of the filter,
        // keeping billno and billstatus.
        assertEquals(List.of("billno", "billstatus"), Client.openList("pom_mroorder", "pom_mroorder_scan").filterColumns());
    }

    @Test
    void cardsOpenForTheFirstSelectedOrder() {
        Object first = order("MO-1", false, null);
        Object second = order("MO-2", false, null);
        Object card = Client.record("pom_mropartcard", "billno", "PC-1", "mroorder", first).getPkValue();
        Client list = Client.openList("pom_mroorder").select(first, second);
        list.operate("partcard");
        // With two orders selected, the part card that opens is the one whose mroorder is the
        // first order, found by its key.
        assertEquals(card, ((BillShowParameter) list.shown()).getPkId());
        assertEquals("PC-1", list.child().get("billno"));
        list.select(second).operate("supportcard");
        assertEquals("pom_mrosupportcrad", list.shown().getFormId());
        // After select(second), the support card is still expected to carry the first order in its
        // mroorder parameter.
        assertEquals(first, list.shown().getCustomParam("mroorder"));
    }
}
