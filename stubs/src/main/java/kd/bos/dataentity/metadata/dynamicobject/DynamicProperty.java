// Stand-in for the host platform's typed property: gives the field's default and converts what is set.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.standin.Store;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final String kind;
    private LocaleString displayName;
    private String baseEntityId;
    private Object defaultValue;
    private DynamicObjectType itemType;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = new LocaleString(displayName);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The row type of an entry or multi-basedata property. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }

    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    /** The value a field holds before anything is set. */
    public Object emptyValue() {
        switch (kind) {
            case "text":
            case "combo":
                return "";
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** Converts a value set on this field to the field's type. */
    public Object convert(Object value) {
        if (value == null || (value instanceof String && ((String) value).isEmpty() && !"text".equals(kind)
                && !"combo".equals(kind))) {
            return emptyValue();
        }
        switch (kind) {
            case "text":
            case "combo":
                return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : String.valueOf(value);
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value : new BigDecimal(value.toString().trim());
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
            case "date":
                return (Date) value;
            case "basedata":
                if (value instanceof DynamicObject) {
                    return value;
                }
                return Store.find(baseEntityId, value);
            default:
                return value;
        }
    }
}
