// Stand-in for the host platform's cache factory: one shared in-memory cache per region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory() {
    };
    /**
     * In process memory here, unlike the platform's distributed cache.
     */
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new DistributeSessionlessCache() {
            private final Map<String, Object> values = new ConcurrentHashMap<>();

            @Override
            public Object get(String key) {
                return values.get(key);
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }
        });
    }
}
