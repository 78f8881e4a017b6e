/*
 * Adjusts the maintenance order list. Before a copy on pom_mroorder it passes the selected order
 * ids to MROOrderUtils.checkCopyData. When opened from pom_mroorder_scan it hides the issuborder
 * common filter. After a successful partcard or supportcard operation it opens the matching
 * special card. It restricts listed orders to order types flagged isshowlist.
 */
package kd.mmc.pom.formplugin.mroorder;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.pom.business.mroorder.SpecialProjectCardHelper;
import kd.mmc.pom.common.mro.utils.MROOrderUtils;

public class MROOrderList extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate) args.getSource();
		String operateKey = source.getOperateKey();
		String entityId = source.getEntityId();
		// 维修订单 参数表单复制按钮
		if ("copy".equals(operateKey)) {
			if ("pom_mroorder".equals(entityId)) {
				// Selected primary keys are gathered into a set, so a row selected twice is
				// checked once.
				Set<Long> ids = new HashSet<>();
				ListSelectedRowCollection listSelectedData = args.getListSelectedData();
				for (ListSelectedRow listSelectedRow : listSelectedData) {
					Long keyValue = (Long) listSelectedRow.getPrimaryKeyValue();
					ids.add(keyValue);
				}
				MROOrderUtils.checkCopyData(this.getView(), args, ids);
			}
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {

		super.filterContainerInit(args);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String parentFormId = formShowParameter.getParentFormId();
		if (StringUtils.equals(parentFormId, "pom_mroorder_scan")) {
			// 列表来源于扫描订单，不显示过滤条件是否子订单
			List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
			for (FilterColumn commonFilterColumn : commonFilterColumns) {
				String fieldName = commonFilterColumn.getFieldName();
				if ("issuborder".equals(fieldName)) {
					// The break right after removal matters: continuing a for-each over the list
					// after removing an element would typically throw
					// ConcurrentModificationException.
					commonFilterColumns.remove(commonFilterColumn);
					break;
				}
			}
		}

	}

	public void afterDoOperation(AfterDoOperationEventArgs e) {

		super.afterDoOperation(e);
		OperationResult operationResult = e.getOperationResult();
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		// Selected keys are read before the success check. Only the first selected order's card is
		// opened.
		Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
		if (operationResult != null && operationResult.isSuccess()) {
			switch (e.getOperateKey()) {
			case "partcard":
				// 打开维修内容归集卡
				SpecialProjectCardHelper.showSpecilCard(this.getView(), primaryKeyValues[0], "pom_mropartcard");
				break;
			case "supportcard":
				// 打开保障内容归集卡
				SpecialProjectCardHelper.showSpecilCard(this.getView(), primaryKeyValues[0], "pom_mrosupportcrad");
				break;
			default:
				break;
			}
		}

	}

	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		QFilter filter = new QFilter("isshowlist", "=", "1");
		// 维修订单只显示符合要求的类型
		Map<Object, DynamicObject> typeids = BusinessDataServiceHelper.loadFromCache("fmm_mroordertype", "id", filter.toArray());
		Set<Long> ids = new HashSet<Long>(8);
		for (Map.Entry<Object, DynamicObject> entry : typeids.entrySet()) {
			ids.add(Long.valueOf(entry.getKey().toString()));
		}
		// When no type is flagged, no filter is added and the list shows orders of every type.
		if (!ids.isEmpty()) {
			QFilter orderFilter = new QFilter("mroordertypeid", "in", ids);
			e.addCustomQFilter(orderFilter);
		}

	}

}
