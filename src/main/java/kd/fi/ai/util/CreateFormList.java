package kd.fi.ai.util;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Builds the picker list of a base data entity for the template dialogs: modal, single pick, and
 * limited to the data the organisation kept in the dialog's page cache ("orgid") may use.
 */
public class CreateFormList {

    /**
     * Returns the parameter only; the caller shows it and reads the picked row.
     */
    public static ListShowParameter createShowListForm(String entityNumber, IPageCache pageCache) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(entityNumber);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        String orgId = pageCache.get("orgid");
        // The org filter is added only when "orgid" is all digits, optionally with a leading
        // minus. A blank or non-numeric value, or a null filter, leaves the list unfiltered. A
        // digit string beyond long's range makes Long.valueOf throw NumberFormatException.
        if (StringUtils.isNotBlank(orgId) && DapUtil.isNumeric(orgId)) {
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(entityNumber, Long.valueOf(orgId));
            if (orgFilter != null) {
                ListFilterParameter filterParam = new ListFilterParameter();
                filterParam.setFilter(orgFilter);
                showParameter.setListFilterParameter(filterParam);
            }
        }
        return showParameter;
    }
}
