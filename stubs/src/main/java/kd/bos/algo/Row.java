// Stand-in for the host platform's row of a data set, read by field name.
package kd.bos.algo;

public interface Row {
    Object get(String field);

    Integer getInteger(String field);

    Long getLong(String field);

    String getString(String field);
}
