// Replacement for the master-data product's order service: picks a material's route among candidates.
package kd.bd.mpdm.business.mftorder;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OrderCommonService {
    /** The route whose version took effect last; one without a date only when no other has one. */
    public DynamicObject filterByorderBy(Map<Object, DynamicObject> processrouteMap) {
        DynamicObject best = null;
        Date bestDate = null;
        for (DynamicObject route : processrouteMap.values()) {
            Date date = (Date) route.get("version.effectivedate");
            if (best == null || date != null && (bestDate == null || date.after(bestDate))) {
                best = route;
                bestDate = date;
            }
        }
        return best;
    }
}
