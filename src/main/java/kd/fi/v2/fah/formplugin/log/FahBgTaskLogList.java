/*
 * Narrows a background-task log list and changes what a click on a row's status link does. Before
 * binding, a "tasktype" custom parameter from the opener, when present, becomes an "in" filter on
 * the list. A click on the task status hyperlink opens that row's record read-only in a new main
 * tab instead of running the default link handling.
 */
package kd.fi.v2.fah.formplugin.log;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FahBgTaskLogList extends AbstractListPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.registerListener(e);
        BillList grid = this.getControl("billlistap");
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Without the parameter the list keeps its existing filter parameter. The value goes into
        // the "in" QFilter unchanged, so the opener can pass several task types at once.
        if (customParams.containsKey("tasktype")) {
            ListFilterParameter filterParameter = parameter.getListFilterParameter();
            filterParameter.setFilter(new QFilter("tasktype", "in", customParams.get("tasktype")));
            grid.setFilterParameter(filterParameter);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("taskstatus".equals(args.getFieldName())
                && args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {
            // Cancelling stops the platform's own link handling, so only the form opened below
            // appears.
            args.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            // The form id comes from the list's own bill form, so the record opens in the form
            // whose rows this list shows.
            String formId = billList.getBillFormId();
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(formId);
            showParameter.setPkId(pkId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

}
