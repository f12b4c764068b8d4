/*
 * Shows a selection list of accounting factors in the "entryentity" grid and returns the rows the
 * user picks to the calling form. When new data is created, factors are loaded either for the
 * entity numbers passed as the JSON custom parameter "EntitySet" or for all entities, and one
 * entry row is filled per factor. OK returns a list of maps built from the selected rows and
 * closes the view, while Cancel closes it without returning anything.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.ai.formplugin.dao.AcctFactorReader;

public class AcctFactorList extends AbstractFormPlugin implements RowClickEventListener {
    public final static String FormId_AcctFactorList = "ai_acctfactorlist";

    /**
     * Listeners are registered here so that itemClick receives toolbar clicks; the grid row
     * listener is attached although both row-click handlers are empty.
     */
    public void initialize() {
        super.initialize();

        this.addItemClickListeners("toolbarap");
        AbstractGrid grid = this.getView().getControl("entryentity");
        grid.addRowClickListener(this);
    }

    public void itemClick(ItemClickEvent evt) {
        if ("btnok".equalsIgnoreCase(evt.getItemKey())) {
            // Data is returned before close so the parent receives the selection; with no row
            // selected it receives an empty list.
            this.getView().returnDataToParent(this.getCurrentSelector());
            this.getView().close();
        }
        else if ("btncancel".equalsIgnoreCase(evt.getItemKey())) {
            this.getView().close();
        }
    }

    public void afterCreateNewData(EventObject eo) {
        List<FactorInfo> factorList = null;
        String entitySetStr = (String) getView().getFormShowParameter().getCustomParam("EntitySet");
        if (StringUtils.isNotEmpty(entitySetStr)) {
            // The parameter holds a JSON array that is turned into a Set of entity numbers used to
            // filter the factors.
            Set<String> entitySet = (Set<String>) SerializationUtils.fromJsonString(entitySetStr, Set.class);
            factorList = AcctFactorReader.LoadFactorList(entitySet);
        }
        else {
            factorList = AcctFactorReader.LoadFactorList();
        }

        IDataModel model = this.getModel();
        // All rows are created in one batch first, so each setValue below can address an existing
        // row by its zero-based index.
        model.batchCreateNewEntryRow("entryentity", factorList.size());

        int rowIndex = 0;
        for (FactorInfo factorInfo : factorList) {
            // The displayed sequence is one-based: row 0 gets fseq 1.
            model.setValue("fseq", rowIndex + 1, rowIndex);
            model.setValue("fsrcentitynumber", factorInfo.getSrcEntityNumber(), rowIndex);
            model.setValue("fsrcentityname", factorInfo.getSrcEntityName(), rowIndex);
            model.setValue("fsrcpropkey", factorInfo.getSrcPropKey(), rowIndex);
            model.setValue("fsrcpropname", factorInfo.getSrcPropName(), rowIndex);
            model.setValue("ffactorname", factorInfo.getFactorName(), rowIndex);
            model.setValue("ftopclass", factorInfo.getTopClass(), rowIndex);
            model.setValue("fsubsystem", factorInfo.getSubSystem(), rowIndex);
            model.setValue("fbdtype", factorInfo.getBDType(), rowIndex);

            rowIndex++;
        }
    }

    public void entryRowClick(RowClickEvent evt) {

    }

    public void entryRowDoubleClick(RowClickEvent evt) {

    }

    private List<Map<String, String>> getCurrentSelector() {
        List<Map<String, String>> retList = new ArrayList<Map<String, String>>();

        AbstractGrid grid = this.getView().getControl("entryentity");
        // Selected indices refer to the same entry rows that afterCreateNewData filled.
        int[] rows = grid.getEntryState().getSelectedRows();
        if ((rows == null) || (rows.length <= 0))
            return retList;

        for (int row : rows) {
            Map<String, String> ret = new HashMap<String, String>();
            // Only entity number, entity name and base-data type are returned; property and factor
            // columns stay behind.
            ret.put("fsrcentitynumber", (String) this.getModel().getValue("fsrcentitynumber", row));
            ret.put("fsrcentityname", (String) this.getModel().getValue("fsrcentityname", row));
            ret.put("fbdtype", (String) this.getModel().getValue("fbdtype", row));
            retList.add(ret);
        }

        return retList;
    }
}
