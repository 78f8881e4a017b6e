// Replacement for the master-data product's planning info query: the org's stored mpdm_materialplan record of a material.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MaterialPlanQueryHelper {
    public static DynamicObject getDataCacheByMaterial(DynamicObject material, DynamicObject org) {
        if (material == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("material", "=", material.getPkValue())
                .and(BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", (Long) org.getPkValue()));
        return BusinessDataServiceHelper.loadSingle("mpdm_materialplan", "", filter.toArray());
    }
}
