// Stand-in host: reads the plain metadata file of a form or entity (src/main/resources/metadata/<id>.json) and builds its types.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;

public final class Metadata {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    /** formId/entryKey -> key of the entity that holds the entry. */
    private static final Map<String, String> PARENTS = new HashMap<>();

    private Metadata() {
    }

    /** The form's metadata, or null when the form has no file. */
    public static synchronized JSONObject form(String id) {
        if (id == null) {
            return null;
        }
        if (!FORMS.containsKey(id)) {
            try (InputStream in = Metadata.class.getResourceAsStream("/metadata/" + id + ".json")) {
                FORMS.put(id, in == null ? null : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return FORMS.get(id);
    }

    /** The entity type built from the form's fields and entries, or null when the form has no file. */
    public static synchronized MainEntityType type(String id) {
        JSONObject form = form(id);
        if (form == null) {
            return null;
        }
        MainEntityType type = TYPES.get(id);
        if (type == null) {
            type = new MainEntityType(id);
            type.setDisplayName(form.getString("name") == null ? id : form.getString("name"));
            addFields(id, type, type, form);
            TYPES.put(id, type);
        }
        return type;
    }

    private static void addFields(String id, MainEntityType main, EntityType type, JSONObject node) {
        type.addProperty(new DynamicProperty("id", "long"));
        JSONArray fields = node.getJSONArray("fields");
        for (int i = 0; fields != null && i < fields.size(); i++) {
            type.addProperty(property(fields.getJSONObject(i)));
        }
        JSONArray entries = node.getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String key = entry.getString("key");
            EntityType rowType = new EntityType(key);
            rowType.addProperty(new DynamicProperty("seq", "integer"));
            addFields(id, main, rowType, entry);
            DynamicProperty prop = new DynamicProperty(key, "entry");
            prop.setItemType(rowType);
            type.addProperty(prop);
            main.getAllEntities().put(key, rowType);
            PARENTS.put(id + "/" + key, type.getName());
        }
    }

    /**
     * Only basedata, multi-basedata and combo fields get their own property classes here; every
     * other kind stays a plain DynamicProperty, whereas the platform builds a typed property for
     * each field kind.
     */
    private static DynamicProperty property(JSONObject f) {
        String key = f.getString("key");
        String kind = f.getString("type");
        DynamicProperty p;
        if ("basedata".equals(kind) || "mulbasedata".equals(kind)) {
            p = new BasedataProp(key, kind);
            p.setBaseEntityId(f.getString("entity"));
            if ("mulbasedata".equals(kind)) {
                DynamicObjectType rowType = new DynamicObjectType(key, false);
                DynamicProperty ref = new BasedataProp("fbasedataid", "basedata");
                ref.setBaseEntityId(f.getString("entity"));
                rowType.addProperty(new DynamicProperty("id", "long"));
                rowType.addProperty(ref);
                p.setItemType(rowType);
            }
        } else if ("combo".equals(kind)) {
            ComboProp combo = new ComboProp(key);
            JSONArray items = f.getJSONArray("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                combo.getComboItems().add(new ValueMapItem(item.getString("value"), item.getString("name")));
            }
            p = combo;
        } else {
            p = new DynamicProperty(key, kind);
        }
        if (f.getString("name") != null) {
            p.setDisplayName(f.getString("name"));
        }
        p.setDefaultValue(f.get("default"));
        return p;
    }

    /** The key of the entity (the form itself or one of its entries) that holds the field or entry. */
    public static String holderOf(MainEntityType type, String key) {
        if (type.getAllEntities().containsKey(key)) {
            return PARENTS.get(type.getName() + "/" + key);
        }
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            if (e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        return null;
    }
}
