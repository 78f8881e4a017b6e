// Stand-in for the host platform's id sequences: gives new ids to bills and entry rows that have none.
package kd.bos.orm.sequence;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.standin.Store;

public class SequenceReader {
    public SequenceReader(DBRoute route) {
    }

    public void autoSetPrimaryKey(List<DynamicObject> dataEntities, IDataEntityType type) {
        dataEntities.forEach(SequenceReader::setIds);
    }

    private static void setIds(DynamicObject obj) {
        if (Store.id(obj.getPkValue()) == null) {
            obj.set("id", DB.genGlobalLongId());
        }
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            if ("entry".equals(p.getKind())) {
                obj.getDynamicObjectCollection(p.getName()).forEach(SequenceReader::setIds);
            }
        }
    }
}
