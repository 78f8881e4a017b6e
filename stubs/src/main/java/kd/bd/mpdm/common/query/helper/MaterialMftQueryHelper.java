// Replacement for the master-data product's manufacturing info query: stored bd_materialmftinfo records (masterid, createorg, ...).
package kd.bd.mpdm.common.query.helper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.standin.Store;

public class MaterialMftQueryHelper {
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        return BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", new QFilter("id", "in", ids).toArray());
    }

    /** The org's manufacturing info of each material, keyed by the material's id. */
    public static Map<Object, DynamicObject> getDataCacheByMaterialSet(Set<Long> materialIds, long orgId) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        QFilter filter = new QFilter("masterid", "in", materialIds).and(BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", orgId));
        for (DynamicObject mft : Store.query("bd_materialmftinfo", filter)) {
            result.putIfAbsent(Store.id(mft.get("masterid")), mft);
        }
        return result;
    }
}
