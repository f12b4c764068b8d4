/*
 * Holds the identity of a form generated from a data model: its number, its app, and the model it
 * is built from.
 */
package kd.fi.v2.fah.formbuilder;

import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

/**
 * 由数据模型生成的外部数据表单：表单标识、所属应用和模型
 */
public class DynamicFormConfig {
    /**
     * The form number, which DynamicFormConfigBuilder sets to either the published entity or a
     * preview name.
     */
    private String formNumber;
    private String appId;
    private DataModelCfg dataModel;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public DataModelCfg getDataModel() {
        return dataModel;
    }

    public void setDataModel(DataModelCfg dataModel) {
        this.dataModel = dataModel;
    }
}
