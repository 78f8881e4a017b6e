// Stand-in for the host platform's data-object cloner: a deep copy, optionally without the ids of the bill and its rows.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        DynamicObject copy = ((DynamicObject) dataEntity).copy();
        if (clearPrimaryKeyValue) {
            clearIds(copy);
        }
        return copy;
    }

    private static void clearIds(DynamicObject obj) {
        obj.set("id", null);
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                obj.getDynamicObjectCollection(p.getName()).forEach(CloneUtils::clearIds);
            }
        }
    }
}
