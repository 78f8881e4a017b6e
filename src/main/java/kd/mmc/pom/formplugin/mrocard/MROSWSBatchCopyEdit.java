/*
 * Backs a batch-copy form where the user picks an organisation, a source project, a target project
 * and a card user, then fills entry rows that each pair a source maintenance order (a pom_mroorder
 * bill number) with a target one. Rows come either from list pickers opened on cell click or from
 * an entry import, and both paths apply the same order rules. The pickers apply them as query
 * filters, and the import applies them as per-row checks that drop failing rows. When the
 * batchcopy operation succeeds, the supplementary work sheet entries (pom_mrosws) found for each
 * source order are pushed onto every target order paired with it, saved, and written back into the
 * rows. The page-cache key orgPageCacheOld is shared by propertyChanged, confirmCallBack and
 * afterBindData to undo an organisation switch and to stop the default organisation from being
 * reapplied.
 */
package kd.mmc.pom.formplugin.mrocard;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mmc.pom.common.mro.utils.MRONRCUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 补充工作单批量复制表单插件
 */
public class MROSWSBatchCopyEdit extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener {

    /**
     * Field keys of the header and the entry grid, plus the entity numbers used for metadata
     * lookups, queries and the push. The same key strings name the grid columns and the keys
     * inside each imported row's JSON data.
     */
    private static final String ORG = "org";
    private static final String SRCPROJECT = "srcproject";
    private static final String TARPROJECT = "tarproject";
    private static final String CARDUSER = "carduser";
    private static final String ENTRYENTITY = "entryentity";
    private static final String SRCMROORDER = "srcmroorder";
    private static final String TARMROORDER = "tarmroorder";
    private static final String TARMROSWS = "tarmrosws";
    private static final String TARMROSWSID = "tarmroswsid";
    private static final String POM_MROORDER = "pom_mroorder";
    private static final String POM_MROSWS = "pom_mrosws";
    private static final String POM_MROSWSBATCHCOPY = "pom_mroswsbatchcopy";

