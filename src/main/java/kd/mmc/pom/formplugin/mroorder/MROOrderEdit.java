/*
 * Drives the edit page of an MRO order bill: it narrows the basedata lookups (F7) of the entry
 * fields, fills or clears dependent fields when values change, and embeds a read-only
 * manufacturing-tech view. One beforeF7Select handler builds list filters from the row's project,
 * material, zones, areas, materielmtc equipment model and customer, and can cancel a lookup with a
 * tip. When entryproject, entrycustomer or entrymaterielmtc changes while a work card is set,
 * propertyChangeConfirm keeps the old ids in the page cache under "reset_<key>" and asks Yes/No.
 * confirmCallBack then reopens the lookup, clears the work card or writes the old values back, and
 * propertyChanged only empties the work card when the "clearWorkCard" cache flag is set.
 */
package kd.mmc.pom.formplugin.mroorder;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.utils.QueryNameByEntityUtils;
import kd.bd.mpdm.common.wordcard.consts.FileCodeEntity;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.pom.business.mroorder.DocTypeParamHelper;
import kd.mmc.pom.business.mroorder.SpecialProjectCardHelper;
import kd.mmc.pom.common.mro.utils.MROOrderUtils;
import kd.mmc.pom.common.mro.utils.MROSetMustInputUtils;
import kd.mmc.pom.common.service.GetMROMaterialMFTInfo;

/**
 * One instance is the F7 listener for every lookup control subscribed in registerListener, so
 * beforeF7Select tells them apart by control key; the page cache holds the reset entries and the
 * clearWorkCard flag shared by beforeF7Select, propertyChanged and confirmCallBack.
 */
