// Replacement for the master-data product's process route query: the org's stored pdm_route records of a manufacturing info.
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MsProcessRouteQueryHelper {
    /** The routes by id, or null when there are none. */
    public static Object queryRouteMapFromCache(DynamicObject mftMaterial, DynamicObject org, String selectProperties) {
        if (mftMaterial == null || org == null) {
            return null;
        }
        QFilter filter = new QFilter("material", "=", mftMaterial.getPkValue())
                .and(BaseDataServiceHelper.getBaseDataFilter("pdm_route", (Long) org.getPkValue()));
        Map<Object, DynamicObject> routes = BusinessDataServiceHelper.loadFromCache("pdm_route", selectProperties, filter.toArray());
        return routes.isEmpty() ? null : routes;
    }
}
