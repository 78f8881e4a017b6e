/*
 * Drives the quick-entry form for a maintenance order. On new data it fills the creating org and
 * default material, quantity and units. It narrows the transaction type, project and work zone
 * pickers according to each other's current values. Changing the project or customer clears ATA,
 * and a new project can copy its work content into the card title. An entered ATA is validated
 * against the project, its device and customer and the atatype value, then replaced or cleared.
 * Clicking controlno opens a modal list of enabled business-control records, and the closed
 * callback writes the chosen number back.
 */
package kd.mmc.pom.formplugin.mroorder;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.wordcard.consts.FileCodeEntity;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.pom.business.mroorder.DocTypeParamHelper;
import kd.mmc.pom.common.service.GetMROMaterialMFTInfo;

/**
 * 快速录入维修订单
 */
public class MROOrderBatchEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

	private final static  Log logger = LogFactory.getLog(MROOrderBatchEdit.class);
	/**
	 * Shared field key used by clearATA, checkATA and the propertyChanged switch, so all three act
	 * on the same field.
	 */
	private static final String ATA = "ata";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit transactiontype = this.getView().getControl("transactiontype");
		transactiontype.addBeforeF7SelectListener(this);
		BasedataEdit project = this.getView().getControl("project");
		project.addBeforeF7SelectListener(this);
		// The zone control may be absent from the layout, so it is null-checked here and wherever
		// else it is used; transactiontype and project are assumed present.
		BasedataEdit zone = this.getView().getControl("zone");
		if (zone != null) {
			zone.addBeforeF7SelectListener(this);
		}
		// 为按钮添加点击事件
        this.addClickListeners("controlno");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The creating org defaults to the org of the current request context.
		long orgId = RequestContext.get().getOrgId();
		this.getModel().setItemValueByID("createorg", orgId);
		// 初始化生产物料，数量
		this.setDefaultMaterial();
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		Control con = (Control) e.getSource();
		String source = con.getKey();
		ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
		// Each case appends to the picker's existing QFilters, so these conditions combine with
		// whatever filters the list already carries.
		switch (source) {
		case "zone":
			// 工作区域
			QFilter zoneFilter = this.getZoneFilter();
			listShowParameter.getListFilterParameter().getQFilters().add(zoneFilter);
			break;
		case "transactiontype":
			// 交易类型
			DynamicObject project = (DynamicObject) this.getModel().getValue("project");
			// With no project chosen, no filter is added and every transaction type can be picked.
			if (project != null) {
				// DUMMYJOB_S and SPECJOB_S are allowed for any chosen project. Example: autojob
				// true and nrccontrol false gives DUMMYJOB_S, SPECJOB_S, BASICJOB_S, INNERJOB_S
				// and PANELJOB_S, while nrccontrol true adds NRCJOB_S in either branch.
				Set<String> typeSet = new HashSet<String>(8);
				typeSet.add("DUMMYJOB_S");
				typeSet.add("SPECJOB_S");
				boolean nrccontrol = project.getBoolean("nrccontrol");
				boolean autojob = project.getBoolean("autojob");
				if (autojob) {
					// 自动归集
					typeSet.add("BASICJOB_S");
					typeSet.add("INNERJOB_S");
					typeSet.add("PANELJOB_S");
					if (nrccontrol) {
						typeSet.add("NRCJOB_S");
					}
				} else {
					if (nrccontrol) {
						typeSet.add("NRCJOB_S");
					}
				}

				QFilter qfilter = new QFilter("mroordertype", "in", typeSet);
				listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
			}

			break;
		case "project":

			// 项目
			DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
			if (transactiontype != null) {
				// The model value is reloaded through the transaction type cache by primary key so
				// that mroordertype can be read.
				long transId = (Long) transactiontype.getPkValue();
				transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
				String mroordertype = transactiontype.getString("mroordertype");
				List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
				// Mirrors the transactiontype filter: NRCJOB_S needs a project with nrccontrol,
				// and BASICJOB_S, INNERJOB_S and PANELJOB_S need autojob. Other types leave the
				// project list unfiltered.
				if ("NRCJOB_S".equals(mroordertype)) {
					// 内部能力转化卡
					qFilters.add(new QFilter("nrccontrol", "=", Boolean.TRUE));
				} else {
					if ("BASICJOB_S".equals(mroordertype) || "INNERJOB_S".equals(mroordertype)
							|| "PANELJOB_S".equals(mroordertype)) {
						// 自动归集卡要求项目自动归集
						qFilters.add(new QFilter("autojob", "=", Boolean.TRUE));
					}
				}

			}
			break;
		default:
			break;
		}
	}

	/**
	 * 设置默认值 生产物料、数量
	 */
	private void setDefaultMaterial() {
		// 读取公共参数-生产物料
		DynamicObject materialmftinfo = GetMROMaterialMFTInfo.readParam();
		// If no production material parameter is configured, material, units and quantities stay
		// empty.
		if (materialmftinfo != null) {
			this.getModel().setValue("material", materialmftinfo);
			this.getModel().setValue("unit", materialmftinfo.getDynamicObject("mftunit"));
			// Quantity and base quantity both start at 1. The unit comes from the material's
			// mftunit and the base unit from its masterid.baseunit.
			this.getModel().setValue("qty", 1L);
			this.getModel().setValue("baseunit", materialmftinfo.getDynamicObject("masterid.baseunit"));
			this.getModel().setValue("baseqty", 1L);
		}

	}

    /**
     * 视图控件click事件
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Object srcObj = e.getSource();
 
        // A source that is not a Control yields a null key, which never matches controlno.
        Control srcC = (srcObj instanceof Control) ? (Control)srcObj : null;
        String srcKey = srcC == null ? null : srcC.getKey();
 
        //单击“控制编码”的处理
        
        if ("controlno".equalsIgnoreCase(srcKey)) {
             
            //列表打开
            ListShowParameter formShowParameter = ShowFormHelper.createShowListForm("mpdm_businesscontrol", false, 2);
            OpenStyle openStyle = formShowParameter.getOpenStyle();
            openStyle.setShowType(ShowType.Modal);
             
            //设置过滤条件，只显示启用的数据
            ListShowParameter listShowPrams = (formShowParameter instanceof ListShowParameter) ? formShowParameter : null;
            if (listShowPrams == null) {
                return;
            }
             
            ListFilterParameter listParams = listShowPrams.getListFilterParameter();
            listParams.getQFilters().add(new QFilter("enable","=","1"));
            
             
            // The action id is the clicked key, controlno, and closedCallBack matches on it to
            // know which dialog returned.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, srcKey));
            this.getView().showForm(formShowParameter);
        }
         
    }
    
	/**
	 * 清空ATA
	 */
	private void clearATA() {
		// The empty string is skipped by checkATA's early return, so a change event raised by this
		// clear does not trigger validation.
		this.getModel().setValue(ATA, "");
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {

		super.propertyChanged(e);
		String colName = e.getProperty().getName();

		ChangeData[] changeSet = e.getChangeSet();
		switch (colName) {
		case "project":
			// 项目
			this.clearATA();
			// Only the first ChangeData entry is read for these header fields.
			Object newValue = changeSet[0].getNewValue();
			DynamicObject project = (DynamicObject) newValue;
			if (project != null) {
				String workcontent = project.getString("workcontent");
				// A null or empty work content leaves the existing card title as it is.
				if (workcontent != null && !workcontent.isEmpty()) {
					this.getModel().setValue("cardtitle", workcontent);
				}
			}
			break;
		case "customer":
			// 客户
			this.clearATA();
			break;

		case ATA:
			this.checkATA(changeSet);
			break;
		case "transactiontype":
			// 交易类型
			this.propChangeTransactionType(changeSet);
			break;
		default:
			break;
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {

		  super.closedCallBack(e);
		  Object retDataObj = e.getReturnData();
		  String actID = e.getActionId();
		  // A dialog closed without a selection returns null and changes nothing.
		  if(e.getReturnData() == null) {
		        return;
		  }
		  if ("controlno".equalsIgnoreCase(actID)) {
			  ListSelectedRowCollection rows = (ListSelectedRowCollection)retDataObj;
			  if (rows == null || rows.isEmpty()) {
				 	return;
			  }
			  // When several rows come back, only the first row's number is written.
			  this.getModel().setValue("controlno", rows.get(0).getNumber());
		  }
	  }

	/**
	 * 检查ATA
	 * 
	 * @param changeSet
	 */
	private void checkATA(ChangeData[] changeSet) {
		Object newValue = changeSet[0].getNewValue();
		// Null or empty input is not validated, so clearing ATA never raises a tip.
		if (newValue == null || "".equals(newValue)) {
			return;
		}
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		DynamicObject docType = (DynamicObject) this.getModel().getValue("atatype");
		DynamicObject materielmtc = null;
		DynamicObject customer = null;

		// Without a project, the customer and device passed to validation are both null.
		if (project != null) {
			customer = project.getDynamicObject("customer");
			materielmtc = project.getDynamicObject("devices");
		}

		FileCodeEntity fileCode = DocTypeParamHelper.validFileCode((String) newValue, project, materielmtc, docType,
				customer, "pom_mroorder");

		if (!fileCode.isAllowed()) {
			String errMsg = fileCode.getErrMsg();
			this.getView().showTipNotification(errMsg);
			// A rejected code is shown as a tip and the field is set to null. An accepted one is
			// overwritten with the helper's return message.
			this.getModel().setValue(ATA, null);
		} else {
			this.getModel().setValue(ATA, fileCode.getReturnMsg());
		}

	}

	private void propChangeTransactionType(ChangeData[] changeSet) {
		Object newValue = changeSet[0].getNewValue();
		DynamicObject transactiontype = (DynamicObject) newValue;
		// Clearing the transaction type leaves both must-input flags as they were.
		if (transactiontype != null) {
			long transId = (Long) transactiontype.getPkValue();
			transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
			String mroordertype = transactiontype.getString("mroordertype");
			BasedataEdit workstage = this.getView().getControl("workstage");
			BasedataProp property = (BasedataProp) workstage.getProperty();
			// 必录标记
			if ("DUMMYJOB_S".equals(mroordertype) || "NRCJOB_S".equals(mroordertype)
					|| "BASICJOB_S".equals(mroordertype)) {
				workstage.setMustInput(Boolean.TRUE);
				property.setMustInput(Boolean.TRUE);
			} else {
				workstage.setMustInput(Boolean.FALSE);
				property.setMustInput(Boolean.FALSE);
			}

			// 根据交易类型 设置工作区域的必录字段
			BasedataEdit zone = this.getView().getControl("zone");
			if (zone != null) {
				if ("NRCJOB_S".equals(mroordertype) 
						|| "BASICJOB_S".equals(mroordertype)) {
					zone.setMustInput(Boolean.TRUE);
					BasedataProp zoneproperty = (BasedataProp) zone.getProperty();
					zoneproperty.setMustInput(Boolean.TRUE);
				} else {
					zone.setMustInput(Boolean.FALSE);
					BasedataProp zoneproperty = (BasedataProp) zone.getProperty();
					zoneproperty.setMustInput(Boolean.FALSE);
				}
			}

		}

	}

	/**
	 * Builds the zone picker filter: status C and enabled, plus a materialtype match. Without a
	 * project only the first two conditions apply. With a project, materialtype defaults to 0 and
	 * is replaced only when the device's maintenance equipment model resolves a modelmpdone id
	 * through the mpdm service.
	 */
	private QFilter getZoneFilter() {
		QFilter baseFilter = new QFilter("status", "=", "C");
		baseFilter.and(new QFilter("enable","=","1"));
		// 工作卡已维修设备的一阶物料小类做过滤
		DynamicObject project = (DynamicObject) this.getModel().getValue("project");
		if (project == null) {
			return baseFilter;
		}
		DynamicObject materialMTC = project.getDynamicObject("devices");

		QFilter filterL1MPD = new QFilter("materialtype", "=", 0L);
		if (materialMTC != null) {
			materialMTC = BusinessDataServiceHelper.loadSingleFromCache(materialMTC.getPkValue(),
					"mpdm_materialmtcinfo", "maintenequipmodel");
			DynamicObject mratypeL3 = materialMTC.getDynamicObject("maintenequipmodel");
			if (mratypeL3 != null) {
				try {
					@SuppressWarnings("unchecked")
					Map<String, Long> typeResult = (Map<String, Long>) DispatchServiceHelper.invokeBizService("bd",
							"mpdm", "IMrTypeConfigModelService", "getParentTypeById",
							mratypeL3.getPkValue());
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
		baseFilter.and(filterL1MPD);
		return baseFilter;
	}

}
