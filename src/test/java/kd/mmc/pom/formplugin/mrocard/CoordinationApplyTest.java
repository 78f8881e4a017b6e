/*
 * Tests the two popups opened from the coordination form: the handover application and the
 * help-join application. Each test logs a user into an organization and opens a popup with custom
 * parameters for trade "weld", the user id and today's date. It then checks the defaulted fields,
 * the user picker and the data returned on OK. It also checks the refusals shown when the
 * permission item or the required user is absent. setUp links exactly one user to each trade, so
 * the picker can be checked to offer only the weld user.
 */
package kd.mmc.pom.formplugin.mrocard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class CoordinationApplyTest {
    private Long userId;
    private Long orgId;
    private Long welder;
    private Long painter;
    /**
     * Created once per test instance and passed to the popup as curdate; tests compare returned
     * dates with this same instance, so they expect the date back unchanged to the millisecond.
     */
    private final Date today = new Date();

    @BeforeEach
    void setUp() {
        // The store is emptied first so records from an earlier test cannot appear in picker lists
        // or satisfy a permission check.
        Store.clear();
        orgId = (Long) Client.record("bos_org", "number", "ORG01").getPkValue();
        userId = (Long) Client.record("bos_user", "number", "U01").getPkValue();
        welder = (Long) Client.record("bos_user", "number", "U02").getPkValue();
        painter = (Long) Client.record("bos_user", "number", "U03").getPkValue();
        // The welder is the only weld user; the painter, under "paint", lets the picker assertions
        // show that other trades' users are left out.
        Client.record("pom_tradeuser", "trade", "weld", "user", welder);
        Client.record("pom_tradeuser", "trade", "paint", "user", painter);
        Client.login(userId, orgId);
    }

    /**
     * Gives the logged-in user, in the logged-in org, a permission item on pom_coordination; tests
     * that call it only after a refusal expect OK to pass the permission check from then on.
     */
    private void grant() {
        Client.record("perm_grant", "user", userId, "org", orgId, "entitynum", "pom_coordination", "permitem",
                "47150e89000000ac");
    }

    /**
     * Opens pom_coordination and shows the popup named by formId from it, with the parameters the
     * popup reads; returns the popup's client.
     */
    private Client popup(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("apply", "1");
        parameter.setCustomParam("applytrade", "weld");
        parameter.setCustomParam("userid", userId);
        parameter.setCustomParam("curdate", today);
        return Client.open("pom_coordination").show(parameter);
    }

    /**
     * Primary keys of the rows a list shows, in display order, so they can be compared with
     * List.of.
     */
    private static List<Object> ids(Client list) {
        return list.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @Test
    void handoverApplicationReturnsProviderRecipientAndDate() {
        grant();
        Client popup = popup("pom_coordinationapply");
        // The recipient defaults to the user passed as userid.
        assertEquals(userId, ((DynamicObject) popup.get("recipient")).getPkValue());
        assertEquals(today, popup.get("providdate"));
        Client f7 = popup.f7("provider");
        // Only the welder, recorded under trade "weld", is offered; the painter is not.
        assertEquals(List.of(welder), ids(f7));
        f7.pick(welder);
        popup.click("btnok");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) popup.returnData();
        assertEquals(welder, ((DynamicObject) data.get("provider")).getPkValue());
        assertEquals(userId, ((DynamicObject) data.get("recipient")).getPkValue());
        assertEquals(today, data.get("providdate"));
        // A valid OK returns the map and closes the popup.
        assertTrue(popup.closed());
    }

    @Test
    void handoverApplicationNeedsProviderAndPermission() {
        Client popup = popup("pom_coordinationapply");
        // Without the grant, OK with a provider set is stopped by the permission tip, and the
        // popup stays open.
        popup.set("provider", welder).click("btnok");
        assertEquals(List.of("该用户在当前业务组织下没有申请交接权限。"), popup.tips());
        assertFalse(popup.closed());

        grant();
        // Once permission is granted, clearing the provider makes the required-field error appear
        // instead, and nothing is returned.
        popup.set("provider", null).click("btnok");
        assertEquals(List.of("提供者不能为空。"), popup.errors());
        assertNull(popup.returnData());
        assertFalse(popup.closed());
    }

    @Test
    void helpJoinApplicationReturnsPickerCertifierAndDate() {
        grant();
        Client popup = popup("pom_coordinationhelpjoin");
        assertEquals(userId, ((DynamicObject) popup.get("certifier")).getPkValue());
        Client f7 = popup.f7("picker");
        assertEquals(List.of(welder), ids(f7));
        f7.pick(welder);
        popup.click("btnok");
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) popup.returnData();
        assertEquals(welder, ((DynamicObject) data.get("picker")).getPkValue());
        assertEquals(today, data.get("pickdate"));
        assertTrue(popup.closed());
    }

    @Test
    void helpJoinApplicationNeedsPickerAndPermission() {
        Client popup = popup("pom_coordinationhelpjoin");
        popup.set("picker", welder).click("btnok");
        // The help-join popup gives its own permission tip, which differs from the handover one.
        assertEquals(List.of("该用户在当前业务组织下没有协助交接权限。"), popup.tips());
        grant();
        popup.set("picker", null).click("btnok");
        // With permission granted, an empty picker fails the required-field check.
        assertEquals(List.of("取走者不能为空。"), popup.errors());
        assertFalse(popup.closed());
    }
}
