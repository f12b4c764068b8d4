/*
 * Repairs account-map-type records whose masterid differs from their own id. The scan button loads
 * such records with control strategy 5, 6 or 7, writes a readable listing to largetextfield and
 * stores each id-to-masterid pair in the page cache. The force and restore-all buttons act only on
 * ids found in that cache, so a scan must run first in the same page. Restoring sets masterid to
 * the record's own id and saves it, and the restore-all button stays hidden until the shift+m
 * shortcut reveals it.
 */
package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.util.DapUtil;

/**
 * 还原错误数据
 */
public class AiRepairAccount extends AbstractListPlugin {

	/**
	 * Control keys for the three buttons, registered in registerListener and matched again in
	 * click.
	 */
	private static final String BUTTONAP_ALL = "buttonapall";
	private static final String BUTTONAP_FORCE = "buttonapforce";
	private static final String BUTTONAP = "buttonap";

	/**
	 * 注册监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 还原所有账户映射
		Button btnAll = this.getControl(BUTTONAP_ALL);
		btnAll.addClickListener(this);
		// 强制更新文本字段中指定的数据
		Button btnForce = this.getControl(BUTTONAP_FORCE);
		btnForce.addClickListener(this);
		// 重新计算即将修改的缓存数据
		Button btn = this.getControl(BUTTONAP);
		btn.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
		case BUTTONAP_FORCE: {
			// Only an id already in the cache from a scan is updated, compared after trimming, so
			// typing an id the scan didn't report does nothing.
			Map<String, String> forceFid = this.getPageCache().getAll();
			Object fid = this.getModel().getValue("textfield");
			if (StringUtils.isNotBlank(fid)) {
				if (forceFid.containsKey(fid.toString().trim())) {
					updateAccountData(Long.valueOf(fid.toString().trim()));
				}
			}
		}
			break;
		case BUTTONAP_ALL: {
			// getAll returns every page-cache entry, so keys failing DapUtil.isNumeric are skipped
			// and the rest are parsed as record ids; with an empty cache no record is touched.
			Map<String, String> allFid = this.getPageCache().getAll();
			Set<String> keySet = allFid.keySet();
			Set<Long> ids = new HashSet<>();
			for (String string : keySet) {
				if(DapUtil.isNumeric(string)) {
					ids.add(Long.valueOf(string));
				}
			}
			if (ids.size() > 0) {
				for (Long id : ids) {
					updateAccountData(id);
				}
			}
		}
			break;
		case BUTTONAP: {
			// 查询id与masterid不一致的账户映射类型
			List<String> list = new ArrayList<>();
			String type5 = "5";
			list.add(type5);
			String type6 = "6";
			list.add(type6);
			String type7 = "7";
			list.add(type7);
			// QFilter.of compares two columns of the same row, which a value-based QFilter can't
			// express.
			QFilter[] filters = { QFilter.of("id != masterid"), new QFilter("ctrlstrategy", "in", list) };
			DynamicObject[] datas = BusinessDataServiceHelper.load("ai_accountmaptype",
					"id,masterid,number,name,ctrlstrategy", filters);

			StringBuilder sb = new StringBuilder();
			Map<String, String> map = new HashMap<>(datas.length);
			for (DynamicObject dynamic : datas) {
				sb.append(dynamic.get("id")).append("  #").append("masterid: ").append(dynamic.get("masterid"))
						.append("  #").append("  ").append(dynamic.get("number")).append("  #  ")
						.append(dynamic.get("name")).append("  #  ")
						.append(dynamic.get("ctrlstrategy")).append("\n");
				// Each listing line shows id, masterid, number, name and strategy separated by #;
				// e.g. a record 101 with masterid 100 yields the cache entry "101" mapped to
				// "100".
				map.put(String.valueOf(dynamic.get("id")), String.valueOf(dynamic.get("masterid")));
			}
			this.getPageCache().put(map);
			this.getModel().setValue("largetextfield", sb.toString());
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 更新数据
	 * 
	 * @param valueOf
	 */
	private void updateAccountData(Long valueOf) {
		// masterid 还原为自身id
		DynamicObject dynamic = BusinessDataServiceHelper.loadSingle(valueOf, "ai_accountmaptype");
		// masterid is set to the record's own id and the loaded object is saved back.
		dynamic.set("masterid", valueOf);
		SaveServiceHelper.update(dynamic);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 调用父类
		super.afterCreateNewData(e);

		// 设置快捷键
		setShortCuts();

		// 隐藏还原所有按钮
		getView().setVisible(false, new String[] { BUTTONAP_ALL });
	}

	/**
	 * 设置快捷键
	 */
	private void setShortCuts() {
		// Sends one keyUp shift+m shortcut to the client as a nested JSON array under the
		// setShortCuts action; the client reports presses back through customEvent.
		JSONArray arrayItem = new JSONArray();
		JSONObject item = new JSONObject();
		item.put("type", "keyUp");
		// 设置快捷键
		item.put("shortCuts", "shift+m");
		arrayItem.add(item);
		IFormView formView = this.getView();
		IClientViewProxy clientViewProxy = (IClientViewProxy) formView.getService(IClientViewProxy.class);
		JSONArray action = new JSONArray();
		action.add(arrayItem);
		clientViewProxy.addAction("setShortCuts", action);
	}

	/**
	 * 快捷键事件监听
	 */
	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String eventName = e.getEventName();
		if (eventName.equalsIgnoreCase("shortCuts")) {
			// 键盘事件【 shift、m 】key= [16,77]
			String key = e.getEventArgs();
			// 按下 同时 抬起
			if ("[16,77]".equals(key)) {
				// Reveals the restore-all button only for the shift+m key codes; other custom
				// events get just the parent's handling.
				getView().setVisible(true, new String[] { BUTTONAP_ALL });
			}
		}
	}
}
