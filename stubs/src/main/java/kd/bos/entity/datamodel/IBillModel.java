// Stand-in for the host platform's data model contract of a bill: its entity type and primary key.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IBillModel extends IDataModel {
    MainEntityType getDataEntityType();

    Object getPKValue();
}
