/*
 * Filters the import log list by the "sourcetype" and "datatypeid" custom params that the opening
 * form supplies, for example the value set list's view-log button. Each param adds a filter only
 * when it is present and non-empty. The filters are set before data binding, so the grid loads
 * already filtered.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * @Description : 导入日志列表
 */

public class FahFlexImportLogList extends AbstractListPlugin {


    @Override
    public void beforeBindData(EventObject e) {
        super.registerListener(e);

        BillList grid = this.getControl("billlistap");

        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();

        Map<String, Object> customParams = parameter.getCustomParams();
        String sourceType = (String) customParams.get("sourcetype");
        // The list holds at most two filters, one for source type and one for data type ids.
        List<QFilter> filters = new ArrayList<>(2);
        if (StringUtils.isNotEmpty(sourceType)) {
            filters.add(new QFilter("sourcetype", "=", sourceType));
        }
        // The cast assumes the caller put a List of Long under this key. A missing key yields null
        // and adds no filter.
        List<Long> dataTypes = (List<Long>) customParams.get("datatypeid");

        if (null != dataTypes && !dataTypes.isEmpty()) {
            filters.add(new QFilter("datatypeid", "in", dataTypes));
        }

        // When neither param is given, the list keeps its default filter parameter and shows every
        // log.
        if (!filters.isEmpty()) {
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            filterParameter.setQFilters(filters);
            grid.setFilterParameter(filterParameter);
        }
    }
}
