// Stand-in for the host platform's form view, as plug-ins call it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Only the defaulted overloads have bodies, and each of them forwards to a shorter overload.
 */
public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    String getPageId();

    String getEntityId();

    IFormView getParentView();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    void showForm(FormShowParameter parameter);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void addCustomControls(String... keys);

    kd.bos.form.control.Control getRootControl();

    void setFormTitle(kd.bos.dataentity.entity.LocaleString title);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    void download(String url);

    void openUrl(String url);

    void showTipNotification(String message, int millis);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    /** A success notification shown for the given milliseconds. */
    default void showSuccessNotification(String message, int millis) {
        // The duration is ignored in this stub, while the platform shows the notification for the
        // given milliseconds.
        showSuccessNotification(message);
    }

    /** A message with its detail. */
    default void showMessage(String message, String detail, kd.bos.form.MessageTypes type) {
        // This stub folds the detail into one text and drops the type, while the platform's box
        // shows the detail apart.
        showMessage(detail == null || detail.isEmpty() ? message : message + "\n" + detail);
    }

    void updateView(String... keys);

    void returnDataToParent(Object data);

    /** The data the form hands back to its caller when it closes (same as returnDataToParent). */
    default void setReturnData(Object data) {
        returnDataToParent(data);
    }

    /** A message box with the given buttons and no callback. */
    default void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, options, (ConfirmCallBackListener) null);
    }

    void close();

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener callBack);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener callBack, Map<Integer, String> btnNameMaps, String customVaule);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showOperationResult(OperationResult result);

    /** Shows the result of the operation with the given name. */
    default void showOperationResult(OperationResult result, String operationName) {
        // The operation name is ignored in this stub.
        showOperationResult(result);
    }

    void cacheFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    <T> T getService(Class<T> serviceClass);
}
