// Stand-in for the host platform's data model: the form's typed data, current entry rows, and change events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.standin.Metadata;
import kd.bos.standin.Store;

public abstract class AbstractFormDataModel implements IDataModel {
    protected final MainEntityType type;
    protected DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean initializing;

    protected AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    /** Tells the form's plug-ins that a value changed. */
    protected abstract void fireChanged(PropertyChangedArgs args);

    public void createNewData() {
        data = new DynamicObject(type);
        applyDefaults(data);
        createDefaultRows();
    }

    public void load(Object pk) {
        data = Store.find(type.getName(), pk);
        if (data == null) {
            throw new IllegalArgumentException("No " + type.getName() + " " + pk);
        }
    }

    /** Sets the defaults that the fields' metadata gives: a value, the current org (@org) or user (@user). */
    protected void applyDefaults(DynamicObject obj) {
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            Object d = p.getDefaultValue();
            if ("@org".equals(d)) {
                d = RequestContext.get().getOrgId();
            } else if ("@user".equals(d)) {
                d = RequestContext.get().getCurrUserId();
            } else if ("@now".equals(d)) {
                d = new Date();
            }
            if (d != null) {
                obj.set(p.getName(), d);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /** The object that holds the field: the bill, or the given (or current) row of the field's entry. */
    private DynamicObject holder(String name, int rowIndex) {
        String entity = Metadata.holderOf(type, name);
        if (entity == null) {
            throw new IllegalArgumentException("No field " + name + " on " + type.getName());
        }
        if (entity.equals(type.getName())) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entity);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(entity) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    @Override
    public Object getValue(String name, int rowIndex) {
        if (name.indexOf('.') > 0) {
            return pathValue(name, rowIndex);
        }
        DynamicObject holder = holder(name, rowIndex);
        return holder == null ? null : holder.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicObject holder = holder(name, rowIndex);
        if (holder == null) {
            return;
        }
        String entity = Metadata.holderOf(type, name);
        int row = entity.equals(type.getName()) ? 0 : getEntryEntity(entity).indexOf(holder);
        Object old = holder.get(name);
        if (old instanceof MulBasedataDynamicObjectCollection) {
            // setting refills the same collection: the old value is a copy of what it held
            MulBasedataDynamicObjectCollection held = new MulBasedataDynamicObjectCollection(
                    ((DynamicObjectCollection) old).getDynamicObjectType(), null);
            ((DynamicObjectCollection) old).forEach(r -> held.add(r.copy()));
            old = held;
        }
        holder.set(name, value);
        if (unchanged(old, holder.get(name))) {
            return;
        }
        dataChanged = true;
        if (!initializing) {
            changedFields.add(name);
            ChangeData change = new ChangeData(row, holder, old, holder.get(name));
            fireChanged(new PropertyChangedArgs(this, holder.getDataEntityType().getProperty(name), new ChangeData[] {change}));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = Metadata.holderOf(type, entryKey);
        DynamicObject holder = parent.equals(type.getName()) ? data : currentRow(parent);
        return holder == null ? new DynamicObjectCollection() : holder.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        applyDefaults(row);
        rows.add(row);
        setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        return rows.size() - 1;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** Removes every row of the entry; no change events. */
    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    /** Sets a basedata field to the record with that id. */
    private boolean dataChanged;

    /** Entries whose metadata gives "rows" start a new bill with that many rows. */
    private void createDefaultRows() {
        com.alibaba.fastjson.JSONArray entries = Metadata.form(type.getName()).getJSONArray("entries");
        for (int i = 0; entries != null && i < entries.size(); i++) {
            for (int r = 0; r < entries.getJSONObject(i).getIntValue("rows"); r++) {
                createNewEntryRow(entries.getJSONObject(i).getString("key"));
            }
        }
    }

    /** A dotted path: from the given (or current) row when it starts with an entry, else from the bill. */
    private Object pathValue(String name, int rowIndex) {
        String head = name.substring(0, name.indexOf('.'));
        if (!type.getAllEntities().containsKey(head)) {
            return data.get(name);
        }
        DynamicObjectCollection rows = getEntryEntity(head);
        int row = rowIndex < 0 ? getEntryCurrentRowIndex(head) : rowIndex;
        return row >= 0 && row < rows.size() ? rows.get(row).get(name.substring(head.length() + 1)) : null;
    }

    @Override
    public void setItemValueByID(String name, Object pkValue) {
        setValue(name, pkValue);
    }

    /** The fields the user changed since the form opened, in order. */
    private final Set<String> changedFields = new LinkedHashSet<>();

    /** The changed fields' display names, comma-separated. */
    public String getChangeDesc() {
        List<String> names = new ArrayList<>();
        for (String name : changedFields) {
            String holder = Metadata.holderOf(type, name);
            names.add(type.getAllEntities().get(holder).getProperty(name).getDisplayName().getLocaleValue());
        }
        return String.join(",", names);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Object getPKValue() {
        return data.getPkValue();
    }

    /** New entry rows (with their defaults) holding the setter's values, without change events. */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[valueSetter.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            applyDefaults(row);
            for (String field : valueSetter.getFields()) {
                row.set(field, valueSetter.getValue(field, i));
            }
            rows.add(row);
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }

    /** The current row of an entry (a sub-entry's rows hang on it), or null. */
    private DynamicObject currentRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int row = getEntryCurrentRowIndex(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    /** Sets the basedata field to the record of its entity with that number (empty when none has it). */
    @Override
    public void setItemValueByNumber(String name, String number) {
        String entity = type.getAllEntities().get(Metadata.holderOf(type, name)).getProperty(name).getBaseEntityId();
        java.util.List<DynamicObject> found = Store.query(entity, new kd.bos.orm.query.QFilter("number", "=", number));
        setValue(name, found.isEmpty() ? null : found.get(0));
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
        if (!changed) {
            changedFields.clear();
        }
    }

    /** A value set again as it was (a record by its id) changes nothing; multi-basedata and entries always change. */
    private static boolean unchanged(Object old, Object now) {
        if (now instanceof java.util.Collection) {
            return false;
        }
        if (old instanceof DynamicObject && now instanceof DynamicObject) {
            return java.util.Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) now).getPkValue());
        }
        if (old instanceof java.math.BigDecimal && now instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) old).compareTo((java.math.BigDecimal) now) == 0;
        }
        return java.util.Objects.equals(old, now);
    }
}
