/*
 * Keeps the new external data model parameter switched on for new clients, as reported by
 * ParamUtils.isNewClient. On a new form, usenewextdatamodel is disabled for such clients. An edit
 * to it is forced back to true, with an error notice.
 */
package kd.fi.v2.fah.formplugin.appparam;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.v2.fah.utils.ParamUtils;

/**
 * 系统参数设置界面插件
 */
public class FahAppParamPlugin extends AbstractFormPlugin {

    /**
     * Cleared on the first change to usenewextdatamodel and never set back, so checkClientType
     * acts only once per plugin instance. Clearing it before setValue also stops the change that
     * setValue raises from re-entering the check through propertyChanged.
     */
    private boolean userChange = true;

    @Override
    public void afterCreateNewData(EventObject e) {
        ParamUtils.checkUpgradeInit();
        // 检查客户是否无法停用新数据模型
        boolean isNewClient = ParamUtils.isNewClient();
        if (isNewClient) {
            getView().setEnable(Boolean.FALSE, "usenewextdatamodel");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "usenewextdatamodel":
                this.checkClientType();
                break;
            default:
                break;
        }
    }

    /**
     * 检查新客户，无法选否
     */
    private void checkClientType() {
        if (this.userChange) {
            userChange = false;
            boolean isNewClient = ParamUtils.isNewClient();
            if (isNewClient) {
                getModel().setValue("usenewextdatamodel", Boolean.TRUE);
                this.getView().showErrorNotification(ResManager.loadKDString("不允许修改系统参数“启用新外部数据模型”",
                        "FahAppParamPlugin_0", "fi-ai-formplugin"));
            }
        }
    }
}
