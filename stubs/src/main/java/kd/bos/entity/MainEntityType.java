// Stand-in for the host platform's main entity type, built from a form's metadata file.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class MainEntityType extends EntityType {
    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private LocaleString displayName;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
        displayName = new LocaleString(name);
    }

    /** The main entity and every entry and sub-entry, by key. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = new LocaleString(displayName);
    }
}
