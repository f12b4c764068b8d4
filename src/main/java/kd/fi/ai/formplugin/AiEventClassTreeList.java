/*
 * Serves a tree list of event classes: opening the list requires a license for the current user,
 * new items are allowed only at certain tree nodes, and listed rows are filtered by version. The
 * root node is identified by ROOT_ID. The "new" operation is refused while the root is focused,
 * while the btnnew button works only while it is focused.
 */
package kd.fi.ai.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.fi.v2.fah.constant.enums.AppVersionEnum;
import kd.fi.v2.fah.constant.enums.StatusEnum;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;

public class AiEventClassTreeList extends AbstractTreeListPlugin {

	/**  新增 */
	private static final String BTNNEW = "btnnew";

	// 事件模型根节点
	private static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operateInfo = (FormOperate) args.getSource();
		/* 获取操作归属标识 */
		String keyName = operateInfo.getOperateKey();
		if ("new".equals(keyName)) {
			TreeView treeview = this.getView().getControl("treeview");
			String treeNode = treeview.getTreeState().getFocusNodeId();
			if (ROOT_ID.equals(treeNode)) {
				this.getView().showTipNotification(ResManager.loadKDString("事件模型分组不能为空。","AiEventClassTreeList_0", "fi-ai-formplugin"));
				args.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void initialize() {
		// Registers btnnew so that beforeClick receives its clicks; the superclass initialize is
		// not called.
		this.addClickListeners(new String[] { BTNNEW });
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String key = ((Control) evt.getSource()).getKey();
		// Group creation through btnnew is cancelled unless the focused tree node is the root.
		if (BTNNEW.equals(key)) {
			TreeView treeview = this.getView().getControl("treeview");
			String treeNode = treeview.getTreeState().getFocusNodeId();
			if (!ROOT_ID.equals(treeNode)) {
				this.getView().showTipNotification(ResManager.loadKDString("只能从根节点增加会计事件模型分组。","AiEventClassTreeList_1", "fi-ai-formplugin"));
				evt.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// The license is checked for the ai_eventclass object and the current user's id; without a
		// license the form open is cancelled with a message, and otherwise the superclass's
		// preOpenForm runs.
		LicenseCheckResult result = LicenseServiceHelper.checkByAppAndBizObj("3815fd11000209ac",
				"ai_eventclass", Long.valueOf(RequestContext.get().getUserId()));
		if (!result.getHasLicense()) {
			String msg = ResManager.loadKDString("没有财务+供应链+制造分组智能核算许可，请联系管理员。", "AiEventClassTreeList_99", "fi-gl-formplugin");
			e.setCancel(true);
			e.setCancelMessage(msg);
		} else {
			super.preOpenForm(e);
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 新平台数据只显示已发布的最新版本或未发布的首个版本，老平台数据全部显示
		QFilter filter = new QFilter("appversion", "=", ObjectConverterFactory.getCharacter(Byte.valueOf(AppVersionEnum.NEW_APP.getCode())));
		QFilter filter1 = new QFilter("latestversion", "=", "1");
		filter1.and(new QFilter("status", "=", StatusEnum.PUBLISHED.getCode()));
		filter1.or(new QFilter("versionnum", "=", Integer.valueOf(1)).and(new QFilter("status", "=", StatusEnum.UNPUBLISHED.getCode())));
		filter.and(filter1);
		filter.or(new QFilter("appversion","=", ObjectConverterFactory.getCharacter(Byte.valueOf(AppVersionEnum.OLD_APP.getCode()))));

		e.getQFilters().add(filter);
	}
}
