// Stand-in for the host platform's entity type: named properties, compared without case; an open type accepts any.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final boolean open;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public DynamicProperty getProperty(String name) {
        return name == null ? null : properties.get(name.toLowerCase(Locale.ROOT));
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    /** One database per app: the entity's prefix (pom_mftorder lives in pom). */
    @Override
    public String getDBRouteKey() {
        return name.contains("_") ? name.substring(0, name.indexOf('_')) : name;
    }
}
