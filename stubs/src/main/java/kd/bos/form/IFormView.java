// Stand-in for the host platform's form view, as plug-ins call it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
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
}
