package kd.fi.ai.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.builder.plugin.field.VchTplField;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.util.AiCommonFieldUtils;

/**
 * 凭证模板
 *
 */
public class VchTemplateEdit extends AbstractFormPlugin implements BeforeF7SelectListener, IConfirmCallBack {

    /**
     * Builds this form's entity type. Each extension field from loadExtFieldInfo gets two text
     * properties, named by its key and by the key plus "desc", on the voucher entry rows and again
     * on the header. For a key "f1", both levels gain "f1" and "f1desc".
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The properties are added to a clone, so only the returned type carries them and the
            // original entity type is left unchanged.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1.getMessage());
        }

        List<VchTplField> entryFields = loadExtFieldInfo().get("entry");
        // The voucher entry is a sub-entry nested inside "bizgroupentry", so the row type is
        // reached through two levels.
        EntryProp bizEntry = (EntryProp)newMainType.getProperty("bizgroupentry");
        SubEntryProp entry = (SubEntryProp)bizEntry.getDynamicCollectionItemPropertyType().getProperty("vchentry");
        DynamicObjectType entryType = entry.getDynamicCollectionItemPropertyType();
        // 克隆一个新的属性类型、并挂接到现有的 SubEntryType 上。

        TextProp extProp = null;
        TextProp extDescProp = null;
        // Every dynamic entry column is cloned from the existing "flocalamountdesc" text property.
        // The new columns share its settings and differ only in key and caption.
        TextProp prop = (TextProp)entryType.getProperty("flocalamountdesc");
        for (int i = 0; i < entryFields.size(); ++i) {
            VchTplField field = entryFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extProp = (TextProp)prop.clone();
                // The desc property is cloned from the fresh copy rather than from the template.
                // Both start with the same settings.
                extDescProp = (TextProp)extProp.clone();
            } catch (CloneNotSupportedException ignored) {}
            if (extProp != null) {
                extProp.setAlias(columnKey);
                extProp.setName(columnKey);
                extProp.setDisplayName(new LocaleString(name));
                entryType.addProperty(extProp); // 为分录数据对象类型，增加属性
            }
            if (extDescProp != null) {
                extDescProp.setAlias(columnKey + "desc");
                extDescProp.setName(columnKey + "desc");
                extDescProp.setDisplayName(new LocaleString(name));
                entryType.addProperty(extDescProp); // 为分录数据对象类型，增加属性
            }
        }

        // 表头
        List<VchTplField> headFields = loadExtFieldInfo().get("head");
        TextProp extHeadProp = null;
        TextProp extHeadDescProp = null;
        // Header fields are cloned from "conditiondesc". Both the value and the desc property come
        // straight from this template.
        TextProp headProp = (TextProp)newMainType.getProperty("conditiondesc");
        for (int i = 0; i < headFields.size(); ++i) {
            VchTplField field = headFields.get(i);
            String columnKey = field.getTplFieldKey();
            String name = field.getTplFieldName();
            try {
                extHeadProp = (TextProp)headProp.clone();
                extHeadDescProp = (TextProp)headProp.clone();
            } catch (CloneNotSupportedException ignored) {}
            if (extHeadProp != null) {
                extHeadProp.setAlias(columnKey);
                extHeadProp.setName(columnKey);
                extHeadProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadProp);
            }
            if (extHeadDescProp != null) {
                extHeadDescProp.setAlias(columnKey + "desc");
                extHeadDescProp.setName(columnKey + "desc");
                extHeadDescProp.setDisplayName(new LocaleString(name));
                newMainType.addProperty(extHeadDescProp);
            }
        }

        // 这是为了清除缓存，重新建立属性索引。
        newMainType.createPropIndexsNoCache();

        // 设置返回的数据实体类型
        e.setNewEntityType(newMainType);
    }

    /**
     * Adds runtime editors for the dynamic columns to the existing "vchentry" grid and
     * "fs_baseinfo" panel. Their keys are the same ones added to the entity type, so each editor
     * matches a property of the same name.
     */
    private void createDynamicFieldEdit() {
        // 表体
        EntryAp entryAp = createDynamicEntryAp();
        EntryGrid entryGrid = this.getView().getControl("vchentry");
        List<Control> entryFieldEdits = ((Container)entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : entryFieldEdits) {
            // Each built control is attached to this view before it joins the container, so it
            // works against this form's model.
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        // 表头
        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        Container flexContainer = (Container)this.getView().getControl("fs_baseinfo");
        List<Control> fieldEdits = ((Container)flexPanelAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : fieldEdits) {
            fieldEdit.setView(this.getView());
            flexContainer.getItems().add(fieldEdit);
        }
    }

    /**
     * Header layout. For each head field it adds a visible value editor and then a desc editor,
     * both plain text. Unlike the value editor, the desc editor gets no setVisible call.
     */
    private FlexPanelAp createDynamicBaseInfoFlexAp() {
        FlexPanelAp ap = new FlexPanelAp();
        ap.setKey("fs_baseinfo");
        List<VchTplField> headFields = loadExtFieldInfo().get("head");
        for (int i = 0; i < headFields.size(); ++i) {
            FieldAp fieldAp = new FieldAp();
            VchTplField headField = headFields.get(i);
            String columnKey = headField.getTplFieldKey();
            fieldAp.setId(columnKey); // 本体的标识
            fieldAp.setKey(columnKey); // 挂接到当前个ap的标识
            fieldAp.setName(new LocaleString(headField.getTplFieldName()));
            fieldAp.setFireUpdEvt(false);
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            ap.getItems().add(fieldAp);

            FieldAp fieldApDesc = new FieldAp();
            String columnKeyDesc = headField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc); // 本体的标识
            fieldApDesc.setKey(columnKeyDesc); // 挂接到当前个ap的标识
            fieldApDesc.setName(new LocaleString(headField.getTplFieldName()));
            fieldApDesc.setFireUpdEvt(false);
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            ap.getItems().add(fieldApDesc);
        }
        return ap;
    }

