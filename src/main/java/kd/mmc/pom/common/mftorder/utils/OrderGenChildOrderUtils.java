package kd.mmc.pom.common.mftorder.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Child orders of a production order row. A child order's rows name their source: the order
 * (treeentryentity.srcorderid) and the order row (treeentryentity.srcorderentryid).
 */
public class OrderGenChildOrderUtils {
    /** The row numbers (seq) of those rows of the bill that already have child orders, in row order. */
    public static List<String> queryExistsChildOrder(String entityNumber, Object billId, Object billNo, List<Object> entryIds) {
        QFilter childFilter = new QFilter("treeentryentity.srcorderid", "=", billId)
                .and(new QFilter("treeentryentity.srcorderentryid", "in", entryIds));
        Set<Object> withChild = new LinkedHashSet<>();
        for (DynamicObject child : QueryServiceHelper.query(entityNumber, "treeentryentity.srcorderentryid", childFilter.toArray())) {
            withChild.add(child.get("treeentryentity.srcorderentryid"));
        }
        List<String> seqs = new ArrayList<>();
        if (withChild.isEmpty()) {
            return seqs;
        }
        QFilter rowFilter = new QFilter("billno", "=", billNo).and(new QFilter("treeentryentity.id", "in", withChild));
        for (DynamicObject row : QueryServiceHelper.query(entityNumber, "treeentryentity.seq", rowFilter.toArray())) {
            seqs.add(row.getString("treeentryentity.seq"));
        }
        return seqs;
    }

    /** The show parameter of the child-expansion form: modal, its closing heard by the plug-in under the operation key. */
    public static FormShowParameter createShowParameter(Object nullArg, IFormPlugin plugin, String operationKey, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, operationKey));
        return parameter;
    }
}
