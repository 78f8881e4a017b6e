package kd.mmc.pom.formplugin.mroorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

class MROEelecControlEditTest {
    private static final String FORM = "pom_mroeleccontrol";
    private static final String OPEN = "2GL0O1KJW0UF", CLOSE = "2GL0PKOHT5GS", ADD = "2GL0TDXK1L4A",
            REMOVE = "2GL0UTNJLQN7", DEL = "2GL0GX2TEDGZ";
    private DynamicObject org;
    private DynamicObject me;
    private DynamicObject trade;
    private DynamicObject bill;

    @BeforeEach
    void setUp() {
        Store.clear();
        org = Client.record("bos_org", "number", "ORG01");
        me = Client.record("bos_user", "number", "U01");
        trade = Client.record("mpdm_professiona", "number", "EL");
        Client.login((Long) me.getPkValue(), (Long) org.getPkValue());
        bill = Store.newObject(FORM);
        bill.set("org", org);
        bill.set("maintrade", trade);
    }

    private void grant(String... items) {
        for (String item : items) {
            Client.record("perm_grant", "user", me.getPkValue(), "org", org.getPkValue(), "entitynum", FORM,
                    "permitem", item);
        }
    }

    private DynamicObject row(String name, String panel, String location, String status, int active, int total) {
        DynamicObject r = bill.getDynamicObjectCollection("entryentity").addNew();
        r.set("cbname", name);
        r.set("cbpanel", panel);
        r.set("cblocation", location);
        r.set("cbtoolstatus", status);
        r.set("tagcountmol", active);
        r.set("tagcountden", total);
        return r;
    }

    private void tag(DynamicObject row, DynamicObject user, boolean removed) {
        DynamicObject t = row.getDynamicObjectCollection("subentryentity").addNew();
        t.set("usernum", user);
        t.set("isremove", removed);
    }

    /** Opens the stored bill as a user would. */
    private Client open() {
        Store.save(bill);
        return Client.open(FORM, bill.getPkValue());
    }

    private static DynamicObjectCollection rows(Client c) {
        return (DynamicObjectCollection) c.get("entryentity");
    }

    private static DynamicObjectCollection tags(Client c, int row) {
        return rows(c).get(row).getDynamicObjectCollection("subentryentity");
    }

