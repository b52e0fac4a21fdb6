/*
 * Stand-in for the host platform (kd.bos): a form on the screen: its model, controls, page cache and what it shows. The host's
 * kd.bos.host.FormView records what would be drawn.
 */
package kd.bos.form;

import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;

public interface IFormView {

    IDataModel getModel();

    <T extends kd.bos.form.control.Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    void showTipNotification(String message);

    void showTipNotification(String message, int duration);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showSuccessNotification(String message, int duration);

    void showMessage(String message);

    void showMessage(String message, String detail, MessageTypes type);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                     Map<Integer, String> buttonNames);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setStatus(OperationStatus status);

    void updateView();

    void updateView(String key);

    void close();

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    void addClientCallBack(String name, int milliseconds);

    void openUrl(String url);

    void showLoading(kd.bos.dataentity.entity.LocaleString text);

    void hideLoading();

    /** Sends the actions of the view (a form shown on it) to the client. */
    void sendFormAction(IFormView view);

    /** Enables or disables the fields on one row of their entry. */
    void setEnable(Boolean enable, int row, String... keys);

    /** A confirm box that gives the custom value back with the answer. */
    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener,
                     Map<Integer, String> buttonNames, String customValue);

    void addClientCallBack(String name);

    void updateView(String key, int row);
}