public class MROOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(MROOrderEdit.class);

    /**
     * Each control is looked up by key and subscribed only if the form has it, so a layout without
     * one of these fields is skipped. entrycontrolno gets a click listener instead, which click
     * turns into a business-control list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 分录多WBS
        BasedataEdit wbs = this.getView().getControl("entrymulwbs");
        if (null != wbs) wbs.addBeforeF7SelectListener(this);
        // 分录工时单位
        BasedataEdit hourunit = this.getView().getControl("entryworkhourunit");
        if (null != hourunit) hourunit.addBeforeF7SelectListener(this);
        // 分录多项目任务
        MulBasedataEdit multtask = this.getView().getControl("entrymultprojecttask");
        if (null != multtask) multtask.addBeforeF7SelectListener(this);
        // 分录固定转换单位
        BasedataEdit mftunit = this.getView().getControl("entryunit");
        if (null != mftunit) mftunit.addBeforeF7SelectListener(this);
        // 分录责任区域
        BasedataEdit zone = this.getView().getControl("entryzone");
        if (null != zone) zone.addBeforeF7SelectListener(this);
        // 分录多责任区域
        MulBasedataEdit mulZone = this.getView().getControl("entrymulzone");
        if (null != mulZone) mulZone.addBeforeF7SelectListener(this);
        // 责任区域
        BasedataEdit area = this.getView().getControl("entryarea");
        if (null != area) area.addBeforeF7SelectListener(this);
        // 多责任区域
        MulBasedataEdit mulArea = this.getView().getControl("entrymularea");
        if (null != mulArea) mulArea.addBeforeF7SelectListener(this);
        // 项目号
        BasedataEdit project = this.getView().getControl("entryproject");
        if (null != project) project.addBeforeF7SelectListener(this);
        // 增加控制符点击事件
        addClickListeners("entrycontrolno");
        // 参考工卡添加过滤事件
        BasedataEdit referenceCard = this.getView().getControl("entryrefwordcard");
        if (null != referenceCard) referenceCard.addBeforeF7SelectListener(this);
        //工作卡F7事件
        BasedataEdit workCard = this.getView().getControl("entryworkcard");
        if (null != workCard) workCard.addBeforeF7SelectListener(this);
        //客户
        BasedataEdit customer = this.getView().getControl("entrycustomer");
        if (null != customer) customer.addBeforeF7SelectListener(this);
        //航线件
        BasedataEdit materielMTC = this.getView().getControl("entrymaterielmtc");
        if (null != materielMTC) materielMTC.addBeforeF7SelectListener(this);
    }

    /**
     * Required-field marks are applied before the data is bound; setDefaultMaterial then fills the
     * production material only when the header material is still empty, so reopening a saved bill
     * keeps its values.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setFieldMustInput();
        // 生产换算物料信息
        setDefaultMaterial();

    }

    /**
     * New bills get the current time in the header and entry plan begin/end times, and the five
     * special-project fields start hidden; propChangeProject shows them again when a special
     * project is chosen.
     */
    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        setDefaultTrans();
        this.getModel().setValue("planbegintime", new Date());
        this.getModel().setValue("entryplanbegintime", new Date());
        this.getModel().setValue("planendtime", new Date());
        this.getModel().setValue("entryplanendtime", new Date());
        this.getView()
            .setVisible(Boolean.FALSE, "entryjobcontent", "entrycontractno", "entrysupportlocation",
                "entryreleasereq", "entrymainsourceplan");
    }

    /**
     * Runs on every bind, so opening an existing bill also shows or hides the embedded
     * manufacturing-tech panel.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        showMROManuftech();
    }

    /**
     * Filters added to the list parameter's QFilters limit the rows offered by the lookup;
     * setCancel(true) stops it opening. rowIndex is the entry row being edited and is only read by
     * the WBS and project-task cases.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        Control control = (Control)e.getSource();
        String key = control.getKey();
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        // 选中的分录行
        int rowIndex = e.getRow();
        switch (key) {
            // Both lookups need the row's project first; with project id 100 only WBS or tasks
            // whose projectnum.id is 100 are listed, and an empty project cancels with a tip.
            case "entrymulwbs":// 分录多WBS
            case "entrymultprojecttask": {
                DynamicObject project = (DynamicObject)this.getModel().getValue("entryproject", rowIndex);
                if (project == null) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("请先录入项目号。", "MROOrderEdit_2", "mmc-pom-formplugin"));
                    e.setCancel(true);
                    return;
                }
                QFilter projectFilter = new QFilter("projectnum.id", "=", project.getPkValue());
                listShowParameter.getListFilterParameter().getQFilters().add(projectFilter);
                break;
            }
            case "entryworkhourunit": // 工时单位
                // Work-hour units are limited to those whose unit group number is "Time".
                QFilter qFilter = new QFilter("group.number", "=", "Time");
                listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "entryunit": {
                // The material's master id and base unit are passed to getAssistMUListResult and
                // the returned unit ids become an "in" filter; with no entrymaterial no filter is
                // added and every unit is offered.
                DynamicObject mftmaterial = (DynamicObject)this.getModel().getValue("entrymaterial");
                if (mftmaterial != null) {
                    DynamicObject bdmaterial = mftmaterial.getDynamicObject("masterid");
                    Long mid = bdmaterial.getLong("id");
                    DynamicObject baseunit = bdmaterial.getDynamicObject("baseunit");
                    Long buid = baseunit.getLong("id");
                    List<Long> fixconunitlist =
                        BaseDataServiceHelper.getAssistMUListResult(mid, buid, "1",
                            Boolean.FALSE);
                    QFilter fixconFilter = new QFilter("id", "in", fixconunitlist);
                    listShowParameter.getListFilterParameter().getQFilters().add(fixconFilter);
                }
                break;
            }
            case "entryzone":
                // 责任区域
                QFilter zoneFilter = this.getZoneFilter();
                // 需要过滤已经选中的多来源
                MulBasedataDynamicObjectCollection mulzone =
                    (MulBasedataDynamicObjectCollection)this.getModel().getValue("entrymulzone");
                if (!mulzone.isEmpty()) {
                    List<Long> ids = new ArrayList<>(8);
                    for (DynamicObject zone : mulzone) {
                        ids.add(zone.getLong("fbasedataid_id"));
                    }
                    zoneFilter.and(new QFilter("id", "not in", ids));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(zoneFilter);
                break;
            // The reverse of entryzone: the multi-zone lookup excludes the zone already chosen in
            // the single field.
            case "entrymulzone":
                // 多责任区域
                QFilter zoneFilter1 = this.getZoneFilter();
                DynamicObject zone = (DynamicObject)this.getModel().getValue("entryzone");
                if (zone != null) {
                    zoneFilter1.and(new QFilter("id", "!=", zone.getPkValue()));
                }
                listShowParameter.getListFilterParameter().getQFilters().add(zoneFilter1);
                break;
            // Only when entrymularea holds values is a filter added (status "C", enable "1",
            // chosen areas excluded); with it empty the lookup runs without these conditions.
            case "entryarea": // 责任区域
                DynamicObject selectedArea;
                MulBasedataDynamicObjectCollection mularea =
                    (MulBasedataDynamicObjectCollection)this.getModel().getValue("entrymularea");
                if (!mularea.isEmpty()) {
                    QFilter filter1 = new QFilter("status", "=", "C");
                    filter1.and(new QFilter("enable", "=", "1"));
                    List<Long> ids = new ArrayList<>(8);
                    for (DynamicObject area : mularea) {
                        ids.add(area.getLong("fbasedataid_id"));
                    }
                    filter1.and(new QFilter("id", "not in", ids));
                    listShowParameter.getListFilterParameter().getQFilters().add(filter1);
                }
                break;
            // Likewise the status, enable and exclusion filter is only added when a single area is
            // already set.
            case "entrymularea": // 多责任区域
                // 过滤掉已选的责任区域
                selectedArea = (DynamicObject)this.getModel().getValue("entryarea");
                if (selectedArea != null) {
                    QFilter filter1 = new QFilter("status", "=", "C");
                    filter1.and(new QFilter("enable", "=", "1"));
                    filter1.and(new QFilter("id", "!=", selectedArea.getPkValue()));
                    listShowParameter.getListFilterParameter().getQFilters().add(filter1);
                }
                break;
            // With a work card set, changing the project must be confirmed because it empties the
            // card; isF7Click separates a lookup button click from typed input, and the autojob
            // filter applies only in this case.
            case "entryproject":
                //项目号F7选择
                Object cardObj = getModel().getValue("entryworkcard");
                if (cardObj != null) {
                    if (((BasedataEdit)control).isF7Click()) {
                        propertyChangeConfirm(key, "F7Select", e);
                    } else {
                        propertyChangeConfirm(key, "TypeIn", e);
                    }
                    QFilter filter1 = new QFilter("autojob", "=", "1");
                    listShowParameter.getListFilterParameter().getQFilters().add(filter1);
                }
                break;
            case "entryrefwordcard": // 参考工卡
                DynamicObject workCard = (DynamicObject)this.getModel().getValue("entryworkcard");
                DynamicObject materielMTC = (DynamicObject)getModel().getValue("entrymaterielmtc");
                // setFilter is used here rather than adding to QFilters; the work card's route
                // gives the material type, otherwise the materielmtc equipment model is mapped
                // through getParentTypeById and its "modelmpdone" entry is used. A type of 0 means
                // no filter is set.
                if (null != workCard) { // 若工作卡不为空，取工作卡的机型过滤
                    final long materialType =
                        QueryServiceHelper.queryOne("mpdm_mrocardroute", "materialtype.id",
                            new QFilter("id", "=", workCard.getPkValue()).toArray())
                                .getLong("materialtype.id");
                    if (materialType != 0L) {
                        listShowParameter.getListFilterParameter()
                            .setFilter(new QFilter("materialtype.id", "=", materialType));
                    }
                } else if (materielMTC != null) {
                    // 参考工卡过滤条件取机型物料的设备模型
                    long modelTrd = QueryServiceHelper.queryOne("mpdm_materialmtcinfo",
                        "maintenequipmodel.id", new QFilter("id", "=", materielMTC.getPkValue()).toArray())
                        .getLong("maintenequipmodel.id");
                    if (modelTrd != 0L) {
                        Map<String, Long> upModel =
                            (Map<String, Long>)DispatchServiceHelper.invokeBizService("bd", "mpdm",
                                "IMrTypeConfigModelService", "getParentTypeById",
                                modelTrd);
                        listShowParameter.getListFilterParameter()
                            .setFilter(new QFilter("materialtype.id", "=", upModel.get("modelmpdone")));
                    }
                }
                break;
            // A work card needs both customer and materielmtc; missing field names are joined with
            // "、", so with both empty the tip reads "请先录入<customer name>、<materielmtc name>。" and
            // the lookup is cancelled.
            case "entryworkcard":
                // 工作卡
                DynamicObject customer = (DynamicObject)getModel().getValue("entrycustomer");
                // 航线件
                DynamicObject materielMtc = (DynamicObject)getModel().getValue("entrymaterielmtc");
                StringJoiner joiner = new StringJoiner("、");
                if (customer == null) {
                    joiner.add(QueryNameByEntityUtils.queryName("entrycustomer", "pom_mroorder"));
                }
                if (materielMtc == null) {
                    joiner.add(QueryNameByEntityUtils.queryName("entrymaterielmtc", "pom_mroorder"));
                }
                if (joiner.length() > 0) {
                    e.setCancel(true);
                    this.getView()
                        .showTipNotification(String.format(ResManager.loadKDString("请先录入%s。", "MROOrderEdit_5", "mmc-pom-formplugin"), joiner));
                    break;
                }
                // 获取设备模型
                DynamicObject equipModel = null;
                if(null != materielMtc){
                    equipModel = materielMtc.getDynamicObject("maintenequipmodel");
                }
                // modelMPDone stays 0 when materielmtc has no equipment model, so the filter below
                // then only admits cards with material type 0.
                Long modelMPDone = 0L;
                Long equipModelId;
                if (equipModel != null) {
                    equipModelId = (Long)equipModel.getPkValue();
                    Map<String, Long> parents = (Map<String, Long>)DispatchServiceHelper.invokeBizService("bd", "mpdm",
                        "IMrTypeConfigModelService", "getParentTypeById", equipModelId);
                    modelMPDone = parents.get("modelmpdone");
                }
                // 工作卡机型是空或者等于设备模型的上级机型
                QFilter modelFilter = new QFilter("materialtype", "in", new Object[] {0L, modelMPDone});
                // These go into the event's custom filters rather than the list parameter.
                e.getCustomQFilters().add(modelFilter);
                if(null != customer ){
                    // 工作卡客户是空或者等于委托单客户
                    QFilter customerFilter = new QFilter("customer", "in", new Object[] {0L, customer.getPkValue()});
                    e.getCustomQFilters().add(customerFilter);
                }
                break;
            // Changing customer or materielmtc also empties the work card, so with a card set both
            // go through the same confirmation as the project.
            case "entrycustomer":
            case "entrymaterielmtc":
                if(getModel().getValue("entryworkcard") != null){
                    //客户/航线件F7选择
                    if (((BasedataEdit)control).isF7Click()) {
                        propertyChangeConfirm(key, "F7Select", e);
                    } else {
                        propertyChangeConfirm(key, "TypeIn", e);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Copying a pom_mroorder hands the current bill id to checkCopyData, which receives args and
     * can stop the copy. For "new", a bill whose status is not "A" is marked unchanged before the
     * operation runs; status "A" leaves the changed flag as it is.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        String entityId = source.getEntityId();
        if ("copy".equals(operateKey) && "pom_mroorder".equals(entityId)) {
            Set<Long> ids = new HashSet<>();
            Object value = this.getModel().getValue("id");
            if (value != null) {
                ids.add((Long)value);
            }
            MROOrderUtils.checkCopyData(this.getView(), args, ids);
        }
        if ("new".equals(operateKey)) { // 单据状态不是A时，还原数据包为未改变
            String status = (String)this.getModel().getValue("billstatus");
            if ("A".equals(status)) {
                return;
            }
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * Only a successful result acts: save, submit and audit refresh the embedded panel, while
     * partcard and supportcard open the special card form given by the third argument for this
     * bill id; other keys do nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        OperationResult operationResult = e.getOperationResult();
        Object pkId = this.getModel().getValue("id");
        if (operationResult != null && (operationResult.isSuccess())) {
            switch (e.getOperateKey()) {
                case "save":
                case "submit":
                case "audit":
                    showMROManuftech();
                    break;
                case "partcard":
                    SpecialProjectCardHelper.showSpecilCard(this.getView(), pkId, "pom_mropartcard");
                    break;
                case "supportcard":
                    SpecialProjectCardHelper.showSpecilCard(this.getView(), pkId, "pom_mrosupportcrad");
                    break;
            }
        }
    }

    /**
     * 展示 MROManuftech 插件 查找 mftentryseq 是否存在
     */
    private void showMROManuftech() {
        // The tech record is matched on mftentryseq equal to the id of treeentryentity's current
        // row; no match hides flexpanelmro, otherwise the record opens inside that panel in view
        // mode, without title and with onlyShowEntry set.
        QFilter qfilter =
            new QFilter("mftentryseq", "=", this.getModel().getValue("treeentryentity.id"));
        DynamicObject tech =
            BusinessDataServiceHelper.loadSingle("sfc_mromanuftech", "mftentryseq", qfilter.toArray());
        if (tech == null) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelmro");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "flexpanelmro");
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId("sfc_mromanuftech");
        bsp.setPkId(tech.getPkValue());
        bsp.getOpenStyle().setTargetKey("flexpanelmro");
        bsp.getOpenStyle().setShowType(ShowType.InContainer);
        bsp.setBillStatus(BillOperationStatus.VIEW);
        bsp.setCustomParam("onlyShowEntry", "true");
        bsp.setShowTitle(false);
        this.getView().showForm(bsp);
    }
    /**
     * Changes to project, customer and materielmtc call clearWorkCard, which only empties the card
     * when the clearWorkCard cache flag was set by the confirmation flow; otherwise the card
     * survives.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        switch (name) {
            case "entryworkcard":
                propChangeWorkCard(changeSet);
                break;
            case "entryproject":
                propChangeProject(changeSet);
                this.clearATA();
                this.clearWorkCard();
                break;
            case "entrymultprojecttask":
                propChangeTask(changeSet);
                break;
            case "entrymaterial":
                propChangeEntryMaterial(changeSet);
                break;
            case "entrycustomer":
                this.clearATA();
                this.clearWorkCard();
                break;
            case "entryata":
                this.checkATA(changeSet);
                break;
            case "dailyexptype":
                this.propChangeDailyExpType(changeSet);
                break;
            case "entrymaterielmtc": //航线件
                this.clearWorkCard();
                break;
        }
    }
    /**
     * Only when tasks were chosen and the WBS field is still empty: the distinct wbs ids of the
     * tasks are collected in a set and written at once. Tasks on WBS 10, 10 and none give [10]; a
     * filled WBS field is left as it is.
     */
    private void propChangeTask(ChangeData[] changeSet) {
        ChangeData cd = changeSet[0];
        Object newValue = cd.getNewValue();
        DynamicObjectCollection newTasks = (DynamicObjectCollection)newValue;
        DynamicObjectCollection mulwbs = (DynamicObjectCollection)this.getModel().getValue("entrymulwbs");
        if (newTasks != null && !newTasks.isEmpty() && mulwbs.isEmpty()) {
            Set<Object> wbsids = new HashSet<>();
            for (int i = 0; i < newTasks.size(); i++) {
                DynamicObject taskdy = newTasks.get(i).getDynamicObject("fbasedataid");
                Object wbsid = taskdy.get("wbs.id");
                if (wbsid != null) {
                    wbsids.add(wbsid);
                }
            }
            if (!wbsids.isEmpty()) {
                Object[] ids = new Object[wbsids.size()];
                int i = 0;
                for (Object wbsid : wbsids) {
                    ids[i++] = wbsid;
                }
                this.getModel().setValue("entrymulwbs", ids);
            }
        }

    }

    /**
     * Only the first page row is read: its pageseq and pagesumhours fill the entry. With no pages
     * only pageseq is cleared and the planned hours keep their value. Zones and work areas are
     * copied from the card; clearing the card changes none of these fields.
     */
    private void propChangeWorkCard(ChangeData[] changeSet) {
        ChangeData cd = changeSet[0];
        Object newValue = cd.getNewValue();
        DynamicObject newCard = (DynamicObject)newValue;
        if (newCard != null) {
            DynamicObjectCollection pageentity = newCard.getDynamicObjectCollection("pageentity");
            if (pageentity != null && !pageentity.isEmpty()) {
                this.getModel().setValue("entrypageseq", pageentity.get(0).getString("pageseq"));
                this.getModel().setValue("entryplanhours", pageentity.get(0).getString("pagesumhours"));
            } else {
                this.getModel().setValue("entrypageseq", "");
            }
            MulBasedataDynamicObjectCollection mulZone =
                (MulBasedataDynamicObjectCollection)newCard.get("mulzone");
            this.getModel().setValue("entrymulzone", mulZone);
            MulBasedataDynamicObjectCollection mulWorkArea =
                (MulBasedataDynamicObjectCollection)newCard.get("mulworkarea");
            this.getModel().setValue("entrymularea", mulWorkArea);
        }
    }

    /**
     * Any new project empties tasks and WBS so they cannot point at the old project; a special
     * project shows the five extra fields, and nothing here hides them again.
     */
    private void propChangeProject(ChangeData[] changeSet) {
        ChangeData cd = changeSet[0];
        Object newValue = cd.getNewValue();
        if (newValue != null) {
            // 项目变更时清空项目任务与WBS
            this.getModel().setValue("entrymultprojecttask", null);
            this.getModel().setValue("entrymulwbs", null);
            DynamicObject newProject = (DynamicObject)newValue;
            boolean isspecial = newProject.getBoolean("isspecial");
            if (isspecial) {
                this.getView().setVisible(Boolean.TRUE,
                    "entryjobcontent", "entrycontractno", "entrysupportlocation",
                        "entryreleasereq", "entrymainsourceplan");
            }
        }
    }

    /**
     * The plan times, material, units and quantities are handed to MROSetMustInputUtils as one
     * set.
     */
    private void setFieldMustInput() {
        Set<String> fields = new HashSet<>();
        fields.add("entryplanbegintime");
        fields.add("entryplanendtime");
        fields.add("entrymaterial");
        fields.add("entryunit");
        fields.add("entrybaseunit");
        fields.add("entryqty");
        fields.add("entrybaseqty");
        MROSetMustInputUtils.setMustInputFields(this.getView(), fields);
    }

    /**
     * 默认事务类型：取当前组织下唯一的故障处置类型
     */
    private void setDefaultTrans() {
        DynamicObject dept = (DynamicObject)this.getModel().getValue("org");
        if (dept == null) {
            return;
        }
        QFilter qFilter = new QFilter("isfault", "=", "1");
        qFilter.and(new QFilter("createorg", "=", dept.getPkValue()));
        qFilter.and(new QFilter("isfault", "=", "1"));
        qFilter.and(new QFilter("status", "=", "C"));
        qFilter.and(new QFilter("enable", "=", "1"));
        qFilter.and(new QFilter("transactiontype.number", "=", "409"));
        Map<Object, DynamicObject> load =
            BusinessDataServiceHelper.loadFromCache("mpdm_transactproduct",
                "number,name", new QFilter[] {qFilter});
        // The loop takes the single entry and breaks, so the map order does not matter.
        if (null != load && load.size() == 1) {
            DynamicObject trans = null;
            for (Map.Entry<Object, DynamicObject> entry : load.entrySet()) {
                trans = entry.getValue();
                if (null != trans) {
                    this.getModel().setItemValueByNumber("transactiontype", trans.getString("number"));
                }
                break;
            }
        }
    }

    /**
     * The header material acts as the marker: when empty, the configured production material fills
     * both entry and header material, its mftunit the units, its master's base unit the base
     * units, and every quantity becomes 1; readParam returning null leaves the bill untouched.
     */
    private void setDefaultMaterial() {
        Object material = this.getModel().getValue("material");
        if (material != null) {
            return;
        }
        DynamicObject materialmftinfo = GetMROMaterialMFTInfo.readParam();
        if (materialmftinfo != null) {
            this.getModel().setValue("entrymaterial", materialmftinfo);
            this.getModel().setValue("material", materialmftinfo);
            this.getModel().setValue("entryunit", materialmftinfo.getDynamicObject("mftunit"));
            this.getModel().setValue("unit", materialmftinfo.getDynamicObject("mftunit"));
            this.getModel().setValue("entryqty", 1L);
            this.getModel().setValue("qty", 1L);
            this.getModel().setValue("planqty", 1L);
            this.getModel().setValue("planbaseqty", 1L);
            this.getModel().setValue("entrybaseunit", materialmftinfo.getDynamicObject("masterid.baseunit"));
            this.getModel().setValue("baseunit",
                    materialmftinfo.getDynamicObject("masterid.baseunit"));
            this.getModel().setValue("entrybaseqty", 1L);
            this.getModel().setValue("baseqty", 1L);
        }
    }

    /**
     * The master of the new material goes to materielmasterid of row 0, whatever row changed;
     * clearing the material leaves the master in place.
     */
    private void propChangeEntryMaterial(ChangeData[] changeSet) {
        DynamicObject newMaterial = (DynamicObject)changeSet[0].getNewValue();
        if (newMaterial == null) {
            return;
        }
        DynamicObject master =
            newMaterial.getDynamicObject("masterid");
        this.getModel().setValue("materielmasterid", master, 0);
    }

    /**
     * Only entrycontrolno clicks are handled here; other keys fall through to the base class.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control sourceField = (Control)evt.getSource();
        if (StringUtils.equals(sourceField.getKey(), "entrycontrolno")) {
            showBillList(sourceField.getKey());
        }
    }

    /**
     * 显示控制符
     */
    private void showBillList(final String sourcekey) {
        // The list shows business-control records with status "C" and enable "1"; the close
        // callback carries the field key as action id so closedCallBack can tell which field to
        // fill.
        if ("entrycontrolno".equals(sourcekey)) {
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("enable", "=", "1"));
            ListShowParameter showParameter =
                ShowFormHelper.createShowListForm("mpdm_businesscontrol", false);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            CloseCallBack closeCallBack = new CloseCallBack(this, sourcekey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }
    /**
     * For entrycontrolno the first selected row's id is loaded from cache and its number, not its
     * id, is stored in the text field; for entryata the returned map's "result" value is written
     * as a string.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionKey = e.getActionId();
        if (e.getReturnData() != null && "entrycontrolno".equals(actionKey)) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            DynamicObject control = BusinessDataServiceHelper.loadSingleFromCache(
                rows.get(0).getPrimaryKeyValue(), "mpdm_businesscontrol", "id,number");
            this.getModel().setValue("entrycontrolno", control.getString("number"));
        }
        if (e.getReturnData() != null && "entryata".equals(actionKey)) {
            Map<String, Object> result = (Map<String, Object>)e.getReturnData();
            this.getModel().setValue("entryata", result.get("result").toString());
        }
    }
    private void clearATA() {
        this.getModel().setValue("entryata", null);
    }

    /**
     * A non-empty code is checked against the header project, atatype, customer and materielmtc of
     * row 0 and the bill's entity name. A rejected code shows the message and empties entryata,
     * which a later pass ignores at the first check; an accepted one writes the returned value to
     * both entryata and ata.
     */
    private void checkATA(ChangeData[] changeSet) {
        Object newValue = changeSet[0].getNewValue();
        if (newValue != null && !"".equals(newValue)) {
            DynamicObject project = (DynamicObject)this.getModel().getValue("project", 0);
            DynamicObject docType = (DynamicObject)this.getModel().getValue("atatype", 0);
            DynamicObject customer = (DynamicObject)this.getModel().getValue("customer", 0);
            DynamicObject materielmtc = (DynamicObject)this.getModel().getValue("materielmtc", 0);
            FileCodeEntity fileCode = DocTypeParamHelper.validFileCode((String)newValue, project, materielmtc,
                docType, customer, this.getModel().getDataEntity().getDataEntityType().getName());
            if (!fileCode.isAllowed()) {
                String errMsg = fileCode.getErrMsg();
                this.getView().showTipNotification(errMsg);
                this.getModel().setValue("entryata", null);
            } else {
                this.getModel().setValue("entryata", fileCode.getReturnMsg());
                this.getModel().setValue("ata", fileCode.getReturnMsg());
            }
        }
    }

    /**
     * Clearing needs both a set work card and any non-null flag value; the flag is removed only
     * when a card is actually cleared, so a flag set while the card is empty stays for a later
     * change.
     */
    private void clearWorkCard() {
        String clearWorkCard = this.getPageCache().get("clearWorkCard");
        if (this.getModel().getValue("entryworkcard") != null && clearWorkCard != null) {
            this.getModel().setValue("entryworkcard", null);
            this.getPageCache().remove("clearWorkCard");
        }

    }

    /**
     * The type's affairtype is loaded from cache and, when present, set as the transaction type
     * and locked; clearing the expense type does not unlock it.
     */
    private void propChangeDailyExpType(ChangeData[] changeData) {
        DynamicObject newValue = (DynamicObject)changeData[0].getNewValue();
        if (newValue != null) {
            DynamicObject expType = BusinessDataServiceHelper.loadSingleFromCache(newValue.getPkValue(),
                "mpdm_dailyexptypedef", "id,affairtype");
            DynamicObject affairtype = expType.getDynamicObject("affairtype");
            if (affairtype != null) {
                this.getModel().setValue("transactiontype", affairtype);
                this.getView().setEnable(Boolean.FALSE, "transactiontype");
            }
        }
    }

    /**
     * resetKey is "reset_<key>" and the callback id "<key>_<changeType>", e.g.
     * "entrycustomer_TypeIn". The first call shows the confirm (cancelling an F7 click, or saving
     * the old ids for typed input); a call that finds the reset entry removes it and lets the
     * lookup go ahead without asking.
     */
    private void propertyChangeConfirm(String key, String changeType, BeforeF7SelectEvent e) {

        StringBuilder resetKey = new StringBuilder("reset_").append(key);
        StringBuilder callBackId = new StringBuilder(key).append("_").append(changeType);
        // Both the changed field and the work card are looked up by display name for the message
        // text.
        String[] fields = new String[] {key, "entryworkcard"};
        Map<String, String> nameMap =
            QueryNameByEntityUtils.queryNameMap(new HashSet<>(Arrays.asList(fields)), "pom_mroorder");
        if (this.getPageCache().get(resetKey.toString()) == null) {
            if (changeType.equals("F7Select")) {
                e.setCancel(true);
            } else if (changeType.equals("TypeIn")) {
                // For the project, the project, customer, airline part and work card ids are all
                // saved as JSON, because clearWorkCard below empties the work card right away. An
                // empty field saves no id.
                if (key.equals("entryproject")) {
                    Object projectKey = pkOf(key);
                    Object customerKey = pkOf("entrycustomer");
                    Object mtcKey = pkOf("entrymaterielmtc");
                    Object cardKey = pkOf("entryworkcard");
                    this.getPageCache().put("clearWorkCard", "true");
                    this.clearWorkCard();
                    Map<String, Object> valueMap = new LinkedHashMap<>(4);
                    valueMap.put("project", projectKey);
                    valueMap.put("customer", customerKey);
                    valueMap.put("mtc", mtcKey);
                    valueMap.put("card", cardKey);
                    this.getPageCache().put(resetKey.toString(), JSON.toJSONString(valueMap));
                } else {
                    // For other keys only the current primary key is kept, as a string ("null"
                    // for an empty field). confirmCallBack parses it back with Long.valueOf, so it
                    // assumes a numeric key.
                    this.getPageCache().put(resetKey.toString(), String.valueOf(pkOf(key)));
                }
            }
            // With names P and W the message reads "P变更时，会同步清空W，是否更改？"; the answer returns to
            // confirmCallBack under callBackId.
            this.getView().showConfirm(
                String.format(ResManager.loadKDString("%1$s变更时，会同步清空%2$s，是否更改？", "MROOrderEdit_6",
                    "mmc-pom-formplugin"), nameMap.get(key), nameMap.get("entryworkcard")),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId.toString(), this));
        } else {
            // Reached after a Yes on an F7 click, when confirmCallBack stored "true" and clicked
            // the control again; removing the entry lets this lookup open and makes the next
            // change ask again.
            this.getPageCache().remove(resetKey.toString());
        }
    }

    /** The id of the field's basedata value, or null while the field is empty. */
    private Object pkOf(String key) {
        // Only meant for basedata fields: the cast fails for a value that is not a DynamicObject.
        DynamicObject value = (DynamicObject)this.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    /**
     * The part of callBackId before the first "_" is the field key, e.g. "entryproject_F7Select"
     * gives "entryproject" and resetKey "reset_entryproject"; these keys hold no underscore
     * themselves. No on an F7 click does nothing, since that lookup was already cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String result = messageBoxClosedEvent.getResult().name();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String name = callBackId.split("_")[0];
        StringBuilder resetKey = new StringBuilder("reset_").append(name);
        if (result.equals("Yes")) {
            // Yes on a click marks the reset entry and the clearWorkCard flag, then clicks the
            // control again; beforeF7Select then finds the entry and opens the lookup, and the
            // later property change empties the card.
            if (callBackId.contains("F7Select")) {
                BasedataEdit control = this.getView().getControl(name);
                this.getPageCache().put(resetKey.toString(), "true");
                this.getPageCache().put("clearWorkCard", "ture");
                control.addBeforeF7SelectListener(this);
                control.click();
            } else if (callBackId.contains("TypeIn")) {
                this.getPageCache().remove(resetKey.toString());
                this.getPageCache().put("clearWorkCard", "true");
                clearWorkCard();
            }
        } else {
            if (callBackId.contains("TypeIn")) {
                if (name.equals("entryproject")) {
                    // The saved JSON map is read back and removed before the values are restored.
                    Map<String, Object> valueMap =
                        JSON.parseObject(this.getPageCache().get(resetKey.toString())).getInnerMap();
                    this.getPageCache().remove(resetKey.toString());
                    // The card is written last, after the fields whose change handlers call
                    // clearWorkCard; a key absent from the JSON map comes back as null and empties
                    // that field.
                    this.getModel().setItemValueByID("entryproject", valueMap.get("project"));
                    this.getModel().setItemValueByID("entrycustomer", valueMap.get("customer"));
                    this.getModel().setItemValueByID("entrymaterielmtc", valueMap.get("mtc"));
                    this.getModel().setItemValueByID("entryworkcard", valueMap.get("card"));
                } else {
                    // No on typed input for another key: the previous id, or none, is written
                    // back. Throws if the cache entry is missing or not numeric.
                    String valueKey = this.getPageCache().get(resetKey.toString());
                    this.getPageCache().remove(resetKey.toString());
                    this.getModel().setItemValueByID(name, "null".equals(valueKey) ? null : Long.valueOf(valueKey));
                }
            }
        }
    }

    /**
     * 根据航线件获取责任区域过滤条件
     */

    private QFilter getZoneFilter() {
        // Every zone list requires status "C" and enable "1", plus a material type: 0 by default,
        // or the "modelmpdone" parent of the materielmtc equipment model, e.g. model 30 with
        // parent 55 gives materialtype = 55.
        QFilter filter1 = new QFilter("status", "=", "C");
        filter1.and(new QFilter("enable", "=", "1"));
        // 需要使用航线件过滤责任区域
        DynamicObject materialMTC = (DynamicObject)getModel().getValue("entrymaterielmtc");
        QFilter filterL1MPD = new QFilter("materialtype", "=", 0L);
        if (materialMTC != null) {
            DynamicObject mratypeL3 = materialMTC.getDynamicObject("maintenequipmodel");
            if (mratypeL3 != null) {
                try {
                    Map<String, Long> typeResult =
                        (Map<String, Long>)DispatchServiceHelper.invokeBizService("bd", "mpdm",
                            "IMrTypeConfigModelService", "getParentTypeById",
                            mratypeL3.getPkValue());
                    // An empty result or a missing "modelmpdone" keeps the 0 filter; a failing
                    // service call is logged and also falls back to 0, so the lookup still opens.
                    if (!typeResult.isEmpty()) {
                        Long mpdOne = typeResult.get("modelmpdone");
                        if (mpdOne != null) {
                            filterL1MPD = new QFilter("materialtype", "=", mpdOne);
                        }
                    }
                } catch (Exception ex) {
                    logger.error(ex);
                }
            }
        }
        filter1.and(filterL1MPD);
        return filter1;
    }
}
