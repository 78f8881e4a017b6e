/*
 * Sets up an org, a user and a project, logs in, and saves three MRO orders under that project. It
 * then opens the supplementary work sheet list, runs batchnew and fills org and project on the
 * form that opens, using the same values the orders were saved with. It runs batchdraw, picks
 * every order the resulting list offers, and prints how many were offered and what the batch form
 * then holds in ordernos and orderids.
 */
package example;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Client;
import kd.bos.standin.Store;

/**
 * Opens the supplementary work sheet list, runs batchnew, fills the batch form, runs batchdraw
 * and picks the orders that the order list offers.
 */
public class BatchDrawExample {
    public static void main(String[] args) {
        DynamicObject org = Client.record("bos_org", "number", "ORG01", "name", "维修中心");
        DynamicObject user = Client.record("bos_user", "number", "U01", "name", "张三");
        Client.login((Long) user.getPkValue(), (Long) org.getPkValue());
        DynamicObject project = Client.record("pmpd_project", "number", "PRJ01", "name", "A320 C检");
        order("MRO-0001", org, project, 0);
        order("MRO-0002", org, project, 0);
        // Unlike the first two orders, this one already has two work sheets; the printed count
        // shows whether the list still offers it.
        order("MRO-0003", org, project, 2);

        Client list = Client.openList("pom_mrosws");
        list.operate("batchnew");
        Client batch = list.child();
        batch.set("org", org.getPkValue()).set("project", project.getPkValue());
        batch.operate("batchdraw");
        Client orders = batch.child();
        List<DynamicObject> offered = orders.rows();
        System.out.println("offered: " + offered.size() + " orders");
        // Passes the primary key of every offered row, so all offered orders are picked in one
        // call.
        orders.pick(offered.stream().map(DynamicObject::getPkValue).toArray());
        System.out.println("ordernos: " + batch.get("ordernos"));
        System.out.println("orderids: " + batch.get("orderids"));
    }

    /** An audited MRO order of the project; swsnum counts the work sheets it already has. */
    private static void order(String billno, DynamicObject org, DynamicObject project, int swsnum) {
        DynamicObject order = Store.newObject("pom_mroorder");
        order.set("billno", billno);
        order.set("org", org);
        order.set("swsnum", swsnum);
        order.set("billstatus", "C");
        // Each order gets exactly one task row, and that row is what ties the order to the
        // project.
        DynamicObject task = order.getDynamicObjectCollection("treeentryentity").addNew();
        task.set("project", project);
        task.set("taskstatus", "A");
        task.set("bizstatus", "A");
        Store.save(order);
    }
}
