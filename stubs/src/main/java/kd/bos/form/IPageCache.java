// Stand-in for the host platform's page cache: text values kept while the page is open.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    default void remove(String key) {
        put(key, null);
    }
}
