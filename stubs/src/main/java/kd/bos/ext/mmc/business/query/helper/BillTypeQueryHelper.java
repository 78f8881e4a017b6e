// Replacement for the platform extension's bill type query: stored bos_billtype records (number, billformid, isdefault).
package kd.bos.ext.mmc.business.query.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BillTypeQueryHelper {
    /** The entity's default bill type, or null. */
    public static DynamicObject getBillTypesCache(String entityNumber) {
        List<DynamicObject> types = Store.query("bos_billtype", new QFilter("billformid", "=", entityNumber), new QFilter("isdefault", "=", true));
        return types.isEmpty() ? null : types.get(0);
    }

    public static List<DynamicObject> getBillTypesCacheList(String entityNumber) {
        return Store.query("bos_billtype", new QFilter("billformid", "=", entityNumber));
    }
}
