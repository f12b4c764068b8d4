package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryFieldContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryViewType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TimeRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiCommonFieldUtils;

public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * Keyed by the grid's focus field key, giving the control key to batch fill. A focus field
     * with no entry here makes batch fill do nothing.
     */
    private static final Map<String, String> entryDescriptionMapper = new HashMap<>();

    /**
     * 公共字段参数回显
     */
    private void receiveCommonSet(ClosedCallBackEvent args) {
        Object data = args.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            // The returned data is JSON holding at least sourcename and targetname. The display
            // value joins them, so {"sourcename":"A","targetname":"B"} shows "A:B", and the raw
            // JSON is kept in commonfielddesc.
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", data);
        }
    }

    private void receiveCommonSetcol(ClosedCallBackEvent args) {
        Object data = args.getReturnData();
        if (StringUtils.isNotBlank(data)) {
            // The "str" member is itself a JSON map whose values are joined with " ; ", so
            // {"x":"A","y":"B"} shows "A ; B" in map iteration order. Without "str" the display
            // field is set to null.
            Map<String, String> map = SerializationUtils.fromJsonString(data.toString(), Map.class);
            String str = map.get("str");
            if (str != null) {
                Map<String, String> strMap = SerializationUtils.fromJsonString(str, Map.class);
                List<String> collect = strMap.entrySet().stream().map(str1 -> str1.getValue()).collect(Collectors.toList());
                str = StringUtils.join(collect.toArray(), " ; ");
            }
            this.getModel().setValue("recommonfield", str);
            this.getModel().setValue("recommoninfo", data);
        }
    }

    /**
     * Rebuilds the same JSON shape that receiveCommonSet reads, from the template's stored field
     * keys. fsourcebill and relationsource must both be set, and both field keys must exist on
     * their entity types.
     */
    private void afterCreateCommon(VCHTemplate createdModel) {
        if (StringUtils.isNotBlank(createdModel.getSourceField())) {
            String sourceField = createdModel.getSourceField();
            String targetField = createdModel.getTargetField();
            DynamicObject fsourcebill = (DynamicObject) this.getModel().getValue("fsourcebill");
            DynamicObject relationsource = (DynamicObject) this.getModel().getValue("relationsource");
            MainEntityType fsourcebillType = MetadataServiceHelper.getDataEntityType(fsourcebill.getString("number"));
            MainEntityType relationsourceType = MetadataServiceHelper.getDataEntityType(relationsource.getString("number"));
            Map<String, String> map = new HashMap<>(4);
            map.put("sourcename", fsourcebillType.getProperty(sourceField).getDisplayName().getLocaleValue());
            map.put("targetname", relationsourceType.getProperty(targetField).getDisplayName().getLocaleValue());
            map.put("sourcefield", sourceField);
            map.put("targetfield", targetField);

            String str = map.get("sourcename") + ":" + map.get("targetname");
            this.getModel().setValue("commonfield", str);
            this.getModel().setValue("commonfielddesc", SerializationUtils.toJsonString(map));
        }
    }

    private void afterCreateCommonCol(VCHTemplate createdModel) {
        List<String> relationshipSourcebillcol = createdModel.getRelationshipSourcebillcol();
        //未选择关联来源单据时隐藏所属来源列
        if(relationshipSourcebillcol.isEmpty()) {
            getView().setVisible(false, "belongsources");
        }

        if(null!= createdModel.getSourceAndTargetFieldcol() && createdModel.getSourceAndTargetFieldcol().size() > 0){
            Map<String, String> sourceAndTargetFieldcol = createdModel.getSourceAndTargetFieldcol();
            this.getModel().setValue("recommonfield",sourceAndTargetFieldcol.get("str"));
            this.getModel().setValue("recommoninfo",SerializationUtils.toJsonString(sourceAndTargetFieldcol));
        }
        this.setRelationVouchers((DynamicObjectCollection) this.getModel().getValue("relationbills"), Boolean.FALSE);
}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Batch fill reacts only after the batchfillentry operation has run.
        if ("batchfillentry".equals(args.getOperateKey())) {
            banchFillEntryVou(args);
        }
    }

    /**
     * 批量填充：将当前分录行焦点字段的值填充到其后的所有分录行
     */
    private void banchFillEntryVou(AfterDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        int currentRow = model.getEntryCurrentRowIndex("vchentry");
        // A negative index means no entry row is current, so there is nothing to copy from.
        if (currentRow < 0) {
            return;
        }
        EntryGrid entryGrid = this.getView().getControl("vchentry");
        EntryViewType entryViewType = entryGrid.getEntryState().getEntryViewType();
        // Batch fill runs only outside the tiled entry view.
        if (EntryViewType.TiledView.equals(entryViewType)) {
            return;
        }
        String descFieldKey = entryGrid.getEntryState().getFocusField();
        String currFieldKey = entryDescriptionMapper.get(descFieldKey);
        if (StringUtils.isEmpty(currFieldKey)) {
            return;
        }
        Control control = this.getView().getControl(currFieldKey);
        // Containers are not FieldEdit, so they are rejected before the cast below.
        if (null == control || control instanceof EntryFieldContainer) {
            return;
        }

        FieldEdit fieldEdit = (FieldEdit) control;
        List<IDataEntityProperty> selProps = getSelPropertys(fieldEdit);
        if (null == selProps || selProps.isEmpty()) {
            return;
        }
        // Values are read from the focused row before any writes, so every later row receives the
        // same snapshot.
        Object[] values = new Object[selProps.size()];
        for (int i = 0; i < selProps.size(); i++) {
            values[i] = model.getValue(selProps.get(i).getName(), currentRow);
        }

        fillFieldValue(fieldEdit, selProps, values, currentRow);
    }

    /**
     * Range edits expand to their start and end properties, and other edits use their single
     * field. Only properties that are IFieldHandle and multi-fillable are kept, so the list may be
     * empty.
     */
    private List<IDataEntityProperty> getSelPropertys(FieldEdit fieldEdit) {
        List<IDataEntityProperty> list = new ArrayList<>();
        if ((fieldEdit instanceof DateRangeEdit) || (fieldEdit instanceof TimeRangeEdit)) {
            String startDate = fieldEdit instanceof DateRangeEdit
                    ? ((DateRangeEdit) fieldEdit).getStartDateFieldKey()
                    : ((TimeRangeEdit) fieldEdit).getStartDateFieldKey();
            String endDate = fieldEdit instanceof DateRangeEdit
                    ? ((DateRangeEdit) fieldEdit).getEndDateFieldKey()
                    : ((TimeRangeEdit) fieldEdit).getEndDateFieldKey();

            IDataModel model = this.getView().getService(IDataModel.class);
            list.add(model.getProperty(startDate));
            list.add(model.getProperty(endDate));

        } else {
            list.add(this.getView().getModel().getProperty(fieldEdit.getFieldKey()));
        }

        List<IDataEntityProperty> selProps = new ArrayList<IDataEntityProperty>();
        for (IDataEntityProperty property : list) {
            if (property instanceof IFieldHandle && ((IFieldHandle) property).isMultiFillable()) {
                selProps.add(property);
            }
        }

        return selProps;
    }

    private void fillFieldValue(FieldEdit fieldEdit, List<IDataEntityProperty> selProps, Object[] values, int currentRow) {
        IDataModel model = getModel();
        int rowCount = model.getEntryRowCount("vchentry");
        // Only rows after the current one are overwritten. With the current row at index 2 of 5,
        // rows 3 and 4 change and rows 0 to 2 stay as they are.
        for (int row = currentRow + 1; row < rowCount; row++) {
            for (int j = 0; j < selProps.size(); j++) {
                IDataEntityProperty property = selProps.get(j);
                Object value = values[j];
                model.setValue(property.getName(), value, row);
            }
        }
    }

    private void setShowParameter(FormShowParameter showParameter, String isEvent, String id, String func) {
        if (StringUtils.isNotBlank(isEvent)) {
            showParameter.setCustomParam("event", isEvent);
            // The event flag is handed to the form being shown and then dropped from the page
            // cache, so it is passed only once.
            this.getPageCache().remove("event");
        }
        showParameter.setCustomParam("build", id);
        showParameter.setCustomParam("srcMainEntityType", func);
    }

    /**
     * Builds the auxiliary item configuration for the item classes in result, copying matching
     * item maps and factor sources from vchTplAsst into the new lists. It returns "fassts" as the
     * JSON of newVchTplAsst and "fasstdesc" as the description text. Each matched item name is
     * appended with a trailing "/", so items A and B added to an empty description give "A/B/".
     */
    private HashMap<String, String> fillFieldAsst(Set<String> result, VchTplAsst vchTplAsst, String newFasstdesc,
                                                  String newFassts, List<AbstractVchTplItemMap> newVchLists, List<VchTplAsstDimFactorSource> newVchSourceLists, VchTplAsst newVchTplAsst) {
        HashMap<String, String> map = new HashMap<String, String>(2);
        if (result.size() > 0) {
            for (Iterator<String> iterator = result.iterator(); iterator.hasNext(); ) {
                String s = iterator.next();

                //如果辅助项有核算项目映射
                if (null != vchTplAsst && null != vchTplAsst.getItemClassMaps()) {
                    List<AbstractVchTplItemMap> vchLists = vchTplAsst.getItemClassMaps();
                    List<VchTplAsstDimFactorSource> vchListsSource = vchTplAsst.getAsstFactors();
                    AbstractVchTplItemMap vchMap = new AbstractVchTplItemMap();
                    VchTplAsstDimFactorSource vchMapSource = new VchTplAsstDimFactorSource();
                    if (vchLists != null && vchLists.size() > 0) {
                        for (int idx = 0; idx < vchLists.size(); idx++) {
                            //获取这些核算项目类对应的模板中的对应的配置，例如项目名称，值来源，表达式
                            if (s.equals(vchLists.get(idx).getItemClass())) {
                                newFasstdesc = newFasstdesc + vchLists.get(idx).getItemName() + "/";
                                vchMap.setAsstDimMapID(vchLists.get(idx).getAsstDimMapID());
                                vchMap.setConstName(vchLists.get(idx).getConstName());
                                vchMap.setConstType(vchLists.get(idx).getConstType());
                                vchMap.setConstValue(vchLists.get(idx).getConstValue());
                                vchMap.setExp(vchLists.get(idx).getExp());
                                vchMap.setExpDesc(vchLists.get(idx).getExpDesc());
                                vchMap.setItemClass(vchLists.get(idx).getItemClass());
                                vchMap.setIscustom(false);
                                vchMap.setItemName(vchLists.get(idx).getItemName());
                                vchMap.setItemNumber(vchLists.get(idx).getItemNumber());
                                vchMap.setItemType(vchLists.get(idx).getItemType());
                                vchMap.setSourceFieldKey(vchLists.get(idx).getSourceFieldKey());
                                vchMap.setVchTplAgrss(vchLists.get(idx).getVchTplAgrss());
                                vchMap.setVchTplAgrssName(vchLists.get(idx).getVchTplAgrssName());
                                newVchLists.add(vchMap);
                                //获取需要取值的辅助项属性名称及其在模板中对应的配置，例如值来源，表达式
                                if (vchLists.get(idx).getAsstDimMapID() > 0L && vchListsSource != null && vchListsSource.size() > 0) {
                                    // Looks up the factor names for this mapping id in
                                    // ai_asstdimmaptype. Only template factor sources whose factor
                                    // name matches a returned name are copied.
                                    QFilter filter = new QFilter("id", "=", Long.valueOf(vchLists.get(idx).getAsstDimMapID()));
                                    ArrayList<QFilter> array = new ArrayList<QFilter>();
                                    array.add(filter);
                                    DynamicObjectCollection dObejct = QueryServiceHelper.query("ai_asstdimmaptype", "factorname", array.toArray(new QFilter[array.size()]));
                                    if (dObejct != null && dObejct.size() > 0) {
                                        for (int c = 0; c < dObejct.size(); c++) {
                                            DynamicObject dob = (DynamicObject) dObejct.get(c);
                                            for (int b = 0; b < vchListsSource.size(); b++) {
                                                if (dob.get("factorname").equals(vchListsSource.get(b).getFactorName())) {
                                                    vchMapSource.setDataType(vchListsSource.get(b).getDataType());
                                                    vchMapSource.setEntityExp(vchListsSource.get(b).getEntityExp());
                                                    vchMapSource.setEntityExpDesc(vchListsSource.get(b).getEntityExpDesc());
                                                    vchMapSource.setFactorKey(vchListsSource.get(b).getFactorKey());
                                                    vchMapSource.setFactorName(vchListsSource.get(b).getFactorName());
                                                    vchMapSource.setSourceFieldKey(vchListsSource.get(b).getSourceFieldKey());
                                                    newVchSourceLists.add(vchMapSource);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        newVchTplAsst.setItemClassMaps(newVchLists);
        newVchTplAsst.setAsstFactors(newVchSourceLists);
        // The incoming newFassts value is ignored and replaced by the serialized result.
        newFassts = SerializationUtils.toJsonString(newVchTplAsst);
        map.put("fassts", newFassts);
        map.put("fasstdesc", newFasstdesc);
        return map;
    }

    // 通过sql语句修改使用组织
    private static void updatevchTempObjU(Long id, String oldOrg, Long fuseorgid) {
        // A blank old organization is matched as 0.
        Long oldOrgId = 0L;
        if (StringUtils.isNotBlank(oldOrg)) {
            oldOrgId = Long.parseLong(oldOrg);
        }
        // Only the row for this template whose use organization equals the old value is moved to
        // the new one.
        String sql = "update t_ai_vchtemplate_U set fuseorgid = ? where fdataid = ? and fuseorgid = ?";
        DB.execute(DBRoute.of("ai"), sql, new Object[]{fuseorgid, id, oldOrgId});
    }

    /**
     * 自定义function.xml
     */
    private static void customiseXML(IPageCache pageCache, FormShowParameter showParameter, String type) {
        // The function types XML is built once per page and cached under "functiontypes". After
        // the first call the type argument no longer changes what is passed on.
        String funcsXML = pageCache.get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get(type);
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            pageCache.put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);
    }

    private String getCurrentryRowEntityName(int rowIndex) {
        // Returns an empty string when the row has no belongs-source value.
        String result = "";
        Object billtype = this.getModel().getValue("belongsources", rowIndex);
        if (null != billtype) {
            result = AiCommonFieldUtils.getRebillVoucherName((String) billtype);
        }
        return result;
    }
}
