// Stand-in for the host platform's list plug-in.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;

public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }

    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs args) {
    }

    /** The F7 lookup of a filter column is about to list its choices; args names the field. */
    public void filterColumnSetFilter(SetFilterEvent args) {
    }

    public void afterQueryOfExport(kd.bos.form.events.AfterQueryOfExportEvent e) {
    }

    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs args) {
    }

    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs args) {
    }

    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs args) {
    }

    /** The rows selected in the list's bill list. */
    public ListSelectedRowCollection getSelectedRows() {
        return ((BillList) getControl("billlistap")).getSelectedRows();
    }

    /** Loads the list's rows again. */
    public void reload() {
        ((BillList) getControl("billlistap")).refresh();
    }

    public void clearSelection() {
        ((BillList) getControl("billlistap")).clearSelection();
    }
}
