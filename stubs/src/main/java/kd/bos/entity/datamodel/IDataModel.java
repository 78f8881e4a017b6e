// Stand-in for the host platform's data model contract of a form.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    Object getValue(String name);

    Object getValue(String name, int rowIndex);

    void setValue(String name, Object value);

    void setValue(String name, Object value, int rowIndex);

    DynamicObject getDataEntity();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int createNewEntryRow(String entryKey);

    void beginInit();

    void endInit();

    void deleteEntryData(String entryKey);

    void setItemValueByID(String name, Object pkValue);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    void setItemValueByNumber(String name, String number);

    boolean getDataChanged();

    void setDataChanged(boolean changed);
    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter);
}
