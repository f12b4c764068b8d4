/*
 * List plugin for account mapping types. Before export it rewrites each queried row into the
 * current structure: it copies the account table from the account field, turns the old
 * "bdinfoimport" text into a new factorimport row and clears the old field. The
 * "tbltemplateconnect" toolbar item opens the template connect view.
 */
package kd.fi.ai.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.ai.formplugin.service.TemplateConnectUtil;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 科目映射类型列表插件
 */
public class AccountMapTypeList extends AbstractListPlugin {


    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        super.afterQueryOfExport(e);
        //获取需要导出的单据数据
        DynamicObject[] queryVals = e.getQueryValues();
        for (DynamicObject queryVal : queryVals) {
            //获取真实分录数据，正式的数据结构
            DynamicObjectCollection entryEntity = queryVal.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection factorImportEntity = queryVal.getDynamicObjectCollection("factorimport");
            //迭代数据，将原来的数据结构填充到最新的数据结构
            for (DynamicObject entryRow : entryEntity) {
                //科目表
                DynamicObject accField = entryRow.getDynamicObject("accfield");
                if (accField != null) {
                    // Fills accfieldtable from the referenced account's account table; rows
                    // without an account are left as they are.
                    entryRow.set("accfieldtable", accField.getDynamicObject("accounttable"));
                }
                //兼容过期版本
                String bdInfoImport = entryRow.getString("bdinfoimport");
                if (!StringUtils.isEmpty(bdInfoImport)) {
                    //包含的字段列表数据
                    DynamicObject factorRow = factorImportEntity.addNew();

                    //按类型上定义的因子字段数量解析，每个因子含编码和值两个字段
                    int size = factorRow.getDynamicObjectType().getProperties().size() / 2;

                    // Expected form is "number:value" pairs separated by commas; "A:1,B" sets
                    // factornumber1=A, factorvalue1=1, factornumber2=B, and no second value.
                    String[] bdInfoImportRow = bdInfoImport.split(",");

                    // Pairs beyond the number of factor slots are dropped.
                    int count = Math.min(size, bdInfoImportRow.length);
                    for (int i = 0; i < count; i++) {
                        String[] factor = bdInfoImportRow[i].split(":");
                        factorRow.set("factornumber" + (i + 1), factor[0]);
                        //有值时填充
                        if (factor.length > 1) {
                            factorRow.set("factorvalue" + (i + 1), factor[1]);
                        }
                    }
                }
                // Cleared for every entry, so the export carries only the new structure.
                entryRow.set("bdinfoimport", null);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only this item key is handled; other toolbar items do nothing here.
        if ("tbltemplateconnect".equals(evt.getItemKey())) {
            TemplateConnectUtil templateUtil = new TemplateConnectUtil();
            templateUtil.showTemplateConnectEditView(this.getView(), this.getModel());
        }
    }


}
