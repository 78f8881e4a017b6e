// Replacement for the master-data product's BOM service: stored pdm_mftbom records (material, type, version, createorg, auxproperty, configuredcode, entry rows).
package kd.bd.mpdm.common.query.mservice.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.standin.Store;

public class MsBomQueryHelper {
    /** The BOM entry rows by id; each row's parent is its BOM. */
    public static Map<Long, DynamicObject> getBomEntryFromCache(Set<Long> bomEntryIds) {
        Map<Long, DynamicObject> result = new HashMap<>();
        for (DynamicObject bom : Store.query("pdm_mftbom", new QFilter("entry.id", "in", bomEntryIds))) {
            for (DynamicObject row : bom.getDynamicObjectCollection("entry")) {
                if (bomEntryIds.contains(row.getLong("id"))) {
                    result.put(row.getLong("id"), row);
                }
            }
        }
        return result;
    }

    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, Object nullArg3, Set<Long> bomTypeIds, Date date,
                                                String selectFields, String orderBy, DynamicObject auxProperty) {
        return getBomFromCache(material, orgId, nullArg3, bomTypeIds, date, selectFields, orderBy, auxProperty, null);
    }

    /**
     * The material's default BOM for the org: the first stored one of a wanted type (any when none is given) whose version
     * holds the date, of the auxiliary property when one is given, and of the configured code (none when 0 or null).
     */
    public static DynamicObject getBomFromCache(DynamicObject material, Long orgId, Object nullArg3, Set<Long> bomTypeIds, Date date,
                                                String selectFields, String orderBy, DynamicObject auxProperty, Long configuredCodeId) {
        if (material == null) {
            return null;
        }
        QFilter filter = new QFilter("material.masterid", "=", material.getPkValue())
                .and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", orgId));
        for (DynamicObject bom : Store.query("pdm_mftbom", filter)) {
            DynamicObject version = bom.getDynamicObject("version");
            Date from = version == null ? null : version.getDate("effectdate");
            Date to = version == null ? null : version.getDate("invaliddate");
            boolean inDate = date == null || ((from == null || !date.before(from)) && (to == null || !date.after(to)));
            if ((bomTypeIds == null || bomTypeIds.isEmpty() || bomTypeIds.contains(bom.getLong("type")))
                    && inDate
                    && (auxProperty == null || bom.getLong("auxproperty") == (Long) auxProperty.getPkValue())
                    && bom.getLong("configuredcode") == (configuredCodeId == null ? 0L : configuredCodeId)) {
                return bom;
            }
        }
        return null;
    }
}
