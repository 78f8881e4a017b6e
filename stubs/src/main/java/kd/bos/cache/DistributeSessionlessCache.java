// Stand-in for the host platform's shared (distributed) cache of one region.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    Object get(String key);

    void put(String key, Object value);
}
