/*
 * Stops copies of sub work orders. Among the ids being copied, checkCopyData finds those flagged
 * issuborder, shows their bill numbers joined by "、", and cancels the operation.
 */
package kd.mmc.pom.common.mro.utils;

import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维修工单工具类
 */
public class MROOrderUtils {

    /**
     * 复制校验：子工单由上级工单生成，不能复制；提示其单据编号并取消操作
     */
    public static void checkCopyData(IFormView view, BeforeDoOperationEventArgs args, Set<Long> ids) {
        // With no ids it returns without querying and leaves the operation as it is.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", ids).and(new QFilter("issuborder", "=", Boolean.TRUE));
        StringJoiner billnos = new StringJoiner("、");
        for (DynamicObject order : QueryServiceHelper.query("pom_mroorder", "billno", filter.toArray())) {
            billnos.add(order.getString("billno"));
        }
        // The operation is cancelled only when at least one sub order was found.
        if (billnos.length() > 0) {
            view.showTipNotification(String.format(
                ResManager.loadKDString("子工单%s由上级工单生成，不能复制。", "MROOrderUtils_0", "mmc-pom-common"), billnos));
            args.setCancel(true);
        }
    }
}