    /**
     * Grid columns are built in the same pairs, 140px wide and unfrozen. Their keys must match the
     * properties added in getEntityType, or the columns have no data behind them.
     */
    private EntryAp createDynamicEntryAp() {
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("vchentry"); // 挂接到表单上的 key, 表单代码中需要引用此key
        List<VchTplField> entryFields = loadExtFieldInfo().get("entry");
        // 遍历自定义字段集合，依次创建
        for (int i = 0; i < entryFields.size(); ++i) {
            EntryFieldAp fieldAp = new EntryFieldAp();
            VchTplField entryField = entryFields.get(i);
            String columnKey = entryField.getTplFieldKey();
            fieldAp.setId(columnKey); // 本体的标识
            fieldAp.setKey(columnKey); // 挂接到当前个ap的标识
            fieldAp.setName(new LocaleString(entryField.getTplFieldName()));
            fieldAp.setWidth(new LocaleString("140px"));
            fieldAp.setFireUpdEvt(false);
            fieldAp.setFreeze(false);
            // 文本
            TextField field = new TextField();
            field.setId(columnKey);
            field.setEditStyle(1);
            field.setKey(columnKey);
            fieldAp.setField(field);
            fieldAp.setVisible("");
            entryAp.getItems().add(fieldAp);

            EntryFieldAp fieldApDesc = new EntryFieldAp();
            String columnKeyDesc = entryField.getTplFieldKey() + "desc";
            fieldApDesc.setId(columnKeyDesc); // 本体的标识
            fieldApDesc.setKey(columnKeyDesc); // 挂接到当前个ap的标识
            fieldApDesc.setName(new LocaleString(entryField.getTplFieldName()));
            fieldApDesc.setWidth(new LocaleString("140px"));
            fieldApDesc.setFireUpdEvt(false);
            fieldApDesc.setFreeze(false);
            TextField fieldDesc = new TextField();
            fieldDesc.setId(columnKeyDesc);
            fieldDesc.setEditStyle(1);
            fieldDesc.setKey(columnKeyDesc);
            fieldApDesc.setField(fieldDesc);
            entryAp.getItems().add(fieldApDesc);
        }
        return entryAp;
    }

