/*
 * Shows factor rows passed in as JSON and returns the fields of the focused row to the caller.
 * afterCreateNewData fills the entryentity grid from the factorlist parameter. OK on the toolbar
 * or a double click returns a map of five fields and closes, while Cancel closes without returning
 * anything.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/*
 *  核算维度列表界面类
 */
public class VchAcctFactorList extends AbstractFormPlugin implements RowClickEventListener {
	public static final String FormId_VchAcctFactorList = "ai_vchacctfactorlist";

	// 添加监听事件参数
	@Override
	public void initialize() {
		super.initialize();

		// Toolbar clicks reach itemClick, and row clicks on the grid reach the row handlers below.
		this.addItemClickListeners(new String[] { "toolbarap" });
		AbstractGrid grid = (AbstractGrid) this.getView().getControl("entryentity");
		grid.addRowClickListener(this);
	}

	// 处理工具栏按钮点击
	@Override
	public void itemClick(ItemClickEvent evt) {
		if ("btnok".equalsIgnoreCase(evt.getItemKey())) {
			// 返回选定数据并关闭窗体
			this.getView().returnDataToParent(this.getCurrentSelector());
			this.getView().close();
		} else if ("btncancel".equalsIgnoreCase(evt.getItemKey())) {
			this.getView().close();
		}
	}

	@Override
	public void afterCreateNewData(EventObject eo) {
		// A blank factorlist parameter leaves the grid without rows.
		String str = (String) this.getView().getFormShowParameter().getCustomParam("factorlist");
		if (StringUtils.isBlank(str))
			return;

		List<FactorInfo> factorList = FactorInfo.fromJsonStringList(str);
		IDataModel model = this.getModel();
		// One row is created per factor, and fseq is 1-based, so the third factor sits at row
		// index 2 with fseq 3; ftopclass and fsubsystem are filled but not returned by
		// getCurrentSelector.
		model.batchCreateNewEntryRow("entryentity", factorList.size());

		int rowIndex = 0;
		for (FactorInfo factorInfo : factorList) {
			model.setValue("fseq", rowIndex + 1, rowIndex);
			model.setValue("fsrcentitynumber", factorInfo.getSrcEntityNumber(), rowIndex);
			model.setValue("fsrcentityname", factorInfo.getSrcEntityName(), rowIndex);
			model.setValue("fsrcpropkey", factorInfo.getSrcPropKey(), rowIndex);
			model.setValue("fsrcpropname", factorInfo.getSrcPropName(), rowIndex);
			model.setValue("ffactorname", factorInfo.getFactorName(), rowIndex);
			
			model.setValue("ftopclass", factorInfo.getTopClass(), rowIndex);
			model.setValue("fsubsystem", factorInfo.getSubSystem(), rowIndex);
			rowIndex++;
		}
	}

	/**
	 * A single click does nothing, and only a double click returns the row.
	 */
	@Override
	public void entryRowClick(RowClickEvent event) {
	}

	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		// 双击行直接返回选定数据
		this.getView().returnDataToParent(this.getCurrentSelector());
		this.getView().close();
	}

	/**
	 * 根据当前选择的单元格，返回对应的要素数据对象
	 * @return 选定行的要素数据，没有选定行时返回null
	 */
	private Map<String, Object> getCurrentSelector() {
		Map<String, Object> ret = new HashMap<String, Object>();
		AbstractGrid grid = (AbstractGrid)this.getView().getControl("entryentity");
        // The focus row comes from the grid's entry state, and a negative value means no row is
        // focused.
        int row = grid.getEntryState().getFocusRow();
		
		if (row >= 0) {
			// The map keys equal the field names, and only these five fields are returned.
			ret.put("fsrcentitynumber", (String)this.getModel().getValue("fsrcentitynumber", row));
			ret.put("fsrcentityname", (String)this.getModel().getValue("fsrcentityname", row));
			ret.put("fsrcpropkey", (String)this.getModel().getValue("fsrcpropkey", row));
			ret.put("fsrcpropname", (String)this.getModel().getValue("fsrcpropname", row));
			ret.put("ffactorname", (String)this.getModel().getValue("ffactorname", row));
			return ret;
		}

		return null;
	}
}
