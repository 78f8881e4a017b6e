// Stand-in for the host platform's operation service: runs an operation (save, delete) on bills outside a form.
package kd.bos.servicehelper.operation;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class OperationServiceHelper {
    private static final AtomicLong NUMBER = new AtomicLong();

    /**
     * Save gives a blank bill number one from a counter, then saves all or none through the save operation's check
     * (bills with no number field are stored as they are); delete removes each bill.
     */
    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        if ("delete".equals(operateKey)) {
            for (DynamicObject bill : dataEntities) {
                Store.delete(entityNumber, bill.getPkValue());
            }
            return result;
        }
        if (!"save".equals(operateKey)) {
            result.setMessage(operateKey + " of " + entityNumber + " is not supported");
            result.addErrorInfo(result.getMessage());
            return result;
        }
        if (dataEntities.length == 0 || dataEntities[0].getDataEntityType().getProperty("billno") == null) {
            for (DynamicObject bill : dataEntities) {
                Store.save(bill);
            }
            return result;
        }
        for (DynamicObject bill : dataEntities) {
            if (bill.getString("billno").isEmpty()) {
                String prefix = entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase();
                bill.set("billno", String.format("%s-%06d", prefix, NUMBER.incrementAndGet()));
            }
        }
        result = SaveServiceHelper.saveOperate(entityNumber, dataEntities, option);
        if (!result.isSuccess()) {
            result.setMessage(result.getAllErrorOrValidateInfo().get(0).getMessage());
        }
        return result;
    }
}
