/*
 * Builds the export rows for assistant-dimension map types. After the export query runs, each
 * selected record's field-mapping entries are read, and the ids of its type "1" entries are looked
 * up in bos_assistantdatagroup. The entry properties on the passed metadata are retargeted to the
 * mapped entity types. Each entry row of the record, reloaded by id, is then flattened into a new
 * "factorimport" row with numbered factor columns. A toolbar item opens the template-connect view.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.constant.AsstDimConstant;
import kd.fi.ai.formplugin.service.TemplateConnectUtil;

public class AsstDimMapTypeList extends AbstractListPlugin {

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		super.afterQueryOfExport(e);
		DynamicObject[] queryVals = e.getQueryValues();// 获取选择的需要导出的数据

		MainEntityType vchTemplateType = EntityMetadataCache.getDataEntityType("ai_asstdimmaptype");

		this.setExportData(queryVals, vchTemplateType);

	}

	/**
	 * Columns are numbered by the position of each mapping entry. For a record with two mappings,
	 * the first fills factornumber0, factorvalue0 and factorname0, and the second fills the
	 * columns ending in 1.
	 */
	public void setExportData(DynamicObject[] queryVals, MainEntityType vchTemplateType ) {
		for (DynamicObject queryVal : queryVals) {
			DynamicObjectCollection mapdatas = queryVal.getDynamicObjectCollection("fieldmapentry");
			List<DSField> list = new ArrayList<>();
			List<Long> asstLong = new ArrayList<Long>();
			for (DynamicObject map : mapdatas) {
				DSField sd = new DSField();
				String datatype = map.getString("datatype");
				sd.setDataType(datatype);
				if ("1".equals(datatype)) {
					// A type "1" entityid must parse as a long; otherwise Long.valueOf throws
					// NumberFormatException.
					asstLong.add(Long.valueOf(map.getString("entityid")));
				}
				sd.setEntityId(map.getString("entityid"));
				sd.setFieldKey(map.getString("fieldkey"));
				sd.setFieldName(new LocaleString(map.getString("fieldname")));
				list.add(sd);
			}
			// Stays empty when there are no type "1" mappings, and in that case the loop below
			// never reads it.
			Map<Object, DynamicObject> assistantMap = new HashMap<Object, DynamicObject>(16);
			if (asstLong != null && !asstLong.isEmpty()) {
				List<QFilter> filterList = new ArrayList<>(1);
				filterList.add(new QFilter("id", "in", asstLong));
				assistantMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdatagroup", "id,number,name", filterList.toArray(new QFilter[0]));
			}
			DynamicObject asstacttype = queryVal.getDynamicObject("asstacttype");
			// Runs before the record is loaded again below, so the entry properties already point
			// at the mapped entity types when loadSingle reads them.
			this.reBuildModelAndGrid(list, vchTemplateType, asstacttype);

			// Entry rows are read from the record reloaded by id, while the new import rows are
			// appended to the exported value itself.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(queryVal.get("id"), "ai_asstdimmaptype");
			DynamicObjectCollection dynamicCollection = dynamicObject.getDynamicObjectCollection("entryentity");
			DynamicObjectCollection factorImpEntity = queryVal.getDynamicObjectCollection("factorimport");
			for (DynamicObject dynamic : dynamicCollection) {
				DynamicObject importRow = factorImpEntity.addNew();
				// 获取档案项目
				int i = 0;
				DynamicObject asstBaseDyn = (DynamicObject) dynamic.get("asstfield");//相对应的项目
				DynamicObject asstAsstDyn = (DynamicObject) dynamic.get("asstfield_asst");//相对应的项目
				String asstText = (String) dynamic.get("asstfield_text");//相对应的项目
				// Precedence is base data, then assistant data, then plain text; with text only,
				// asstvalue is set and asstname stays empty.
				if(null != asstBaseDyn) {
					importRow.set("asstvalue", asstBaseDyn.get("number"));//核算维度
					importRow.set("asstname",  asstBaseDyn.get("name"));//核算维度
				} else if(null != asstAsstDyn ) {
					importRow.set("asstvalue", asstAsstDyn.get("number"));//核算维度
					importRow.set("asstname",  asstAsstDyn.get("name"));//核算维度
				} else if(StringUtils.isNotBlank(asstText)) {
					importRow.set("asstvalue", asstText);//核算维度
				}
				
				for (DynamicObject map : mapdatas) {
					DynamicObject dyn = (DynamicObject) dynamic.get(map.getString("fieldkey"));// 相对应的项目
					String datatype = map.getString("datatype");
					if ("1".equals(datatype)) {
						Long entityId = map.getLong("entityid");
						// Holds the data-group number prefixed with "[2]"; for example, group
						// number G01 becomes "[2]G01".
						importRow.set("factornumber" + i, "[2]" + assistantMap.get(entityId).getString("number"));
					}
					if ("0".equals(datatype)) {
						// Type "0" mappings put the entity number itself in the column, with no
						// prefix.
						importRow.set("factornumber" + i, map.getString("entityid"));
					}

					// The value and name columns stay empty when the row holds nothing under that
					// mapping's field key.
					if (null != dyn) {
						importRow.set("factorvalue" + i, dyn.get("number"));
						importRow.set("factorname" + i, dyn.get("name"));
					}
					// Advances for every mapping, whatever its type, so the numbering follows the
					// order of mapdatas.
					i++;
				}
			}
			// Empties the mapping collection on the exported value once all of its import rows are
			// written.
			mapdatas.clear();
		}
	}

	/*
	 * 根据选择的核算维度类型和字段把页面重构一下
	 */
	private void reBuildModelAndGrid(List<DSField> list, MainEntityType mainEntityType, DynamicObject asstacttype) {
		// Only type "0" fields are retargeted, each onto the entity named in its entityid; a
		// bos_adminorg_structure mapping is pointed at bos_org instead.
		EntryProp entry = (EntryProp) mainEntityType.getProperty("entryentity");
		for (DSField field : list) {
			if ("0".equals(field.getDataType())) {
				BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
						.getProperty(field.getFieldKey());
				if ("bos_adminorg_structure".equalsIgnoreCase(field.getEntityId())) {
					prop.setBaseEntityId("bos_org");
					prop.setComplexType(EntityMetadataCache.getDataEntityType("bos_org"));
					continue;
				}
				prop.setBaseEntityId(field.getEntityId());
				prop.setComplexType(EntityMetadataCache.getDataEntityType(field.getEntityId()));
			}
		}
		// asstfield is retargeted only when valuetype is "1" and an entity number resolves;
		// otherwise it keeps its current type.
		if (asstacttype != null) {
			String valuetype = asstacttype.getString("valuetype");
			if ("1".equals(valuetype)) {
				String entityNumber = AsstDimConstant.getAsstactTypeEntityNumber(asstacttype);
				if (entityNumber != null) {
					BasedataProp prop = (BasedataProp) entry.getDynamicCollectionItemPropertyType()
							.getProperty("asstfield");
					prop.setBaseEntityId(entityNumber);
					prop.setComplexType(EntityMetadataCache.getDataEntityType(entityNumber));
				}
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Any other toolbar item is ignored.
		if ("tbltemplateconnect".equals(evt.getItemKey())) {
			TemplateConnectUtil templateUtil = new TemplateConnectUtil();
			templateUtil.showTemplateConnectEditView(this.getView(), this.getModel());
		}
	}

}
