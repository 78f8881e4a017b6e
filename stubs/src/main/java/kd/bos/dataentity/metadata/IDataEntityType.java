// Stand-in for the host platform's entity type contract.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();

    String getDBRouteKey();
}