    private static Set<Object> ids(Object mulbasedata) {
        return ((DynamicObjectCollection) mulbasedata).stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toSet());
    }

    private static List<Object> idList(Object mulbasedata) {
        return ((DynamicObjectCollection) mulbasedata).stream().map(r -> r.get("fbasedataid_id")).collect(Collectors.toList());
    }

    /** An order of the project; its tree rows carry the cards. */
    private static DynamicObject order(DynamicObject project, String status, DynamicObject... cards) {
        DynamicObject o = Store.newObject("pom_mroorder");
        o.set("billstatus", status);
        for (DynamicObject card : cards) {
            DynamicObject task = o.getDynamicObjectCollection("treeentryentity").addNew();
            task.set("project", project);
            task.set("workcard", card);
        }
        Store.save(o);
        return o;
    }

    /** A breaker record of the card; each entry is name/panel/position. */
    private static DynamicObject breaker(DynamicObject card, String status, String enable, String... entries) {
        DynamicObject b = Store.newObject("mpdm_cbreaker");
        b.set("cardnumber", card);
        b.set("status", status);
        b.set("enable", enable);
        for (String e : entries) {
            String[] p = e.split("/");
            DynamicObject r = b.getDynamicObjectCollection("cbentry").addNew();
            r.set("cbname", p[0]);
            r.set("panel", p[1]);
            r.set("cbposition", p[2]);
        }
        Store.save(b);
        return b;
    }

    @Test
    void pickingProjectFillsBreakerRows() {
        DynamicObject project = Client.record("bd_project", "number", "PRJ");
        DynamicObject c1 = Client.record("mpdm_mrocardroute", "number", "C1");
        DynamicObject c2 = Client.record("mpdm_mrocardroute", "number", "C2");
        DynamicObject audited = order(project, "C", c1, c2);
        order(project, "A", c2);
        DynamicObject b1 = breaker(c1, "C", "1", "N1/P1/1", "N2/P1/2");
        DynamicObject b2 = breaker(c1, "C", "1", "N3/P1/1");
        breaker(c2, "C", "1", "X/P9/9");
        breaker(c1, "A", "1", "Y/P8/8");
        breaker(c1, "C", "0", "Z/P7/7");

        Client c = Client.open(FORM).set("project", project.getPkValue());

        assertEquals(2, rows(c).size());
        assertEquals(List.of("N1", "P1", "1", "OFF", "B"), List.of(c.get("cbname", 0), c.get("cbpanel", 0),
                c.get("cblocation", 0), c.get("cbtoolstatus", 0), c.get("srctype", 0)));
        assertEquals(Set.of(audited.getDynamicObjectCollection("treeentryentity").get(0).getPkValue()),
                ids(c.get("mulorderno", 0)));
        assertEquals(Set.of(c1.getPkValue()), ids(c.get("mulworkcard", 1)));
        assertEquals(List.of(b1.getPkValue(), b2.getPkValue()), idList(c.get("mulmrocb", 0)));
        assertEquals(List.of(b1.getPkValue()), idList(c.get("mulmrocb", 1)));
        assertTrue(c.enabled("cbname", 1));
    }

    @Test
    void projectWithoutCardsEmptiesRows() {
        row("N1", "P1", "1", "OFF", 0, 0);
        Client c = open().set("project", Client.record("bd_project", "number", "EMPTY").getPkValue());
        assertTrue(rows(c).isEmpty());
    }

    @Test
    void pickingOrdersSetsRowCardsAndF7ListsProjectOrders() {
        DynamicObject project = Client.record("bd_project", "number", "PRJ");
        DynamicObject other = Client.record("bd_project", "number", "OTHER");
        DynamicObject c1 = Client.record("mpdm_mrocardroute", "number", "C1");
        DynamicObject c2 = Client.record("mpdm_mrocardroute", "number", "C2");
        DynamicObject o1 = Client.record("pom_mroorderno_f7", "billno", "O1", "project", project, "workcard", c1);
        DynamicObject o2 = Client.record("pom_mroorderno_f7", "billno", "O2", "project", project, "workcard", c2);
        Client.record("pom_mroorderno_f7", "billno", "O3", "project", other, "workcard", c1);
        Client c = Client.open(FORM).set("project", project.getPkValue());
        c.operate("newentry");

        Client f7 = c.f7("mulorderno", 0);
        assertEquals(List.of(o1.getPkValue(), o2.getPkValue()),
                f7.rows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        f7.pick(o1.getPkValue(), o2.getPkValue());

        assertEquals(Set.of(c1.getPkValue(), c2.getPkValue()), ids(c.get("mulworkcard", 0)));
    }

    @Test
    void editingRowMarksItManual() {
        row("N1", "P1", "1", "OFF", 0, 0).set("srctype", "B");
        Client c = open().set("cbpanel", "P2", 0);
        assertEquals("A", c.get("srctype", 0));
        assertEquals(true, c.get("ismodify", 0));
    }

    @Test
    void turnOnOpensOffRowsAndAddsFirstTag() {
        grant(OPEN, ADD);
        row("N1", "P1", "1", "OFF", 0, 0);
        row("N2", "P1", "2", "ON", 1, 1);
        Client c = open().selectRows("entryentity", 0, 1).clickItem("cbtoolbar", "turnoncb");

        assertEquals("ON", c.get("cbtoolstatus", 0));
        assertEquals(List.of(1, 1), List.of(c.get("tagcountmol", 0), c.get("tagcountden", 0)));
        DynamicObject t = tags(c, 0).get(0);
        assertEquals(List.of("P1", "1", trade.getPkValue(), me.getPkValue()),
                List.of(t.get("tagpanel"), t.get("tagcblocation"), t.get("profession_id"), t.get("usernum_id")));
        assertEquals("N", c.get("cbstatus"));
        assertEquals(List.of("成功1条，失败1条，N2的【断路器状态】当前状态为打开，不允许打开工具。"), c.tips());
    }

    @Test
    void turnOnChecksFieldsUntaggedRowsAndTagPermission() {
        grant(OPEN);
        row("", "", "1", "OFF", 0, 0);
        row("N2", "P1", "2", "OFF", 0, 0);
        row("N3", "P1", "3", "OFF", 0, 0);
        row("N4", "P1", "4", "OFF", 1, 1);
        Client c = open();
        c.selectRows("entryentity", 0).clickItem("cbtoolbar", "turnoncb");
        assertEquals(List.of("请输入面板信息、断路器名称。"), c.tips());
        c.selectRows("entryentity", 1, 2).clickItem("cbtoolbar", "turnoncb");
        c.selectRows("entryentity", 1).clickItem("cbtoolbar", "turnoncb");
        String noTagPerm = "打开同时会新增标识信息，但是没有新增标识信息的权限，请联系管理员。";
        assertEquals(List.of("不能同时打开多个没有增加过标识分录的断路器信息。", noTagPerm, noTagPerm), c.errors());
        assertEquals(List.of("OFF", "OFF", "OFF"), List.of(c.get("cbtoolstatus", 0), c.get("cbtoolstatus", 1),
                c.get("cbtoolstatus", 2)));
        // A tagged row needs no add-tag permission.
        c.selectRows("entryentity", 3).clickItem("cbtoolbar", "turnoncb");
        assertEquals("ON", c.get("cbtoolstatus", 3));
        assertEquals(0, tags(c, 3).size() + tags(c, 1).size());
    }

    @Test
    void turnOffClosesOnRowsWithoutActiveTags() {
        grant(CLOSE);
        bill.set("cbstatus", "N");
        row("N1", "P1", "1", "ON", 0, 1);
        row("N2", "P1", "2", "OFF", 0, 0);
        Client c = open().selectRows("entryentity", 0, 1).clickItem("cbtoolbar", "turnoffcb");
        assertEquals("OFF", c.get("cbtoolstatus", 0));
        assertEquals("F", c.get("cbstatus"));
        assertEquals(List.of("成功1条，失败1条，N2的【断路器状态】当前状态为闭合或当前标识数量不为0，不允许闭合工具。"), c.tips());
    }

    @Test
    void turnOffKeepsBillOpenWhileARowWithActiveTagsIsOn() {
        grant(CLOSE);
        bill.set("cbstatus", "N");
        row("N1", "P1", "1", "ON", 0, 1);
        row("N2", "P1", "2", "ON", 1, 1);
        Client c = open().selectRows("entryentity", 0, 1).clickItem("cbtoolbar", "turnoffcb");
        assertEquals(List.of("OFF", "ON"), List.of(c.get("cbtoolstatus", 0), c.get("cbtoolstatus", 1)));
        assertEquals("N", c.get("cbstatus"));
    }

    @Test
    void addTagAddsTagRowAndCounts() {
        grant(ADD);
        tag(row("N1", "P1", "1", "ON", 1, 1), me, false);
        Client c = open().selectRows("entryentity", 0).clickItem("tagtoolbar", "addtag");
        assertEquals(List.of(2, 2), List.of(c.get("tagcountmol", 0), c.get("tagcountden", 0)));
        DynamicObject t = tags(c, 0).get(1);
        assertEquals(List.of("P1", "1", trade.getPkValue()),
                List.of(t.get("tagpanel"), t.get("tagcblocation"), t.get("profession_id")));
    }

    @Test
    void addTagRefusedOnClosedBreakerOrSeveralRows() {
        grant(ADD);
        row("N1", "P1", "1", "OFF", 0, 0);
        row("N2", "P1", "2", "ON", 1, 1);
        Client c = open();
        c.selectRows("entryentity", 0).clickItem("tagtoolbar", "addtag");
        c.selectRows("entryentity", 0, 1).clickItem("tagtoolbar", "addtag");
        assertEquals(List.of("N1的【断路器状态】当前状态为闭合，不允许增加标识信息。", "只能选择一行断路器信息增加标识信息。"), c.tips());
        assertEquals(0, tags(c, 0).size() + tags(c, 1).size());
        assertEquals(1, c.get("tagcountden", 1));
    }

    @Test
    void removeTagMarksOwnTagsAndCountsRemovedAsFailed() {
        grant(REMOVE);
        DynamicObject r = row("N1", "P1", "1", "ON", 1, 2);
        tag(r, me, false);
        tag(r, me, true);
        Client c = open().selectRows("entryentity", 0).selectRows("subentryentity", 0, 1).clickItem("tagtoolbar", "removetag");
        DynamicObject t = tags(c, 0).get(0);
        assertTrue(t.getBoolean("isremove"));
        assertEquals(me.getPkValue(), t.get("tagmodifier_id"));
        assertNotNull(t.get("tagmodifytime"));
        assertEquals(0, c.get("tagcountmol", 0));
        assertEquals(List.of("成功1条，失败1条，原因：标识已移除"), c.tips());
        assertTrue(c.confirms().isEmpty());
    }

    @Test
    void removingAnothersTagAsksFirst() {
        grant(REMOVE);
        tag(row("N1", "P1", "1", "ON", 1, 1), Client.record("bos_user", "number", "U02"), false);
        Client c = open().selectRows("entryentity", 0).selectRows("subentryentity", 0);
        c.clickItem("tagtoolbar", "removetag").answer(MessageBoxResult.No);
        assertFalse(tags(c, 0).get(0).getBoolean("isremove"));
        c.clickItem("tagtoolbar", "removetag").answer(MessageBoxResult.Yes);
        assertTrue(tags(c, 0).get(0).getBoolean("isremove"));
        assertEquals(0, c.get("tagcountmol", 0));
        assertEquals(List.of("是否要移除他人的Tag ?", "是否要移除他人的Tag ?"), c.confirms());
    }

    @Test
    void deleteRemovesSelectedRows() {
        grant(DEL);
        row("N1", "P1", "1", "OFF", 0, 0);
        row("N2", "P1", "2", "OFF", 0, 0);
        Client c = open().selectRows("entryentity", 0).clickItem("cbtoolbar", "tb_del");
        assertEquals(List.of("N2"), rows(c).stream().map(r -> r.getString("cbname")).collect(Collectors.toList()));
    }

    @Test
    void deleteRefusedWhenASelectedRowIsOn() {
        grant(DEL);
        row("N1", "P1", "1", "OFF", 0, 0);
        row("N2", "P1", "2", "ON", 1, 1);
        Client c = open().selectRows("entryentity", 0, 1).clickItem("cbtoolbar", "tb_del");
        assertEquals(List.of("断路工具状态存在打开状态，不允许删除。"), c.tips());
        assertEquals(2, rows(c).size());
    }

    @Test
    void everyActionNeedsASelectedRow() {
        grant(OPEN, CLOSE, ADD, REMOVE, DEL);
        row("N1", "P1", "1", "OFF", 0, 0);
        Client c = open();
        for (String item : new String[] {"turnoncb", "turnoffcb", "tb_del"}) {
            c.clickItem("cbtoolbar", item);
        }
        c.clickItem("tagtoolbar", "addtag").clickItem("tagtoolbar", "removetag");
        assertEquals(Collections.nCopies(5, "请先选择断路器信息分录行。"), c.errors());
        assertEquals(List.of(1, 0, "OFF"), List.of(rows(c).size(), tags(c, 0).size(), c.get("cbtoolstatus", 0)));
    }

    @Test
    void withoutPermissionActionsDoNothing() {
        row("N1", "P1", "1", "OFF", 0, 0);
        tag(row("N2", "P1", "2", "ON", 1, 1), me, false);
        Client c = open();
        c.selectRows("entryentity", 0).clickItem("cbtoolbar", "turnoncb").clickItem("cbtoolbar", "tb_del");
        c.selectRows("entryentity", 1).clickItem("cbtoolbar", "turnoffcb").clickItem("tagtoolbar", "addtag");
        c.selectRows("subentryentity", 0).clickItem("tagtoolbar", "removetag");
        assertEquals(List.of("OFF", "ON"), List.of(c.get("cbtoolstatus", 0), c.get("cbtoolstatus", 1)));
        assertEquals(List.of(1, 1), List.of(tags(c, 1).size(), c.get("tagcountden", 1)));
        assertFalse(tags(c, 1).get(0).getBoolean("isremove"));
        assertEquals(2, rows(c).size());
        assertTrue(c.tips().isEmpty() && c.confirms().isEmpty());
    }
}
