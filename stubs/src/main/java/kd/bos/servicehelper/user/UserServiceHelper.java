// Stand-in for the host platform's user service: the current user (a stored bos_user record), and a user's default org (bos_user.defaultorg).
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class UserServiceHelper {
    public static DynamicObject getCurrentUser(String selectProperties) {
        // Ignores selectProperties; the platform loads only those properties.
        return Store.find("bos_user", RequestContext.get().getCurrUserId());
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static long getUserDefaultOrgID(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user == null ? 0L : user.getLong("defaultorg");
    }
}
