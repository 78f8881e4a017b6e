/*
 * Edit-form plugin for a production order bill whose rows sit in the tree entry grid
 * "treeentryentity". On initial bills in status "A" it recalculates stock-in and report totals for
 * the first selected row. It checks the selected rows before opening a modal push form for picking
 * or returning. Deleting rows that have child orders needs a confirm, after which the delete runs
 * again with an option flag. Selected row ids pass through the operation option from
 * beforeDoOperation to afterDoOperation, which opens child-order forms and views of downstream
 * pick/return bills or split orders.
 */
package kd.mmc.pom.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.business.mftorder.OrderSpliteService;
import kd.bd.mpdm.common.mftorder.utils.JsonUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.pom.common.mftorder.utils.MftOrderToProorderUtil;
import kd.mmc.pom.common.mftorder.utils.OrderGenChildOrderUtils;
import kd.mmc.pom.common.utils.PomBigDecimaUtil;

/**
 * Handlers read the grid's current selection at the moment they run. They hold no state of their
 * own apart from the page cache and the options carried on each operation.
 */
public class MftOrderEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener,
        BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Operation key of the row-delete operation. beforeDoOperation checks it, and confirmCallBack
     * invokes it again after the user confirms.
     */
    private static String KEY_DELETEENTRY = "deleteentry";
    /**
     * Used twice: as the callback id of the child-order confirm, and as the option variable that
     * marks a delete as already confirmed, so the second run skips the child-order check.
     */
    private static String KEY_CHECKEXISTSCHILD = "checkExistsChild";

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {

    }

    /**
     * Recalculation runs only when isinitbill's string form parses as true (case-insensitive
     * "true") and billstatus is exactly "A". Every other bill gets only the base handling.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Object isinitbill = getModel().getValue("isinitbill");
        if (isinitbill != null && Boolean.parseBoolean(isinitbill.toString())) {
            Object billstatus = getModel().getValue("billstatus");

            if ("A".equals(billstatus)) {
                intiBillPropertyChanged(e);
            }
        }
    }

    /**
     * Dispatches on the changed field's name. The fields the calculate methods write
     * (entrystockqty, entryrptqty, the row fields and so on) match no case here, so their own
     * change events do not start another recalculation.
     */
    private void intiBillPropertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        switch (name) {
            case "entryquainwaqty":
            case "entryunquainwaqty":
            case "entryscrinwaqty":
                calculateStockQty();
                break;
            case "entryqualifiedqty":
            case "entryacceptqty":
            case "entryworkwasteqty":
            case "entrymtlcostqty":
            case "entryreworkqty":
            case "entryrepairqty":
                calculateRptQty();
                break;
            default:
        }

    }

    /**
     * Adds the three header stock-in quantities and writes the total to entrystockqty. It then
     * copies all four values onto the first selected row only; for example 5 + 2 + 1 gives 8 in
     * both entrystockqty and the row's stockqty.
     */
    private void calculateStockQty() {
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // With no row selected it returns before writing anything, so even the header total stays
        // stale.
        if (entryGrid.getSelectRows().length == 0)
            return;
        int entryIndex = entryGrid.getSelectRows()[0];

        // Guards against a -1 index, which would make the row-indexed setValue calls fail.
        if (entryIndex == -1)
            return;

        BigDecimal entryquainwaqty = PomBigDecimaUtil.toBigDecimal(getModel().getValue("entryquainwaqty"));
        BigDecimal entryunquainwaqty = PomBigDecimaUtil.toBigDecimal(getModel().getValue("entryunquainwaqty"));
        BigDecimal entryscrinwaqty = PomBigDecimaUtil.toBigDecimal(getModel().getValue("entryscrinwaqty"));

        BigDecimal entrystockqty = entryquainwaqty.add(entryunquainwaqty).add(entryscrinwaqty);

        // setValue without a row index writes the header field; the calls below it target the
        // chosen row.
        getModel().setValue("entrystockqty", entrystockqty);

        getModel().setValue("quainwaqty", entryquainwaqty, entryIndex);
        getModel().setValue("unquainwaqty", entryunquainwaqty, entryIndex);
        getModel().setValue("scrinwaqty", entryscrinwaqty, entryIndex);

        getModel().setValue("stockqty", entrystockqty, entryIndex);

    }

    /**
     * The report total is the sum of the six report quantities, and scrap is work waste plus
     * material cost. For example 10 + 2 + 1 + 3 + 0 + 4 gives a report total of 20, and scrap is 1
     * + 3 = 4.
     */
    private void calculateRptQty() {
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        if (entryGrid.getSelectRows().length == 0)
            return;
        int entryIndex = entryGrid.getSelectRows()[0];

        if (entryIndex == -1)
            return;

        BigDecimal entryqualifiedqty = PomBigDecimaUtil.toBigDecimal(getModel().getValue("entryqualifiedqty"));
        BigDecimal entryacceptqty = PomBigDecimaUtil.toBigDecimal(getModel().getValue("entryacceptqty"));
        BigDecimal entryworkwasteqty = PomBigDecimaUtil.toBigDecimal(getModel().getValue("entryworkwasteqty"));
        BigDecimal entrymtlcostqty = PomBigDecimaUtil.toBigDecimal(getModel().getValue("entrymtlcostqty"));
        BigDecimal entryreworkqty = PomBigDecimaUtil.toBigDecimal(getModel().getValue("entryreworkqty"));
        BigDecimal entryrepairqty = PomBigDecimaUtil.toBigDecimal(getModel().getValue("entryrepairqty"));

        BigDecimal entryrptqty = entryqualifiedqty.add(entryacceptqty).add(entryworkwasteqty).add(entrymtlcostqty)
                .add(entryreworkqty).add(entryrepairqty);

        // The same total goes into both entryrptqty and entryreportqty. Later, rptqty and
        // reportqty on the row get it as well.
        getModel().setValue("entryrptqty", entryrptqty);
        getModel().setValue("entryreportqty", entryrptqty);

        // Scrap is a subset of the report total: the two quantities already counted in it.
        BigDecimal entryscrapqty = entrymtlcostqty.add(entryworkwasteqty);

        getModel().setValue("entryscrapqty", entryscrapqty);

        // Copies each header value and the derived totals onto the first selected row, mirroring
        // calculateStockQty.
        getModel().setValue("qualifiedqty", entryqualifiedqty, entryIndex);
        getModel().setValue("acceptqty", entryacceptqty, entryIndex);
        getModel().setValue("workwasteqty", entryworkwasteqty, entryIndex);
        getModel().setValue("mtlcostqty", entrymtlcostqty, entryIndex);
        getModel().setValue("reworkqty", entryreworkqty, entryIndex);
        getModel().setValue("repairqty", entryrepairqty, entryIndex);

        getModel().setValue("rptqty", entryrptqty, entryIndex);
        getModel().setValue("reportqty", entryrptqty, entryIndex);

        getModel().setValue("scrapqty", entryscrapqty, entryIndex);

    }

    /**
     * Both toolbar keys share one path. The key itself is passed on as the conversion type, so
     * pick and return differ only inside buildParameter.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        if ("pushpick".equals(operationKey)) {
            pushPick(operationKey);
        } else if ("pushreturn".equals(operationKey)) {
            pushPick(operationKey);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * Checks every selected row and gathers all failures into one message. If even one row fails,
     * nothing is pushed. Otherwise it builds the conversion parameter and opens the modal form
     * "mft_botp_convertop" with that parameter as JSON.
     */
    private void pushPick(String type) {

        IDataModel model = getModel();
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        StringBuilder thisErrormsg = new StringBuilder();
        // No selection ends the push here with a message.
        if (entryGrid.getSelectRows().length == 0) {
            getView().showMessage(ResManager.loadKDString("未选中分录", "MftOrderEdit_0", "mmc-pom-formplugin"));
            return;

        } else if (entryGrid.getSelectRows().length >= 1) {

            IBillModel billModel = (IBillModel) getView().getModel();

            String billno = (String) model.getValue("billno");

            // Each row must be a main product (producttype "C"), in normal business status ("A")
            // and released in planning ("C"). Each failed check adds its own text, so a row
            // failing two checks lists both after one prefix.
            for (int i = 0; i < entryGrid.getSelectRows().length; i++) {

                StringBuilder tErrormsg = new StringBuilder();
                int index = entryGrid.getSelectRows()[i];
                // The selected index is read as a row of the bill model's tree entry.
                DynamicObject entry = billModel.getEntryRowEntity("treeentryentity", index);

                String producttype = entry.getString("producttype");
                String planstatus = entry.getString("planstatus");
                String bizstatus = entry.getString("bizstatus");

                //主产品分录
                if (!"C".equals(producttype)) {
                    tErrormsg.append(ResManager.loadKDString("产品类型不为主产品",
                            "MftOrderEdit_1", "mmc-pom-formplugin"));
                }

                if (!"A".equals(bizstatus)) {
                    tErrormsg.append(ResManager.loadKDString("业务状态不为正常",
                            "MftOrderEdit_2", "mmc-pom-formplugin"));
                }

                if (!"C".equals(planstatus)) {
                    tErrormsg.append(ResManager.loadKDString("计划状态不为下达",
                            "MftOrderEdit_3", "mmc-pom-formplugin"));
                }


                // The prefix with the bill number and the row's seq is added only to rows that
                // failed. The trailing "。\n" puts each row on its own line.
                if (tErrormsg.length() > 0) {
                    tErrormsg.insert(0, String.format(ResManager.loadKDString("生产工单：%1$s 第%2$s行，",
                            "MftOrderEdit_39", "mmc-pom-formplugin"), billno, entry.get("seq")));
                    tErrormsg.append("。\n");
                    thisErrormsg.append(tErrormsg);
                }

            }
        }
        // Any failed row blocks the push for all selected rows.
        if (thisErrormsg.length() > 0) {
            getView().showMessage(ResManager.loadKDString("生产工单领料失败。",
                    "MftOrderEdit_7", "mmc-pom-formplugin"), thisErrormsg.toString(), null);
            return;
        }

        IBillView billView = (IBillView) this.getView();
        // The first argument is passed as null. An empty selected-row list in the result means no
        // component list data is left to push, and the user is told so with the bill number.
        ConvertOpParameter opParameter = MftOrderToProorderUtil.buildParameter(null, billView, type);
        if (opParameter.getSelectedRows().size() == 0) {
            String billno = getModel().getValue("billno").toString();
            String format = String.format(
                    ResManager.loadKDString("生产工单%s关联的组件清单不存在需要下推的数据。", "MftOrderEdit_8", "mmc-pom-formplugin"), billno);
            this.getView().showMessage(format);
            return;
        }
        // The parameter goes to the conversion form as a JSON string under the custom param
        // "opparam".
        String opParameterJson = SerializationUtils.toJsonString(opParameter);

        // 显示转换界面。
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getCustomParams().put("opparam", opParameterJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("下推", "MftOrderEdit_9", "mmc-pom-formplugin"));
        showParameter.setFormId("mft_botp_convertop");

        getView().showForm(showParameter);

    }

    /**
     * Handles two keys before they run. For genchildorder it checks and stores the selection. For
     * the row-delete key it may stop the delete and ask for confirmation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        IBillModel model = (IBillModel) this.getModel();
        FormOperate operate = (FormOperate) e.getSource();
        if ("genchildorder".equals(key)) {
            genChildOrder(operate, e);
        }

        // 要删除的主工单中被生成的子工单
        if (KEY_DELETEENTRY.equals(key)) {
            // Gathers the primary keys of the selected rows, skipping any index that gives no row
            // object.
            List<Object> entryIds = new ArrayList<>(10);
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                int index = entryGrid.getSelectRows()[i];
                DynamicObject orderEntryDym = getModel().getEntryRowEntity("treeentryentity", index);
                if (null != orderEntryDym)
                    entryIds.add(orderEntryDym.getPkValue());
            }
            RefObject<String> afterConfirm = new RefObject<>();
            // The child-order query runs only when the option lacks the confirm flag. On the
            // re-invoked delete the flag is present, so the delete goes straight through.
            if (entryIds.size() > 0 && !operate.getOption().tryGetVariableValue(KEY_CHECKEXISTSCHILD, afterConfirm)) {
                List<String> existsSeq = OrderGenChildOrderUtils.queryExistsChildOrder(
                        model.getDataEntityType().getName(),
                        model.getPKValue(),
                        model.getValue("billno"),
                        entryIds
                );
                if (existsSeq.size() > 0) {
                    // The seq values of rows with child orders are joined by commas, for example
                    // "1,3", to fill the confirm text.
                    String seqIn = StringUtils.join(existsSeq.toArray(), ",");
                    if (StringUtils.isNotBlank(seqIn)) {
                        ConfirmCallBackListener listener = new ConfirmCallBackListener(KEY_CHECKEXISTSCHILD, this);
                        //生产工单第【%0$s】行分录存在关联的下级工单，删除操作会同步删除下级所有工单。
                        this.getView().showConfirm(String.format(
                                ResManager.loadKDString(
                                        "生产工单第【%1$s】行分录存在关联的下级工单，删除操作会同步删除下级所有工单。",
                                        "MftOrderEdit_10",
                                        "mmc-pom-formplugin"),
                                seqIn),
                                MessageBoxOptions.OKCancel,
                                listener
                        );
                        // Cancels the current delete. Rows are removed only if the confirm
                        // callback invokes the operation again.
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Acts only on this plugin's child-order confirm. When the result equals Yes it runs the
     * delete again with the flag set; any other result leaves the delete cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (KEY_CHECKEXISTSCHILD.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(KEY_CHECKEXISTSCHILD, "true");
                this.getView().invokeOperation(KEY_DELETEENTRY, operateOption);
            }
        }
    }

    /**
     * Stops child-order generation when the page cache flag "checkDataChange" is "true", the bill
     * is in status "A" and the model has unsaved changes. It also stops when no row is selected.
     * Otherwise it stores the selected row ids as JSON under "billSelectRowList" for
     * afterDoOperation.
     */
    private void genChildOrder(FormOperate operate, BeforeDoOperationEventArgs e) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        String checkDataChange = getPageCache().get("checkDataChange");
        String billStatus = (String) model.getValue("billstatus");
        boolean isCheckDataChange = false;
        if (StringUtils.equals("A", billStatus) && StringUtils.equals("true", checkDataChange)) {
            isCheckDataChange = true;
        }
        boolean dataChanged = model.getDataChanged();
        if (isCheckDataChange && dataChanged) {
            model.getChangeDesc();
            this.getView().showTipNotification(ResManager.loadKDString("检测到有更改内容，请保存后再进行操作。",
                    "MftOrderEdit_41", "mmc-pom-formplugin"));
            e.setCancel(true);
            return;
        }

        // The tip and cancel below keep the operation from running with an empty selection.
        TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
        int[] selectRows = orderEntry.getSelectRows();
        if (selectRows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "MftOrderEdit_40", "mmc-pom-formplugin"));
            e.setCancel(true);
            return;
        }

        List<Long> billSelectRowList = new ArrayList<>(10);
        for (int i = 0; i < selectRows.length; i++) {
            // Collects each selected row's "id" as a long, in selection order.
            DynamicObject entry = getModel().getEntryRowEntity("treeentryentity", orderEntry.getSelectRows()[i]);
            billSelectRowList.add(entry.getLong("id"));
        }

        if (billSelectRowList.size() > 0) {
            // The JSON list rides on the operation's own option, so the same operation instance
            // carries it into afterDoOperation.
            String jsonString = SerializationUtils.toJsonString(billSelectRowList);
            operate.getOption().setVariableValue("billSelectRowList", jsonString);
            return;
        }
        e.setCancel(true);
    }

    /**
     * Runs after three operation keys: it shows downstream pick/return bills, shows split orders,
     * or opens child-order forms after a successful generation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey(); // 获得操作标识
        //查看下游领料单、退料单
        if ("viewmftprooder".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            List<Object> idList = new ArrayList<>();

            // No selection means every row of the bill is used rather than nothing.
            if (entryGrid.getSelectRows().length == 0) {
                //若没有选中分录，则取全部分录
                DynamicObject manuBill = getModel().getDataEntity();
                DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
                for (int i = 0; i < entryCol.size(); i++) {
                    DynamicObject entry = entryCol.get(i);
                    idList.add(entry.getPkValue());
                }

            } else {
                for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                    DynamicObject entry = getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
                    idList.add(entry.getPkValue());
                }
            }

            List<Object> stockids = new ArrayList<>();
            // Loads the component list records (pom_mftstock) linked to the chosen rows through
            // orderentryid. Without any, the user gets a tip and nothing opens.
            QFilter qFilterStock = new QFilter("orderentryid", "in", idList);
            DynamicObject[] stock = BusinessDataServiceHelper.load("pom_mftstock", "id", qFilterStock.toArray());
            if (stock == null || stock.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有生产组件清单。",
                        "MftOrderEdit_38", "mmc-pom-formplugin"));
                return;
            } else {
                for (DynamicObject dynamicObject : stock) {
                    stockids.add(dynamicObject.getPkValue());
                }
            }

            if (stockids.size() > 0) {
                //查询生产发料单关联领料单（im_mdc_mftproorder）
                //查询生产发料单关联退料单（im_mdc_mftreturnorder）
                QFilter qmftProorder = new QFilter("billentry.mainbillid", "in", stockids);
                // Finds bills whose entries point at those component lists, then splits them by
                // their bill type's form id into pick and return sets. Rows of any other form id
                // are ignored, and the sets keep each id once.
                DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftproorder",
                        "id,billtype.billformid", qmftProorder.toArray());
                HashSet<Long> prolinkids = new HashSet<>();
                HashSet<Long> returnlinkids = new HashSet<>();
                for (DynamicObject dym : query) {
                    String billformid = dym.getString("billtype.billformid");
                    if ("im_mdc_mftproorder".equals(billformid)) {
                        prolinkids.add(dym.getLong("id"));
                    } else if ("im_mdc_mftreturnorder".equals(billformid)) {
                        returnlinkids.add(dym.getLong("id"));
                    }
                }
                Map<String /* billEntityNumber */, HashSet<Long> /* billIds*/> findTargetBills = new HashMap<>();
                // Only when both sets are empty does the view stop with a tip. One empty set is
                // still passed on.
                if (prolinkids.isEmpty() && returnlinkids.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有下游领料单。",
                            "MftOrderEdit_37", "mmc-pom-formplugin"));
                    return;
                }
                // Both keys are always put, so the receiving form gets an entry for each bill type
                // even when one set is empty.
                findTargetBills.put("im_mdc_mftproorder", prolinkids);
                findTargetBills.put("im_mdc_mftreturnorder", returnlinkids);

                // Opens "pom_proorder" in a new main tab, handing over the map of bill type to id
                // set as "paramList".
                Map<String, Object> para = new HashMap<>();
                para.put("formId", "pom_proorder");
                FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
                fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsParameter.setCustomParam("paramList", findTargetBills);
                this.getView().showForm(fsParameter);
            }
        }

        // Selected indices are used directly as positions in the entry collection. The bill's
        // single org id is passed alongside the row ids to the split-order view.
        if ("viewsplitorder".equals(key)) {
            List<Object> entryIdList = new ArrayList<>(10);
            List<Long> entryOrgValues = new ArrayList<>(10);
            DynamicObject mftOrderBill = this.getModel().getDataEntity();
            entryOrgValues.add(mftOrderBill.getDynamicObject("org").getLong("id"));
            TreeEntryGrid orderEntry = this.getView().getControl("treeentryentity");
            int[] selectRows = orderEntry.getSelectRows();
            DynamicObjectCollection mftOrderEntrys = mftOrderBill.getDynamicObjectCollection("treeentryentity");
            for (int row : selectRows) {
                entryIdList.add(mftOrderEntrys.get(row).getPkValue());
            }
            OrderSpliteService.viewSplitOrder(entryIdList, entryOrgValues, this.getView());
        }

        OperationResult operationResult = e.getOperationResult();
        // Child-order forms open only after the operation succeeds; a failed or missing result
        // opens none.
        if (operationResult != null && operationResult.isSuccess() && "genchildorder".equals(key)) {
            FormOperate operate = (FormOperate) e.getSource();
            // billSelectRowList is the JSON list of entry ids that genChildOrder put in the option;
            // putting them in a set removes duplicates.
            String passids = operate.getOption().getVariableValue("billSelectRowList");
            Set<Long> entryIds = new HashSet<>(JsonUtils.jsonToList(passids));
            // One child-order form opens per id that passed.
            for (Long entryId : entryIds) {
                // Each form gets its own show parameter from the helper, built with a null first
                // argument, this plugin, the operation key and "pom_childexpend", before the row
                // id is added.
                FormShowParameter showParameter = OrderGenChildOrderUtils.createShowParameter(null, this,
                        key, "pom_childexpend");
                showParameter.getCustomParams().put("entryid", entryId);
                this.getView().showForm(showParameter);
            }
        }
    }
}
