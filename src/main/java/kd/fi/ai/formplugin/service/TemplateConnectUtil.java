/*
 * Opens the ai_templateconnect form in a new main tab for the rows selected in the list control
 * "billlistap". It passes their primary keys and the list's entity type id as custom parameters.
 * It stops with a tip when nothing is selected, or when any selected key is shorter than ten
 * characters.
 */
package kd.fi.ai.formplugin.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.BillList;
import kd.bos.mvc.list.AbstractListView;

public class TemplateConnectUtil {

    public static final String TEMPLATE_CONNECT = "tbltemplateconnect";
    public static final String AI_TEMPLATECONNECT = "ai_templateconnect";

    /**
     * 进入模版引用单据表单操作列表界面中的编辑引用和引用模版 操作
     */
    public void showTemplateConnectEditView(IFormView view, IDataModel model) {
        BillList billList = (BillList) view.getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (null == rows || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "TemplateConnectUtil_2",
                "fi-ai-formplugin", new Object[0]));
            return;
        }

        List<String> ids = new ArrayList<>(rows.size());
        // Keys are turned into strings so their length can be checked and they can be passed as
        // the "ids" parameter.
        rows.forEach(row -> ids.add(String.valueOf((Object) row.getPrimaryKeyValue())));
        for (String strId : ids) {
            // One short key cancels the whole operation, even if others pass. Example: key "100"
            // has length 3 and is rejected as preset data.
            if (strId.length() < 10) {
                view.showTipNotification(ResManager.loadKDString("预置数据不允许查看模板引用。", "TemplateConnectUtil_01",
                    "fi-ai-formplugin", new Object[0]));
                return;
            }
        }

        String entityNumber = getEntityNumber(view);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(AI_TEMPLATECONNECT);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        // Setting the parent page id links the new tab to this list page.
        showParameter.setParentPageId(view.getPageId());
        showParameter.setCustomParam("ids", ids);
        showParameter.setCustomParam("entitynumber", entityNumber);
        view.showForm(showParameter);
    }

    /**
     * 获取列表界面的实体标识
     * @param view
     * @return
     */
    private String getEntityNumber(IFormView view) {
        // The view must be an AbstractListView. Its bill form id is mapped through the form config
        // to the entity type id.
        String entity = ((AbstractListView) view).getBillFormId();
        entity = FormMetadataCache.getFormConfig(entity).getEntityTypeId();
        return entity;
    }
}
