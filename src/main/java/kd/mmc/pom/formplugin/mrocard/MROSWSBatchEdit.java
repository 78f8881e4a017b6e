/*
 * Handles a batch form where orders are picked before generating. After a successful "batchdraw",
 * it opens a multi-select list of pom_mroorder orders, filtered by the form's org and project and
 * by status fields, with the orders already named in ordernos preselected. When that list closes
 * with a selection, closedCallBack writes the chosen bill numbers and ids into ordernos and
 * orderids as semicolon-joined strings. Both fields are cleared after a successful "generate" and
 * whenever project changes, so a selection is never carried over to another project or batch.
 */
package kd.mmc.pom.formplugin.mrocard;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.common.mro.utils.MROToolUtils;

/**
 * 补卡单批量发卡
 *
 */
public class MROSWSBatchEdit extends AbstractBillPlugIn{

    /**
     * 批量选择工单后打开工单列表，生成后清空已选工单
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if("batchdraw".equals(e.getOperateKey())
                && e.getOperationResult().isSuccess()){
            List<QFilter> filters = new ArrayList<QFilter>();
            filters.add(getOrderQFilter());
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("pom_mroorder", false);
            showParameter.getListFilterParameter().setQFilters(filters);
            // closedCallBack matches the "mroorder" action id to recognise that the return data
            // comes from this list.
            CloseCallBack closeCallBack = new CloseCallBack(this, "mroorder");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setMultiSelect(true);
            // Preselecting reopens the list with the earlier choice; the callback then replaces
            // both fields with the full new selection rather than appending to them.
            showParameter.setSelectedRows(getSelectedPk("pom_mroorder"));
            getView().showForm(showParameter);
        }else if ("generate".equals(e.getOperateKey())
                && e.getOperationResult().isSuccess()){
            // Clearing here means the next batchdraw opens the list with nothing preselected.
            getModel().setValue("ordernos", "");
            getModel().setValue("orderids", "");
        }
    }

    /**
     * 项目值改变 清空ordernos和orderids字段
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The order list filter depends on project, so orders chosen under the old project are
        // dropped.
        if("project".equals(e.getProperty().getName())){
            getModel().setValue("ordernos", "");
            getModel().setValue("orderids", "");
        }
    }

    /**
     * 获取追加工单参数
     */
    private QFilter getOrderQFilter() {
        // Both org and project must be filled in before batchdraw runs, since their primary keys
        // are read directly.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        QFilter q = new QFilter("org", "=", org.getPkValue());
        // Every condition is joined with AND; the treeentryentity fields are matched against the
        // order's tree entry rows.
        q.and(new QFilter("treeentryentity.project", "=", project.getPkValue()));
        q.and(new QFilter("swsnum", "=", 0));                    //补卡数量为0
        q.and(new QFilter("issuborder", "=", false));       //非子工单
        q.and(new QFilter("billstatus", "=", "C"));
        q.and(new QFilter("treeentryentity.taskstatus", "in", new String[] {"A", "B","D"}));
        q.and(new QFilter("treeentryentity.bizstatus", "in", new String[] {"A", "B"}));
        return q;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        // Null return data means the list was closed without confirming, and the fields keep their
        // values.
        if (e.getReturnData() != null) {
            if ("mroorder".equals(actionKey)) {
                ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
                //获取工单编号
                String billno = getRows(rows, "billnos");
                //获取工单ID
                String billids = getRows(rows, "id");
                getModel().setValue("ordernos", billno);
                getModel().setValue("orderids", billids);
            }
        }
    }

    /**
     * 获取单据编号和id
     * 
     * @param rows
     * @param name "billnos" 取单据编号，否则取id
     * @return 以分号分隔的字符串
     */
    private String getRows(ListSelectedRowCollection rows, String name) {
        // A set drops duplicate numbers or ids and keeps the selection order, so ordernos and
        // orderids list the same orders in the same sequence.
        Set<String> billnos = new LinkedHashSet<String>(rows.size());
        for (ListSelectedRow row : rows) {
            if ("billnos".equals(name)) {
                billnos.add(row.getBillNo());
            } else {
                // Any name other than "billnos", such as "id", takes this branch and stores the
                // primary key as a string.
                billnos.add(row.getPrimaryKeyValue().toString());
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String billno : billnos) {
            sb.append(billno).append(";");
        }
        // Drops the trailing separator: bill numbers A1 and A2 build "A1;A2;", and the result is
        // "A1;A2".
        return sb.substring(0, sb.length() - 1);
    }
    
    /**
     * 获取已选择的pk
     */
    private Object[] getSelectedPk(String entityNumber){
        // Turns the stored bill numbers into primary keys by loading only the id field of matching
        // orders, because the list preselects rows by key.
        List<String> billnos = MROToolUtils.getBillnoList((String)this.getModel().getValue("ordernos"));
        List<QFilter> filters = new ArrayList<QFilter>();
        filters.add(new QFilter("billno", "in", billnos));
        DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, "id",
                filters.toArray(new QFilter[filters.size()]));
        Object[] pks = new Object[load.length];
        for (int i = 0; i < load.length; i++) {
            pks[i] = load[i].getPkValue();
        }
        return pks;
    }

}
