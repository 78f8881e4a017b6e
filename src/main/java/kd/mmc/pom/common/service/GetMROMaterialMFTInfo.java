/*
 * Reads the production material set in the MRO parameters and loads its manufacturing info (id,
 * number, masterid, mftunit) from cache.
 */
package kd.mmc.pom.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 读取维修参数中的生产物料
 */
public class GetMROMaterialMFTInfo {

    /**
     * 维修参数（pom_mroparameter）的生产物料：物料生产信息，未设置时为 null
     */
    public static DynamicObject readParam() {
        DynamicObject param = BusinessDataServiceHelper.loadSingle("pom_mroparameter", "productmaterial",
            new QFilter("productmaterial", ">", 0L).toArray());
        // Returns null when no parameter record has a production material set.
        if (param == null || param.getLong("productmaterial") == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(param.getLong("productmaterial"), "bd_materialmftinfo",
            "id,number,masterid,mftunit");
    }
}
