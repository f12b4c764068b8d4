/*
 * Entry form for the image data check and repair tools. It registers click listeners on five
 * buttons, and click routes each button key either to an in-place check or to a modal tool form
 * opened with this view's page id. Keys with no case are ignored once the base handler has run.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 影像数据检查修复工具入口
 */
public class AICheckDataPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		// Listeners must be registered here for click below to receive events from these buttons.
		super.registerListener(e);

		// 数据完整性检查
		Button btna = (Button) this.getControl("btna");
		btna.addClickListener(this);

		// 自动校验
		Button btnb = (Button) this.getControl("btnb");
		btnb.addClickListener(this);

		// 数据修复
		Button btnc = (Button) this.getControl("btnc");
		btnc.addClickListener(this);

		// 大狗工具
		Button btnd = (Button) this.getControl("btnd");
		btnd.addClickListener(this);

		// 余额表延后同步修复工具
		Button btnaccount = (Button) this.getControl("btnaccount");
		btnaccount.addClickListener(this);

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		// Case labels must match the control keys registered above; any other key falls through
		// with no action.
		switch (key) {
		case "btna":
			// 数据完整性检查
			checkCompleteness();
			break;
		case "btnb":
			// 自动校验
			checkPage("ai_autochecktool");
			break;
		case "btnc":
			// 数据修复
			checkPage("ai_dapshujuxiufu");
			break;
		case "btnd":
			// 大狗工具
			checkPage("ai_dagoushuju");
			break;
		case "btnaccount":
			// 余额表延后同步修复工具
			checkPage("ai_repairaccount");
			break;
		}
	}


	/**
	 * 打开页面
	 *
	 * @param pageId
	 */
	private void checkPage(String pageId) {
		FormShowParameter formShow = new FormShowParameter();
		formShow.setFormId(pageId);
		// Passes this view's page id to the opened tool so it can refer back to the calling page.
		formShow.setCustomParam("pageId", this.getView().getPageId());
		// Modal, so the tool opens over this form.
		formShow.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(formShow);
	}

	/**
	 * 数据完整性检查工具
	 */
	private void checkCompleteness() {
		getView().showMessage("Not yet implemented");
	}
}
