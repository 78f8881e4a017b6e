/*
 * List plugin that opens the pom_mroswsbatch form through MROToolUtils.openForm after a "batchnew"
 * operation; the operation result is not checked first.
 */
package kd.mmc.pom.formplugin.mrocard;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.mmc.pom.common.mro.utils.MROToolUtils;

/**
 * 补卡单列表插件
 *
 */
public class MROSWSList extends AbstractListPlugin {
    /**
     * 批量新增 打开批量补卡界面
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if("batchnew".equals(e.getOperateKey())){
            MROToolUtils.openForm("pom_mroswsbatch", this.getView());
        }
    }
}