    /**
     * Merges the dynamic columns and header items into the client form metadata of the given form.
     * The path is the top-level items, then "context", "advconap_vchentry",
     * "advconchildap_vchentry" and "vchentry". The method returns null as soon as any node on that
     * path, or "fs_baseinfo" under context, is missing. On success, item1 is the vchentry column
     * array and item2 the fs_baseinfo item array, both extended in place inside the parsed JSON.
     */
    private Tuple<List,List> buildDyncColumns(FormShowParameter source) {
        EntryAp entryAp = createDynamicEntryAp();
        List<Map> newColumns = (List)entryAp.createControl().get("columns");
        // 把这些新属性，往表单元数据这棵树上挂接
        // 获取基础模型
        MetadataService metaService = ServiceFactory.getService(MetadataService.class);
        String metadata = metaService.loadClientFormMeta(source.getFormId());
        Map parseObj = JSON.parseObject(metadata);
        JSONArray items = (JSONArray)parseObj.get("items");
        // 第一层 items 下找到 context
        JSONObject context = getJSONObject(items, "id", "context");
        if (context == null) return null;
        JSONArray contextItems = (JSONArray)context.get("items");
        JSONObject advconap_vchentry = getJSONObject(contextItems, "id", "advconap_vchentry");
        if (advconap_vchentry == null) return null;
        JSONArray advconap_vchentryItems = (JSONArray)advconap_vchentry.get("items");
        JSONObject advconchildap_vchentry = getJSONObject(advconap_vchentryItems, "id", "advconchildap_vchentry");
        if (advconchildap_vchentry == null) return null;
        JSONArray advconchildap_vchentryItems = advconchildap_vchentry.getJSONArray("items");
        // 转换 items -> columns, 挂载到 id = vchentry 的 entryap 上
        JSONObject component = getJSONObject(advconchildap_vchentryItems, "id", "vchentry");
        if (component == null) return null;
        JSONArray columns = component.getJSONArray("columns");
        // 跳过前两列，只追加其后的动态列
        for (int i = 0; i < newColumns.size(); i++) {
            Map map = newColumns.get(i);
            if (i >= 2) {
                JSONObject json = (JSONObject) JSON.toJSON(map);
                columns.add(json);
            }
        }

        FlexPanelAp flexPanelAp = createDynamicBaseInfoFlexAp();
        List<Map> map = (List)flexPanelAp.createControl().get("items");
        JSONObject fs_baseinfo = getJSONObject(contextItems, "id", "fs_baseinfo");
        if (fs_baseinfo == null) return null;
        JSONArray fs_baseinfo_items = fs_baseinfo.getJSONArray("items");
        // Header items are appended whole; unlike the grid columns, none are skipped.
        fs_baseinfo_items.addAll(map);

        Tuple<List,List> result = new Tuple(columns,fs_baseinfo_items);
        return result;
    }

    /**
     * Linear search that returns the first element whose key field equals value, or null when
     * nothing matches or the array is empty. Calling equals on value means an element without that
     * key is simply skipped, but value itself must not be null.
     */
    private JSONObject getJSONObject(JSONArray items, String key, String value){
        for (int i = 0; i < items.size(); i++) {
            JSONObject obj = items.getJSONObject(i);
            if (value.equals(obj.get(key))){
                return obj;
            }
        }
        return null;
    }

    /**
     * Resolves the entity the field pickers work against. item1 is the isevent flag. item2 is the
     * event class when isevent is true and otherwise a source bill. When the page cache flag
     * "isvoucherentry" is set, the current voucher row decides: first its belongsource, then its
     * row entity name, then fsourcebill.
     */
    private Tuple<Boolean, DynamicObject> getSourceTuple() {
        IDataModel model = getModel();
        // isevent is unboxed, so the field must hold a value.
        boolean isEvent = (Boolean) model.getValue("isevent");
        DynamicObject obj = null;
        if (isEvent) {
            obj = (DynamicObject) model.getValue("eventclass");
        } else {
            String isEntry = getPageCache().get("isvoucherentry");
            if (StringUtils.isNotEmpty(isEntry)) {
                int curIndex = model.getEntryCurrentRowIndex("vchentry");
                Object value = model.getValue("belongsource", curIndex);
                Object values = getCurrentryRowEntityName(curIndex);
                if ((value != null) && StringUtils.isNotEmpty(value + "")) {
                    obj = BusinessDataServiceHelper.loadSingle(model.getValue("belongsource", curIndex),
                            "bos_entityobject");
                } else if ((values != null) && StringUtils.isNotEmpty(values + "")) {
                    obj = BusinessDataServiceHelper.loadSingle(values,
                            "bos_entityobject");
                } else {
                    obj = (DynamicObject) model.getValue("fsourcebill");
                }
                // The flag is one-shot. Once cleared here, later calls go straight to fsourcebill
                // until it is set again.
                getPageCache().put("isvoucherentry", "");
            } else {
                obj = (DynamicObject) model.getValue("fsourcebill");
            }
        }
        return new Tuple<>(isEvent, obj);
    }

