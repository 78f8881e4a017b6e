// Stand-in for the host platform's property contract.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
