/*
 * Shows factors for the user to pick from. When new data is created, the grid is filled from
 * AsstFactorReader, one row per factor with a 1-based sequence number. On OK, the selected rows
 * are returned to the parent view as a list of string maps, and the view then closes. Cancel
 * closes the view without returning anything, and the row-click handlers do nothing.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.formplugin.dao.AsstFactorReader;

public class AsstFactorList extends AbstractFormPlugin implements RowClickEventListener {
	
	public static final String FormId_AsstFactorList = "ai_asstfactorlist";
	
	@Override
	public void initialize() {
		super.initialize();
		
		// Registering the toolbar is what routes btnok and btncancel to itemClick.
		addItemClickListeners(new String[] { "toolbarap" });
		
		AbstractGrid grid = this.getView().getControl("entryentity");
		grid.addRowClickListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if ("btnok".equalsIgnoreCase(evt.getItemKey())) {
			// Returns an empty list, never null, when no rows are selected, and the data is
			// returned before the view closes.
			this.getView().returnDataToParent(this.getCurrentSelector());
			this.getView().close();
		}
		else if ("btncancel".equalsIgnoreCase(evt.getItemKey())) {
			this.getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject eo) {
		List<FactorInfo> factorList = AsstFactorReader.LoadFactorList();
		IDataModel model = this.getModel();
		// All rows are created in one batch and then filled by index in list order; for example,
		// the third factor gets rowIndex 2 and fseq 3.
		model.batchCreateNewEntryRow("entryentity", factorList.size());
		int rowIndex = 0;
		for (FactorInfo factorInfo : factorList) {
			model.setValue("fseq", Integer.valueOf(rowIndex + 1), rowIndex);
			model.setValue("fsrcentitynumber", factorInfo.getSrcEntityNumber(), rowIndex);
			model.setValue("fsrcentityname", factorInfo.getSrcEntityName(), rowIndex);
			model.setValue("fsrcpropkey", factorInfo.getSrcPropKey(), rowIndex);
			model.setValue("fsrcpropname", factorInfo.getSrcPropName(), rowIndex);
			model.setValue("ffactorname", factorInfo.getFactorName(), rowIndex);
			model.setValue("ftopclass", factorInfo.getTopClass(), rowIndex);
			model.setValue("fsubsystem", factorInfo.getSubSystem(), rowIndex);
			// Stored as an Integer. getCurrentSelector converts this value back to a String.
			model.setValue("fbdtype", Integer.valueOf(factorInfo.getBDType()), rowIndex);
			++rowIndex;
		}
	}

	@Override
	public void entryRowClick(RowClickEvent arg0) {
		return;
	}

	public void entryRowDoubleClick(RowClickEvent evt) {
		return;
	}
	
	/**
	 * Each map holds exactly three keys: the source entity number, the source entity name and the
	 * base-data type.
	 */
	private List<Map<String, String>> getCurrentSelector() {
		List<Map<String, String>> retList = new ArrayList<Map<String, String>>();
		AbstractGrid grid = this.getView().getControl("entryentity");
		int[] rows = grid.getEntryState().getSelectedRows();
		// A grid with no selection yields a null or empty array, and both cases end here.
		if (rows == null || rows.length <= 0) {
			return retList;
		}
		for (int row: rows) {
			Map<String, String> ret = new HashMap<String, String>();
			ret.put("fsrcentitynumber", (String)this.getModel().getValue("fsrcentitynumber", row));
			ret.put("fsrcentityname", (String)this.getModel().getValue("fsrcentityname", row));
			// The null default keeps a missing type as null rather than the text "null"; an
			// Integer 3 becomes "3".
			ret.put("fbdtype", Objects.toString(this.getModel().getValue("fbdtype", row), null));
			retList.add(ret);
		}
		return retList;
	}
}
