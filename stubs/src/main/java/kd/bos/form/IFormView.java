// Stand-in for the host platform's form view contract.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    void close();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void showErrorNotification(String msg);

    void showTipNotification(String msg);

    void showForm(FormShowParameter parameter);

    void showSuccessNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType, ConfirmCallBackListener listener);

    void updateView();

    void showMessage(String msg);

    void showMessage(String msg, String msgDetail, MessageTypes type);
    void setEnable(Boolean enable, int rowIndex, String... keys);
    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void updateView(String key);

    void updateView(String key, int rowIndex);
}
