/*
 * Runs a resource-readiness report form: it keeps the filter panel consistent, drills from two
 * summary lists into the detail list, and opens a push-notification form with the current filter
 * values. Filter values live in the form's data model. getQueryFilter copies the non-empty ones
 * into a map, and afterCreateNewData writes them back from custom parameters when the form is
 * opened from the message center. After each main query, afterQuery reruns both summary lists with
 * the same parameters. A double-click on a summary row adds click filter items and resubmits the
 * detail list, and verifyQuery removes those items again before a query. Selector dialogs for
 * projects, tasks and work orders are narrowed by the customers or projects already chosen, and
 * changing customers or projects clears the filters that depend on them.
 */
package kd.mmc.pom.formplugin.resready;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.IReportCache;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportCacheManager;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.report.ReportTaskParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.report.ReportListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Acts as the report form plugin, as the row double-click listener for the two summary lists, and
 * as the F7 selection listener for the project and task filters; registerListener wires up all
 * three roles.
 */
public class ResreadyEditPlugin extends AbstractReportFormPlugin implements RowClickEventListener, BeforeF7SelectListener
{
    //关联关系推送信息
    private static final String TOOLBARAP = "toolbarap";
    /**
     * Item key of the toolbar button that starts a push; beforeItemClick and itemClick both react
     * only to this key.
     */
    private static final String MESSAGEPUSH = "messagepush";

    //多选过滤条件
    private static final String CUSTOMERFILTERS = "customerfilters";
    /**
     * Keys of the filter fields in the model; getQueryFilter reads each one, and
     * afterCreateNewData writes them back from the show parameters.
     */
    private static final String PROJECTFILTER = "projectfilter";
    private static final String MROORDERFILTER = "mroorderfilters";
    private static final String PROJECTTASKFILTER = "projecttaskfilter";
    private static final String PROGROUPFILTER = "progroupfilter";
    private static final String PROFESSIONAFILTER = "professionafilter";
    private static final String AREAFILTERS = "areafilters";
    private static final String FUNCLOCATIONFILTERS = "funclocationfilters";
    private static final String ATACHAPTERNOFILTERS = "atachapternofilters";
    private static final String REMARKFILTERS = "remarkfilters";
    private static final String MAJORSIGNFILTER = "majorsignfilter";
    private static final String RESTYPEFILTER = "restypefilter";
    private static final String BUSINESSANGLEFILTER = "businessanglefilter";
    /**
     * Dimension radio group; entryRowDoubleClick treats the value "1" as the task dimension and
     * any other value as the work order dimension, and getQueryFilter passes it on under the key
     * orderOrProject.
     */
    private static final String DIMENRADIOGROUP = "dimenradiogroup";
    //多选单据
    private static final String MROORDERRADIO = "mroorderradio";

    private static final String PROJECTTASKRADIO = "projecttaskradio";
    //就绪检修工单 就绪项目任务
    private static final String STATUSMROORDERFILTER = "statusmroorderfilter";
    private static final String STATUSPROTASKFILTER = "statusprotaskfilter";
    //多选
    private static final String MROORDER_FILTERS = "mroorderfilters";
    /**
     * Names of filter items that exist only in the report query parameters, not in the model:
     * entryRowDoubleClick adds them to narrow the detail list, and both verifyQuery and
     * entryRowDoubleClick remove them again.
     */
    private static final String MROORDER_CLIC_FILTERS = "checkbilldoubleclick";
    private static final String TASK_CLIC_FILTERS = "checktaskdoubleclick";

    private static final String PROJECT_CLICK_FILTERS= "checkbillprojectclick";
    private static final String RESTYPE_STATUTS_CLICK_FILTERS = "checkbillrestystatuspeclick";
    private static final String RESTYPE_CLICK_FILTERS = "checkbillrestypeclick";


    /**
     * Without these registrations the handlers below receive no events: toolbar clicks for the
     * push button, a click on the work order text field to open its selector, row double-clicks on
     * the two summary lists, and F7 selection on the project and task fields.
     */
    @Override
    public void registerListener(EventObject eventObject) {

        // 关联关系页签-按钮
        Toolbar tbar = this.getView().getControl(TOOLBARAP);
        tbar.addClickListener(this);
        tbar.addItemClickListener(this);

        // Clicks on this text field go to beforeClick, which opens a multi-select work order list
        // whose picks are written back into the field as text.
        TextEdit mroOrderFilterEdit=getControl(MROORDERFILTER);
        mroOrderFilterEdit.addClickListener(this);

        // 注册控件双击事件
        ReportList sumInfoList = this.getControl("reportlistapsum");
        // Both summary lists share entryRowDoubleClick, which tells them apart by control key.
        sumInfoList.addRowClickListener(this);
        ReportList sumEquip = this.getControl("reportlistapequipsum");
        sumEquip.addRowClickListener(this);

        BasedataEdit projectFilter = getControl(PROJECTFILTER);
        projectFilter.addBeforeF7SelectListener(this);

        BasedataEdit taskFilter = getControl(PROJECTTASKFILTER);
        taskFilter.addBeforeF7SelectListener(this);
    }

