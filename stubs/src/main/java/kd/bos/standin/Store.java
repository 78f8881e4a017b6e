// Stand-in host: the in-memory data store. Saving gives ids to new bills and rows; loads return copies.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();

    private Store() {
    }

    /** A new object of the entity: typed from its metadata, or open when it has none. */
    public static DynamicObject newObject(String entity) {
        MainEntityType type = Metadata.type(entity);
        return new DynamicObject(type != null ? type : new DynamicObjectType(entity, true));
    }

    public static synchronized void save(DynamicObject obj) {
        assignIds(obj);
        DATA.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                .put(id(obj.getPkValue()), obj.copy());
    }

    private static void assignIds(DynamicObject obj) {
        if (id(obj.getPkValue()) == null) {
            obj.set("id", DB.genGlobalLongId());
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                for (DynamicObject row : (DynamicObjectCollection) obj.get(p.getName())) {
                    assignIds(row);
                }
            }
        }
    }

    /** A copy of the stored record, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        if (entity.contains(".")) {
            return findRow(entity, id);
        }
        Map<Object, DynamicObject> records = DATA.get(entity);
        DynamicObject found = records == null ? null : records.get(id(id));
        return found == null ? null : found.copy();
    }

    /** Copies of the records that every filter allows, in the order they were first saved. */
    public static synchronized List<DynamicObject> query(String entity, QFilter... filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> records = DATA.get(entity);
        if (records == null) {
            return result;
        }
        for (DynamicObject record : records.values()) {
            if (QFilter.allow(record, filters, null)) {
                result.add(record.copy());
            }
        }
        return result;
    }

    public static synchronized void delete(String entity, Object id) {
        Map<Object, DynamicObject> records = DATA.get(entity);
        if (records != null) {
            records.remove(id(id));
        }
    }

    public static synchronized void clear() {
        DATA.clear();
    }

    /** A key as stored: numbers and numeric text as Long, a record as its id, 0 as none. */
    public static Object id(Object key) {
        if (key instanceof DynamicObject) {
            key = ((DynamicObject) key).getPkValue();
        }
        if (key instanceof String && ((String) key).matches("-?\\d+")) {
            key = Long.valueOf((String) key);
        }
        if (key instanceof Number) {
            long v = ((Number) key).longValue();
            return v == 0 ? null : v;
        }
        return key == null || "".equals(key) ? null : key;
    }

    /** The entry row with that id of any stored bill, for references to rows named "form.entry"; or null. */
    private static DynamicObject findRow(String entity, Object id) {
        String[] parts = entity.split("\\.");
        for (DynamicObject bill : DATA.getOrDefault(parts[0], new HashMap<>()).values()) {
            for (DynamicObject row : bill.getDynamicObjectCollection(parts[1])) {
                if (id(id) != null && id(id).equals(id(row.getPkValue()))) {
                    return row.copy();
                }
            }
        }
        return null;
    }

    /** A copy of everything stored, for a transaction to put back. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        DATA.forEach((entity, records) -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            records.forEach((id, record) -> rows.put(id, record.copy()));
            copy.put(entity, rows);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        DATA.clear();
        DATA.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }
}
