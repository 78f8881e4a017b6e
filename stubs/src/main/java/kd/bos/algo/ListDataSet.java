// Stand-in for the host platform's data set, backed by a list of rows (column name to value).
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ListDataSet implements DataSet {
    private final Iterator<Map<String, Object>> rows;

    public ListDataSet(List<Map<String, Object>> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        Map<String, Object> values = rows.next();
        return new Row() {
            @Override
            public Object get(String field) {
                Object v = values.get(field);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }

            @Override
            public String getString(String field) {
                Object v = get(field);
                return v == null ? null : v.toString();
            }

            @Override
            public Long getLong(String field) {
                Object v = get(field);
                return v == null || "".equals(v) ? null : v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
            }

            @Override
            public Integer getInteger(String field) {
                Long v = getLong(field);
                return v == null ? null : v.intValue();
            }
        };
    }

    @Override
    public void close() {
        while (rows.hasNext()) {
            rows.next();
        }
    }
}
