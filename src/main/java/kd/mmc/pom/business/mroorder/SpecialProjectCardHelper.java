/*
 * Opens a work order's special collection card in a new main tab. If a card whose mroorder field
 * points to the order exists it is opened; otherwise a new card is opened with the order id in the
 * custom parameter mroorder. An unsaved order only gets a tip.
 */
package kd.mmc.pom.business.mroorder;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 专项归集卡（维修内容归集卡、保障内容归集卡）
 */
public class SpecialProjectCardHelper {

    /**
     * 打开工单的归集卡；没有时打开绑定该工单的新卡（自定义参数 mroorder 为工单 id）
     */
    public static void showSpecilCard(IFormView view, Object pkId, String formId) {
        // Only a null id or a Long 0 counts as unsaved here.
        if (pkId == null || Long.valueOf(0L).equals(pkId)) {
            view.showTipNotification(ResManager.loadKDString("请先保存工单。", "SpecialProjectCardHelper_0", "mmc-pom-business"));
            return;
        }
        // Only the id is loaded, since the card's primary key is all that is needed to open it.
        DynamicObject card = BusinessDataServiceHelper.loadSingle(formId, "id", new QFilter("mroorder", "=", pkId).toArray());
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (card != null) {
            parameter.setPkId(card.getPkValue());
        } else {
            // With no pk set the form opens a new card, which receives the order id through this
            // parameter.
            parameter.setCustomParam("mroorder", pkId);
        }
        view.showForm(parameter);
    }
}
