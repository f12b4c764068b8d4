/*
 * Loads a data model by id and turns it into a form configuration, choosing the published entity
 * number or a preview number.
 */
package kd.fi.v2.fah.formbuilder.builder;

import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;
import kd.fi.v2.fah.formbuilder.DynamicFormConfig;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;

/**
 * 按数据模型生成表单配置
 */
public class DynamicFormConfigBuilder {

    /** 预览表单标识的前缀 */
    private static final String PREVIEW_PREFIX = "fah_et_";

    /**
     * 模型的表单配置，模型不存在时为null；发布时为模型的数据实体，否则为预览表单（fah_et_ 加模型编码）
     */
    public static DynamicFormConfig createDynamicFormConfig(Long modelId, String appId, boolean isPublish, boolean isUpgrade) {
        // Only the model part of the loaded pair is used.
        DataModelCfg model = DataModelDaoImpl.loadFromDBById(modelId).getKey();
        // A model whose id is null is treated as not found.
        if (model.getId() == null) {
            return null;
        }
        DynamicFormConfig config = new DynamicFormConfig();
        // For example, a model numbered "m01" gets "fah_et_m01" as its preview form number.
        config.setFormNumber(isPublish ? DataModelDaoImpl.getMetaEntityNumber(model.getNumber()) : PREVIEW_PREFIX + model.getNumber());
        config.setAppId(appId);
        config.setDataModel(model);
        return config;
    }
}
