// Stand-in for the host platform's operation service: runs an operation (save) on bills outside a form.
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    private static final AtomicLong NUMBER = new AtomicLong();

    /** Save gives a blank bill number one from a counter and stores each bill (ids included). */
    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operateKey)) {
            result.setMessage(operateKey + " of " + entityNumber + " is not supported");
            result.addErrorInfo(result.getMessage());
            return result;
        }
        for (DynamicObject bill : dataEntities) {
            if (bill.getDataEntityType().getProperty("billno") != null && bill.getString("billno").isEmpty()) {
                String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase();
                bill.set("billno", String.format("%s-%06d", prefix, NUMBER.incrementAndGet()));
            }
            Store.save(bill);
        }
        return result;
    }
}