    /**
     * Opens a multi-select list of pom_mroorder bills with billstatus C whose tree entries belong
     * to the selected projects. The close callback carries the field key as its action id, so
     * closedCallBack knows which field to fill. With no project selected, only a tip is shown and
     * no list opens.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control)evt.getSource();
        String fieldKey = source.getKey();
        if(MROORDER_FILTERS.equals(fieldKey)){
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mroorder", false);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setCaption(ResManager.loadKDString("检修工单列表", "ResreadyEditPlugin_0", "mmc-pom-formplugin"));
            listShowParameter.setCloseCallBack(new CloseCallBack(this,fieldKey));
            List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
            filters.add(new QFilter("billstatus", "=", "C"));
            //筛选项目
            List<Long> projectList = getProjectQueryData(this.getModel());
            // getProjectQueryData returns null when the project field does not hold a
            // multi-basedata collection and an empty list when nothing usable is picked; both
            // cases stop here.
            if (projectList == null || projectList.isEmpty())
            {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择项目。", "ResreadyEditPlugin_5", "mmc-pom-formplugin"));
                return;
            }
            filters.add(new QFilter("treeentryentity.project", "in", projectList));
            this.getView().showForm(listShowParameter);
        }
    }

    /**
     * Joins the bill numbers of the rows picked in the list with semicolons and stores the text in
     * the field named by the action id. For picked rows WO1, WO2 and WO3 the field becomes
     * WO1;WO2;WO3. If the dialog returns no data, or no picked row has a bill number, the field
     * keeps its value.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        if (returnData == null)
        {
            return;
        }
        ListSelectedRowCollection OrderList = (ListSelectedRowCollection) returnData;
        StringBuilder orderNos = new StringBuilder();
        for (int i = 0; i < OrderList.size(); i++)
        {
            if(OrderList.get(i).getBillNo()!=null){
                // The separator is appended after every row except the one at the last index.
                if (i == OrderList.size() -1)
                {
                    orderNos.append(OrderList.get(i).getBillNo());
                }
                else
                {
                    orderNos.append(OrderList.get(i).getBillNo()).append(";");
                }
            }

        }
        if (orderNos==null || orderNos.length() <= 0)
        {
            return;
        }
        // The action id is the field key given to CloseCallBack in beforeClick, so this writes
        // into the work order filter field.
        this.getModel().setValue(actionId,orderNos.toString());
    }

    /**
     * Collects the current filter values into a map and leaves out empty ones, so an untouched
     * panel yields an empty map. beforeItemClick uses that to stop the push, and itemClick passes
     * the map to the push form. Base data filters go in as their collections, text filters as
     * strings, and two selection filters as integers.
     */
    private Map getQueryFilter(){
        Map queryParam = new HashMap(8);
        //客户
        DynamicObjectCollection customerfilters = (DynamicObjectCollection) this.getModel().getValue(CUSTOMERFILTERS);
        if (customerfilters != null && customerfilters.size() > 0) {
            queryParam.put(CUSTOMERFILTERS,customerfilters);
        }
        //项目（多选）
        DynamicObjectCollection projectfilter = (DynamicObjectCollection) this.getModel().getValue(PROJECTFILTER);
        if (projectfilter != null && projectfilter.size() > 0) {
            queryParam.put(PROJECTFILTER,projectfilter);
        }
        //检修工单 多选 非单据体 ;分割
        String mroorderfilter= (String)this.getModel().getValue(MROORDERFILTER);
        // The work order filter is the semicolon-separated text written by closedCallBack or
        // afterCreateNewData, and it is stored under "mroorderfilter" rather than under the field
        // key.
        if (mroorderfilter != null && !StringUtils.isBlank(mroorderfilter)) {
            queryParam.put("mroorderfilter",mroorderfilter);
        }
        //项目任务（多选）
        DynamicObjectCollection projecttaskfilter = (DynamicObjectCollection) this.getModel().getValue(PROJECTTASKFILTER);
        if (projecttaskfilter != null && projecttaskfilter.size() > 0) {
            queryParam.put(PROJECTTASKFILTER,projecttaskfilter);
        }
        //项目工程（多选）
        DynamicObjectCollection progroupfilter = (DynamicObjectCollection) this.getModel().getValue(PROGROUPFILTER);
        if (progroupfilter != null && progroupfilter.size() > 0) {
            queryParam.put(PROGROUPFILTER,progroupfilter);
        }
        //专业化（多选）
        DynamicObjectCollection professionafilter = (DynamicObjectCollection) this.getModel().getValue(PROFESSIONAFILTER);
        if (professionafilter != null && professionafilter.size() > 0) {
            queryParam.put(PROFESSIONAFILTER,professionafilter);
        }
        //区域（多选）
        DynamicObjectCollection areafilters = (DynamicObjectCollection) this.getModel().getValue(AREAFILTERS);
        if (areafilters != null && areafilters.size() > 0) {
            queryParam.put(AREAFILTERS,areafilters);
        }
        //功能位置（多选 ）
        DynamicObjectCollection funclocationfilters = (DynamicObjectCollection) this.getModel().getValue(FUNCLOCATIONFILTERS);
        if (funclocationfilters != null && funclocationfilters.size() > 0) {
            queryParam.put(FUNCLOCATIONFILTERS,funclocationfilters);
        }
        //批扎章节 （多选）
        DynamicObjectCollection atachapternofilters = (DynamicObjectCollection) this.getModel().getValue(ATACHAPTERNOFILTERS);
        if (atachapternofilters != null && atachapternofilters.size() > 0) {
            queryParam.put(ATACHAPTERNOFILTERS,atachapternofilters);
        }
        //备注
        String remarkfilters = this.getModel().getValue(REMARKFILTERS)==null?null:this.getModel().getValue(REMARKFILTERS).toString();
        // The remark value is taken as its toString text; null or blank text counts as unset.
        if (remarkfilters != null && !StringUtils.isBlank(remarkfilters)) {
            queryParam.put(REMARKFILTERS,remarkfilters);
        }
        //重大检修签
        Object  majorsignfilter= this.getModel().getValue(MAJORSIGNFILTER);
        // Major sign and business angle are converted with Integer.valueOf, so a value that is not
        // an integer string throws NumberFormatException here; the device type below stays a
        // string.
        if (majorsignfilter != null && !StringUtils.isBlank(majorsignfilter)) {
            queryParam.put(MAJORSIGNFILTER,Integer.valueOf(majorsignfilter.toString()));
        }
        //设备类型
        Object  restypefilter= this.getModel().getValue(RESTYPEFILTER);
        if (restypefilter != null && !StringUtils.isBlank(restypefilter)) {
            queryParam.put(RESTYPEFILTER,restypefilter.toString());
        }
        //业务角色
        Object  businessanglefilter= this.getModel().getValue(BUSINESSANGLEFILTER);
        if (businessanglefilter != null && !StringUtils.isBlank(businessanglefilter)) {
            queryParam.put(BUSINESSANGLEFILTER,Integer.valueOf(businessanglefilter.toString()));
        }
        //就绪检修工单
        Object  readymroorderfilter= this.getModel().getValue(STATUSMROORDERFILTER);
        // The two readiness filters are stored under the keys readymroorderfilter and
        // readyprotaskfilter, which differ from their field keys.
        if (readymroorderfilter != null && !StringUtils.isBlank(readymroorderfilter)) {
            queryParam.put("readymroorderfilter",readymroorderfilter.toString());
        }
        //就绪项目任务
        Object  readyprotaskfilter= this.getModel().getValue(STATUSPROTASKFILTER);
        if (readyprotaskfilter != null && !StringUtils.isBlank(readyprotaskfilter)) {
            queryParam.put("readyprotaskfilter",readyprotaskfilter.toString());
        }
        //按验收单维度
        String orderOrProject=(String)this.getModel().getValue(DIMENRADIOGROUP);
        if (orderOrProject != null && !StringUtils.isBlank(orderOrProject)) {
            if(orderOrProject.length()>0){
                queryParam.put("orderOrProject",orderOrProject);
            }
        }
        return queryParam;
    }

