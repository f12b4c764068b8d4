// Stand-in for the host platform's form view, as plug-ins call it.
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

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

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void updateView(String... keys);

    void returnDataToParent(Object data);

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

    void cacheFormShowParameter();

    IFormView getViewNoPlugin(String pageId);
}
