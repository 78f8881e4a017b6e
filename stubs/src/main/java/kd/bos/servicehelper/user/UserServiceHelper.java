// Stand-in for the host platform's user service: the current user's stored bos_user record.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class UserServiceHelper {
    public static DynamicObject getCurrentUser(String selectProperties) {
        return Store.find("bos_user", RequestContext.get().getCurrUserId());
    }
}