    /**
     * Only the organisation and card-user F7 fields are null-checked. The two order text cells and
     * the entry grid are registered directly, so the form must contain them. The click listener
     * routes to beforeClick, and the grid's hyperlink routes to hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getView().getControl(ORG);
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit carduser = this.getView().getControl(CARDUSER);
        if (carduser != null) {
            carduser.addBeforeF7SelectListener(this);
        }
        TextEdit srcmroorder = this.getControl(SRCMROORDER);
        srcmroorder.addClickListener(this);
        TextEdit tarmroorder = this.getControl(TARMROORDER);
        tarmroorder.addClickListener(this);
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String orgPageCacheOld = this.getPageCache().get("orgPageCacheOld");
        // The user's default organisation is filled in only when the field is empty and no
        // organisation switch has been cached. Once propertyChanged has stored an old
        // organisation, later binds leave the field alone.
        if (null == this.getModel().getValue(ORG) && StringUtils.isBlank(orgPageCacheOld)) {
            long currentUserId = UserServiceHelper.getCurrentUserId();
            long userDefaultOrgID = UserServiceHelper.getUserDefaultOrgID(currentUserId);
            this.getModel().setItemValueByID(ORG, userDefaultOrgID);
        }
    }

    /**
     * Adds filters to the list that the F7 opens for the clicked field. Fields other than the
     * organisation and the card user are not touched.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();

        if (ORG.equals(fieldKey)) {
            Long userId = RequestContext.get().getCurrUserId();
            String appId = ShowFormHelper.getBizAppId(this.getView().getFormShowParameter());
            // Limits the organisation list to the organisations where the current user holds the
            // given permission item on pom_mrosws within the form's business app.
            List<Long> allPermissionOrgs = PermissionServiceHelper.getAllPermissionOrgs(userId, appId,POM_MROSWS, "47156aff000000ac");
            QFilter qFilter =new QFilter("id","in", allPermissionOrgs);
            qFilters.add(qFilter);
        }
        if (CARDUSER.equals(fieldKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            // Card users are narrowed only when MRONRCUtils reports true for the chosen
            // organisation and returns a non-null id list. Otherwise the F7 shows its unfiltered
            // list.
            if (MRONRCUtils.getSysIsAuth(org)) {
                List<Long> cardUserIdList = MRONRCUtils.getSwsAndNrcSealUserIds();
                if (null != cardUserIdList) {
                    showParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                    qFilters.add(new QFilter("user", "in", cardUserIdList));
                }
            }

        }
    }

    /**
     * Guards two operations. For importentry, all three header values are needed because
     * validateEntry reads their id and number without null checks. For batchcopy, every row must
     * be complete before afterDoOperation pushes anything.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        if (StringUtils.equals("importentry", op.getOperateKey())) {
            Object org = this.getModel().getValue(ORG);
            Object srcproject = this.getModel().getValue(SRCPROJECT);
            Object tarproject = this.getModel().getValue(TARPROJECT);
            // Messages are appended rather than returned on first failure, so one notification
            // lists every missing header field.
            StringBuilder err = new StringBuilder();
            if (org == null) {
                err.append(ResManager.loadKDString("请先录入生产组织。", "MROSWSBatchCopyEdit_0", "mmc-pom-formplugin"));
            }
            if (srcproject == null) {
                err.append(ResManager.loadKDString("请先填写“源项目号”。", "MROSWSBatchCopyEdit_1", "mmc-pom-formplugin"));
            }
            if (tarproject == null) {
                err.append(ResManager.loadKDString("请先填写“目标项目号”。", "MROSWSBatchCopyEdit_2", "mmc-pom-formplugin"));
            }
            if (err.length() > 0) {
                this.getView().showTipNotification(err.toString());
                e.setCancel(true);
            }
        }
        if (StringUtils.equals("batchcopy", op.getOperateKey())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            if (entryEntity.size() == 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("请录入“检修工单对照关系”。", "MROSWSBatchCopyEdit_3", "mmc-pom-formplugin"));
                e.setCancel(true);
            } else {
                StringBuilder err = new StringBuilder();
                // The loop index is zero-based, so the message prints i + 1. A blank cell in the
                // first row is reported as row 1.
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entry = entryEntity.get(i);
                    if (StringUtils.isBlank(entry.getString(SRCMROORDER)) || StringUtils.isBlank(entry.getString(TARMROORDER))) {
                        err.append(String.format(ResManager.loadKDString(
                                "检修工单对照关系第%1$s行源检修工单或目标检修工单不允许为空。", "MROSWSBatchCopyEdit_4", "mmc-pom-formplugin"), i + 1));
                    }
                }
                if (err.length() > 0) {
                    this.getView().showTipNotification(err.toString());
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Each map entry holds the imported rows of one entry entity. Those rows are validated as a
     * batch, then failing rows are logged and removed in place before the platform writes them. An
     * empty row list returns from the whole method, so any entry listed after it is not processed.
     */
    @Override
    public void beforeImportEntry(BeforeImportEntryEventArgs event) {
        Map<String, List<ImportEntryData>> source = (Map<String, List<ImportEntryData>>) event.getSource();
        Set<Map.Entry<String, List<ImportEntryData>>> entries = source.entrySet();
        for (Map.Entry<String, List<ImportEntryData>> entry : entries) {
            List<ImportEntryData> entryEntityImportDataList = entry.getValue();
            if (CollectionUtils.isEmpty(entryEntityImportDataList)) {
                return;
            }
            Map<Integer, String> indexVsMsgMap = validateEntry(entryEntityImportDataList);
            this.treatExcelDisplay(event, entryEntityImportDataList, indexVsMsgMap);
        }
    }

    /**
     * 导入分录处理Excel中错误信息的展示格式
     *
     * @param event                     导入事件参数
     * @param entryEntityImportDataList 动态表单中的行数据对象集合
     * @param indexVsMsgMap             Map<['工单分录行号'], 错误信息>
     */
    private void treatExcelDisplay(BeforeImportEntryEventArgs event, List<ImportEntryData> entryEntityImportDataList,
                                   Map<Integer, String> indexVsMsgMap) {
        // Keys are the import rowNum values. The same numbers place each log message and decide
        // which rows are removed, so the log and the removal always agree.
        Set<Integer> indexSet = indexVsMsgMap.keySet();

        Map<String, List<Object>> logMap = event.getEntryDataMap();
        // Assumes the event's log map has an ImportLogger as the first element under the entry
        // key. Each failed row logs its message at its row number, records one failure and raises
        // the logger total by one.
        ImportLogger importLogger = (ImportLogger) logMap.get(ENTRYENTITY).get(0);
        // 写入错误信息
        Set<Map.Entry<Integer, String>> indexVsMsgEntries = indexVsMsgMap.entrySet();
        for (Map.Entry<Integer, String> indexVsMsgEntry : indexVsMsgEntries) {
            Integer index = indexVsMsgEntry.getKey();
            importLogger.log(index, indexVsMsgEntry.getValue());
            importLogger.fail();
            importLogger.setTotal(importLogger.getTotal() + 1);
        }

        // 剔除错误行
        Iterator<ImportEntryData> iterator = entryEntityImportDataList.iterator();
        while (iterator.hasNext()) {
            ImportEntryData entryData = iterator.next();
            Integer rowNum = (Integer) entryData.getData().get("rowNum");
            if (indexSet.contains(rowNum)) {
                iterator.remove();
            }
        }
    }

