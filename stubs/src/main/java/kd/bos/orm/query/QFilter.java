// Stand-in for the host platform's query filter, evaluated on dotted paths; true when one row of the entry crossed matches all.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Filters here are evaluated in memory against loaded DynamicObject records through allow and
 * test, whereas the platform's QFilter becomes the condition of a database query and is not run
 * against objects.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    /** Whether the record passes; {@code pinned} fixes the row of an entry (entry key in lower case). */
    public boolean test(DynamicObject record, Map<String, DynamicObject> pinned) {
        boolean any = false;
        for (Object v : values(record, property, pinned)) {
            if (match(v)) {
                any = true;
                break;
            }
        }
        if (!any) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.test(record, pinned)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the record passes every filter; unless pinned, one row of each entry the filters cross must pass them all. */
    public static boolean allow(DynamicObject record, QFilter[] filters, Map<String, DynamicObject> pinned) {
        String entry = filters == null ? null : crossed(record, Arrays.asList(filters), pinned);
        if (entry != null) {
            for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                Map<String, DynamicObject> pin = new HashMap<>(pinned == null ? Collections.emptyMap() : pinned);
                pin.put(entry.toLowerCase(Locale.ROOT), row);
                if (allow(record, filters, pin)) {
                    return true;
                }
            }
            return false;
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(record, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The first entry of the record that a filter's path crosses and that has no pinned row, or null. */
    private static String crossed(DynamicObject record, List<QFilter> filters, Map<String, DynamicObject> pinned) {
        for (QFilter f : filters) {
            if (f == null) {
                continue;
            }
            String head = f.property.split("\\.")[0];
            DynamicProperty p = record.getDataEntityType().getProperty(head);
            if (p != null && "entry".equals(p.getKind()) && (pinned == null || !pinned.containsKey(head.toLowerCase(Locale.ROOT)))) {
                return head;
            }
            String inner = crossed(record, f.ands, pinned);
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Every value the path reaches: one per entry row crossed; a basedata as its id, an empty one as 0. */
    public static List<Object> values(Object record, String path, Map<String, DynamicObject> pinned) {
        List<Object> out = new ArrayList<>();
        collect(record, path, pinned, out);
        return out;
    }

    private static void collect(Object obj, String path, Map<String, DynamicObject> pinned, List<Object> out) {
        if (!(obj instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject o = (DynamicObject) obj;
        if (o.getDataEntityType().isOpen() && path.indexOf('.') > 0 && o.get(path) != null) {
            out.add(o.get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        Object v = o.get(head);
        if (v instanceof DynamicObjectCollection) {
            DynamicObject row = pinned == null ? null : pinned.get(head.toLowerCase(Locale.ROOT));
            for (DynamicObject r : row != null ? Collections.singletonList(row) : (DynamicObjectCollection) v) {
                if (rest != null) {
                    collect(r, rest, pinned, out);
                } else {
                    out.add(r.getDataEntityType().getProperty("fbasedataid") != null ? r.get("fbasedataid_id") : r.getPkValue());
                }
            }
            return;
        }
        DynamicProperty p = o.getDataEntityType().getProperty(head);
        boolean basedata = p != null && "basedata".equals(p.getKind());
        if (v == null && basedata && (rest == null || "id".equalsIgnoreCase(rest))) {
            out.add(0L);
        } else if (rest == null) {
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        } else {
            collect(v, rest, pinned, out);
        }
    }

    private boolean match(Object a) {
        switch (cp) {
            case "=":
                return eq(a, value);
            case "!=":
            case "<>":
                return !eq(a, value);
            case ">":
                return compare(a, value) > 0;
            case ">=":
                return compare(a, value) >= 0;
            case "<":
                return compare(a, value) < 0 && a != null;
            case "<=":
                return compare(a, value) <= 0 && a != null;
            case "in":
                return items(value).stream().anyMatch(b -> eq(a, b));
            case "not in":
                return items(value).stream().noneMatch(b -> eq(a, b));
            case "like":
                return a != null && like(String.valueOf(value)).matcher(String.valueOf(a)).matches();
            // Only the comparisons listed above are evaluated here; others that the platform's QCP
            // offers, such as "is null", reach this branch and throw.
            default:
                throw new IllegalArgumentException("Unsupported compare " + cp);
        }
    }

    /**
     * Only % becomes a wildcard in this stub; an underscore, which a SQL LIKE treats as any single
     * character, is quoted here and has to match a literal underscore.
     */
    private static Pattern like(String pattern) {
        List<String> parts = new ArrayList<>();
        for (String part : pattern.split("%", -1)) {
            parts.add(Pattern.quote(part));
        }
        return Pattern.compile(String.join(".*", parts), Pattern.DOTALL);
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                items.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof Character || v instanceof LocaleString ? v.toString() : v;
    }

    private static BigDecimal number(Object v, Object other) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (other instanceof Number && v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        return null;
    }

    static boolean eq(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b;
        }
        BigDecimal x = number(a, b);
        BigDecimal y = number(b, a);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return bool(a) == bool(b);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static boolean bool(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        BigDecimal x = number(a, b);
        BigDecimal y = number(b, a);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return ((Comparable) a).compareTo(b);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands);
    }

    public Object getValue() {
        return value;
    }
}
