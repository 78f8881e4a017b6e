/*
 * Runs a dialog for assisted handover in which the user picks who takes the item, then hands that
 * choice back to the opening form. Before binding, it caches the caller's trade value in the page
 * cache and presets the certifier and pick date. When the picker lookup opens, that cached trade
 * value limits the user ids it lists, so binding must come first. Pressing OK checks permission in
 * the current organization, requires a picker, then returns certifier, picker and date as a map
 * and closes the dialog.
 */
package kd.mmc.pom.formplugin.mrocard;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pom.common.mro.utils.CoordinationTradeUpdateStatus;

public class CoordinationHelpJoinApplyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener{


	/**
	 * 注册确定按钮点击事件及取走者F7选择事件
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// The OK button key must be registered here, or click never sees it.
		this.addClickListeners("btnok");

		BasedataEdit picker = this.getView().getControl("picker");
		// The listener is added only when the form has a picker control, so a layout without one
		// does not fail here.
		if(picker != null) {
			picker.addBeforeF7SelectListener(this);
		}

	}



	/**
	 * 属性值变化事件
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		e.getProperty().getName();

	}

	/**
	 * 确定按钮：校验权限及取走者后，将所填值返回父页面并关闭
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		Control con = (Control)evt.getSource();
		String key = con.getKey();
		if("btnok".equals(key)){
			String appNumber = this.getView().getFormShowParameter().getAppId();
			long orgId = RequestContext.get().getOrgId();
			// Checks the current user in the organization dimension for the current org and the
			// dialog's app; 0 is handled as no permission.
			int checkPermissionResult = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "DIM_ORG", orgId, appNumber, "pom_coordination", "47150e89000000ac");
			if(checkPermissionResult == 0){
				String operateName = ResManager.loadKDString("协助交接", "CoordinationHelpJoinApplyPlugin_1", "mmc-pom-formplugin");
				this.getView().showTipNotification(String.format(ResManager.loadKDString("该用户在当前业务组织下没有%s权限。", "CoordinationHelpJoinApplyPlugin_2", "mmc-pom-formplugin"),operateName));
				// Returning early keeps the dialog open and skips super.click, so the parent gets
				// no data.
				return;
			}

			//获取表单字段值
			DynamicObject picker = (DynamicObject) this.getModel().getValue("picker");
			// Picker is the only required field; certifier and pick date may be null and are
			// returned unchanged.
			if(picker == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("取走者不能为空。", "CoordinationHelpJoinApplyPlugin_0", "mmc-pom-formplugin"));
				return;
			}
			DynamicObject certifier = (DynamicObject) this.getModel().getValue("certifier");
			Date pickdate = (Date)this.getModel().getValue("pickdate");

			Map<String, Object> hashMap = new HashMap<>();
			hashMap.put("certifier", certifier);
			hashMap.put("picker", picker);
			hashMap.put("pickdate", pickdate);
			// The parent reads the map by the keys certifier, picker and pickdate, so these names
			// must match on both sides.
			this.getView().returnDataToParent(hashMap);
			this.getView().close();
		}

		super.click(evt);
	}

	/**
	 * 数据绑定前事件
	 * @param e
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		//获取初始值
		FormShowParameter lsp = this.getView().getFormShowParameter();
		if(lsp == null) {
			return;
		}
		//获取代码接口调用，传过来的值
		if (lsp.getCustomParam("apply") != null) {
			String apply = lsp.getCustomParam("apply");
			String applytrade = lsp.getCustomParam("applytrade");
			//缓存传入的值
			this.getView().getPageCache().put("applyid",apply);
			// Cached so that beforeF7Select, which runs in a later event, can read the trade value
			// back.
			this.getView().getPageCache().put("applytrade",applytrade);
			//设置默认申请人
			this.getModel().setValue("certifier",lsp.getCustomParam("userid"));
			this.getModel().setValue("pickdate",lsp.getCustomParam("curdate"));

		}

	}


	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		Control con = (Control)event.getSource();
		String source = con.getKey();
		if("picker".equals(source)){//通用组件范围控制
			String applytrade = this.getView().getPageCache().get("applytrade");
			// The helper maps the cached trade value to the user ids the lookup may show; if
			// nothing was cached, it receives null.
			Set<Long> userSet = CoordinationTradeUpdateStatus.getShowParameterUser(applytrade);
			ListShowParameter listShowParameter = (ListShowParameter)event.getFormShowParameter();
			// Adds an id-in filter to the lookup list, so only users in that set can be chosen as
			// picker.
			listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",userSet));
		}

	}


}
