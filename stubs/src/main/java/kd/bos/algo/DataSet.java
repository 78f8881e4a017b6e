// Stand-in for the host platform's data set: query rows read one after another.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface DataSet extends AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();

    /** A data set over query rows. */
    static DataSet of(List<DynamicObject> rows) {
        Iterator<DynamicObject> it = rows.iterator();
        return new DataSet() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                DynamicObject row = it.next();
                return new Row() {
                    @Override
                    public Object get(String field) {
                        return row.get(field);
                    }

                    @Override
                    public Integer getInteger(String field) {
                        return row.get(field) == null ? null : row.getInt(field);
                    }

                    @Override
                    public Long getLong(String field) {
                        return row.get(field) == null ? null : row.getLong(field);
                    }

                    @Override
                    public String getString(String field) {
                        return row.getString(field);
                    }
                };
            }

            @Override
            public void close() {
            }
        };
    }
}
