/*
 * Drives a dialog that expands the BOM of one manufacturing order entry into a grid of child items
 * and generates child orders from the rows the user ticks. beforeBindData reads the entry id and
 * fills the header through setBaseInfo, then childExpand loads the pom_mftstock record and writes
 * the childexpand grid. The same rebuild runs on the reexpand operation. On genchildorder,
 * checkSelected splits ticked rows by gentype, pushTargetChildOrder builds a template order per
 * target entity, genChildOrder clones it once per row, and saveTragetOrders saves them in one
 * transaction. Per-row bill type, business type and transaction type cascade through
 * propertyChanged, and their pickers are filtered by the row's gentype.
 */
package kd.mmc.pom.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.mftorder.OrderCommonService;
import kd.bd.mpdm.business.mftorder.OrderMergeHelper;
import kd.bd.mpdm.business.mftorder.validate.OrderAutoSetDefaultValueService;
import kd.bd.mpdm.common.mftorder.enums.ManuBillBizStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPickStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillPlanStatusEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillProductTypeEnum;
import kd.bd.mpdm.common.mftorder.enums.ManuBillTaskStatusEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.helper.BizTypeHelper;
import kd.bd.mpdm.common.mftorder.utils.ConfigBomToStockUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockByBomUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.OrgQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsBomQueryHelper;
import kd.bd.mpdm.common.query.mservice.helper.MsProcessRouteQueryHelper;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.mmc.business.query.helper.BillTypeQueryHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 子项投料展开
 */