    /**
     * Looks up all given bill numbers in one query and returns a map keyed by bill number. The
     * selected fields include tree-entry columns, so one order can return several rows. A later
     * row replaces the earlier map, which means project, taskstatus and planstatus come from the
     * last row read for that bill. Numbers with no match are simply absent, and validateEntry
     * treats an absent number as not existing.
     */
    private Map<String, Map<String, Object>> queryMroOrderInfo(Set<String> order) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        String fields = "billno,billstatus,org,swsnum,mroordertypeid,mroordertypeid.name,treeentryentity.project,treeentryentity.taskstatus,treeentryentity.planstatus";
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryBatchMroorderInfo",
                POM_MROORDER,
                fields,
                new QFilter[]{new QFilter("billno", "in", order)},
                "")) {
            while (dataSet.hasNext()) {
                Map<String, Object> map = new HashMap<>(16);
                Row row = dataSet.next();
                map.put("billno", row.getString("billno"));
                map.put("billstatus", row.getString("billstatus"));
                map.put("org", row.getLong("org"));
                map.put("swsnum", row.getInteger("swsnum"));
                map.put("mroordertypeid", row.getLong("mroordertypeid"));
                map.put("mroordertypename", row.getString("mroordertypeid.name"));
                map.put("project", row.getLong("treeentryentity.project"));
                map.put("taskstatus", row.getString("treeentryentity.taskstatus"));
                map.put("planstatus", row.getString("treeentryentity.planstatus"));
                result.put(row.getString("billno"), map);
            }
        }
        return result;
    }

    /**
     * Runs in two passes. The first pass collects the distinct source and target numbers and
     * counts how often each target number appears. The second pass checks every row against the
     * two query results and builds one message per failing row. For example, if target T1 is in
     * rows 3 and 5, its count is 2 and both rows get the duplicate message.
     */
    private Map<Integer, String> validateEntry(List<ImportEntryData> entryEntityImportDataList) {
        // 分录行对应的错误信息组装成一段字符串后的结果集
        Map<Integer, String> indexVsMsgMap = Maps.newHashMapWithExpectedSize(entryEntityImportDataList.size());
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject org = dataEntity.getDynamicObject(ORG);
        DynamicObject srcproject = dataEntity.getDynamicObject(SRCPROJECT);
        DynamicObject tarproject = dataEntity.getDynamicObject(TARPROJECT);
        // Blank cells add null to these sets. In the second pass null is turned into "", which is
        // never a map key, so such rows are reported as not existing.
        Set<String> srcOrder = new HashSet<>(entryEntityImportDataList.size());
        Set<String> tarOrder = new HashSet<>(entryEntityImportDataList.size());
        Map<String, Integer> tarOrderInfoMap = new HashMap<>(16);
        for (ImportEntryData importEntryData : entryEntityImportDataList) {
            JSONObject data = importEntryData.getData();
            String srcmroorder = data.getString(SRCMROORDER);
            String tarmroorder = data.getString(TARMROORDER);
            srcOrder.add(srcmroorder);
            tarOrder.add(tarmroorder);
            if (tarOrderInfoMap.containsKey(tarmroorder)) {
                tarOrderInfoMap.put(tarmroorder, tarOrderInfoMap.get(tarmroorder) + 1);
            } else {
                tarOrderInfoMap.put(tarmroorder, 1);
            }
        }

        Map<String, Map<String, Object>> srcOrderMap = queryMroOrderInfo(srcOrder);
        Map<String, Map<String, Object>> tarOrderMap = queryMroOrderInfo(tarOrder);

        // Allowed target task statuses. This is the same list that getMroorderQfilter applies to
        // the target picker, so imported and picked rows meet the same rule.
        Set<String> taskstatusSet = Sets.newHashSet("A", "B", "D", "G");
        String srcdisplayName = getDisplayName(POM_MROSWSBATCHCOPY, SRCMROORDER, ENTRYENTITY);
        String tardisplayName = getDisplayName(POM_MROSWSBATCHCOPY, TARMROORDER, ENTRYENTITY);
        for (ImportEntryData importEntryData : entryEntityImportDataList) {
            StringBuilder errorMsg = new StringBuilder();
            JSONObject data = importEntryData.getData();
            Integer rowNum = data.getInteger("rowNum");
            // Null becomes "" so the containsKey lookup and the formatted message never see null.
            String srcmroorder = null == data.getString(SRCMROORDER) ? "" : data.getString(SRCMROORDER);
            String tarmroorder = null == data.getString(TARMROORDER) ? "" : data.getString(TARMROORDER);

            // Any source check below that fails adds its own text, so one row can collect several
            // messages in the order written here.
            if (!srcOrderMap.containsKey(srcmroorder)) {
                errorMsg.append(String.format(
                        ResManager.loadKDString("“%1$s”%2$s在系统中不存在，请检查。", "MROSWSBatchCopyEdit_11",
                                "mmc-pom-formplugin"), srcdisplayName, srcmroorder));
            } else {
                Map<String, Object> srcorder = srcOrderMap.get(srcmroorder);
                // 对比组织
                if (!org.get("id").equals(srcorder.get("org"))) {
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s在生产组织中不存在，请检查。", "MROSWSBatchCopyEdit_12",
                                    "mmc-pom-formplugin"), srcdisplayName, srcmroorder));
                }
                // 判断单据状态
                if (!"C".equals(srcorder.get("billstatus").toString())) {
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s单据状态不为已审核，请检查。", "MROSWSBatchCopyEdit_13",
                                    "mmc-pom-formplugin"), srcdisplayName, srcmroorder));
                }
                // 源检修工单中的项目号跟源项目号匹配
                if (!srcproject.get("id").equals(srcorder.get("project"))) {
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s与“%3$s”%4$s不匹配，请检查。", "MROSWSBatchCopyEdit_14",
                                    "mmc-pom-formplugin"),
                            srcdisplayName,
                            srcmroorder,
                            getDisplayName(POM_MROSWSBATCHCOPY, SRCPROJECT, null), srcproject.get("number")));
                }
                // 判断pom_mrosws数据是否存在
                if (((Integer) srcorder.get("swsnum")) == 0) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(POM_MROSWS);
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s不存在%3$s，请检查。", "MROSWSBatchCopyEdit_15",
                                    "mmc-pom-formplugin"), srcdisplayName,
                            srcmroorder, mainEntityType.getDisplayName().getLocaleValue()));
                }
                // 校验源检修工单的检修工单类型
                if (((Long) srcorder.get("mroordertypeid")).equals(1568897944227163136L)) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(POM_MROSWS);
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s%3$s为%4$s，不允许创建%5$s，请检查。",
                                    "MROSWSBatchCopyEdit_16",
                                    "mmc-pom-formplugin"),
                            srcdisplayName,
                            srcmroorder,
                            getDisplayName(POM_MROORDER, "mroordertypeid", null),
                            srcorder.get("mroordertypename"),
                            mainEntityType.getDisplayName().getLocaleValue()));
                }
            }

            if (!tarOrderMap.containsKey(tarmroorder)) {
                errorMsg.append(String.format(
                        ResManager.loadKDString("“%1$s”%2$s在系统中不存在，请检查。", "MROSWSBatchCopyEdit_11",
                                "mmc-pom-formplugin"), tardisplayName,
                        tarmroorder));
            } else {
                Map<String, Object> tarorder = tarOrderMap.get(tarmroorder);
                // 导入数据中相同目标检修工单
                if (tarOrderInfoMap.containsKey(tarmroorder) && tarOrderInfoMap.get(tarmroorder) > 1) {
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s数据重复，请检查。", "MROSWSBatchCopyEdit_17",
                                    "mmc-pom-formplugin"), tardisplayName,
                            tarmroorder));
                }
                // 对比组织
                if (!org.get("id").equals(tarorder.get("org"))) {
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s在生产组织中不存在，请检查。", "MROSWSBatchCopyEdit_12",
                                    "mmc-pom-formplugin"), tardisplayName,
                            tarmroorder));
                }
                // 判断单据状态
                if (!"C".equals(tarorder.get("billstatus").toString())) {
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s单据状态不为已审核，请检查。", "MROSWSBatchCopyEdit_13",
                                    "mmc-pom-formplugin"), tardisplayName,
                            tarmroorder));
                }
                // 目标检修工单中的项目号跟目标项目号匹配
                if (!tarproject.get("id").equals(tarorder.get("project"))) {
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s与“%3$s”%4$s不匹配，请检查。", "MROSWSBatchCopyEdit_14",
                                    "mmc-pom-formplugin"),
                            tardisplayName,
                            tarmroorder,
                            getDisplayName(POM_MROSWSBATCHCOPY, TARPROJECT, null), tarproject.get("number")));
                }
                // 目标检修工单不能已存在pom_mrosws数据
                if (((Integer) tarorder.get("swsnum")) != 0) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(POM_MROSWS);
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s已存在%3$s，请检查。", "MROSWSBatchCopyEdit_18",
                                    "mmc-pom-formplugin"), tardisplayName,
                            tarmroorder, mainEntityType.getDisplayName().getLocaleValue()));
                }
                // 校验目标检修工单的检修工单类型
                if (((Long) tarorder.get("mroordertypeid")).equals(1549848051215020032L) || ((Long) tarorder.get(
                        "mroordertypeid")).equals(1568897944227163136L)) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(POM_MROSWS);
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s%3$s为%4$s，不允许创建%5$s，请检查。",
                                    "MROSWSBatchCopyEdit_16",
                                    "mmc-pom-formplugin"),
                            tardisplayName,
                            tarmroorder,
                            getDisplayName(POM_MROORDER, "mroordertypeid", null),
                            tarorder.get("mroordertypename"),
                            mainEntityType.getDisplayName().getLocaleValue()));
                }
                // 目标检修工单中检修工单业务数据的作业状态需要在A、B、D、G四种状态之一
                if (!taskstatusSet.contains(tarorder.get("taskstatus").toString())) {
                    String taskstatusDN = getDisplayName(POM_MROORDER, "taskstatus", "treeentryentity");
                    String A = getComboPropValue("taskstatus", "A");
                    String B = getComboPropValue("taskstatus", "B");
                    String D = getComboPropValue("taskstatus", "D");
                    String G = getComboPropValue("taskstatus", "G");
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s的%3$s不是%4$s、%5$s、%6$s、%7$s，请检查。",
                                    "MROSWSBatchCopyEdit_19",
                                    "mmc-pom-formplugin"),
                            tardisplayName, tarmroorder,
                            taskstatusDN, A, B, D, G));
                }
                // 目标检修工单中检修工单业务数据的排产状态需要为C
                if (!"C".equals(tarorder.get("planstatus").toString())) {
                    String planstatusDN = getDisplayName(POM_MROORDER, "planstatus", "treeentryentity");
                    String C = getComboPropValue("planstatus", "C");
                    errorMsg.append(String.format(
                            ResManager.loadKDString("“%1$s”%2$s的%3$s不是%4$s，请检查。", "MROSWSBatchCopyEdit_20",
                                    "mmc-pom-formplugin"), tardisplayName,
                            tarmroorder, planstatusDN, C));
                }
            }
            // Rows without errors get no map entry, so treatExcelDisplay keeps them.
            if (errorMsg.length() > 0) {
                indexVsMsgMap.put(rowNum, errorMsg.toString());
            }
        }

        return indexVsMsgMap;
    }

    /**
     * Returns the localized caption of a field. With an entry name, the field is looked up inside
     * that entry of the entity; without one, on the header. Returns "" when the property is not
     * found.
     */
    private String getDisplayName(String entityName, String colName, String entryentity) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        if (null != entryentity) {
            EntityType subEntryType = mainEntityType.getAllEntities().get(entryentity);
            DynamicProperty pro = subEntryType.getProperty(colName);
            return pro == null ? "" : pro.getDisplayName().getLocaleValue();
        }
        DynamicProperty pro = mainEntityType.getProperty(colName);
        return pro == null ? "" : pro.getDisplayName().getLocaleValue();
    }

    /**
     * 根据属性编码和值获取中文名称
     */
    private String getComboPropValue(String colName, String status) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(POM_MROORDER);
        EntityType subEntryType = mainEntityType.getAllEntities().get("treeentryentity");
        ComboProp pro = (ComboProp) subEntryType.getProperty(colName);
        List<ValueMapItem> listValue = pro.getComboItems();
        for (ValueMapItem valueMapItem : listValue) {
            if (status.equals(valueMapItem.getValue())) {
                return valueMapItem.getName().getLocaleValue();
            }
        }
        return "";
    }

    /**
     * Builds the picker filters for one order cell. Bill status C and the chosen organisation
     * always apply. The source adds the project, swsnum > 0 and one excluded type. The target adds
     * the project, swsnum = 0, two excluded types, the allowed task statuses and plan status C.
     * Any other key gets only the two shared filters.
     */
    private List<QFilter> getMroorderQfilter(String fieldKey, DynamicObject org, DynamicObject project) {
        List<QFilter> filters = new ArrayList<>(10);
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("org", "=", org.getPkValue()));
        if (SRCMROORDER.equals(fieldKey)) {
            filters.add(new QFilter("mroordertypeid", "!=", 1568897944227163136L));
            filters.add(new QFilter("treeentryentity.project", "=", project.getPkValue()));
            filters.add(new QFilter("swsnum", ">", 0));
        }
        if (TARMROORDER.equals(fieldKey)) {
            filters.add(new QFilter("treeentryentity.project", "=", project.getPkValue()));
            filters.add(new QFilter("swsnum", "=", 0));
            filters.add(new QFilter("mroordertypeid", "not in", new Long[]{1549848051215020032L, 1568897944227163136L}));
            filters.add(new QFilter("treeentryentity.taskstatus", "in", new String[]{"A", "B", "D", "G"}));
            filters.add(new QFilter("treeentryentity.planstatus", "=", "C"));
        }
        return filters;
    }

    /**
     * Opens a pom_mroorder list for the clicked order cell instead of free text entry. The field
     * key becomes the close-callback id so closedCallBack knows which column to fill. If the
     * organisation or the matching project is empty, the click is cancelled with a tip and no list
     * opens.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        if (SRCMROORDER.equals(fieldKey) || TARMROORDER.equals(fieldKey)) {
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(POM_MROORDER, false);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
            if (org == null) {
                evt.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先录入生产组织。",
                        "MROSWSBatchCopyEdit_0",
                        "mmc-pom-formplugin"));
                return;
            }
            if (SRCMROORDER.equals(fieldKey)) {
                DynamicObject srcproject = (DynamicObject) this.getModel().getValue(SRCPROJECT);
                if (srcproject == null) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请先填写“源项目号”。",
                            "MROSWSBatchCopyEdit_1",
                            "mmc-pom-formplugin"));
                    return;
                }
                filters.addAll(getMroorderQfilter(SRCMROORDER, org, srcproject));
            }
            if (TARMROORDER.equals(fieldKey)) {
                DynamicObject tarproject = (DynamicObject) this.getModel().getValue(TARPROJECT);
                if (tarproject == null) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请先填写“目标项目号”。",
                            "MROSWSBatchCopyEdit_2",
                            "mmc-pom-formplugin"));
                    return;
                }
                filters.addAll(getMroorderQfilter(TARMROORDER, org, tarproject));
                // 排除分录中已录入的目标检修工单
                Set<String> orderNum = new HashSet<>(16);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                for (DynamicObject entry : entryEntity) {
                    orderNum.add(entry.getString(TARMROORDER));
                }
                if (orderNum.size() > 0) {
                    filters.add(new QFilter("billno", "not in", orderNum));
                }
            }
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Opens the target supplementary sheet created for the row, in view mode on a new main tab. It
     * uses the id stored in the hidden TARMROSWSID column. Before a batch copy fills that column
     * the id is null and the click does nothing.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // entryentity TARMROSWS 单元格超链接点击事件
        if (StringUtils.equals(TARMROSWS, event.getFieldName())) {
            Object tarmroswsid = this.getModel().getValue(TARMROSWSID, event.getRowIndex());
            if (tarmroswsid != null) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(POM_MROSWS);
                showParameter.setPkId(tarmroswsid);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is read.
        ChangeData cd = e.getChangeSet()[0];
        // 组织发生变化则询问是否清空页面信息
        if (ORG.equals(propertyName)) {
            Object newValue = cd.getNewValue();
            Object oldValue = cd.getOldValue();
            // The confirm prompt appears only when an organisation was already set and a different
            // one replaces it, so the first selection never prompts. The old primary key is cached
            // so a No answer can restore it.
            if (null != oldValue && !oldValue.equals(newValue)) {
                DynamicObject old = (DynamicObject) oldValue;
                this.getPageCache().put("orgPageCacheOld", old.getPkValue().toString());
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgconfirm");
                this.getView().showConfirm(
                        ResManager.loadKDString(
                                "切换组织将会清空页面信息，是否继续?", "MROSWSBatchCopyEdit_7", "mmc-pom-formplugin"),
                                MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }
        }
        // 项目发生变化则清空对应的源检修工单或目标检修工单
        if (SRCPROJECT.equals(propertyName) || TARPROJECT.equals(propertyName)) {
            Object newValue = cd.getNewValue();
            Object oldValue = cd.getOldValue();
            String orderName = SRCPROJECT.equals(propertyName) ? SRCMROORDER : TARMROORDER;
            // A project change clears the matching order column in every row, because those orders
            // were picked or validated against the old project.
            if (null != oldValue && !oldValue.equals(newValue)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                for (int i = 0; i < entryEntity.size(); i++) {
                    this.getModel().setValue(orderName, null, i);
                }
            }
        }
        // 目标检修工单清空时清空目标补充工作单
        if (TARMROORDER.equals(propertyName)) {
            Object newValue = cd.getNewValue();
            int rowIndex = cd.getRowIndex();
            // When a target order is cleared or blank, the row's copied sheet number and id are
            // cleared too, so the hyperlink cannot open a sheet that belongs to the earlier order.
            if (null == newValue || StringUtils.isBlank(newValue.toString())) {
                this.getModel().setValue(TARMROSWS, null, rowIndex);
                this.getModel().setValue(TARMROSWSID, null, rowIndex);
            }
        }
    }

    /**
     * Handles the answer to the organisation prompt. Yes clears both projects and all rows. No
     * restores the cached organisation. Both run between beginInit and endInit, the model's init
     * mode. The cache entry stays set afterwards, which is what keeps afterBindData from
     * reapplying the default.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 切换组织二次确认删除明细数据
        if ("orgconfirm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().beginInit();
                this.getModel().setValue(SRCPROJECT, null);
                this.getModel().setValue(TARPROJECT, null);
                this.getModel().deleteEntryData(ENTRYENTITY);
                this.getView().updateView();
                this.getModel().endInit();
            } else if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                String orgPageCacheOld = this.getPageCache().get("orgPageCacheOld");
                if (null != orgPageCacheOld) {
                    this.getModel().beginInit();
                    this.getModel().setValue(ORG, orgPageCacheOld);
                    this.getView().updateView();
                    this.getModel().endInit();
                }
            }
        }
    }

    /**
     * Groups target numbers by source number and collects all distinct targets. For example, rows
     * (S1,T1), (S1,T2) and (S2,T3) give {S1:{T1,T2}, S2:{T3}} and targets {T1,T2,T3}. A repeated
     * pair adds nothing new.
     */
    private void packageOrderInfo(DynamicObjectCollection entryEntity, Map<String, Set<String>> orderinfo,
                                  Set<String> tarMroOrderNos) {
        for (DynamicObject entry : entryEntity) {
            if (orderinfo.containsKey(entry.getString(SRCMROORDER))) {
                orderinfo.get(entry.getString(SRCMROORDER)).add(entry.getString(TARMROORDER));
            } else {
                orderinfo.put(entry.getString(SRCMROORDER), Sets.newHashSet(entry.getString(TARMROORDER)));
            }
            tarMroOrderNos.add(entry.getString(TARMROORDER));
        }
    }

    /**
     * Finds every supplementary sheet entry whose sheet's sorderno is one of the source numbers,
     * one DataSet row per entry. Each entry id is added under every target paired with that
     * source. For example, entries 11 and 12 on a sheet for S1 give {T1:{11,12}, T2:{11,12}}.
     */
    private void packageSwsInfo(Map<String, Set<String>> orderinfo, Map<String, Set<Long>> swsinfo) {
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryMroSWSBySrcOrderNo",
                POM_MROSWS,
                "id,sorderno,billentry.id",
                new QFilter[]{new QFilter("sorderno", "in", orderinfo.keySet())},
                "")) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                if (orderinfo.containsKey(row.getString("sorderno"))) {
                    Set<String> tarorderno = orderinfo.get(row.getString("sorderno"));
                    for (String orderno : tarorderno) {
                        if (swsinfo.containsKey(orderno)) {
                            swsinfo.get(orderno).add(row.getLong("billentry.id"));
                        } else {
                            swsinfo.put(orderno, Sets.newHashSet(row.getLong("billentry.id")));
                        }
                    }
                }
            }
        }
    }

    /**
     * Resolves target bill numbers to ids, then runs the push and save. Each returned sheet puts
     * two kinds of key into one map: its sorderno maps to its bill number, and its bill number
     * maps to its primary key. afterDoOperation follows both steps. If the push or save fails,
     * null comes back and the map stays empty.
     */
    private void tarOrderPushMroSws(Set<String> tarMroOrderNos, Map<String, Set<Long>> swsinfo,
                                    Map<String, Object> tarswsinfo) {
        Set<Long> tarMroOrderIds = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "queryMroorderByTarOrderNo",
                POM_MROORDER,
                "id",
                new QFilter[]{new QFilter("billno", "in", tarMroOrderNos)},
                "")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                tarMroOrderIds.add(row.getLong("id"));
            }
        }

        List<DynamicObject> mroSws = batchCopyMroSws(tarMroOrderIds, swsinfo);
        if (null != mroSws && mroSws.size() > 0) {
            for (DynamicObject sws : mroSws) {
                tarswsinfo.put(sws.getString("sorderno"), sws.getString("billno"));
                tarswsinfo.put(sws.getString("billno"), sws.getPkValue());
            }
        }
    }

    /**
     * Runs the copy only after a successful batchcopy, so the row checks in beforeDoOperation have
     * passed. Order: group the rows, collect source entries, then push and save onto the targets.
     * Each row is filled by a two-step lookup, for example T1 to bill B1 to B1's id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        //一键复制补充工单
        if ("batchcopy".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()) {
            Map<String, Set<String>> orderinfo = new HashMap<>(16);
            Map<String, Set<Long>> swsinfo = new HashMap<>(16);
            Set<String> tarMroOrderNos = new HashSet<>(16);
            Map<String, Object> tarswsinfo = new HashMap<>(16);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            packageOrderInfo(entryEntity, orderinfo, tarMroOrderNos);

            if (orderinfo.size() > 0) {
                packageSwsInfo(orderinfo, swsinfo);
            }
            if (tarMroOrderNos.size() > 0) {
                tarOrderPushMroSws(tarMroOrderNos, swsinfo, tarswsinfo);
            }
            // The success notice is shown only when at least one sheet was mapped. Failures are
            // reported inside batchCopyMroSws, and rows with no mapping are left unchanged.
            if (!entryEntity.isEmpty() && !tarswsinfo.isEmpty()) {
                for (int i = 0; i < entryEntity.size(); i++) {
                    String tarOrder = (String) entryEntity.get(i).get(TARMROORDER);
                    if (tarswsinfo.containsKey(tarOrder)) {
                        this.getModel().setValue(TARMROSWS, tarswsinfo.get(tarOrder), i);
                        this.getModel().setValue(TARMROSWSID, tarswsinfo.get(tarswsinfo.get(tarOrder)), i);
                    }
                }
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("批量复制完成", "MROSWSBatchCopyEdit_10", "mmc-pom-formplugin"));
            }
        }
    }

    /**
     * The action id is the field key set in beforeClick. The first selected row's bill number is
     * written into the grid's current row. Closing the list with no selection changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) e.getReturnData();
        if (returnDatas == null || returnDatas.size() == 0) {
            return;
        }
        int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        if (SRCMROORDER.equals(actionKey) || TARMROORDER.equals(actionKey)) {
            this.getModel().setValue(actionKey, returnDatas.get(0).getBillNo(), row);
        }
    }

    /**
     * 批量下推工单分录数据
     */
    private List<DynamicObject> batchCopyMroSws(Set<Long> tarMroOrderIds, Map<String, Set<Long>> swsinfo) {
        DynamicObject carduser = (DynamicObject) this.getModel().getValue(CARDUSER);
        PushArgs pushArgs = new PushArgs();
        pushArgs.setTargetEntityNumber(POM_MROSWS);
        pushArgs.setHasRight(true);
        pushArgs.setRuleId("1442611280966856704");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSourceEntityNumber(POM_MROORDER);
        List<ListSelectedRow> needPushRows = new ArrayList<>(16);
        for (Long orderid : tarMroOrderIds) {
            ListSelectedRow srcBill = new ListSelectedRow(orderid);
            needPushRows.add(srcBill);
        }
        pushArgs.setSelectedRows(needPushRows);
        pushArgs.addCustomParam("swsEntryMap", SerializationUtils.toJsonString(swsinfo));
        pushArgs.addCustomParam("carduser", carduser.getPkValue().toString());
        // 执行下推操作
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // 下推失败场景
        StringBuilder errMessage = new StringBuilder();
        // 下推操作总信息提示
        if (StringUtils.isNotBlank(pushResult.getMessage())) {
            errMessage.append(pushResult.getMessage()).append("\n");
        }
        // 每个源单据的结果详情提示
        for (SourceBillReport billReport : pushResult.getBillReports()) {
            if (StringUtils.isNotBlank(billReport.getFailMessage())) {
                errMessage.append(billReport.getBillNo()).append(billReport.getFailMessage()).append("\n");
            }
        }
        if (null != errMessage && !"null".equals(errMessage.toString()) && !"".equals(errMessage.toString())) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("下推补充工作单失败:%s",
                    "MROSWSBatchCopyEdit_8",
                    "mmc-pom-formplugin"), errMessage));
            return null;
        }

        // 保存目标单据数据
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(POM_MROSWS);
        // Loads the generated target objects, with referenced data filled in by
        // BusinessDataReader::loadRefence, before they are passed to the save operation.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence,
                targetMainType);
        // 设置操作选项
        OperateOption saveOption = getOperateOption();
        // 执行保存操作
        OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                POM_MROSWS, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
        if (!saveResult.isSuccess()) {
            this.getView()
                    .showTipNotification(String.format(ResManager.loadKDString("保存补充工作单失败:%s",
                            "MROSWSBatchCopyEdit_9",
                            "mmc-pom-formplugin"), getErrDetail(saveResult)));
            return null;
        }

        return targetBillObjs;
    }

    /**
     * Builds the save options used in batchCopyMroSws by setting four operate variables, each to
     * the string "true".
     */
    private static OperateOption getOperateOption() {
        OperateOption saveOption = OperateOption.create();
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("strictvalidation", String.valueOf(true));
        saveOption.setVariableValue("ignoreValidation", String.valueOf(true));
        return saveOption;
    }

    /**
     * Joins the result's summary message with every error or validation message, each followed by
     * a newline, for the save-failure tip.
     */
    private static String getErrDetail(OperationResult optResult) {
        StringBuilder errDetail = new StringBuilder();
        errDetail.append(optResult.getMessage()).append('\n');
        for (IOperateInfo errInfo : optResult.getAllErrorOrValidateInfo()) {
            errDetail.append(errInfo.getMessage()).append('\n');
        }
        return errDetail.toString();
    }
}
