// Replacement for the master-data product's maintenance type service: parents from stored mpdm_mrtypeconfig records.
package kd.bd.mpdm.mservice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MrTypeConfigModelService {
    /** The top-level type above the given type (itself when it has no parent) as "modelmpdone"; empty when unknown. */
    public Map<String, Long> getParentTypeById(Object typeId) {
        Map<String, Long> result = new HashMap<>();
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(typeId, "mpdm_mrtypeconfig", "id,parent");
        Set<Object> seen = new HashSet<>();
        while (type != null && seen.add(type.getPkValue())) {
            long parent = type.getLong("parent");
            if (parent == 0L) {
                result.put("modelmpdone", type.getLong("id"));
                break;
            }
            type = BusinessDataServiceHelper.loadSingleFromCache(parent, "mpdm_mrtypeconfig", "id,parent");
        }
        return result;
    }
}