public class ChildExpandEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static Log logger = LogFactory.getLog(ChildExpandEditPlugin.class);
    /**
     * Column keys of the childexpand entry. Every array passed to vs.addRow in childExpand must
     * follow this exact order, and there are three such calls. Adding, removing or reordering a
     * key here needs the same change in all three arrays, or values land in the wrong columns
     * without any error.
     */
    private static String[] strName =
            new String[]{"isselected", "level", "productorg", "materialmftinfo", "material", "cconfiguredcode", "cbom", "gentype", "billtype",
                    "biztype", "ctransactiontype", "cbaseunit", "cbaseqty", "reqqty", "qtytype", "useratio", "qtynumerator", "qtydenominator",
                    "wastagerateformula", "fixscrap", "scraprate", "isjumplevel", "parentmaterial"};

    // 需要绑定值的baseDataEdit 控件实体集合
    private static String[] baseDataF7SelectFiled = new String[]{"billtype", "biztype", "ctransactiontype"};

    /**
     * Wires the two buttons to click events and registers this plugin as the before-F7 listener on
     * each key in baseDataF7SelectFiled, so beforeF7Select receives their picker events. Each key
     * must resolve to a BasedataEdit control, or the cast fails while the form loads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加按钮监听器
        this.addClickListeners("btngen", "btoreexpand");
        for (String filed : baseDataF7SelectFiled) {
            // 绑定F7选择事件
            BasedataEdit basedataEdit = this.getView().getControl(filed);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Only the first entry of the change set is read, so its row index is used for every
        // cascaded write below.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        String propertyName = e.getProperty().getName();
        // beginInit/endInit stop the cascaded setValue calls below from raising further change
        // events. Without them, setting billtype inside genTypeDataChanged would re-enter this
        // method and run billTypeDataChanged on top of it. Because events are suppressed, each
        // helper refreshes the affected cells itself with updateView.
        model.beginInit();
        switch (propertyName) {
            case "gentype":
                genTypeDataChanged(model, rowIndex, newValue);
                break;
            case "billtype":
                billTypeDataChanged(model, rowIndex, newValue);
                break;
            case "biztype":
                bizTypeDataChanged(model, rowIndex, newValue);
                break;
            default:
                break;
        }
        model.endInit();
    }

    /**
     * Re-derives the row's transaction type whenever its business type changes. Clearing the
     * business type clears the transaction type. The org must already be set on the model, because
     * its id is read without a check.
     */
    private void bizTypeDataChanged(AbstractFormDataModel model, int rowIndex, Object newValue) {
        if ((newValue instanceof DynamicObject)) {
            DynamicObject org = (DynamicObject) model.getValue("org");
            DynamicObject bizType = (DynamicObject) newValue;
            String genType = (String) model.getValue("gentype");
            // The helper expects a kind code rather than the gentype value: B maps to P, C maps to
            // O, and anything else, including null, maps to A.
            model.setValue("ctransactiontype", OrderGenChildOrderUtils.getDefaultTranscationType(bizType.getPkValue(),
                    StringUtils.equals("B", genType) ? "P" : StringUtils.equals("C", genType) ? "O" : "A", org.getLong("id")), rowIndex);
        } else {
            model.setValue("ctransactiontype", null, rowIndex);
        }
        this.getView().updateView("ctransactiontype", rowIndex);
    }

    /**
     * When a bill type is chosen, fills that bill type's default business type and transaction
     * type for gentype B (pom_mftorder, kind P) or C (om_mftorder, kind O). For any other gentype
     * the row is left as it is. Clearing the bill type clears both dependent fields.
     */
    private void billTypeDataChanged(AbstractFormDataModel model, int rowIndex, Object newValue) {
        if ((newValue instanceof DynamicObject)) {
            DynamicObject billType = (DynamicObject) newValue;
            Long orderDfBillTypeid = billType.getLong("id");
            DynamicObject org = (DynamicObject) model.getValue("org");
            String genType = (String) model.getValue("gentype");
            if (StringUtils.equals("B", genType)) {
                setBizTypeRefValue(model, rowIndex, orderDfBillTypeid, org, "pom_mftorder", "P");
            } else if (StringUtils.equals("C", genType)) {
                setBizTypeRefValue(model, rowIndex, orderDfBillTypeid, org, "om_mftorder", "O");
            }
        } else {
            model.setValue("biztype", null, rowIndex);
            model.setValue("ctransactiontype", null, rowIndex);
            this.getView().updateView("biztype", rowIndex);
            this.getView().updateView("ctransactiontype", rowIndex);
        }
    }

    /**
     * Sets the default business type for the given bill type on the row, then the default
     * transaction type for that business type and kind in the org.
     */
    private void setBizTypeRefValue(AbstractFormDataModel model, int rowIndex, Long orderDfBillTypeid, DynamicObject org, String keyEntityid, String genType) {
        DynamicObject orderDefultBizType = OrderGenChildOrderUtils.getDefalutBizType(keyEntityid, orderDfBillTypeid, "bd_billtypeparameter");
        model.setValue("biztype", orderDefultBizType, rowIndex);
        // With no default business type, 0L is passed as its id. The transaction type lookup
        // therefore still runs, with id 0, instead of being skipped.
        Object bizTypeid = orderDefultBizType == null ? 0L : orderDefultBizType.getPkValue();
        model.setValue("ctransactiontype", OrderGenChildOrderUtils.getDefaultTranscationType(bizTypeid, genType, org.getLong("id")), rowIndex);
        this.getView().updateView("biztype", rowIndex);
        this.getView().updateView("ctransactiontype", rowIndex);
    }

    /**
     * A new value that is not a String, such as null after the field is cleared, is treated as A.
     * Gentype B or C fills the row with defaults for pom_mftorder or om_mftorder. Any other code
     * clears bill type, business type and transaction type, because only B and C have a target
     * entity in this class.
     */
    private void genTypeDataChanged(AbstractFormDataModel model, int rowIndex, Object newValue) {
        String genType = "A";
        if ((newValue instanceof String)) {
            genType = newValue.toString();
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (StringUtils.equals("B", genType)) {
            setGenTypeRefValue(model, rowIndex, org, "pom_mftorder");
        } else if (StringUtils.equals("C", genType)) {
            setGenTypeRefValue(model, rowIndex, org, "om_mftorder");
        } else {
            model.setValue("billtype", null, rowIndex);
            model.setValue("biztype", null, rowIndex);
            model.setValue("ctransactiontype", null, rowIndex);
            this.getView().updateView("billtype", rowIndex);
            this.getView().updateView("biztype", rowIndex);
            this.getView().updateView("ctransactiontype", rowIndex);
        }
    }

    /**
     * Fills the whole default chain for the target entity: the cached bill type, then its default
     * business type, then the default transaction type. A missing link passes 0L to the next
     * lookup instead of stopping the chain.
     */
    private void setGenTypeRefValue(AbstractFormDataModel model, int rowIndex, DynamicObject org, String keyEntityid) {
        DynamicObject billType = BillTypeQueryHelper.getBillTypesCache(keyEntityid);
        model.setValue("billtype", billType, rowIndex);
        Long orderDfBillTypeid = billType == null ? 0L : billType.getLong("id");
        DynamicObject orderDefultBizType = OrderGenChildOrderUtils.getDefalutBizType(keyEntityid, orderDfBillTypeid, "bd_billtypeparameter");
        model.setValue("biztype", orderDefultBizType, rowIndex);
        Object bizTypeid = orderDefultBizType == null ? 0L : orderDefultBizType.getPkValue();
        // The kind code comes from the entity number rather than from gentype: pom_mftorder gives
        // P, om_mftorder gives O, and anything else gives A.
        model.setValue("ctransactiontype", OrderGenChildOrderUtils.getDefaultTranscationType(bizTypeid,
                StringUtils.equals(keyEntityid, "pom_mftorder") ? "P" : StringUtils.equals(keyEntityid, "om_mftorder") ? "O" : "A", org.getLong("id")), rowIndex);

        this.getView().updateView("billtype", rowIndex);
        this.getView().updateView("biztype", rowIndex);
        this.getView().updateView("ctransactiontype", rowIndex);
    }

    /**
     * Dispatches by control key to the filter builder for that field. A key other than the three
     * registered ones falls through, and its picker opens without an added filter.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control con = (Control) e.getSource();
        String source = con.getKey();
        switch (source) {
            case "billtype":
                beforeSelectBillType(e);
                break;
            case "biztype":
                beforeSelectBizType(e);
                break;
            case "ctransactiontype":
                beforeSelectTransacationType(e);
                break;
        }
    }

    /**
     * Refuses to open the picker until both a business type and an org are set. Otherwise it
     * limits the list to the transaction types the helper returns for that business type, the kind
     * derived from gentype (B to P, C to O) and the org. For any other gentype the helper is not
     * called.
     */
    private void beforeSelectTransacationType(BeforeF7SelectEvent e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");
        if (bizType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类型信息。", "ChildExpandEditPlugin_7", "mmc-pom-formplugin"));
            e.setCancel(true);
            return;
        }
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("生产组织为空，请检查生产工单数据。", "ChildExpandEditPlugin_8", "mmc-pom-formplugin"));
            e.setCancel(true);
            return;
        }
        List<DynamicObject> transacationTypes = null;
        String genType = (String) model.getValue("gentype");
        if (StringUtils.equals("B", genType)) {
            transacationTypes = OrderGenChildOrderUtils.getTranscationTypes(bizType.getPkValue(), "P", org.getLong("id"));
        } else if (StringUtils.equals("C", genType)) {
            transacationTypes = OrderGenChildOrderUtils.getTranscationTypes(bizType.getPkValue(), "O", org.getLong("id"));
        }

        // Seeding the set with 0L keeps the in filter from being built on an empty set. When the
        // helper returns types, the set is replaced, not added to. When it returns none, or
        // gentype is neither B nor C, the list is filtered to id 0 only.
        Set<Object> transcationIds = new HashSet<>(1);
        transcationIds.add(0L);
        if ((transacationTypes != null) && (!transacationTypes.isEmpty())) {
            transcationIds = transacationTypes.stream().map(k -> {
                return k.getPkValue();
            }).collect(Collectors.toSet());
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", transcationIds);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * Requires a bill type first. Limits the business type list to the types configured for that
     * bill type on the target entity of the row's gentype.
     */
    private void beforeSelectBizType(BeforeF7SelectEvent e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        if (billType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择单据类型信息。", "ChildExpandEditPlugin_6", "mmc-pom-formplugin"));
            e.setCancel(true);
            return;
        }
        String genType = (String) model.getValue("gentype");
        long billTypeid = billType.getLong("id");
        // Starts as the single id 0, so for a gentype other than B or C only id 0 can match. For B
        // or C the helper's list replaces it as returned.
        List<Long> bizTypes = new ArrayList<>(1);
        bizTypes.add(0L);
        if (StringUtils.equals("B", genType)) {
            bizTypes = BizTypeHelper.getAllBizTypes("pom_mftorder", billTypeid, "bd_billtypeparameter");
        } else if (StringUtils.equals("C", genType)) {
            bizTypes = BizTypeHelper.getAllBizTypes("om_mftorder", billTypeid, "bd_billtypeparameter");
        }

        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", bizTypes);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * Limits the bill type picker to the cached bill types of pom_mftorder (gentype B) or
     * om_mftorder (gentype C). The same 0L seed applies: an unknown gentype or an empty cache list
     * filters the picker to id 0 only.
     */
    private void beforeSelectBillType(BeforeF7SelectEvent e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String genType = (String) model.getValue("gentype");
        Set<Object> billTypeIds = new HashSet<>(1);
        billTypeIds.add(0L);
        List<DynamicObject> billTypesCacheList = null;
        if (StringUtils.equals("B", genType)) {
            billTypesCacheList = BillTypeQueryHelper.getBillTypesCacheList("pom_mftorder");
        } else if (StringUtils.equals("C", genType)) {
            billTypesCacheList = BillTypeQueryHelper.getBillTypesCacheList("om_mftorder");
        }
        if ((billTypesCacheList != null) && (!billTypesCacheList.isEmpty())) {
            billTypeIds = billTypesCacheList.stream().map(k -> {
                return k.getPkValue();
            }).collect(Collectors.toSet());
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", "in", billTypeIds);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * The caller passes the order entry id as the entryid custom parameter, and the cast requires
     * it to be a Long. With no parameter or 0, the header and grid stay empty. setBaseInfo must
     * run before childExpand, because the expansion reads org, orderid, orderentry,
     * transactiontype, bom and expendbomtime from the model that setBaseInfo fills.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        long entryId = formShowParameter.getCustomParam("entryid") == null ? 0L : (Long) formShowParameter.getCustomParam("entryid");
        if (0L != entryId) {
            setBaseInfo(model, entryId);
            childExpand();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * reexpand rebuilds the grid from the stock record and lets the operation proceed.
     * genchildorder validates the ticked rows and generates child orders for them. Any validation
     * failure cancels the operation with a tip before anything is written.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        if (StringUtils.equals("reexpand", key)) {
            childExpand();
        }
        if (StringUtils.equals("genchildorder", key)) {

            // Only the number of collected seq values matters here: generation is rejected when no
            // row is ticked.
            List<Integer> selects = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = model.getEntryEntity("childexpand");
            for (DynamicObject entry : entryEntity) {
                boolean isselected = entry.getBoolean("isselected");
                if (isselected) {
                    selects.add(entry.getInt("seq"));
                }
            }
            if (selects.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择需要生成的子项", "ChildExpandEditPlugin_0", "mmc-pom-formplugin"));
                e.setCancel(true);
                return;
            }
            List<DynamicObject> orderTypeChilds = new ArrayList<>(selects.size());
            List<DynamicObject> omOrderTypeChilds = new ArrayList<>(selects.size());
            StringBuilder error = new StringBuilder(200);
            // 校验生产工单界面子项，获取选中并且有效的子项
            checkSelected(orderTypeChilds, omOrderTypeChilds, error);
            // checkSelected gathers errors from all ticked rows first, so the tip lists every bad
            // row at once. Any single error cancels the whole generation, even when other rows are
            // valid.
            if (error.length() > 0) {
                this.getView().showTipNotification(error.append(ResManager.loadKDString("生成失败", "ChildExpandEditPlugin_2", "mmc-pom-formplugin")).toString());
                e.setCancel(true);
                return;
            }
            DynamicObject orderentry = (DynamicObject) model.getValue("orderentry");
            Object billno = model.getValue("billno");
            // A missing orderid is read as 0 and passed on to deleteChildOrder.
            Long orderid = Long.parseLong(model.getValue("orderid") == null ? "0" : model.getValue("orderid").toString());

            // Earlier child orders are deleted, and the new ones pushed and saved, in one
            // transaction: if any step fails, the earlier child orders are put back.
            try (TXHandle handle = TX.required("genchildorder")) {
                try {
                    if (orderTypeChilds.size() > 0) {
                        // 生成下级工单
                        DynamicObject targetOrder = pushTargetChildOrder("pom_mftorder", "1707521231433068544");
                        // When the push yields no target order, this kind is skipped and its
                        // earlier child orders stay in place. A failed push throws from
                        // pushTargetChildOrder instead and reaches the rollback below.
                        if (targetOrder != null) {
                            // Child orders already generated for this order entry are deleted before the
                            // new ones are saved, so running generation again replaces them instead of
                            // adding more.
                            OrderGenChildOrderUtils.deleteChildOrder("pom_mftorder", orderid, billno, orderentry.getPkValue(), orderentry.getString("entryseq"));
                            List<DynamicObject> saveOrders = new ArrayList<>(10);
                            genChildOrder(orderTypeChilds, targetOrder, saveOrders);
                            // Each order kind is saved on its own. If the "C" save fails, the
                            // transaction also undoes the "B" orders saved just before.
                            saveTragetOrders(saveOrders, "pom_mftorder");
                        }
                    }
                    // Same steps for gentype C rows, using om_mftorder and its own conversion rule
                    // id. This branch runs after the B branch inside the same transaction.
                    if (omOrderTypeChilds.size() > 0) {
                        // 生成委外工单
                        DynamicObject targetOrder = pushTargetChildOrder("om_mftorder", "1708126760324852736");
                        if (targetOrder != null) {
                            OrderGenChildOrderUtils.deleteChildOrder("om_mftorder", orderid, billno, orderentry.getPkValue(), orderentry.getString("entryseq"));
                            List<DynamicObject> saveOrders = new ArrayList<>(10);
                            genChildOrder(omOrderTypeChilds, targetOrder, saveOrders);
                            saveTragetOrders(saveOrders, "om_mftorder");
                        }
                    }
                } catch (RuntimeException ex) {
                    // Rollback is marked before rethrowing, so the deletes and saves of both kinds
                    // are undone. The exception still propagates, and the operation fails with its
                    // message.
                    handle.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * Saves all orders of one entity in a single batch, with options that skip warnings and
     * interactive confirmations and turn on strict validation. An empty list does nothing.
     */
    private void saveTragetOrders(List<DynamicObject> saveOrders, String entityNumber) {
        if (saveOrders.size() > 0) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("ignorewarn", String.valueOf(true));
            option.setVariableValue("ignoreinteraction", String.valueOf(true));
            option.setVariableValue("strictvalidation", String.valueOf(true));
            // The required transaction joins the caller's transaction. A failed result marks
            // rollback and throws a KDBizException that carries the collected error texts, which
            // the caller's catch rolls back again.
            try (TXHandle handle = TX.required("order_save")) {
                OperationResult operationResult = SaveServiceHelper.saveOperate(entityNumber, saveOrders.toArray(new DynamicObject[saveOrders.size()]), option);
                if (!operationResult.isSuccess()) {
                    handle.markRollback();
                    String operationResultErrorInfos = OrderMergeHelper.getOperationResultErrorInfos(operationResult);
                    throw new KDBizException(String.format(ResManager.loadKDString("生成下级工单操作失败:%1$s", "ChildExpandEditPlugin_9", "mmc-pom-formplugin"),
                            operationResultErrorInfos));
                }
            }
        }
    }

    /**
     * Builds one order per selected row by cloning the pushed template. It overwrites the header
     * org, bill type and transaction type, and each entry's material, units, quantities, planning
     * data, limits, inbound data and route from the row and cached master data. It then sets keys,
     * BOM-based entries, the quality org and bill numbers for the whole batch. Results are
     * appended to saveOrders; nothing is saved here.
     */
    private void genChildOrder(List<DynamicObject> orderTypeChilds, DynamicObject targetOrder, List<DynamicObject> saveOrders) {
        if ((orderTypeChilds == null) || (orderTypeChilds.size() < 1)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        DynamicObject srcOrderEntry = (DynamicObject) model.getValue("orderentry");
        // 目标单反序列化,提升效率
        CloneUtils cloneUtils = new CloneUtils(false, true);
        // Child orders take the dialog's BOM expansion date, or the current time when it is blank,
        // which is the same fallback childExpand uses.
        Date expendbomtime = (Date) model.getValue("expendbomtime");
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        // Caches the inbound org per department id across all rows under ORGIN_<id>, so getInOrgID
        // queries each department only once per call.
        Map<String, Object> loopCacheMap = new HashMap<>(16);
        Set<Object> materialIDSet = new HashSet<>(16);
        Set<Object> mftIDSet = new HashSet<>(16);
        Set<Object> transcationTypeIDSet = new HashSet<>(16);
        // The first pass only gathers ids, so the three master-data lookups below run once for the
        // whole batch instead of once per row.
        for (DynamicObject orderTypeChild : orderTypeChilds) {
            DynamicObject transactiontype = orderTypeChild.getDynamicObject("ctransactiontype");
            DynamicObject materialmftinfo = orderTypeChild.getDynamicObject("materialmftinfo");
            DynamicObject material = orderTypeChild.getDynamicObject("material");
            if (transactiontype != null) {
                transcationTypeIDSet.add(transactiontype.getPkValue());
            }
            if (materialmftinfo != null) {
                mftIDSet.add(materialmftinfo.getPkValue());
            }
            if (material != null) {
                materialIDSet.add(material.getPkValue());
            }

        }
        // The three maps hold the fully loaded objects keyed by id; the second pass swaps each
        // row's reference for the matching map entry.
        Map<Object, DynamicObject> mftInfoCacheMap = MaterialMftQueryHelper.getDataCacheBySet(mftIDSet);
        Map<Object, DynamicObject> materialInfoCacheMap = MaterialQueryHelper.getDataCacheBySet(materialIDSet);
        Map<Object, DynamicObject> transcationTypeCacheMap = TransactionTypeQueryHelper.getDataCacheBySet(transcationTypeIDSet);
        for (DynamicObject orderTypeChild : orderTypeChilds) {
            DynamicObject productorg = orderTypeChild.getDynamicObject("productorg");
            // A row without a production org gives deptId 0, which is used only for the inbound
            // org lookup.
            Long deptId = productorg == null ? 0 : Long.parseLong(productorg.getPkValue().toString());
            // Each order is a separate copy of the template, so per-row changes do not leak into
            // other orders or into the template itself.
            DynamicObject newOrder = (DynamicObject) cloneUtils.clone(targetOrder);
            saveOrders.add(newOrder);
            newOrder.set("org", productorg);
            // 单据类型
            newOrder.set("billtype", orderTypeChild.get("billtype"));
            DynamicObject transactiontype = orderTypeChild.getDynamicObject("ctransactiontype");
            // Replaces the row's reference with the fully loaded cached object. A row without a
            // transaction type leaves the order's empty.
            transactiontype = transactiontype == null ? null : transcationTypeCacheMap.get(transactiontype.getPkValue());
            newOrder.set("transactiontype", transactiontype);
            DynamicObjectCollection orderEntrys = newOrder.getDynamicObjectCollection("treeentryentity");
            // Every entry the template kept after pushTargetChildOrder pruned it gets the same row
            // data, and each entry is marked as the main product.
            for (DynamicObject orderEntry : orderEntrys) {
                orderEntry.set("producttype", ManuBillProductTypeEnum.MAIN.getValue());
                DynamicObject materialmftinfo = orderTypeChild.getDynamicObject("materialmftinfo");
                // Requires the row to have materialmftinfo and the cache to hold it, because both
                // are dereferenced without checks. The same applies to material a few lines below.
                materialmftinfo = mftInfoCacheMap.get(materialmftinfo.getPkValue());
                DynamicObject departmentorg = materialmftinfo.getDynamicObject("departmentorgid");
                // The production department is the material's configured department when one
                // exists; otherwise it falls back to the row's production org.
                if (departmentorg != null) {
                    // 单据生产部门
                    orderEntry.set("producedept", materialmftinfo.get("departmentorgid"));
                } else {
                    // 单据生产部门
                    orderEntry.set("producedept", productorg);
                }
                //物料
                DynamicObject material = orderTypeChild.getDynamicObject("material");
                material = materialInfoCacheMap.get(material.getPkValue());
                // The entry's material field takes the production-info record and materielmasterid
                // takes the master record, mirroring the row's materialmftinfo and material
                // columns.
                orderEntry.set("material", materialmftinfo);
                orderEntry.set("materielmasterid", material);
                orderEntry.set("configuredcode", orderTypeChild.get("cconfiguredcode"));
                //跟踪号
                orderEntry.set("tracknumber", srcOrderEntry.get("tracknumber"));
                orderEntry.set("unit", materialmftinfo.get("mftunit"));
                DynamicObject cbaseunit = orderTypeChild.getDynamicObject("cbaseunit");
                //基本单位
                orderEntry.set("baseunit", cbaseunit);
                // 基本数量
                orderEntry.set("baseqty", orderTypeChild.get("cbaseqty"));
                // The production quantity is the row's base quantity converted by the helper from
                // cbaseunit to the entry's production unit. Plan quantity and plan base quantity
                // copy qty and baseqty, so the child order starts with its plan equal to its
                // production. The auxiliary quantity below uses the same conversion with the
                // material's auxiliary unit as the target.
                BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, cbaseunit,
                        orderEntry.getBigDecimal("baseqty"), orderEntry.getDynamicObject("unit"));
                // 生产数量
                orderEntry.set("qty", qty);
                // 计划数量=生产数量
                orderEntry.set("planqty", qty);
                // 计划基本数量=基本数量
                orderEntry.set("planbaseqty", orderEntry.get("baseqty"));
                // 辅助单位
                DynamicObject auxptyunit = material.getDynamicObject("auxptyunit");
                orderEntry.set("auxptyunit", auxptyunit);
                // 辅助数量
                BigDecimal auxptyqty = BillUnitAndQtytHelper.getDesQtyConv(material, cbaseunit, orderEntry.getBigDecimal("baseqty"),
                        auxptyunit);
                orderEntry.set("auxptyqty", auxptyqty);
                // 生产计划信息
                DynamicObject materialPlan = MaterialPlanQueryHelper.getDataCacheByMaterial(material, productorg);
                // Plan info is looked up by material and production org. When it is missing, the
                // yield rate keeps the template's value, and the scrap and start-date helpers
                // receive null.
                if (materialPlan != null) {
                    // 良品率
                    orderEntry.set("yieldrate", materialPlan.get("yield"));
                }
                // BOMID
                DynamicObject bom = orderTypeChild.getDynamicObject("cbom");
                orderEntry.set("bomid", bom);
                // BOM展开日期
                orderEntry.set("expendbomtime", expendbomtime);
                // 预估报废数量
                BigDecimal estscrapqty = OrderGenChildOrderUtils.calEstscrapqty(orderEntry, materialPlan);
                orderEntry.set("estscrapqty", estscrapqty);
                // 计划开工日期
                Date planBeginDate = OrderGenChildOrderUtils.getPlanBeginDate(materialPlan, orderEntry);
                orderEntry.set("planbegintime", planBeginDate);
                // 计划准备日期
                orderEntry.set("planpreparetime", planBeginDate);

                // 产量限制信息
                boolean isstoragelimit = materialmftinfo.getBoolean("isstoragelimit");
                // 控制入库数量
                orderEntry.set("iscontrolqty", isstoragelimit);
                // The inbound upper and lower limits are copied only when the control flag is on.
                // When the flag is off, the template's limit values stay but are not enforced by
                // the flag.
                if (isstoragelimit) {
                    // 上限
                    orderEntry.set("rcvinhighlimit", materialmftinfo.get("rcvinhighlimit"));
                    // 下限
                    orderEntry.set("rcvinlowlimit", materialmftinfo.get("rcvinlowlimit"));
                }
                // 控制报工数量
                boolean isreportlimit = materialmftinfo.getBoolean("isreportlimit");
                orderEntry.set("isconreportqty", isreportlimit);
                // The report limits work the same way, except that the production info's
                // rpthighlimit and rptlowlimit go into differently named entry fields.
                if (isreportlimit) {
                    // 上限
                    orderEntry.set("repmaxrate", materialmftinfo.get("rpthighlimit"));
                    // 下限
                    orderEntry.set("repminrate", materialmftinfo.get("rptlowlimit"));
                }
                // 入库信息，获取一下入库组织，更新一下入库组织
                DynamicObject inwarorg = materialmftinfo.getDynamicObject("inwarorg");
                // With an inbound org on the production info, its warehouse and location are
                // copied as well. Otherwise only the inbound org is derived from the production
                // org through getInOrgID, and warehouse and location keep the template's values.
                if (inwarorg != null) {
                    orderEntry.set("inwardept", inwarorg);
                    // 入库仓库
                    DynamicObject inwarehouse = materialmftinfo.getDynamicObject("inwarehouse");
                    // 入库库位
                    DynamicObject inwarelocation = materialmftinfo.getDynamicObject("inwarelocation");
                    orderEntry.set("warehouse", inwarehouse);
                    orderEntry.set("location", inwarelocation);
                } else {
                    orderEntry.set("inwardept", getInOrgID(deptId, loopCacheMap));
                }
                //默认工艺路线
                DynamicObject processroute = getProcessRoute(materialmftinfo, productorg);
                // A route found for the production info and org replaces the entry's route; when
                // none is found, the template's route is kept.
                if (processroute != null) {
                    orderEntry.set("processroute", processroute);
                }
            }

        }

        // 批量处理编码以及编号
        if (saveOrders.size() > 0) {
            // Primary keys for orders and their entries are assigned first, from the sequence
            // bound to the entity's database route, before the BOM-based entries, the quality org
            // and the numbers are set for the batch.
            IDataEntityType dataEntityType = saveOrders.get(0).getDataEntityType();
            // 处理主键和body主键
            DBRoute rt = new DBRoute(dataEntityType.getDBRouteKey());
            SequenceReader seqReader = new SequenceReader(rt);
            seqReader.autoSetPrimaryKey(saveOrders, dataEntityType);
            // 根据BOM自动生成分录
            OrderAutoSetDefaultValueService.autoGenEntryByBom(saveOrders.toArray(new DynamicObject[0]), targetOrder.getDataEntityType().getName());
            // 指定质量管理组织
            OrderAutoSetDefaultValueService.assignQualityOrg(saveOrders.toArray(new DynamicObject[0]));
            // 生成工单编号
            List<String> numbers = CodeRuleServiceHelper.getNumbers(targetOrder.getDataEntityType().getName(), saveOrders);
            // Numbers from the coding rule are matched to orders by list index. When the list is
            // null or an item is blank, the order gets CHILD_ followed by a global long id
            // instead.
            for (int i = 0; i < saveOrders.size(); i++) {
                DynamicObject order = saveOrders.get(i);
                if ((numbers != null) && (StringUtils.isNotBlank(numbers.get(i)))) {
                    order.set("billno", numbers.get(i));
                } else {
                    long globalId = genGlobalLongID();
                    StringBuilder number = new StringBuilder(30);
                    number.append("CHILD_").append(globalId);
                    order.set("billno", number.toString());
                }
            }
        }
    }

    /**
     * Thin wrapper over the database's global long id generator; it is used only for fallback bill
     * numbers.
     */
    private Long genGlobalLongID() {
        return DB.genGlobalLongId();
    }

    /**
     * Pushes the current pom_mftorder entry through conversion rule ruleid into targetEntityName,
     * without auto-save and without a rights check on the target. It returns the first target bill
     * as a template for cloning. Any push failure throws, and null is returned when the push
     * produces no bills. orderid must be set, because it is parsed without a null check.
     */
    private DynamicObject pushTargetChildOrder(String targetEntityName, String ruleid) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        List<ListSelectedRow> selectedRows = new ArrayList<>(1);
        Object orderid = Long.parseLong(model.getValue("orderid").toString());
        DynamicObject orderEntry = (DynamicObject) model.getValue("orderentry");
        long entryId = orderEntry == null ? 0L : Long.parseLong(orderEntry.getPkValue().toString());
        ListSelectedRow srcBill = new ListSelectedRow(orderid);
        srcBill.setEntryPrimaryKeyValue(entryId);
        selectedRows.add(srcBill);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pom_mftorder");
        pushArgs.setTargetEntityNumber(targetEntityName);
        pushArgs.setBuildConvReport(true);
        // 不检查目标单据权限
        pushArgs.setHasRight(false);
        pushArgs.setRuleId(ruleid);
        pushArgs.setAutoSave(false);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            String billMessage = "";
            // Only the last failing bill report's message is kept, and it is appended after the
            // overall message.
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage = billReport.getFailMessage();
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("生产工单调用转换规则下推生成下级工单失败:%1$s", "ChildExpandEditPlugin_3", "mmc-pom-formplugin"),
                    errMessage + billMessage));
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetEntityName);
        // Target bills are loaded with their references resolved through
        // BusinessDataReader.loadRefence, so the template carries full reference objects.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
        if ((targetBillObjs != null) && (targetBillObjs.size() > 0)) {
            DynamicObject targetOrder = targetBillObjs.get(0);
            DynamicObjectCollection orderEntrys = targetOrder.getDynamicObjectCollection("treeentryentity");
            // 删除非当前源分录生成的单据体
            List<DynamicObject> removeEntrys = new ArrayList<>(10);
            // Entries tied to another source entry are removed, while entries whose
            // srcorderentryid is 0 are kept. Removal happens after the loop, so the collection is
            // not modified while it is being iterated.
            for (DynamicObject entry : orderEntrys) {
                Long srcorderentryid = entry.getLong("srcorderentryid");
                if ((srcorderentryid != 0L) && (!srcorderentryid.equals(entryId))) {
                    removeEntrys.add(entry);
                }
            }
            if (removeEntrys.size() > 0) {
                orderEntrys.removeAll(removeEntrys);
            }
            return targetOrder;
        }
        return null;
    }

    /**
     * Splits ticked rows by gentype: B goes to orderTypeChilds and C to omOrderTypeChilds, while
     * other gentypes are dropped without notice. It appends one line to error for each ticked row
     * whose production info is not flagged as a main product. A flagged row still goes into its
     * list; the caller discards everything when error is not empty.
     */
    private void checkSelected(List<DynamicObject> orderTypeChilds, List<DynamicObject> omOrderTypeChilds, StringBuilder error) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("childexpand");
        for (DynamicObject entryObject : entryEntity) {
            boolean isselected = entryObject.getBoolean("isselected");
            if (!isselected) {
                continue;
            }
            int seq = entryObject.getInt("seq");
            DynamicObject materialmftinfo = entryObject.getDynamicObject("materialmftinfo");
            // The row's materialmftinfo is dereferenced without a check, so every ticked row must
            // have one.
            if (!materialmftinfo.getBoolean("ismainproduct")) {
                DynamicObject material = entryObject.getDynamicObject("material");
                error.append(String.format(ResManager.loadKDString("子项物料第%1$s行，物料生产信息【%2$s】未勾选【可主产品】。",
                        "ChildExpandEditPlugin_1", "mmc-pom-formplugin"), seq, material.getString("number")));
                error.append("\n");
            }
            String gentype = entryObject.getString("gentype");
            if (StringUtils.equals(gentype, "B")) {
                orderTypeChilds.add(entryObject);
            } else if (StringUtils.equals("C", gentype)) {
                omOrderTypeChilds.add(entryObject);
            }
        }
    }

    /**
     * Reads a BOM expansion result string by key from the shared distributed cache region
     * mmc-fmm-bomsearch. childExpand passes the same region to the configured-BOM helper and reads
     * results back here by key.
     */
    private static String getCacheValue(String resStr) {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");
        return (String) cache.get(resStr);
    }

    /**
     * Rebuilds the childexpand grid from the pom_mftstock record of the current order entry. The
     * first pass adds a level 1 row per qualifying stock line and records the cache key of that
     * line's BOM expansion. Configured-BOM results are requested through the interface, while
     * standard-BOM results are taken from cache or queued. After one batch query, the second pass
     * parses each line's result and appends one row per child. Without a stock record the grid is
     * left unchanged.
     */
    private void childExpand() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 获取生产工单单据指定分录的分录id
        DynamicObject orderEntry = (DynamicObject) model.getValue("orderentry");
        long entryId = orderEntry == null ? 0L : Long.parseLong(orderEntry.getPkValue().toString());
        // 获取生产组织
        DynamicObject org = (DynamicObject) model.getValue("org");
        // 生产工单事务类型
        DynamicObject transactiontype = (DynamicObject) model.getValue("transactiontype");
        // 重新获取一下事务类型,此处取得的值可能只是部分值
        if (transactiontype != null) {
            transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transactiontype.getPkValue());
        }
        long transactiontypeid = transactiontype == null ? 0L : transactiontype.getLong("id");
        // BOM展开日期
        Date expendbomtime = (Date) model.getValue("expendbomtime");
        if (expendbomtime == null) {
            expendbomtime = new Date();
        }
        // Holds only the header BOM's type, or 0 when that BOM has no type, and restricts the
        // default child BOM lookups in the second pass. With no header BOM the set stays empty.
        Set<Long> bomTypeIdSet = new HashSet<>(1);
        // 获取单据头BomID
        DynamicObject rootBom = (DynamicObject) this.getModel().getValue("bom");
        if (rootBom != null) {
            DynamicObject bomType = rootBom.getDynamicObject("type");
            Long bomTypeid = bomType == null ? 0L : Long.parseLong(bomType.getPkValue().toString());
            bomTypeIdSet.add(bomTypeid);
        }
        // The cast requires showout to be set. When it is false, stock lines and BOM children
        // whose material attribute is 10040 are left out of the grid.
        boolean showout = (Boolean) model.getValue("showout");
        // 存放需要查询的对象
        JSONArray filterArray = new JSONArray(16);
        // 存放 生产工单stockEntryID与BOM
        Map<Object, Long> bomMap = new HashMap<>(16);
        // 存放需要查询BOM解析到记录集
        Map<String, String> bomResultCacheMap = new HashMap<>(16);
        // 存放bomResultCacheMap的key 与生产工单stockEntryID
        Map<Object, String> stockEntryBomMap = new HashMap<>(16);
        // 先查备料，然后以备料为源拉入到需求
        QFilter filter = new QFilter("orderid", "=", model.getValue("orderid"));
        filter.and(new QFilter("orderentryid", "=", entryId));
        // Only these stock fields are loaded, so any new stockentry field read below must be added
        // to the selector string first.
        StringBuilder selectors = new StringBuilder(200);
        selectors.append("id,billno,transactiontypeid,stockentry.entryconfiguredcode,stockentry.useratio,stockentry.scraprate,stockentry.fixscrap,stockentry.isjumplevel,");
        selectors.append(
                "stockentry.wastagerateformula,stockentry.qtynumerator,stockentry.qtydenominator,stockentry.standqty,stockentry.demandqty,stockentry.materialunitid,stockentry.qtytype,");
        selectors.append(
                "stockentry.entryconfiguredcode,stockentry.bomreversion,stockentry.materialid,stockentry.materielmasterid,stockentry.wastagerateformula,");
        selectors.append("stockentry.childauxpropertyid,stockentry.isjumplevel,stockentry.parentmaterial,stockentry.rework,stockentry.iscannegative");
        DynamicObject stock = BusinessDataServiceHelper.loadSingle("pom_mftstock", selectors.toString(), filter.toArray());
        if (stock != null) {
            model.setValue("stockno", stock.get("billno"));
            model.setValue("stockid", stock.get("id"));
            // Defaults for gentype B and C rows are computed once for the whole expansion. Each
            // chain passes 0L down when a link is missing, and the org must be set, because its id
            // is read without a check.
            Long orderDfBillTypeid = MPDMMftGenStocksUtils.getDefalutBillType("pom_mftorder");
            Long omOrderDfBillTypeid = MPDMMftGenStocksUtils.getDefalutBillType("om_mftorder");
            DynamicObject orderDefultBizType = OrderGenChildOrderUtils.getDefalutBizType("pom_mftorder", orderDfBillTypeid, "bd_billtypeparameter");
            DynamicObject omOrderDefultBizType = OrderGenChildOrderUtils.getDefalutBizType("om_mftorder", omOrderDfBillTypeid, "bd_billtypeparameter");
            DynamicObject defaultTranscationType = OrderGenChildOrderUtils.getDefaultTranscationType(orderDefultBizType == null ? 0L : orderDefultBizType.getPkValue(), "P", org.getLong("id"));
            DynamicObject omDefaultTranscationType = OrderGenChildOrderUtils.getDefaultTranscationType(omOrderDefultBizType == null ? 0L : omOrderDefultBizType.getPkValue(), "O", org.getLong("id"));
            // Collects rows from both passes in strName column order. They are written to the grid
            // in one batch at the end.
            TableValueSetter vs = new TableValueSetter();
            for (String fieldName : strName) {
                vs.addField(fieldName);
            }
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mmc-fmm-bomsearch");

            DynamicObjectCollection stockEntrys = stock.getDynamicObjectCollection("stockentry");
            // A stock line is skipped entirely, with no row and no expansion, when it has
            // attribute 10040 and showout is off, when rework, negative stock or jump level is
            // set, or when its demand is zero or less.
            for (DynamicObject stockEntry : stockEntrys) {
                Object stockEntryid = stockEntry.getPkValue();
                DynamicObject materialMftInfo = stockEntry.getDynamicObject("materialid");
                // 物料属性
                String materialatt = materialMftInfo.getString("materialattr");
                // 未勾选showout时跳过属性为10040的物料
                if ((StringUtils.equals("10040", materialatt)) && (!showout)) {
                    continue;
                }
                // 返工 rework,负库存 iscannegative,跳层 isjumplevel
                boolean rework = stockEntry.getBoolean("rework");
                boolean iscannegative = stockEntry.getBoolean("iscannegative");
                boolean isjumplevel = stockEntry.getBoolean("isjumplevel");
                // 无需获取BOM解析的数据
                if ((rework) || (iscannegative) || (isjumplevel)) {
                    continue;
                }
                // 取备料需求数量
                BigDecimal demandQty = stockEntry.getBigDecimal("demandQty");
                if (demandQty.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // 获得BOM
                DynamicObject bom = getBOM(org, transactiontype, expendbomtime, stockEntry);
                DynamicObject entryconfiguredcode = stockEntry.getDynamicObject("entryconfiguredcode");
                DynamicObject masterMaterial = stockEntry.getDynamicObject("materielmasterid");
                Long masterid = Long.parseLong(masterMaterial.getPkValue().toString());
                Long entryConfigCodeid = entryconfiguredcode == null ? 0L : entryconfiguredcode.getLong("id");
                // Configured-BOM lines ask the interface for a result and record the key built by
                // getConfigBomFilterStr, so the second pass can find that result. Both calls take
                // the same date, configured code, demand, material and org, so the stored result
                // and the recorded key match.
                if (isConfigBomInterface(transactiontype, entryconfiguredcode, masterMaterial)) {
                    long startSaveConfigBom = System.currentTimeMillis();
                    // 调用结果存储到缓存中,方便解析时能取到缓存
                    OrderGenChildOrderUtils.getExpandConfigBom(cache, expendbomtime, false, entryConfigCodeid, demandQty, 0L, bomResultCacheMap, "model_pdm", masterid,
                            org.getLong("id"));
                    // 存储父分录与bomResultCacheMap key关系
                    String BomFilterStrType = OrderGenChildOrderUtils.getConfigBomFilterStr(expendbomtime, entryConfigCodeid, demandQty, false, 0L, "model_pdm", masterid,
                            org.getLong("id"));
                    stockEntryBomMap.put(stockEntryid, BomFilterStrType);
                    logger.info("按配置BOM展开耗时--------------" + (System.currentTimeMillis() - startSaveConfigBom));
                } else {
                    // 标准BOM展开
                    if (bom != null) {
                        // Standard-BOM lines record the BOM id and a key that encodes BOM id,
                        // demand, date and the fixed A and 0L arguments. A line with no BOM gets
                        // no key, so the second pass skips it.
                        long bomid = Long.parseLong(bom.getPkValue().toString());
                        BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
                        bomMap.put(stockEntry.getPkValue(), bomid);
                        String resKey = CreateStockByBomUtils.getBomFilterStrType(bomid, demandqty, expendbomtime, "A", 0L);
                        // 存储父分录与bomResultCacheMap key关系
                        stockEntryBomMap.put(stockEntryid, resKey);
                        String res = getCacheValue(resKey);
                        // A blank cached result or the literal [] counts as a miss, and a query
                        // filter is queued. A hit is kept in bomResultCacheMap for the second
                        // pass.
                        if ((StringUtils.isEmpty(res)) || ("[]".equals(res))) {
                            filterArray.add(CreateStockByBomUtils.getBomFilterJsonType(bomid, demandqty, expendbomtime, "A", 0L));
                        } else {
                            bomResultCacheMap.put(resKey, res);
                        }
                    }
                }
                // 获取生产类型
                String gentype = null;
                long billtype = 0L;
                long biztype = 0L;
                long ctransactiontype = 0L;
                boolean isSelect = false;
                // Attribute 10030 gives a ticked row with gentype B and the pom_mftorder defaults.
                // Attribute 10050 gives a ticked row with gentype C and the om_mftorder defaults.
                // Attributes 10020 and 10040 give an unticked row with gentype A. Any other
                // attribute leaves gentype null and all ids 0.
                if (StringUtils.equals("10030", materialatt)) {
                    isSelect = true;
                    gentype = "B";
                    billtype = orderDfBillTypeid;
                    biztype = orderDefultBizType == null ? 0L : Long.parseLong(orderDefultBizType.getPkValue().toString());
                    ctransactiontype = defaultTranscationType == null ? 0L : Long.parseLong(defaultTranscationType.getPkValue().toString());
                } else if (StringUtils.equals("10050", materialatt)) {
                    isSelect = true;
                    gentype = "C";
                    billtype = omOrderDfBillTypeid;
                    biztype = omOrderDefultBizType == null ? 0L : Long.parseLong(omOrderDefultBizType.getPkValue().toString());
                    ctransactiontype = omDefaultTranscationType == null ? 0L : Long.parseLong(omDefaultTranscationType.getPkValue().toString());
                } else if ((StringUtils.equals("10020", materialatt)) || (StringUtils.equals("10040", materialatt))) {
                    gentype = "A";
                    isSelect = false;
                }
                // Missing references become 0L, so every addRow cell has a value.
                Object entryconfigCode = entryconfiguredcode == null ? 0L : entryconfiguredcode.getPkValue();
                Object materialunitid = stockEntry.getDynamicObject("materialunitid") == null ? 0L : stockEntry.getDynamicObject("materialunitid").getPkValue();
                Object parentMaterialid = stockEntry.getDynamicObject("parentmaterial") == null ? 0L : stockEntry.getDynamicObject("parentmaterial").getPkValue();
                Object bomid = bom == null ? 0L : bom.getPkValue();

                // The level 1 row for the stock line itself is added whether or not its BOM
                // expands. It carries the line's stored standard and demand quantities and its raw
                // use ratio.
                vs.addRow(new Object[]{isSelect, "1", org.getPkValue(), materialMftInfo.getPkValue(),
                        stockEntry.getDynamicObject("materielmasterid").getPkValue(), entryconfigCode, bomid, gentype, billtype, biztype,
                        ctransactiontype, materialunitid, stockEntry.get("standqty"), demandQty, stockEntry.get("qtytype"), stockEntry.get("useratio"),
                        stockEntry.get("qtynumerator"), stockEntry.get("qtydenominator"), stockEntry.get("wastagerateformula"), stockEntry.get("fixscrap"),
                        stockEntry.get("scraprate"), stockEntry.get("isjumplevel"), parentMaterialid});
            }

            // filterArray不为空，说明有需要BOM展开的数据
            if (filterArray.size() > 0) {
                // All queued standard-BOM queries run in a single call. Its return value is not
                // used; the second pass reads the results from the shared cache by key.
                CreateStockByBomUtils.getQueryDataRes(filterArray.toString());
            }
            // 遍历备料分录，根据BOM展开结果生成子项行
            for (DynamicObject stockEntry : stockEntrys) {
                // The second pass walks every stock line again, including those the first pass
                // skipped. Only lines with a recorded key and a non-empty result produce child
                // rows.
                Object stockEntryid = stockEntry.getPkValue();
                Long bomid = bomMap.get(stockEntryid);
                BigDecimal useratioHu = stockEntry.getBigDecimal("useratio");
                // The use ratio is treated as a percentage and scaled to a fraction with 4
                // decimals, rounded HALF_UP; for example, 12.345 gives 0.1235 and 100 gives
                // 1.0000. Child quantities use the fraction, while the rows display the unscaled
                // useratioHu.
                BigDecimal useratio = useratioHu.divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
                BigDecimal demandqty = stockEntry.getBigDecimal("demandqty");
                String resKey = stockEntryBomMap.get(stockEntryid);
                if ((StringUtils.isEmpty(resKey))) {
                    continue;
                }
                // A result captured during this call is used first. Otherwise the shared cache is
                // read, which is where the batch query and the interface leave their results.
                String res = bomResultCacheMap.get(resKey);
                if (StringUtils.isEmpty(res)) {
                    res = getCacheValue(resKey);
                }
                if ((StringUtils.isEmpty(res))) {
                    continue;
                }
                DynamicObject entryconfiguredcode = stockEntry.getDynamicObject("entryconfiguredcode");
                DynamicObject masterMaterial = stockEntry.getDynamicObject("materielmasterid");
                // 如果用了配置BOM，并调用了接口则，从配置BOM中获取
                if (isConfigBomInterface(transactiontype, entryconfiguredcode, masterMaterial)) {
                    // A configured-BOM result is a JSON object whose treeentryentity array lists
                    // nodes. Nodes with pid 0 are skipped and the rest become rows. A result that
                    // cannot be parsed is logged together with its key, and that line is skipped.
                    JSONObject resJsonObject = null;
                    try {
                        resJsonObject = JSONObject.parseObject(res);
                    } catch (Exception e) {
                        logger.error(e);
                        logger.info("JSONObject.parseObject is error,resStr=" + resKey + ",res=" + res);
                        continue;
                    }
                    // 获取树entryid
                    JSONArray resArray = resJsonObject.getJSONArray("treeentryentity");
                    if (resArray != null) {
                        int dataSize = resArray.size();
                        Set<Long> materialMasterIdSet = new HashSet<>(dataSize);
                        Set<Long> bomEntryIdSet = new HashSet<>(dataSize);
                        // This pre-pass collects master material ids for nodes without a
                        // production-info id (missing or 0) and all parent BOM entry ids, so both
                        // lookups run once per stock line.
                        for (int i = 0; i < dataSize; i++) {
                            JSONObject resJson = (JSONObject) resArray.get(i);
                            if (!resJson.getLong("pid").equals(0L)) {
                                Long mftId = 0L;
                                if (resJson.get("pmaterialmftifoid") != null) {
                                    mftId = Long.parseLong(resJson.get("pmaterialmftifoid").toString());
                                }
                                if ((mftId == null) || (mftId.equals(0L))) {
                                    Long materialMasterId = Long.parseLong(resJson.get("pmaterial").toString());
                                    materialMasterIdSet.add(materialMasterId);
                                }
                                bomEntryIdSet.add(resJson.getLong("superbomentryid"));
                            }
                        }
                        // 批量查询物料对应的生产信息，查询集合缓存
                        Map<Object, DynamicObject> mftCacheMap = new HashMap<>(16);
                        // mftCacheMap is later handed to ConfigBomToStockUtils.getMaterialMftId to
                        // resolve the parent material for each node.
                        if (!materialMasterIdSet.isEmpty()) {
                            mftCacheMap = MaterialMftQueryHelper.getDataCacheByMaterialSet(materialMasterIdSet, org.getLong("id"));
                        }
                        Map<Long, DynamicObject> bomEntryMap = new HashMap<>(16);
                        if (!bomEntryIdSet.isEmpty()) {
                            // 获取bom明细信息，需要从缓存中取值
                            bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
                        }

                        for (int i = 0; i < dataSize; i++) {
                            JSONObject resJson = (JSONObject) resArray.get(i);
                            if (!resJson.getLong("pid").equals(0L)) {
                                // 获取生产类型
                                String gentype = null;
                                long billtype = 0L;
                                long biztype = 0L;
                                long ctransactiontype = 0L;
                                boolean isconsiderloss = false;
                                boolean isSelect = false;
                                String materialattr = resJson.getString("entrymaterialattr");
                                // 未勾选showout时跳过属性为10040的物料
                                if ((StringUtils.equals("10040", materialattr)) && (!showout)) {
                                    continue;
                                }
                                // Uses the same attribute mapping as the first pass. In addition,
                                // isconsiderloss comes from the chosen default transaction type
                                // and stays false for gentype A and for unknown attributes.
                                if (StringUtils.equals("10030", materialattr)) {
                                    isSelect = true;
                                    gentype = "B";
                                    billtype = orderDfBillTypeid;
                                    biztype = orderDefultBizType == null ? 0L : Long.parseLong(orderDefultBizType.getPkValue().toString());
                                    ctransactiontype = defaultTranscationType == null ? 0L : Long.parseLong(defaultTranscationType.getPkValue().toString());
                                    isconsiderloss = defaultTranscationType == null ? false : defaultTranscationType.getBoolean("isconsiderloss");
                                } else if (StringUtils.equals("10050", materialattr)) {
                                    isSelect = true;
                                    gentype = "C";
                                    billtype = omOrderDfBillTypeid;
                                    biztype = omOrderDefultBizType == null ? 0L : Long.parseLong(omOrderDefultBizType.getPkValue().toString());
                                    ctransactiontype = omDefaultTranscationType == null ? 0L : Long.parseLong(omDefaultTranscationType.getPkValue().toString());
                                    isconsiderloss = omDefaultTranscationType == null ? false : omDefaultTranscationType.getBoolean("isconsiderloss");
                                } else if ((StringUtils.equals("10020", materialattr)) || (StringUtils.equals("10040", materialattr))) {
                                    gentype = "A";
                                    isSelect = false;
                                }
                                // 获取BOM明细数据
                                DynamicObject bomEntry = bomEntryMap.get(resJson.getLong("superbomentryid"));
                                // 单位
                                DynamicObject entryunit = bomEntry.getDynamicObject("entryunit");
                                // 物料
                                DynamicObject materialmft = bomEntry.getDynamicObject("entrymaterial");
                                // Unit and material come from the BOM entry found by
                                // superbomentryid, which must be in bomEntryMap because it is
                                // dereferenced without a check. Quantity type, numerator,
                                // denominator, scrap rate and fixed scrap come from the node JSON;
                                // a missing quantity type is read as A and missing scrap values as
                                // 0.
                                BigDecimal denominator = resJson.getBigDecimal("entryqtydenominator");
                                BigDecimal numerator = resJson.getBigDecimal("entryqtynumerator");
                                String qtytype = resJson.get("entryqtytype") == null ? "A" : resJson.getString("entryqtytype");
                                // issolid为true时数量类型取B
                                if (resJson.get("issolid") != null && "true".equals(resJson.get("issolid").toString())) {
                                    // A node whose issolid value reads as the text true forces
                                    // quantity type B, whatever entryqtytype says.
                                    qtytype = "B";
                                }
                                BigDecimal scraprate = resJson.get("entryscraprate") == null ? BigDecimal.ZERO : resJson.getBigDecimal("entryscraprate");
                                BigDecimal fixscrap = resJson.get("entryfixscrap") == null ? BigDecimal.ZERO : resJson.getBigDecimal("entryfixscrap");

                                DynamicObject material = materialmft.getDynamicObject("masterid");
                                // 获取默认BOM
                                DynamicObject childBom = MsBomQueryHelper.getBomFromCache(material, org.getLong("id"), null, bomTypeIdSet, expendbomtime,
                                        "id,number,type,version", "", bomEntry.getDynamicObject("entryauxproperty"));
                                // Each child's default BOM is looked up by master material, org,
                                // header BOM type, expansion date and the BOM entry's auxiliary
                                // property. The id is 0 when no BOM is found.
                                Long childBomId = childBom == null ? 0L : childBom.getLong("id");
                                // The loss formula defaults to B and is read from plan info only
                                // when loss is considered and plan info exists. Standard quantity
                                // is then computed from the unit, quantity type, scaled use ratio,
                                // the parent's demand and the numerator and denominator. The
                                // demand quantity is computed from the standard quantity, the
                                // scrap values and this formula.
                                String wastagerateformula = "B";
                                if (isconsiderloss) {
                                    DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(material, org);
                                    if (null != planInfo) {
                                        wastagerateformula = planInfo.getString("wastagerateformula");
                                    }
                                }
                                // 标准数量
                                BigDecimal standQty = MPDMMftGenStocksUtils.calculateStandQty(entryunit, qtytype, useratio, demandqty, numerator, denominator);
                                // 需求数量
                                BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(entryunit, isconsiderloss, standQty, scraprate, fixscrap, wastagerateformula);

                                // The parent material id is resolved from the node JSON, falling
                                // back through mftCacheMap for nodes that carry only a master
                                // material id.
                                Long parentMateriaid = ConfigBomToStockUtils.getMaterialMftId(resJson, org.getLong("id"), mftCacheMap);

                                // Configured-BOM child rows have an empty level, and their cells
                                // come from the node JSON, the BOM entry and the computed
                                // quantities.
                                vs.addRow(new Object[]{isSelect, "", org.getPkValue(), materialmft.getPkValue(), material.getPkValue(),
                                        resJson.get("configcode"), childBomId, gentype, billtype, biztype, ctransactiontype,
                                        resJson.get("entryunit"), standQty, demandQty, qtytype, useratioHu, numerator, denominator, wastagerateformula, fixscrap, scraprate,
                                        resJson.get("entryisjumplevel"), parentMateriaid});
                            }
                        }
                    }
                } else {
                    // 解析标准BOM
                    JSONArray resArray = JSONArray.parseArray(res);
                    // A standard-BOM result is a JSON array of child rows, each pointing to its
                    // BOM entry through entry_Id. Unlike the configured branch, no node is skipped
                    // for being a parent.
                    if (resArray != null) {
                        Set<Long> bomEntryIdSet = new HashSet<>(resArray.size());
                        if (resArray != null) {
                            for (int i = 0; i < resArray.size(); i++) {
                                JSONObject resJson = (JSONObject) resArray.get(i);
                                bomEntryIdSet.add(resJson.getLong("entry_Id"));
                            }
                        }
                        // 获取bom明细信息，需要从缓存中取值
                        Map<Long, DynamicObject> bomEntryMap = MsBomQueryHelper.getBomEntryFromCache(bomEntryIdSet);
                        for (int i = 0; i < resArray.size(); i++) {
                            JSONObject resJson = (JSONObject) resArray.get(i);
                            // 获取生产类型
                            String gentype = null;
                            long billtype = 0L;
                            long biztype = 0L;
                            long ctransactiontype = 0L;
                            boolean isconsiderloss = false;
                            boolean isSelect = false;
                            String materialattr = resJson.getString("entrymaterialattr");
                            // 未勾选showout时跳过属性为10040的物料
                            if ((StringUtils.equals("10040", materialattr)) && (!showout)) {
                                continue;
                            }
                            if (StringUtils.equals("10030", materialattr)) {
                                isSelect = true;
                                gentype = "B";
                                billtype = orderDfBillTypeid;
                                biztype = orderDefultBizType == null ? 0L : Long.parseLong(orderDefultBizType.getPkValue().toString());
                                ctransactiontype = defaultTranscationType == null ? 0L : Long.parseLong(defaultTranscationType.getPkValue().toString());
                                isconsiderloss = defaultTranscationType == null ? false : defaultTranscationType.getBoolean("isconsiderloss");
                            } else if (StringUtils.equals("10050", materialattr)) {
                                isSelect = true;
                                gentype = "C";
                                billtype = omOrderDfBillTypeid;
                                biztype = omOrderDefultBizType == null ? 0L : Long.parseLong(omOrderDefultBizType.getPkValue().toString());
                                ctransactiontype = omDefaultTranscationType == null ? 0L : Long.parseLong(omDefaultTranscationType.getPkValue().toString());
                                isconsiderloss = omDefaultTranscationType == null ? false : omDefaultTranscationType.getBoolean("isconsiderloss");
                            } else if ((StringUtils.equals("10020", materialattr)) || (StringUtils.equals("10040", materialattr))) {
                                gentype = "A";
                                isSelect = false;
                            }
                            // BOM明细
                            DynamicObject bomEntry = bomEntryMap.get(resJson.getLong("entry_Id"));
                            // 单位
                            DynamicObject entryunit = bomEntry.getDynamicObject("entryunit");
                            // 物料
                            DynamicObject materialmft = bomEntry.getDynamicObject("entrymaterial");
                            // 获取父项物料ID
                            DynamicObject bom = (DynamicObject) bomEntry.getParent();
                            // The parent material is the material of the BOM that owns the entry,
                            // reached through getParent. The cached entries must therefore still
                            // be attached to their BOM objects.
                            DynamicObject parentMaterial = bom.getDynamicObject("material");

                            String qtytype = resJson.get("entryqtytype") == null ? "A" : resJson.getString("entryqtytype");
                            // 分子
                            BigDecimal numerator = resJson.getBigDecimal("entryqtynumerator");
                            // 分母
                            BigDecimal denominator = resJson.getBigDecimal("entryqtydenominator");
                            // 损耗率
                            BigDecimal scraprate = resJson.get("entryscraprate") == null ? BigDecimal.ZERO : resJson.getBigDecimal("entryscraprate");
                            // 损耗固定数量
                            BigDecimal fixscrap = resJson.get("entryfixscrap") == null ? BigDecimal.ZERO : resJson.getBigDecimal("entryfixscrap");

                            DynamicObject material = materialmft.getDynamicObject("masterid");
                            // 获取默认BOM
                            DynamicObject childBom = MsBomQueryHelper.getBomFromCache(material, org.getLong("id"), null, bomTypeIdSet, expendbomtime,
                                    "id,number,type,version", "", bomEntry.getDynamicObject("entryauxproperty"));
                            Long childBomId = childBom == null ? 0L : childBom.getLong("id");
                            // Same loss-formula default and quantity computation as the configured
                            // branch, but numerator and denominator are read from
                            // entryqtynumerator and entryqtydenominator of the standard result.
                            String wastagerateformula = "B";
                            if (isconsiderloss) {
                                DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(material, org);
                                if (null != planInfo) {
                                    wastagerateformula = planInfo.getString("wastagerateformula");
                                }
                            }
                            // 标准数量
                            BigDecimal standQty = MPDMMftGenStocksUtils.calculateStandQty(entryunit, qtytype, useratio, demandqty, numerator, denominator);
                            // 需求数量
                            BigDecimal demandQty = MPDMMftGenStocksUtils.calculateDemadQty(entryunit, isconsiderloss, standQty, scraprate, fixscrap, wastagerateformula);

                            // Every hyphen is removed from the level text before it is shown; for
                            // example, --3 becomes 3.
                            String level = resJson.getString("level");
                            level = level.replaceAll("-", "");
                            vs.addRow(new Object[]{isSelect, level, org.getPkValue(), resJson.get("entrymaterialInfo"), resJson.get("entrymaterialId"),
                                    resJson.get("entryConfigCode"), childBomId, gentype, billtype, biztype, ctransactiontype,
                                    resJson.get("entryunit"), standQty, demandQty, qtytype, useratioHu, numerator, denominator, wastagerateformula, fixscrap, scraprate,
                                    resJson.get("entryisjumplevel"), parentMaterial.getPkValue()});
                        }
                    }
                }
            }
            // The grid is replaced as a whole. Existing rows are deleted, including any ticks or
            // edits the user made, and all collected rows are created in one batch without change
            // events. The view is then refreshed explicitly.
            model.beginInit();
            model.deleteEntryData("childexpand");
            model.batchCreateNewEntryRow("childexpand", vs);
            model.endInit();
            this.getView().updateView("childexpand");
        }
    }

    /**
     * Returns true only when the transaction type requires the BOM interface and the material and
     * configured-code pair uses the configured-BOM interface. A null transaction type returns
     * false.
     */
    private boolean isConfigBomInterface(DynamicObject transactiontype, DynamicObject entryconfiguredcode, DynamicObject masterMaterial) {
        if (transactiontype == null) {
            return false;
        }
        long transactiontypeid = transactiontype.getLong("id");
        // 存储pageCache key名称
        String keyQueryString = "transactionTypeChkSuperBom_" + transactiontypeid;
        // The first check is cached in the page cache per transaction type id as the text true or
        // false, so it is evaluated once per page. The second check runs on every call.
        String cacheBoolen = getPageCache().get(keyQueryString);
        boolean chkSuperBom = false;
        if (StringUtils.isNotBlank(cacheBoolen)) {
            if (StringUtils.equals("true", cacheBoolen)) {
                chkSuperBom = true;
            }
        } else {
            // 验证是否需要BOM接口取值
            chkSuperBom = ConfigBomToStockUtils.transactionTypeChkSuperBom(transactiontype);
            getPageCache().put(keyQueryString, String.valueOf(chkSuperBom));
        }
        if (!chkSuperBom) {
            return false;
        }
        // 验证是否使用配置BOM接口
        return ConfigBomToStockUtils.chkUsedConfigBomInterface(masterMaterial, entryconfiguredcode);
    }

    /**
     * Chooses the BOM for one stock line and returns null when org, date or line is missing. A
     * version-specific BOM is tried first when the line has a BOM version. getBOMByFilter is the
     * fallback when there is no version or the version yields no BOM.
     */
    private DynamicObject getBOM(DynamicObject org, DynamicObject transactiontype, Date expendbomtime, DynamicObject stockEntry) {
        if ((org == null) || (expendbomtime == null) || (stockEntry == null)) {
            return null;
        }

        DynamicObject bomreversion = stockEntry.getDynamicObject("bomreversion");
        DynamicObject materielmasterid = stockEntry.getDynamicObject("materielmasterid");
        Long entryconfigCode = stockEntry.getDynamicObject("entryconfiguredcode") == null ? 0L
                : stockEntry.getDynamicObject("entryconfiguredcode").getLong("id");
        DynamicObject bom = null;
        if (bomreversion != null) {
            bomreversion = BomVersionQueryHelper.getDataCacheByID(bomreversion.getPkValue());
            Date effectDate = bomreversion.getDate("effectdate");
            Date invalidDate = bomreversion.getDate("invaliddate");
            // The version is used only when both its effective and invalid dates exist and enclose
            // the expansion date, with both bounds inclusive; a date equal to either bound still
            // qualifies.
            if ((null != effectDate) && (null != invalidDate) && (!expendbomtime.before(effectDate)) && (!expendbomtime.after(invalidDate))) {
                Long bomTypeid = 0L;
                DynamicObject rootBom = (DynamicObject) this.getModel().getValue("bom");
                if (rootBom != null) {
                    DynamicObject bomType = rootBom.getDynamicObject("type");
                    bomTypeid = bomType == null ? 0L : Long.parseLong(bomType.getPkValue().toString());
                }
                // The version lookup filters on the line's production-info material (materialid)
                // within the org's data scope, together with the version and the header BOM type.
                // The type is 0 when there is no header BOM or its type is empty.
                QFilter bomFilter = new QFilter("material", "=", stockEntry.getDynamicObject("materialid").getPkValue());
                bomFilter.and(BaseDataServiceHelper.getBaseDataFilter("pdm_mftbom", org.getLong("id")));
                bomFilter.and(new QFilter("version", "=", bomreversion.getPkValue()));
                bomFilter.and(new QFilter("type", "=", bomTypeid));
                // When several BOMs match, the first value the returned map yields is taken.
                Map<Object, DynamicObject> bomMap = BusinessDataServiceHelper.loadFromCache("pdm_mftbom", bomFilter.toArray());
                if ((bomMap != null) && (bomMap.size() > 0)) {
                    List<DynamicObject> collect = bomMap.values().stream().collect(Collectors.toList());
                    bom = collect.get(0);
                }
            }
            if (bom == null) {
                bom = getBOMByFilter(org, transactiontype, expendbomtime, materielmasterid, stockEntry.getDynamicObject("childauxpropertyid"), entryconfigCode);
            }
        } else {
            bom = getBOMByFilter(org, transactiontype, expendbomtime, materielmasterid, stockEntry.getDynamicObject("childauxpropertyid"), entryconfigCode);
        }
        return bom;
    }

    /**
     * Looks up the BOM from cache by master material, org, date, auxiliary property and configured
     * code, with a type set built from the transaction type.
     */
    private DynamicObject getBOMByFilter(DynamicObject org, DynamicObject transactiontype, Date expendbomtime, DynamicObject materielmasterid, DynamicObject auxproprtty,
                                         Long entryconfigCode) {
        Set<Long> transbomTypeIDSet = new HashSet<>(16);
        Set<Long> bomTypeIDSet = new HashSet<>(16);
        if (transactiontype != null) {
            DynamicObjectCollection bomtypes = transactiontype.getDynamicObjectCollection("bomtypes");
            if (CollectionUtils.isNotEmpty(bomtypes)) {
                for (DynamicObject dyn : bomtypes) {
                    transbomTypeIDSet.add(dyn.getLong("fbasedataid_id"));
                }
            }
            DynamicObject rootBom = (DynamicObject) this.getModel().getValue("bom");
            if (rootBom != null) {
                DynamicObject bomType = rootBom.getDynamicObject("type");
                Long bomTypeid = bomType == null ? 0L : Long.parseLong(bomType.getPkValue().toString());
                // The header BOM's type enters the set only when the transaction type lists it
                // among its bomtypes. For example, with listed types 10 and 20, a header type of
                // 20 gives {20}, while a header type of 30 leaves the set empty.
                if (transbomTypeIDSet.contains(bomTypeid)) {
                    bomTypeIDSet.add(bomTypeid);
                }
            }
        }

        return MsBomQueryHelper.getBomFromCache(materielmasterid, org.getLong("id"), null, bomTypeIDSet, expendbomtime,
                "id,number,materialid,type,version,replaceno,createorg,auxproperty,ecn,yieldrate", "", auxproprtty, entryconfigCode);
    }

    /**
     * Loads the routes for the production info and org with only id and version effective date,
     * and lets OrderCommonService.filterByorderBy choose one from that map. Returns null when the
     * lookup returns nothing.
     */
    private DynamicObject getProcessRoute(DynamicObject mftmaterial, DynamicObject org) {
        String selectProperties = "id,version.effectivedate";
        Object routes = MsProcessRouteQueryHelper.queryRouteMapFromCache(mftmaterial, org, selectProperties);
        if (routes != null) {
            Map<Object, DynamicObject> processrouteMap = (Map) routes;
            OrderCommonService orderCommonService = new OrderCommonService();
            return orderCommonService.filterByorderBy(processrouteMap);
        }
        return null;
    }

    /**
     * Fills the header from the pom_mftorder row whose tree entry id is entryId. It sets the ids
     * of org, order, transaction type, entry, BOM, product and project, plus the bill number, the
     * expansion date and a status text. Only the first row is read, and with no row the header
     * stays empty.
     */
    private void setBaseInfo(IDataModel model, long entryId) {
        // The Algo context is closed when the block ends, which releases the dataset queried
        // inside it.
        try (AlgoContext algoContext = Algo.newContext()) {
            // 查询生产工单数据
            QFilter filter = new QFilter("treeentryentity.id", "=", entryId);
            StringBuilder selectors = new StringBuilder(200);
            selectors.append(
                    "id,billno,org,transactiontype,treeentryentity.id,treeentryentity.material,treeentryentity.bdproject,treeentryentity.bomid,treeentryentity.expendbomtime,");
            selectors.append("treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.bizstatus,treeentryentity.pickstatus");
            DataSet dataSet =
                    QueryServiceHelper.queryDataSet(getClass().getName() + "beforeBindData", "pom_mftorder", selectors.toString(), filter.toArray(), null);
            model.beginInit();
            // Writes happen between beginInit and endInit, so filling these fields raises no
            // property-changed events during binding.
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                model.setValue("org", next.get("org"));
                model.setValue("billno", next.get("billno"));
                model.setValue("orderid", next.get("id"));
                model.setValue("transactiontype", next.get("transactiontype"));
                model.setValue("orderentry", next.get("treeentryentity.id"));
                Object bomid = next.get("treeentryentity.bomid");
                model.setValue("bom", bomid);
                // 产品信息
                model.setValue("product", next.get("treeentryentity.material"));
                // 项目
                model.setValue("project", next.get("treeentryentity.bdproject"));
                model.setValue("expendbomtime", next.get("treeentryentity.expendbomtime"));

                // The status text joins the plan, task, business and pick status names with
                // slashes. A code with no name appends the text null, which is then replaced by
                // the localized none text; for example, X/null/Y/Z becomes X followed by that
                // text, then /Y/Z.
                StringBuilder status = new StringBuilder(20);
                // 状态：计划状态/任务状态/业务状态/备料状态
                String planstatus = ManuBillPlanStatusEnum.getName(next.getString("treeentryentity.planstatus"));
                status.append(planstatus);
                String taskstatus = ManuBillTaskStatusEnum.getName(next.getString("treeentryentity.taskstatus"));
                status.append("/").append(taskstatus);
                String bizstatus = ManuBillBizStatusEnum.getName(next.getString("treeentryentity.bizstatus"));
                status.append("/").append(bizstatus);
                String pickstatus = ManuBillPickStatusEnum.getName(next.getString("treeentryentity.pickstatus"));
                status.append("/").append(pickstatus);
                model.setValue("orderstatus",
                        status.toString().replace("null", ResManager.loadKDString("无", "ChildExpandEditPlugin_5", "mmc-pom-formplugin")));
            }
            model.endInit();
        }
    }

    /**
     * Picks the inbound org for a production org from the helper's candidate list. It prefers
     * deptId itself when the list contains it, otherwise it takes the first entry, and an empty
     * list gives null. Results, including null, are stored under ORGIN_<deptId>. containsKey makes
     * a repeat call return the stored value without querying again.
     */
    private DynamicObject getInOrgID(Long deptId, Map<String, Object> loopCacheMap) {
        String mapKeys = "ORGIN_" + deptId;
        if (loopCacheMap != null && loopCacheMap.containsKey(mapKeys)) {
            return (DynamicObject) loopCacheMap.get(mapKeys);
        } else {
            List<Long> inwareOrgFilter = OrderGenChildOrderUtils.getInwareOrgFilter(deptId);
            Long inOrgID = 0L;
            if (!inwareOrgFilter.isEmpty()) {
                if (inwareOrgFilter.contains(deptId)) {
                    inOrgID = deptId;
                } else {
                    inOrgID = inwareOrgFilter.get(0);
                }
            }
            DynamicObject inOrgDy = null;
            if (inOrgID != null && !inOrgID.equals(0L)) {
                inOrgDy = OrgQueryHelper.getDataCacheByID(inOrgID);
            }

            if (null != loopCacheMap) {
                loopCacheMap.put(mapKeys, inOrgDy);
            }

            return inOrgDy;
        }
    }
}
