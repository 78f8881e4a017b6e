// Stand-in for the host platform's basedata service: a material's auxiliary units from stored bd_multimeasureunit
// records, and the records an org may use (those it created).
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    /**
     * The units that convert to the base unit of the material with the given conversion type
     * (records: materialid, measureunitid, desmuid, converttype); the base unit itself first when includeBase.
     */
    public static List<Long> getAssistMUListResult(Long materialId, Long baseUnitId, String convertType,
            Boolean includeBase) {
        List<Long> units = new ArrayList<>();
        if (Boolean.TRUE.equals(includeBase)) {
            units.add(baseUnitId);
        }
        QFilter filter = new QFilter("materialid", "=", materialId).and(new QFilter("desmuid", "=", baseUnitId))
                .and(new QFilter("converttype", "=", convertType));
        for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit", "measureunitid", filter.toArray())) {
            long unit = row.getLong("measureunitid");
            if (unit != 0L && !units.contains(unit)) {
                units.add(unit);
            }
        }
        return units;
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
