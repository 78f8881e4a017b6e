// Stand-in for the host platform's permission service: a grant is a stored perm_grant record (user, org, entitynum, permitem).
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class PermissionServiceHelper {
    public static int checkPermission(long userId, String dimType, long orgId, String appId, String entityNum,
            String permItemId) {
        QFilter grant = new QFilter("user", "=", userId).and(new QFilter("org", "=", orgId))
                .and(new QFilter("entitynum", "=", entityNum)).and(new QFilter("permitem", "=", permItemId));
        return Store.query("perm_grant", grant).isEmpty() ? 0 : 1;
    }

    /** 1 when the user holds the permission item on the entity in the org, else 0. */
    public static int checkPermission(Long userId, long orgId, String appId, String entityNum, String permItemId) {
        return checkPermission(userId.longValue(), "bos_org", orgId, appId, entityNum, permItemId);
    }

    /** The orgs where the user holds the permission item on the entity. */
    public static List<Long> getAllPermissionOrgs(Long userId, String appId, String entityNum, String permItemId) {
        QFilter grant = new QFilter("user", "=", userId).and(new QFilter("entitynum", "=", entityNum))
                .and(new QFilter("permitem", "=", permItemId));
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : Store.query("perm_grant", grant)) {
            if (!orgs.contains(g.getLong("org"))) {
                orgs.add(g.getLong("org"));
            }
        }
        return orgs;
    }
}
