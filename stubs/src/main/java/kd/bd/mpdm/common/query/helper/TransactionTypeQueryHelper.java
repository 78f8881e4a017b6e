// Replacement for the master-data product's transaction-type queries, on stored mpdm_transactproduct records.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TransactionTypeQueryHelper {
    public static DynamicObject getDataCacheByID(Object id) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, "mpdm_transactproduct", "id,number,name,mroordertype");
    }
}
