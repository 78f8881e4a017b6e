// Stand-in for the host platform's query service: flat rows keyed by the selected paths, one per entry row crossed.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        String[] fields = selectFields.split(",");
        DynamicObjectType rowType = new DynamicObjectType(entityName, true);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject record : Store.query(entityName, filters)) {
            String entry = crossedEntry(record, fields);
            List<DynamicObject> rows = entry == null ? Collections.singletonList(null)
                    : record.getDynamicObjectCollection(entry);
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> pinned = row == null ? null
                        : Collections.singletonMap(entry.toLowerCase(Locale.ROOT), row);
                if (!QFilter.allow(record, filters, pinned)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(rowType);
                for (String field : fields) {
                    String[] parts = field.trim().split("(?i)\\s+as\\s+");
                    List<Object> values = QFilter.values(record, parts[0].trim(), pinned);
                    flat.set(parts[parts.length - 1].trim(), values.isEmpty() ? null : values.get(0));
                }
                result.add(flat);
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The first entry (or multi-basedata, one row per value) of the record that a selected path crosses, or null. */
    private static String crossedEntry(DynamicObject record, String[] fields) {
        for (String field : fields) {
            String head = field.trim().split("\\.")[0].split("\\s")[0];
            DynamicProperty p = record.getDataEntityType().getProperty(head);
            if (p != null && ("entry".equals(p.getKind()) && field.contains(".") || "mulbasedata".equals(p.getKind()))) {
                return p.getName();
            }
        }
        return null;
    }

    /** The rows of {@link #query} as a data set. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return DataSet.of(query(entityName, selectFields, filters));
    }
}
