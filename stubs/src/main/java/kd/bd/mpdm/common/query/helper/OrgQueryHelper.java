// Replacement for the master-data product's org query: the stored bos_org record.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class OrgQueryHelper {
    public static DynamicObject getDataCacheByID(Long id) {
        return Store.find("bos_org", id);
    }
}
