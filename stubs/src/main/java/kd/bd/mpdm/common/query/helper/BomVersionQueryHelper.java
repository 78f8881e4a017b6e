// Replacement for the master-data product's BOM version query: the stored pdm_bomversion record (effectdate, invaliddate).
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class BomVersionQueryHelper {
    public static DynamicObject getDataCacheByID(Object id) {
        return Store.find("pdm_bomversion", id);
    }
}