    /**
     * Passes the resolved source's primary key, as a string, under three parameter names. Throws a
     * business exception with a localized prompt when no source is resolved.
     */
    private FormShowParameter getFormShowParameter() {
        Tuple<Boolean, DynamicObject> sourceTuple = getSourceTuple();
        DynamicObject sourceBill = sourceTuple.item2;
        if (sourceBill == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择来源单据。", "VchTemplateEdit_4", "fi-ai-formplugin"));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("isevent", sourceTuple.item1);
        showParameter.setCustomParam("billEntityNumber", sourceTuple.item2.getPkValue().toString());
        showParameter.setCustomParam("entitynumber", sourceTuple.item2.getPkValue().toString());
        showParameter.setCustomParam("sourcebill", sourceTuple.item2.getPkValue().toString());
        return showParameter;
    }

    /**
     * For non-event templates only, refreshes the entry combo items from the current row's entity
     * before reading the page cache entry named by property. The row entity name wins over
     * belongsource whenever it is non-null.
     */
    private String getFieldBySrcType(String property) {
        IDataModel model = getModel();
        Object value = model.getValue("isevent");
        if (Objects.equals(false, value)) {
            int curIndex = model.getEntryCurrentRowIndex("vchentry");
            Object sourceNumber = model.getValue("belongsource", curIndex);
            Object sourceNumbers = getCurrentryRowEntityName(curIndex);
            sourceNumber = sourceNumbers != null ? sourceNumbers : sourceNumber;
            // Besides null and empty, the literal text "null" is rejected, since the value is
            // tested through its string form.
            if (!"null".equals(sourceNumber) && (sourceNumber != null) && StringUtils.isNotEmpty(sourceNumber + "")) {
                fillEntryComboBox(MetadataServiceHelper.getDataEntityType(sourceNumber.toString()));
            }

        }
        return getPageCache().get(property);
    }

    /**
     * With a relation bill, belongsource offers two choices, the main source bill first and the
     * relation bill second, and rows matching the predicate are deleted. Without one, belongsource
     * is hidden and every row whose belongsource is not the main source bill is deleted.
     */
    private void setRelationVoucher(String relationshipSourcebill){
        IDataModel model = getModel();
        if (StringUtils.isNotEmpty(relationshipSourcebill)) {
            fillCurrencyItems(readSrcMainET());
            model.setValue("relationsource", relationshipSourcebill);
            this.getView().setVisible(Boolean.TRUE, "belongsource");
            List<ComboItem> items = new ArrayList<>();
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            // fsourcebill must already be set here, because its name is read without a null check.
            String sourecBillItemName = ((DynamicObject)model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));
            items.add(sourecBillItem);
            ComboItem item = new ComboItem();
            item.setValue(relationshipSourcebill);
            // relationsource is read back after setValue, so the caption comes from the loaded
            // bill.
            String sourceName = ((DynamicObject)model.getValue("relationsource")).getString("name");
            item.setCaption(new LocaleString(sourceName));
            items.add(item);
            ComboEdit fieldEditor = (ComboEdit)this.getView().getControl("belongsource");
            fieldEditor.setComboItems(items);
            removeRelationEntry(Boolean.TRUE, k -> {
                boolean equalSource = !Objects.equals(getModel().getValue("fsourcebill_id"), k.getString("belongsource"));
                boolean equalBelong = !StringUtils.isNotBlank(k.getString("belongsource"))
                        && Objects.equals(k.getString("belongsource"), relationshipSourcebill);
                return equalSource && equalBelong;
            });
        } else {
            removeRelationEntry(Boolean.FALSE, k -> !getModel().getValue("fsourcebill_id").equals(k.getString("belongsource")));
        }
        if (model.getValue("isevent") == Boolean.TRUE) {
            getView().setVisible(false, "relationsource");
        }
    }

