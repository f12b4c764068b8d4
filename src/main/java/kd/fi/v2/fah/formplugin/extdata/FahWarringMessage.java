/*
 * Backs a warning dialog whose btnviewquote button opens a modal list of the fah_ext_datamodel_rat
 * form, limited to the entry ids that the caller passed as a JSON array in the entryIds parameter.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;
import java.util.HashSet;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * 弹出的警告视图
 */
public class FahWarringMessage extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnviewquote");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btnviewquote".equals(key)) {
            String entryIdsString = (String) getView().getFormShowParameter().getCustomParam("entryIds");
            HashSet<Long> entryIds = (HashSet<Long>) SerializationUtils.fromJsonString(entryIdsString, HashSet.class);
            // 创建列表显示参数
            ListShowParameter parameters = new ListShowParameter();
            // 设置打开方式
            parameters.getOpenStyle().setShowType(ShowType.Modal);
            // 设置 fah_ext_datamodel_rat 页面标识
            parameters.setBillFormId("fah_ext_datamodel_rat");
            // Each id is added as a linked primary key, so the list shows only those records.
            for (Long id : entryIds) {
                parameters.addLinkQueryPkId(id);
            }
            getView().showForm(parameters);
        }
    }
}
