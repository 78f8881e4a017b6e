// Replacement for the master-data product's transaction-type queries: stored mpdm_transactproduct records by id.
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class TransactionTypeQueryHelper {
    public static DynamicObject getDataCacheByID(Object id) {
        return Store.find("mpdm_transactproduct", id);
    }

    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct", new QFilter("id", "in", ids).toArray());
    }
}
