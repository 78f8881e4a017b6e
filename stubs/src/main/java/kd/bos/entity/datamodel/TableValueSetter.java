// Stand-in for the host platform's batch of entry-row values: named columns, rows of values in column order.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a column; its values (if any) go to the rows in order. */
    public void addField(String fieldName, Object... values) {
        fields.add(fieldName);
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            List<Object> row = rows.get(i);
            while (row.size() < fields.size() - 1) {
                row.add(null);
            }
            row.add(values[i]);
        }
    }

    public void addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    /** The value of the column in the row, or null when the row gave none. */
    public Object getValue(String field, int row) {
        int col = fields.indexOf(field);
        List<Object> values = rows.get(row);
        return col < values.size() ? values.get(col) : null;
    }
}
