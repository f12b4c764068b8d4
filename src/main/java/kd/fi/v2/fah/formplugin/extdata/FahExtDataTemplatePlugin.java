/*
 * Form plugin for a data template page that runs after data is bound. In view status it reads the
 * form's runtime metadata and disables every advanced container bar item. When the caller passes
 * showError = "true", it gathers the model's fields by group, leaving out the system group. It
 * then reads the open error messages for this record from t_fah_ext_data_err in one query and
 * fills the timelineap timeline with one entry per group: green success if the group has no
 * messages, red failure listing them if it has.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TimeLineStyle;
import kd.bos.form.control.Timeline;
import kd.bos.form.control.TimelineContentOption;
import kd.bos.form.control.TimelineLabelOption;
import kd.bos.form.control.TimelineOption;
import kd.bos.form.control.TimelineText;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.AdvConBarItemAp;
import kd.fi.v2.fah.constant.enums.DefaultDataFieldGroupEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

public class FahExtDataTemplatePlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();

		OperationStatus status = formShowParameter.getStatus();
		// 查看状态下将容器不启用
		if (OperationStatus.VIEW == status) {
			// The runtime metadata is looked up by the entity's number, since the form items are
			// read from metadata and not from the view.
			String id = MetadataDao.getIdByNumber(this.getView().getEntityId(), MetaCategory.Form);
			FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(id, MetaCategory.Form);
			if(formMeta!=null){
				for (ControlAp<?> item : formMeta.getItems()) {
					if(item instanceof AdvConBarItemAp){
						this.getView().setEnable(false,item.getKey());
					}
				}
			}
		}

		// The flag is compared as the string "true", so a Boolean custom parameter would not
		// match.
		String showError = (String) formShowParameter.getCustomParam("showError");

		if ("true".equals(showError)) {
			handleErrorMessage();
		}
	}


	/**
	 * 处理错误追踪消息
	 */
	private void handleErrorMessage() {
		// The caller must pass modelId as a Long, or this cast fails.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
		// 获取模板的所有子节点
		DynamicObjectCollection fields = DataModelDaoImpl.queryDataEntrysByModelId(modelId);
		// 构造所有字段ID对应的分组
		Map<String, Set<String>> map = new LinkedHashMap<>(16);
		Map<String, String> groupNameMap = new HashMap<>(16);
		Set<String> allfieldid = new HashSet<>(16);
		for(DynamicObject field :fields){
			if(field.getString("group.groupnumber").equals(DefaultDataFieldGroupEnum.SYSTEM.getKey())){
				continue;
			}
			String groupId = field.getString("group.id");
			String fieldId = field.getString("id");
			allfieldid.add(fieldId);
			Set<String> fieldIds = map.get(groupId);
			if(fieldIds==null){
				fieldIds = new HashSet<>(16);
				map.put(groupId,fieldIds);
			}
			fieldIds.add(fieldId);
			// Every field of a group writes the same group name, so the repeated put has no
			// further effect.
			groupNameMap.put(groupId,field.getString("group.groupname"));
		}

		// 批量查询所有错误信息
		String sql = "select ffieldid,fmsg from t_fah_ext_data_err where fdataid = %1$s and ffieldid in (%2$s) and fstatus = '0'";

		String idString = StringUtils.join(allfieldid.toArray(), ",");

		// %1$s takes the record's primary key and %2$s the joined field ids. For example, pk 5 and
		// fields 101 and 102 give "fdataid = 5 and ffieldid in (101,102)".
		String format = String.format(sql, ((BillShowParameter) this.getView().getFormShowParameter()).getPkId(),idString);

		DataSet dataset = DB.queryDataSet("FahExtDataTemplatePlugin.handleErrorMessage", DBRoute.of("ai"), format);
		Map<String,List<String>> fieldMsgMap = new HashMap<>(16);
		try {
			while (dataset.hasNext()){
				Row row = dataset.next();
				String fieldId = row.getString("ffieldid");
				String msg = row.getString("fmsg");
				// Messages are collected per field in read order, starting a new list the first
				// time a field id is seen.
				List<String> msgs = fieldMsgMap.get(fieldId);
				if(msgs==null){
					msgs = new LinkedList<>();
				}
				msgs.add(msg);
				fieldMsgMap.put(fieldId,msgs);
			}
		} finally {
			// Closing in finally releases the data set even if reading a row throws.
			dataset.close();
		}

		// 构造返回值对象
		Map<String, List<String>> resultMap = new LinkedHashMap<>(map.size());

		for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
			String groupId = entry.getKey();
			Set<String> fieldIds = entry.getValue();
			List<String> allMsg = new LinkedList<>();
			// Messages of all fields in the group are joined into one list, and a group with no
			// errors gets an empty list.
			for (String fieldId : fieldIds) {
				List<String> msgs = fieldMsgMap.get(fieldId);
				if(msgs!=null){
					allMsg.addAll(msgs);
				}
			}
			resultMap.put(groupNameMap.get(groupId),allMsg);
		}

		Timeline timeline = getControl("timelineap");

		List<TimelineOption> timelineOptions = new ArrayList<>(resultMap.size());

		for (Map.Entry<String, List<String>> entry : resultMap.entrySet()) {
			TimelineOption timelineOption = new TimelineOption();
			List<String> msgs = entry.getValue();
			// An empty list means every field in the group passed, shown as a finished green entry
			// with a fixed "passed" text.
			if(msgs.isEmpty()){
				TimelineText title = new TimelineText();
				title.setText(new LocaleString(ResManager.loadKDString("成功", "FahExtDataTemplatePlugin_0", "fi-ai-formplugin")));
				title.setStyle(new TimeLineStyle("green"));
				timelineOption.setStatus(TimelineOption.Status.FINISH.getValue());
				timelineOption.setLabel(new TimelineLabelOption(title,new TimelineText(new LocaleString(""),null)));
				timelineOption.setContent(new TimelineContentOption(new LocaleString(entry.getKey()),new LocaleString(ResManager.loadKDString("字段校验已通过", "FahExtDataTemplatePlugin_1", "fi-ai-formplugin"))));
			}else {
				TimelineText title = new TimelineText();
				title.setText(new LocaleString(ResManager.loadKDString("失败", "FahExtDataTemplatePlugin_2", "fi-ai-formplugin")));
				timelineOption.setStatus(TimelineOption.Status.ERROR.getValue());
				title.setStyle(new TimeLineStyle("red"));
				timelineOption.setLabel(new TimelineLabelOption(title,new TimelineText(new LocaleString(""),null)));
				List<TimelineText> textList = new LinkedList<>();
				for (String msg : msgs) {
					TimelineText text = new TimelineText(new LocaleString(msg),null);
					textList.add(text);
				}
				timelineOption.setContent(new TimelineContentOption(new LocaleString(entry.getKey()),textList));
			}
			timelineOptions.add(timelineOption);
		}

		// Sends the built options to the client, so the timeline shows one entry per non-system
		// group.
		timeline.setClientTimelineOptions(timelineOptions);

	}

}
