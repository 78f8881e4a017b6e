// Replacement for the master-data product's transaction type query: stored mpdm_transactiontype records by id.
package kd.bd.mpdm.common.query.helper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;

public class TransactionTypeQueryHelper {
    public static DynamicObject getDataCacheByID(Object id) {
        return Store.find("mpdm_transactiontype", id);
    }

    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache("mpdm_transactiontype", new QFilter("id", "in", ids).toArray());
    }
}
