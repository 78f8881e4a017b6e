// Stand-in for the host platform's multi-basedata value: rows holding fbasedataid and fbasedataid_id.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType, DynamicObject parent) {
        super(rowType, parent);
    }
}
