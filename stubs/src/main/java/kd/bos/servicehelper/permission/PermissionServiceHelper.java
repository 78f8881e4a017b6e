// Stand-in for the host platform's permission service: a grant is a stored perm_grant record (user, org, entitynum, permitem).
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum,
            String permItemId) {
        QFilter grant = new QFilter("user", "=", userId).and(new QFilter("org", "=", orgId))
                .and(new QFilter("entitynum", "=", entityNum)).and(new QFilter("permitem", "=", permItemId));
        return Store.query("perm_grant", grant).isEmpty() ? 0 : 1;
    }

    /** Whether the user holds the permission item on the entity in any org. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        QFilter grant = new QFilter("user", "=", userId).and(new QFilter("entitynum", "=", entityNum))
                .and(new QFilter("permitem", "=", permItemId));
        return !Store.query("perm_grant", grant).isEmpty();
    }
}
