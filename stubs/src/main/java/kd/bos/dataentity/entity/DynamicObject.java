// Stand-in for the host platform's data object: typed values with defaults, dotted paths, basedata by id.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** The basedata property that {@code name} reads by id ({@code org_id}), or null. */
    private DynamicProperty idProperty(String name) {
        if (!key(name).endsWith("_id")) {
            return null;
        }
        DynamicProperty p = type.getProperty(name.substring(0, name.length() - 3));
        return p != null && "basedata".equals(p.getKind()) ? p : null;
    }

    public Object get(String name) {
        if (type.isOpen() && values.containsKey(key(name))) {
            return values.get(key(name));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicProperty ref = idProperty(name);
            if (ref != null) {
                DynamicObject v = (DynamicObject) get(ref.getName());
                return v == null ? 0L : v.getPkValue();
            }
            if (type.isOpen()) {
                return null;
            }
            throw new IllegalArgumentException("No property " + name + " on " + type.getName());
        }
        String k = key(p.getName());
        if (!values.containsKey(k)) {
            if (p.isCollection()) {
                DynamicObjectCollection rows = "mulbasedata".equals(p.getKind())
                        ? new MulBasedataDynamicObjectCollection(p.getItemType(), this)
                        : new DynamicObjectCollection(p.getItemType(), this);
                values.put(k, rows);
                return rows;
            }
            return p.emptyValue();
        }
        return values.get(k);
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicProperty ref = idProperty(name);
            if (ref != null) {
                set(ref.getName(), value);
                return;
            }
            if (!type.isOpen()) {
                throw new IllegalArgumentException("No property " + name + " on " + type.getName());
            }
            values.put(key(name), value);
            return;
        }
        if (p.isCollection()) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (value == rows) {
                return;
            }
            rows.clear();
            if ("mulbasedata".equals(p.getKind())) {
                for (Object item : asItems(value)) {
                    Object id = item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().getProperty("fbasedataid") != null
                            ? ((DynamicObject) item).get("fbasedataid") : item;
                    DynamicObject row = new DynamicObject(p.getItemType());
                    row.set("fbasedataid", id);
                    if (row.get("fbasedataid") != null) {
                        rows.add(row);
                    }
                }
            } else {
                for (Object item : asItems(value)) {
                    rows.add((DynamicObject) item);
                }
            }
            return;
        }
        values.put(key(p.getName()), p.convert(value));
    }

    private static Collection<?> asItems(Object value) {
        if (value == null) {
            return java.util.Collections.emptyList();
        }
        if (value instanceof Collection) {
            return new java.util.ArrayList<>((Collection<?>) value);
        }
        if (value.getClass().isArray()) {
            java.util.List<Object> items = new java.util.ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
            return items;
        }
        return java.util.Collections.singletonList(value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** A deep copy: entry rows and referenced records are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = src instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                for (DynamicObject row : src) {
                    rows.add(row.copy());
                }
                copy.values.put(e.getKey(), rows);
            } else {
                copy.values.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).copy() : v);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** A text field's value as multi-language text. */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }
}
