/*
 * Rewrites exported data-map rows so base-data mappings appear in the basedataimport entries
 * instead of entryentity. This applies to each exported row that has a destination base-data type
 * and mapping entries. Every entry's bdinfoimport text is split into source number/value pairs in
 * a new import row, and the mapped target record's number is added. The mapping entries are then
 * cleared. A toolbar item also opens the template connect view.
 */
package kd.fi.ai.formplugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.formplugin.service.TemplateConnectUtil;

public class DataMapListExport extends AbstractListPlugin {

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e){
        super.afterQueryOfExport(e);
        dealWithExportData(e.getQueryValues());
    }

    public void dealWithExportData(DynamicObject[] queryVals) {
        // Created once for the whole export, so ids gathered from earlier rows stay in the set and
        // are loaded again for later rows.
        Set<Long> destMapingSet = new HashSet<>(16);
        for(DynamicObject queryVal:queryVals){
            DynamicObjectCollection dyns = queryVal.getDynamicObjectCollection("entryentity");
            // 有基础资料映射需要单独处理
            if (dyns.isEmpty() || null == queryVal.getDynamicObject("destbasedata")) {
                continue;
            }
            // 查询基础资料主体
            for (DynamicObject entryentity : dyns) {
                destMapingSet.add(entryentity.getLong("destdatamapping_id"));
            }
            // 基础资料引入
            DynamicObjectCollection baseimportEntity = queryVal.getDynamicObjectCollection("basedataimport");
            String destnumber = queryVal.getDynamicObject("destbasedata").getString("number");
            // 目标基础资料
            Map<Object, DynamicObject> destResults = getDynamicObjects(destnumber, destMapingSet);
            for (DynamicObject entryRow : dyns) {
                // 从"基础资料抽取"获取到的值映射即为基础资料编码
                String bdInfoImport = entryRow.getString("bdinfoimport");
                if (StringUtils.isNotEmpty(bdInfoImport)) {
                    DynamicObject importRow = baseimportEntity.addNew();
                    // Half the import row's property count caps how many source pairs are written;
                    // for example, 10 properties allow at most 5 pairs.
                    int size = importRow.getDynamicObjectType().getProperties().size() / 2;
                    // Text such as A:1,B:2 gives sourcenumber0=A, sourcevalue0=1, sourcenumber1=B,
                    // sourcevalue1=2; a piece without a colon sets only its number.
                    String[] bdInfoImportRow = bdInfoImport.split(",");
                    int count = Math.min(size, bdInfoImportRow.length);
                    for (int i = 0; i < count; i++) {
                        String[] factor = bdInfoImportRow[i].split(":");
                        importRow.set("sourcenumber" + i, factor[0]);
                        if (factor.length > 1) {
                            importRow.set("sourcevalue" + i, factor[1]);
                        }
                    }
                    importRow.set("destdatanumber0", destnumber);
                    // The lookup key is the entry's mapping id; when no record of the destination
                    // type was loaded for it, destdatavalue0 stays unset.
                    DynamicObject dynamicObject = destResults.get(entryRow.get("destdatamapping_id"));
                    // 存的number
                    if(null != dynamicObject){
                       importRow.set("destdatavalue0", dynamicObject.get("number"));
                    }
                }
            }
            // 清除分录的基础资料映射值
            dyns.clear();
        }
    }

    // 从基础资料主体查询编码和名称
    private Map<Object, DynamicObject> getDynamicObjects(String destnumber, Set<Long> set){
        // destnumber names the entity to load, and the returned map is keyed by primary key.
        Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(set.toArray(new Object[0]), destnumber);
        return dynMap;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("tbltemplateconnect".equals(evt.getItemKey())) {
            final TemplateConnectUtil templateUtil = new TemplateConnectUtil();
            templateUtil.showTemplateConnectEditView(getView(), this.getModel());
        }
    }
}
