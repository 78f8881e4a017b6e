// Stand-in for the host platform's provider that fills the referenced data of loaded objects.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityType;

@FunctionalInterface
public interface IRefrencedataProvider {
    void fillReferenceData(Object[] objs, IDataEntityType dType);
}
