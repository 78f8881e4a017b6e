package kd.mmc.pom.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Builds the push from a production order's component lists to pick and return orders. */
public class MftOrderToProorderUtil {
    private static final String STOCK = "pom_mftstock";
    private static final String STOCK_ENTRY = "stockentry";

    /**
     * The push parameter of the component-list rows (pom_mftstock entries) of the order rows selected in the
     * bill: to the pick order for pushpick, to the return order for pushreturn.
     */
    public static ConvertOpParameter buildParameter(Object nullArg, IBillView billView, String operationKey) {
        IDataModel model = billView.getModel();
        EntryGrid grid = billView.getControl("treeentryentity");
        List<Object> entryIds = new ArrayList<>();
        // Grid row indexes become the entry ids that component lists record in orderentryid.
        for (int row : grid.getSelectRows()) {
            entryIds.add(model.getEntryRowEntity("treeentryentity", row).getPkValue());
        }
        ConvertOpParameter parameter = new ConvertOpParameter();
        parameter.setSourceEntityNumber(STOCK);
        // Any operation other than pushreturn targets the pick order.
        parameter.setTargetEntityNumber("pushreturn".equals(operationKey) ? "im_mdc_mftreturnorder" : "im_mdc_mftproorder");
        QFilter filter = new QFilter("orderentryid", "in", entryIds);
        for (DynamicObject stock : BusinessDataServiceHelper.load(STOCK, "id," + STOCK_ENTRY + ".id", filter.toArray())) {
            // Every entry of a matching component list is selected: one selected row per entry,
            // carrying its bill id and entry id.
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection(STOCK_ENTRY)) {
                ListSelectedRow selected = new ListSelectedRow(stock.getPkValue());
                selected.setBillNo(stock.getString("billno"));
                selected.setEntryPrimaryKeyValue(stockEntry.getPkValue());
                parameter.getSelectedRows().add(selected);
            }
        }
        return parameter;
    }
}