    /**
     * Multi-relation variant using "belongsources" and "relationbills". The main source bill may
     * not be one of its own relation bills; if it is listed, it is removed, the list is written
     * back and a message is shown. A null or empty list clears rows only when isdelete is true.
     * Otherwise nothing changes apart from hiding fields for event templates. In that branch
     * isdelete is unboxed, so it must not be null.
     */
    private void setRelationVouchers(DynamicObjectCollection relationshipSourcebills, Boolean isdelete){
        IDataModel model = getModel();
        if (relationshipSourcebills != null && relationshipSourcebills.size() > 0) {
            fillCurrencyItems(readSrcMainET());
            this.getView().setVisible(Boolean.TRUE, "belongsources");
            List<Object> relationCol = (List<Object>)relationshipSourcebills.stream().map(v -> v.get("fbasedataid_id")).collect(Collectors.toList());
            Object sourcebill = model.getValue("fsourcebill_id");
            if(relationCol.contains(sourcebill)){
                this.getView().showMessage(ResManager.loadKDString("关联单据不能选择本单，已自动帮您删除。", "VchTemplateEdit_37", "fi-ai-formplugin"));
                relationCol.remove(sourcebill);
                model.setValue("relationbills", relationCol.toArray());
            }
            List<ComboItem> items = new ArrayList<>();
            ComboItem sourecBillItem = new ComboItem();
            sourecBillItem.setValue(model.getValue("fsourcebill_id") + "");
            String sourecBillItemName = ((DynamicObject)model.getValue("fsourcebill")).getString("name");
            sourecBillItem.setCaption(new LocaleString(sourecBillItemName));
            items.add(sourecBillItem);
            List<ComboItem> returnComboItem = AiCommonFieldUtils.returnComboItemWithVoucher(relationshipSourcebills, "id");
            items.addAll(returnComboItem);
            ComboEdit fieldEditor = (ComboEdit)this.getView().getControl("belongsources");
            fieldEditor.setComboItems(items);
            // A row is deleted only if its belongsources is non-blank and matches none of these: a
            // relation bill id, the entity name derived from it, or the main source bill. Rows
            // with a blank value are kept.
            removeRelationsEntry(Boolean.TRUE, k -> {
                return StringUtils.isNotBlank(k.getString("belongsources")) && !relationCol.contains(k.getString("belongsources")) &&
                        !relationCol.contains(AiCommonFieldUtils.getRebillEntityName(k.getString("belongsources"))) &&
                        !Objects.equals(sourcebill, k.getString("belongsources"));
            });

        } else if(isdelete) {
            removeRelationsEntry(Boolean.FALSE, k -> !getModel().getValue("fsourcebill_id").equals(k.getString("belongsources")));

        }
        if (model.getValue("isevent") == Boolean.TRUE) {
            getView().setVisible(false, "relationbills");
            getView().setVisible(false, "recommonfield");
        }
    }

    /**
     * Collects the matching row indexes in one pass before deleting anything, because deleting
     * during the loop would shift the rows still to be visited.
     */
    private void removeRelationEntry(boolean isVisible, Function<? super DynamicObject,? extends Boolean> function){
        this.getView().setVisible(isVisible, "belongsource");
        DynamicObjectCollection colls =  getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for(DynamicObject coll: colls){
            if(function.apply(coll)){
                intList.add(index);
            }
            index++;
        }
        // 倒序删除，避免行号变化
        for(int i = intList.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("vchentry", intList.get(i));
        }
    }

    /**
     * Same collect-then-delete pass as removeRelationEntry. When hiding the field, it also blanks
     * belongsources on the rows left, so none of them point at a choice that is no longer offered.
     */
    private void removeRelationsEntry(boolean isVisible, Function<? super DynamicObject,? extends Boolean> function){
        this.getView().setVisible(isVisible, "belongsources");
        DynamicObjectCollection colls =  getModel().getEntryEntity("vchentry");
        List<Integer> intList = new ArrayList<>();
        int index = 0;
        for(DynamicObject coll: colls){
            if(function.apply(coll)){
                intList.add(index);
            }
            index++;
        }
        // Deletes from the highest index down, so the stored indexes stay valid.
        for(int i = intList.size() - 1; i >= 0; i--) {
            getModel().deleteEntryRow("vchentry", intList.get(i));
        }
        if (!isVisible) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("vchentry");
            for (DynamicObject entryData : entryEntity) {
                entryData.set("belongsources", "");
            }
        }
    }

    /**
     * Opens the common-field dialog only after a relation bill is chosen. The current
     * commonfielddesc is passed in so the dialog starts from it, and the result comes back through
     * the close callback tagged "commonfield".
     */
    private void showCommonField(){
        Object relationsource = getModel().getValue("relationsource");
        if (relationsource != null) {
            FormShowParameter showParameter = new FormShowParameter();
            // 设置要打开的表单标识--公共字段设置
            showParameter.setFormId("ai_commonfield");
            // 设置表单的打开风格
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = getModel().getValue("commonfielddesc");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("commonfield", value);
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "commonfield"));
            // 打开弹框表单
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin"));
        }
    }

    /**
     * Multi-relation counterpart, tagged "recommonfield" and seeded from recommoninfo. An empty
     * relationbills collection counts as no relation bill.
     */
    private void showReCommonField(){
        DynamicObjectCollection relationsource = (DynamicObjectCollection) getModel().getValue("relationbills");
        if (relationsource != null && !relationsource.isEmpty()) {
            FormShowParameter showParameter = new FormShowParameter();
            // 设置要打开的表单标识--公共字段设置
            showParameter.setFormId("ai_recommonfield");
            // 设置表单的打开风格
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            Object value = getModel().getValue("recommoninfo");
            if (StringUtils.isNotBlank(value)) {
                showParameter.getCustomParams().put("recommonfield", value);
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "recommonfield"));
            // 打开弹框表单
            getView().showForm(showParameter);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择关联单据。", "VchTemplateEdit_32", "fi-ai-formplugin"));
        }
    }
}