    /**
     * Runs before itemClick for the push button and cancels the click when no filter has a value,
     * so an empty filter set stops the push before the permission check in itemClick.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if(evt.getSource() instanceof Toolbar){
            String itemKey = evt.getItemKey();
            if(MESSAGEPUSH.equals(itemKey)){
                //获取筛选条件
                Map queryParams = this.getQueryFilter();
                if (queryParams == null || queryParams.size() <= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先设置查询条件并执行查询操作。", "ResreadyEditPlugin_1", "mmc-pom-formplugin"));
                    evt.setCancel(true);
                    return;
                }

            }
        }
    }

    /**
     * 校验当前用户是否有推送权限，无权限时提示
     * @return
     */
    private boolean checkPermission(){

        // Starts as allowed and turns false only when the permission check fails; the error
        // notification is shown here, so callers only need to return.
        boolean flag = true;// true为有推送权限 false为未分配推送权限
        //获取当前用户ID
        RequestContext requestContext = RequestContext.getOrCreate();
        long currUserId = requestContext.getCurrUserId();

        // 权限标识
        String permIDStr = getPermissionID("PUSHMSG");

        // An empty permission ID, which getPermissionID returns when no permission item numbered
        // PUSHMSG is found, counts as no permission without asking the permission service.
        boolean permFlag = false;
        if (StringUtils.isEmpty(permIDStr))
        {
            permFlag = false;
        }
        else
        {
            // 推送权限标识
            permFlag = PermissionServiceHelper.checkPermission(currUserId, "pom", "pom_resready", permIDStr);

        }

        if (!permFlag)
        {
           getView().showErrorNotification(ResManager.loadKDString("无“资源就绪明细表”的“推送”权限，请联系管理员。","ResreadyEditPlugin_2", "mmc-pom-formplugin"));
           flag = false;
        }
        return flag;
    }
    /**
     * 获取权限标识
     */
    private String getPermissionID(String permName)
    {
        // Loads from cache the perm_permitem records whose number equals the given name and
        // returns the id of the first entry, or an empty string when there is no entry or its
        // value is null; checkPermission treats the empty string as missing permission.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("perm_permitem", "id", new QFilter[] {
                new QFilter("number", "=", permName)});

        Optional<Map.Entry<Object, DynamicObject >> entry = loadFromCache.entrySet().stream().findFirst();

        Map.Entry<Object, DynamicObject> mapEntry = entry.orElse(null);
        if(mapEntry == null)
        {
            return "";
        }
        DynamicObject value = mapEntry.getValue();
        if (value == null)
        {
            return "";
        }
        String permIDStr = value.getString("id");
        return permIDStr;
    }

    /**
     * For the push button, checks the push permission on pom_resready first, then opens
     * pom_ressendmsg_from as a modal dialog in edit mode and passes the current filter map under
     * the custom parameter queryParams. The map is rebuilt here from the model rather than taken
     * from beforeItemClick.
     */
    public void itemClick(ItemClickEvent evt) {
        if(evt.getSource() instanceof Toolbar){
            String itemKey = evt.getItemKey();
            if(MESSAGEPUSH.equals(itemKey)){
            	 boolean flag = checkPermission();
            	 if(!flag) {
            		 return;
            	 }
                //获取筛选条件
                Map queryParams = this.getQueryFilter();
                //推送
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pom_ressendmsg_from");
                showParameter.setCaption(ResManager.loadKDString("推送通知", "ResreadyEditPlugin_3", "mmc-pom-formplugin"));
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("queryParams", queryParams);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * Filters are rebuilt from the show parameters only when param1 equals FromMsgCenter;
     * otherwise the new form keeps its defaults. Base data filters arrive as comma-separated ids,
     * each loaded from cache with its number and name into a new collection that is then set on
     * the matching field. The parameter keys mirror the filters that getQueryFilter reads.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从消息中心打开时回填过滤条件
        String param1 = getView().getFormShowParameter().getCustomParam("param1");
        if(param1!=null && "FromMsgCenter".equals(param1)){
            //客户
            String customerIds = getView().getFormShowParameter().getCustomParam("customerIds");
            if(customerIds!=null && !StringUtils.isBlank(customerIds)) {
                // For customerIds "101,102" this loads two bd_customer objects; an id that is not
                // a number makes Long.valueOf throw NumberFormatException.
                String customerIdList[]=customerIds.split(",");
                DynamicObjectCollection customerfilter=new DynamicObjectCollection();
                for(int i=0;i<customerIdList.length;i++){
                    DynamicObject customer = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(customerIdList[i]),"bd_customer",
                            "number,name");
                    customerfilter.add(customer);
                }
                //客户过滤
                this.getModel().setValue(CUSTOMERFILTERS, customerfilter);
            }
            //项目
            String projectIds = getView().getFormShowParameter().getCustomParam("projectIds");
            if(projectIds!=null && !StringUtils.isBlank(projectIds)) {
                String projectIdList[]=projectIds.split(",");
                DynamicObjectCollection projectfilter=new DynamicObjectCollection();
                for(int i=0;i<projectIdList.length;i++){
                    DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(projectIdList[i]),"pmpd_project",
                            "number,name");
                    projectfilter.add(project);
                }
                //项目过滤
                this.getModel().setValue(PROJECTFILTER, projectfilter);
            }
            //检修工单
            String mroorderIds=getView().getFormShowParameter().getCustomParam("mroorderIds");
            // Work order ids are not loaded as objects; the text is stored with commas turned into
            // semicolons, the separator closedCallBack uses, so "A,B" becomes "A;B".
            if(mroorderIds!=null && !StringUtils.isBlank(mroorderIds)){
                //检修工单过滤
                this.getModel().setValue(MROORDERFILTER, mroorderIds.replaceAll(",",";"));
            }
            //项目任务
            String projectTaskIds = getView().getFormShowParameter().getCustomParam("projectTaskIds");
            if(projectTaskIds!=null && !StringUtils.isBlank(projectTaskIds)) {
                String projectTaskIdList[]=projectTaskIds.split(",");
                DynamicObjectCollection projectTaskfilter=new DynamicObjectCollection();
                for(int i=0;i<projectTaskIdList.length;i++){
                    DynamicObject projectTask = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(projectTaskIdList[i]),"pmts_task",
                            "number,name");
                    projectTaskfilter.add(projectTask);
                }
                this.getModel().setValue(PROJECTTASKFILTER, projectTaskfilter);
            }
            //项目工程
            String  progroupIds=getView().getFormShowParameter().getCustomParam("progroupIds");
            if(progroupIds!=null && !StringUtils.isBlank(progroupIds)){
                String progroupIdList[]=progroupIds.split(",");
                DynamicObjectCollection progroupfilter=new DynamicObjectCollection();
                for(int i=0;i<progroupIdList.length;i++){
                    DynamicObject progroup = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(progroupIdList[i]),"mpdm_progroup",
                            "number,name");
                    progroupfilter.add(progroup);
                }
                this.getModel().setValue(PROGROUPFILTER, progroupfilter);
            }
            //专业化
            String  professionaIds=getView().getFormShowParameter().getCustomParam("professionaIds");
            if(professionaIds!=null && !StringUtils.isBlank(professionaIds)) {
                String professionaIdList[]=professionaIds.split(",");
                DynamicObjectCollection professionafilter=new DynamicObjectCollection();
                for(int i=0;i<professionaIdList.length;i++){
                    DynamicObject professiona = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(professionaIdList[i]),"mpdm_professiona",
                            "number,name");
                    professionafilter.add(professiona);
                }
                this.getModel().setValue(PROFESSIONAFILTER, professionafilter);
            }
            //区域
            String  areaIds=getView().getFormShowParameter().getCustomParam("areaIds");
            if(areaIds!=null && !StringUtils.isBlank(areaIds)) {
                String areaIdList[]=areaIds.split(",");
                DynamicObjectCollection areafilter=new DynamicObjectCollection();
                for(int i=0;i<areaIdList.length;i++){
                    DynamicObject area = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(areaIdList[i]),"mpdm_area",
                            "number,name");
                    areafilter.add(area);
                }
                this.getModel().setValue(AREAFILTERS, areafilter);
            }
            //功能位置
            String  funIds=getView().getFormShowParameter().getCustomParam("funIds");
            if(funIds!=null && !StringUtils.isBlank(funIds)) {
                String funIdList[]=funIds.split(",");
                DynamicObjectCollection funfilter=new DynamicObjectCollection();
                for(int i=0;i<funIdList.length;i++){
                    DynamicObject fun = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(funIdList[i]),"mpdm_functionlocation",
                            "number,name");
                    funfilter.add(fun);
                }
                this.getModel().setValue(FUNCLOCATIONFILTERS, funfilter);
            }
            //批扎章节
            String atachIds=getView().getFormShowParameter().getCustomParam("atachIds");
            if(atachIds!=null && !StringUtils.isBlank(atachIds)) {
                String atachIdList[]=atachIds.split(",");
                DynamicObjectCollection atachfilter=new DynamicObjectCollection();
                for(int i=0;i<atachIdList.length;i++){
                    DynamicObject atach = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(atachIdList[i]),"mpdm_atachapterno",
                            "number,name");
                    atachfilter.add(atach);
                }
                this.getModel().setValue(ATACHAPTERNOFILTERS, atachfilter);
            }
            //备注过滤条件
            String remarksfilterStr = getView().getFormShowParameter().getCustomParam("remak");
            if(remarksfilterStr!=null && !StringUtils.isBlank(remarksfilterStr)){
                this.getModel().setValue(REMARKFILTERS, remarksfilterStr);
            }
            //重大检修签
            String majorsignfilter = getView().getFormShowParameter().getCustomParam("maj");
            // Major sign and business angle are set to null when their parameter is missing or
            // blank, while the device type, readiness and dimension values below are set exactly
            // as given, null included.
            if(majorsignfilter!=null && !StringUtils.isBlank(majorsignfilter)){
                this.getModel().setValue(MAJORSIGNFILTER, Integer.valueOf(majorsignfilter));
            }else {
                this.getModel().setValue(MAJORSIGNFILTER, null);
            }
            //设备类型
            String restypefilter = getView().getFormShowParameter().getCustomParam("restypefilter");
            this.getModel().setValue(RESTYPEFILTER, restypefilter);
            //业务角色
            String businessanglefilter = getView().getFormShowParameter().getCustomParam("bus");
            if(businessanglefilter!=null && !StringUtils.isBlank(businessanglefilter)){
                this.getModel().setValue(BUSINESSANGLEFILTER, Integer.valueOf(businessanglefilter));
            }else{
                this.getModel().setValue(BUSINESSANGLEFILTER, null);
            }
            //就绪检修工单
            String  readymroorderfilter = getView().getFormShowParameter().getCustomParam("reo");
            this.getModel().setValue(STATUSMROORDERFILTER, readymroorderfilter);
            //就绪项目任务
            String  readyprotaskfilter = getView().getFormShowParameter().getCustomParam("ret");
            this.getModel().setValue(STATUSPROTASKFILTER, readyprotaskfilter);

            // 按验收单维度
            String orderOrProject = getView().getFormShowParameter().getCustomParam("orderOrProject");
            this.getModel().setValue(DIMENRADIOGROUP, orderOrProject);
        }
    }

    /**
     * Removes drill-down click items from the filter before a query and always returns true, so no
     * query is rejected here. The work order click item is removed whenever it is present; the
     * project status and type click items are removed only when a project or task click item is
     * also present.
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FilterInfo filterInfo = queryParam.getFilter();
        filterInfo.getDynamicObjectCollection(PROJECTFILTER);
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        if (filterInfo.containProp(MROORDER_CLIC_FILTERS))
        {
            FilterItemInfo filterItem = null;
            // If the same item name appears more than once, the loop keeps the last match and only
            // that one is removed.
            for (int i = 0; i < filterItems.size(); i++)
            {
                FilterItemInfo filterItemInfo = filterItems.get(i);
                if (filterItemInfo.getPropName().equals(MROORDER_CLIC_FILTERS))
                {
                    filterItem = filterItemInfo;
                }

            }
            if (filterItem != null)
                {
                filterInfo.getFilterItems().remove(filterItem);
            }
        }
        // The project, status, type and task click items are removed when a project or task click
        // item is present.
        if (filterInfo.containProp(PROJECT_CLICK_FILTERS) || filterInfo.containProp(TASK_CLIC_FILTERS))
        {
            FilterItemInfo filterItem = null;
            FilterItemInfo statusfilterItem = null;
            FilterItemInfo restypefilterItem = null;
            FilterItemInfo taskfilterItem = null;
            for (int i = 0; i < filterItems.size(); i++)
            {
                FilterItemInfo filterItemInfo = filterItems.get(i);
                if (filterItemInfo.getPropName().equals(PROJECT_CLICK_FILTERS))
                {
                    filterItem = filterItemInfo;
                }

                if (filterItemInfo.getPropName().equals(RESTYPE_STATUTS_CLICK_FILTERS))
                {
                    statusfilterItem = filterItemInfo;
                }

                if (filterItemInfo.getPropName().equals(RESTYPE_CLICK_FILTERS))
                {
                    restypefilterItem = filterItemInfo;
                }
                if (filterItemInfo.getPropName().equals(TASK_CLIC_FILTERS))
                {
                    taskfilterItem = filterItemInfo;
                }

            }
            if (filterItem != null)
            {
                filterInfo.getFilterItems().remove(filterItem);
            }
            if (statusfilterItem != null)
            {
                filterInfo.getFilterItems().remove(statusfilterItem);
            }
            if (restypefilterItem != null)
            {
                filterInfo.getFilterItems().remove(restypefilterItem);
            }

            if (taskfilterItem != null)
            {
                filterInfo.getFilterItems().remove(taskfilterItem);
            }
        }

        return true;
    }


    /**
     * Resubmits the query of the given report list control. It stores a ReportTaskParam with the
     * list's plugin class, data source and the query parameters in the report cache, keyed by the
     * page id of the list's report model and the control key, then submits the task with the extra
     * value. afterQuery and entryRowDoubleClick both use this helper.
     */
    private void queryReportList(String reportListap, ReportQueryParam queryParam, Object extra) {
        //1,发起结果缓存查询
        IReportCache cache = ReportCacheManager.getInstance().getCache();
        ReportList srcRpt = getControl(reportListap);
        ReportListModel model = srcRpt.getReportModel();
        String pageId = model.getPageId();
        String ctrlId = reportListap;
        //2,保存报表队列信息
        ReportTaskParam tp=new ReportTaskParam();
        tp.setReportName("dataversion");
        tp.setPluginClassName(srcRpt.getReportPluginClassName());
        tp.setDataSource(srcRpt.getDataSource());
        tp.setQueryDataSource(srcRpt.getDataSourceId());
        tp.setOtherParam(queryParam);
        cache.setReportTaskParam(pageId,ctrlId,tp);
        srcRpt.submitTask(queryParam, extra);
    }

    @Override
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
        super.processRowData(gridPK, rowData, queryParam);
    }

    /**
     * After the main query, both summary lists are queried with the same parameters, so they
     * reflect the same filters as the detail list.
     */
    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        super.afterQuery(queryParam);
        queryReportList("reportlistapsum",queryParam,null);
        queryReportList("reportlistapequipsum",queryParam,null);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * 显示双击事件 点击检修工单 或者 项目任务 双击展示检修任务中的数据。
     * @param evt
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        //获取事件源 当前点击的单据体
        ReportList entryGrid = (ReportList)evt.getSource();
        String reportKey = entryGrid.getKey();
        // Selected rows come from the grid state; with no row selected the double-click does
        // nothing.
        int[] currRow = entryGrid.getEntryState().getSelectedRows();
        if (currRow == null || currRow.length == 0) {
            return;
        }
        IReportListModel reportModel = entryGrid.getReportModel();
        ReportQueryParam reportQueryParam = reportModel.getReportQueryParam();
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // 先移除上一次双击留下的过滤项，再按本次选中行重新添加
        List<FilterItemInfo> filterItems = filterInfo.getFilterItems();
        Iterator<FilterItemInfo> iterator = filterInfo.getFilterItems().iterator();
        while (iterator.hasNext()){
            FilterItemInfo next = iterator.next();
            if (next !=null && (StringUtils.equals(next.getPropName(), MROORDER_CLIC_FILTERS) ||
                    StringUtils.equals(next.getPropName(), PROJECT_CLICK_FILTERS) ||
                    StringUtils.equals(next.getPropName(),RESTYPE_STATUTS_CLICK_FILTERS ) ||
                    StringUtils.equals(next.getPropName(),RESTYPE_CLICK_FILTERS ) ||
                    StringUtils.equals(next.getPropName(), TASK_CLIC_FILTERS))){
                iterator.remove();
            }
        }

        // Each click item name is also cleared through its own getFilterItems list; a null list is
        // skipped.
        List<FilterItemInfo> mrofilterItems = filterInfo.getFilterItems(MROORDER_CLIC_FILTERS);
        if(mrofilterItems!=null){
            mrofilterItems.clear();
        }
        List<FilterItemInfo> projectfilterItems = filterInfo.getFilterItems(PROJECT_CLICK_FILTERS);
        if(projectfilterItems!=null){
            projectfilterItems.clear();
        }
        List<FilterItemInfo> statusfilterItems = filterInfo.getFilterItems(RESTYPE_STATUTS_CLICK_FILTERS);
        if(statusfilterItems!=null){
            statusfilterItems.clear();
        }
        List<FilterItemInfo> typefilterItems = filterInfo.getFilterItems(RESTYPE_CLICK_FILTERS);
        if(typefilterItems!=null){
            typefilterItems.clear();
        }
        List<FilterItemInfo> taskfilterItems = filterInfo.getFilterItems(TASK_CLIC_FILTERS);
        if(taskfilterItems!=null){
            taskfilterItems.clear();
        }
        //按检修工单双击表头 拼接检修工单双击事件查询过滤条件
        if (StringUtils.equals(reportKey, "reportlistapsum")) {
            // 根据维度 过滤合计方式：1 检修任务 其他 检修工单
            StringBuilder mroOrderBuild=new StringBuilder();
            // Each selected row adds its checkebillsum text followed by a full-width semicolon,
            // and its projecttasksum split on the same character. For rows holding WO1 and WO2 the
            // work order text becomes WO1；WO2； with a trailing separator, and a task sum of T1；T2
            // adds T1 and T2 to the list.
            List<String> taskList=new ArrayList<>();
            for (int i=0;i<currRow.length;i++)
            {
                DynamicObject rowData = reportModel.getRowData(currRow[i]);
                if(rowData!= null) {
                        String checkebillsum=rowData.getString("checkebillsum");
                        String taskSum = rowData.getString("projecttasksum");
                        if(StringUtils.isNotEmpty(checkebillsum)){
                            //就绪检修工单汇总
                            mroOrderBuild.append(checkebillsum).append("；");
                        }
                        if(StringUtils.isNotEmpty(taskSum)){
                            if(taskSum.contains("；")){
                                List<String> taskSplit = getTaskSplit(taskSum);
                                if(taskSplit!=null && !taskSplit.isEmpty()){
                                    taskList.addAll(taskSplit);
                                }
                            }else{
                                // A task sum without the full-width semicolon is added as one
                                // entry.
                                taskList.add(taskSum);
                            }
                        }
                }
            }
            if (filterItems != null) {
                //获取界面上的维度过滤条件
                String radioStr = filterInfo.getString(DIMENRADIOGROUP);
                //检修任务
                if(StringUtils.equals("1",radioStr)){
                    // With dimension "1" only the task list becomes a filter value, otherwise only
                    // the work order text; the other click item stays removed by the clearing
                    // above.
                    FilterItemInfo taskdoubleclick = filterInfo.getFilterItem(TASK_CLIC_FILTERS);
                    if(taskdoubleclick!=null){
                        taskdoubleclick.setValue(taskList);
                    }else{
                        filterInfo.addFilterItem(TASK_CLIC_FILTERS,taskList);
                    }
                }else{
                    FilterItemInfo checkbilldoubleclick = filterInfo.getFilterItem(MROORDER_CLIC_FILTERS);
                    if(checkbilldoubleclick!=null){
                        checkbilldoubleclick.setValue(mroOrderBuild.toString());
                    }else{
                        filterInfo.addFilterItem(MROORDER_CLIC_FILTERS, mroOrderBuild.toString());
                    }
                }
            }
        }else if (StringUtils.equals(reportKey, "reportlistapequipsum")) {
            // 收集选中行的项目
            DynamicObjectCollection projectDOC=new DynamicObjectCollection();
            // Each selected equipment summary row adds its equipprojectnumbersum project object;
            // rows without one are skipped, so the collection can end up empty.
            for (int i=0;i<currRow.length;i++)
            {
                DynamicObject rowData = reportModel.getRowData(currRow[i]);
                if(rowData!=null){
                    DynamicObject equipProjectSum = rowData.getDynamicObject("equipprojectnumbersum");
                    if(equipProjectSum!=null){
                        projectDOC.add(equipProjectSum);
                    }
                }
            }
            // The project click item is updated or added, then the fixed status and type items are
            // appended with addFilterItem; the removal at the start of this method clears those
            // left by the previous double-click.
            if (filterItems != null) {
                //项目双击过滤条件
                FilterItemInfo filterItem = filterInfo.getFilterItem(PROJECT_CLICK_FILTERS);
                if(filterItem!=null){
                    filterItem.setValue(projectDOC);
                }else{
                    filterInfo.addFilterItem(PROJECT_CLICK_FILTERS,projectDOC);
                }
                //添加就绪状态
                filterInfo.addFilterItem(RESTYPE_STATUTS_CLICK_FILTERS, "A");
                //添加设备类型
                filterInfo.addFilterItem(RESTYPE_CLICK_FILTERS, "1");
            }
        }

        //发送查询请求
        this.queryReportList("reportlistap",reportQueryParam, true);
    }

    /**
     * 切割； 提取 检修任务的明细编号 合计数据；
     * @param taskSum
     * @return
     */
    private List<String> getTaskSplit(String taskSum) {
        // Returns null for empty input; otherwise splits on the full-width semicolon and drops
        // empty pieces, so "T1；；T2" gives T1 and T2.
        if(StringUtils.isEmpty(taskSum)){
            return null;
        }
        List<String> result=new ArrayList<>(2);
        String split[] = taskSum.split("；");
        if (split!=null && split.length>0){
            for(int i=0;i<split.length;i++){
                if(StringUtils.isNotEmpty(split[i])){
                    result.add(split[i]);
                }
            }
        }
        return result;
    }
    /**
     * 设置基础资料类型过滤条件
     * @param beforeF7SelectEvent beforeF7SelectEvent
     * @see BasedataEdit
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Narrows the selector opened from the project or task filter; other properties pass
        // through unchanged. Projects are limited to the customers already chosen, and with no
        // customer chosen the project list is not filtered. Tasks need at least one chosen
        // project, otherwise the selector is cancelled with a tip.
        String key = beforeF7SelectEvent.getProperty().getName();
        IDataModel model = this.getModel();
        IReportView view = this.getView();
        ListShowParameter param = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<Long> projectList = null;

        switch (key)
        {
            case PROJECTFILTER:
                //判断客户过滤条件有无值
                Object customerfilter  = model.getValue(CUSTOMERFILTERS);
                if(customerfilter instanceof MulBasedataDynamicObjectCollection){
                    MulBasedataDynamicObjectCollection baseDataCutomers = (MulBasedataDynamicObjectCollection)customerfilter;
                    List<Object> pkList=new ArrayList<>(4);
                    //获取客户的主键数据
                    for(DynamicObject customer:baseDataCutomers){
                        // Each row of a multi-basedata collection holds the referenced record
                        // under fbasedataid; that record's primary key is what the customer
                        // condition compares against.
                        DynamicObject customerDO = customer.getDynamicObject("fbasedataid");
                        if(customerDO!=null && customerDO.getPkValue()!=null){
                            pkList.add(customerDO.getPkValue());
                        }
                    }
                    List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                    if(pkList!=null && !pkList.isEmpty()){
                        //按客户过滤项目
                        qFilters.add(new QFilter("customer","in",pkList));
                    }
                }
                break;
            case PROJECTTASKFILTER:
                projectList = getProjectQueryData(model);
                if (projectList == null || projectList.isEmpty())
                {
                    view.showTipNotification(ResManager.loadKDString("请先选择项目。", "ResreadyEditPlugin_5", "mmc-pom-formplugin"));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                    }else{
                    List<QFilter> qFilters = param.getListFilterParameter().getQFilters();
                    // Tasks are matched by their projectnum field against the chosen project ids.
                    qFilters.add(new QFilter("projectnum", "in", projectList));
                }
                break;

        }
    }

    /**
     * 获取已选项目的主键集合
     */
    private List<Long> getProjectQueryData(IDataModel model)
    {
        // Reads the id of the fbasedataid record in each row of the project field. Returns null
        // when the value is not a multi-basedata collection and an empty list when no row has a
        // referenced record; beforeClick and beforeF7Select treat both as no project chosen.
        Object projectfilter  = model.getValue(PROJECTFILTER);
        if(projectfilter instanceof MulBasedataDynamicObjectCollection){
            MulBasedataDynamicObjectCollection baseDataProjects = (MulBasedataDynamicObjectCollection)projectfilter;
            List<Long> pkList=new ArrayList<>(4);
            //获取项目的主键数据
            for(DynamicObject project:baseDataProjects){
                DynamicObject projectDO = project.getDynamicObject("fbasedataid");
                if(projectDO!=null && projectDO.getPkValue()!=null){
                    pkList.add(projectDO.getLong("id"));
                }
            }
            return pkList;
        }
        return null;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Keeps dependent filters consistent: a real change of customers clears the project
        // filter, and a real change of projects clears the work order text and the task filter,
        // each followed by updateView so the cleared field is redrawn. checkData decides whether
        // the selection really changed, so setting the same records again clears nothing.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        IReportView view = this.getView();
        IDataModel model = this.getModel();
        for (int i = 0; i < valueSet.length; i++) {
            Object newValue = valueSet[i].getNewValue();
            Object oldValue = valueSet[i].getOldValue();
            switch (propName){
                case CUSTOMERFILTERS:
                    boolean clearFlag = checkData(newValue,oldValue);
                    if(clearFlag){
                        //清空项目过滤
                        model.setValue(PROJECTFILTER,null);
                        //更新项目过滤
                        view.updateView(PROJECTFILTER);
                    }
                    break;
                case PROJECTFILTER:
                    boolean projectFlag = checkData(newValue,oldValue);
                    if(projectFlag){
                        //清空 工单 项目任务
                        model.setValue(MROORDERFILTER,null);
                        model.setValue(PROJECTTASKFILTER,null);
                        view.updateView(MROORDERFILTER);
                        view.updateView(PROJECTTASKFILTER);
                    }
                    break;
            }
        }
    }

    /**
     * 校验更新前后取值是否不同 不同则返回true
     * @param newValue
     * @param oldValue
     * @return
     */
    private boolean checkData(Object newValue, Object oldValue) {
        // Compares the id sets of both values and reports a change when their sizes differ or the
        // new set holds an id the old one lacks. Old {1,2} and new {2,3} have equal size but 3 is
        // missing, so the result is true. Old {1,2} and new {2,1} give false, since order is
        // ignored. A value that is not a multi-basedata collection counts as an empty set, so two
        // such values give false.
        boolean flag=false;
        Set<Long> newSet=getIDSet(newValue);
        Set<Long> oldSet=getIDSet(oldValue);
        if(newSet==null && oldSet ==null){
            return flag;
        }
        if(newSet!=null && oldSet!=null){
            //个数不一致 则直接返回
            if (newSet.size()!=oldSet.size()){
                flag=true;
                return flag;
            }
            Iterator<Long> iterator = newSet.iterator();
            while (iterator.hasNext()){
                Long next = iterator.next();
                if(!oldSet.contains(next)){
                    flag=true;
                    return flag;
                }
            }
        }else{
            flag=true;
        }
        return flag;
    }

    /**
     * 获取对象的主键id 集合，没有数据则返回空集合 ，不为空MulBasedataDynamicObjectCollection类型 则为有值
     * @return
     */
    public Set<Long> getIDSet(Object value){
        //记录基础资料的主键
        Set<Long> valueSet=new HashSet<>(4);
        // Collects the id of the fbasedataid record in each row of a multi-basedata collection;
        // rows without that record are skipped and repeated ids collapse into one. Any other
        // value, null included, yields an empty set rather than null.
        MulBasedataDynamicObjectCollection valueDOC=null;
        if (value instanceof  MulBasedataDynamicObjectCollection){
            valueDOC = (MulBasedataDynamicObjectCollection)value ;
            for(DynamicObject valueDO:valueDOC){
                DynamicObject baseData = valueDO.getDynamicObject("fbasedataid");
                if(baseData!=null){
                    long pk = baseData.getLong("id");
                    valueSet.add(pk);
                }
            }
        }
        return valueSet;
    }

}
