// Stand-in for the host platform's save operation: checks every bill's number (given, not taken), then saves all or none.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class SaveServiceHelper {
    /**
     * Here only the bill number is checked and option is unused, where the platform's save also
     * runs the entity's validators and operation plug-ins.
     */
    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        List<String> errors = new ArrayList<>();
        Set<String> numbers = new HashSet<>();
        for (DynamicObject bill : dataEntities) {
            String billno = bill.getString("billno");
            if (billno == null || billno.trim().isEmpty()) {
                errors.add("单据编号不能为空。");
            } else if (!numbers.add(billno) || Store.query(entityNumber, new QFilter("billno", "=", billno),
                    new QFilter("id", "!=", bill.getPkValue())).size() > 0) {
                errors.add("单据编号" + billno + "已存在。");
            }
        }
        OperationResult result = new OperationResult();
        if (!errors.isEmpty()) {
            errors.forEach(result::addErrorInfo);
            return result;
        }
        for (DynamicObject bill : dataEntities) {
            Store.save(bill);
        }
        return result;
    }
}
