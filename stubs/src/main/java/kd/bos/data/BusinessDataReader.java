// Stand-in for the host platform's data reader: reloads the basedata that objects reference from the store.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object obj : dataEntities) {
            DynamicObject o = (DynamicObject) obj;
            for (DynamicProperty p : o.getDataEntityType().getProperties()) {
                if ("basedata".equals(p.getKind()) && o.get(p.getName()) != null) {
                    o.set(p.getName(), ((DynamicObject) o.get(p.getName())).getPkValue());
                } else if ("entry".equals(p.getKind())) {
                    loadRefence(((DynamicObjectCollection) o.get(p.getName())).toArray(), type);
                }
            }
        }
    }
}
