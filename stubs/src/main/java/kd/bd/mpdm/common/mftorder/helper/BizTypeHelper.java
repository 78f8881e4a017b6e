// Replacement for the master-data product's business type helper: the business types a bill type allows (stored bill type parameters).
package kd.bd.mpdm.common.mftorder.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class BizTypeHelper {
    /** The ids of the business types that the parameter records (billformid, billtype, biztype, isdefault) give the bill type. */
    public static List<Long> getAllBizTypes(String entityNumber, long billTypeId, String paramEntity) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject p : Store.query(paramEntity, new QFilter("billformid", "=", entityNumber), new QFilter("billtype", "=", billTypeId))) {
            ids.add(p.getLong("biztype"));
        }
        return ids;
    }
}
