// Replacement for the master-data product's helper that reads field display names from an entity's metadata.
package kd.bd.mpdm.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.standin.Metadata;

public class QueryNameByEntityUtils {
    /** The display name of the field (header or entry) of the entity, or the key when it has none. */
    public static String queryName(String fieldKey, String entityNumber) {
        MainEntityType type = Metadata.type(entityNumber);
        String holder = type == null ? null : Metadata.holderOf(type, fieldKey);
        return holder == null ? fieldKey
                : type.getAllEntities().get(holder).getProperty(fieldKey).getDisplayName().getLocaleValue();
    }

    public static Map<String, String> queryNameMap(Set<String> fieldKeys, String entityNumber) {
        Map<String, String> names = new HashMap<>();
        for (String key : fieldKeys) {
            names.put(key, queryName(key, entityNumber));
        }
        return names;
    }
}
