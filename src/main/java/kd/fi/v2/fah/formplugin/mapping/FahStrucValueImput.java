/*
 * Backs a dialog where the user picks the source of a value, driven by the "fieldtype" custom
 * parameter that the parent form passes in. afterCreateNewData copies the parent's parameters into
 * the model and preselects the field that belongs to that type. Picking a bill type fills the
 * "combofield" dropdown with the bill's combo properties. When OK is pressed, beforeClick may
 * cancel for BaseProp. Otherwise click gathers the chosen item's keys into a map, sends it to the
 * parent as a JSON string and closes the view.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.util.SysParamConfig;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 业务数据设置取值的form插件
 *
 */
public class FahStrucValueImput extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Runs once when the dialog's data is created. It fills the model from the custom parameters,
     * so the controls start with the parent's current choice.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 父界面传递过来的值，类型
        String type = (String) this.getView().getFormShowParameter().getCustomParam("fieldtype");
        Object ismappingquery = this.getView().getFormShowParameter().getCustomParam("ismappingquery");
        this.getModel().setValue("fieldtype", type);
        // Stored as a flag: true whenever the parameter is present, whatever its value, so even a
        // Boolean false counts as a mapping query.
        this.getModel().setValue("ismappingquery", ismappingquery != null);
        if (ismappingquery != null && DataValueTypeEnum.getEnum(type) == DataValueTypeEnum.BaseProp) {
            // 如果是数据转换--取值方式，设置多选基础资料这个字段的基础资料为那个录入基础资料
            // 因为多选基础资料在代码加载的时候基础资料是未知的
            MulBasedataEdit mulBasedataEdit = this.getControl("mulbasedatadetailfield");
            MulBasedataProp mulBasedataProp = (MulBasedataProp) mulBasedataEdit.getProperty();
            String baseType = (String) this.getView().getFormShowParameter().getCustomParam("queryinputbasenumber");
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(baseType);
            // The collection property and its inner "fbasedataid" item property must both point at
            // the same entity. The item property also gets that entity's metadata as its complex
            // type, so selected rows are loaded as that entity.
            mulBasedataProp.setBaseEntityId(baseType);
            BasedataProp basedataProp = (BasedataProp) mulBasedataProp.getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
            basedataProp.setBaseEntityId(baseType);
            basedataProp.setComplexType(mainEntityType);
        }
        Object f7 = this.getView().getFormShowParameter().getCustomParam("f7id");

        // 一般传递的都是一个ID
        long f7id = StringUtils.isEmpty(f7) ? 0L : Long.parseLong(f7.toString());
        String f7number = (String) this.getView().getFormShowParameter().getCustomParam("f7number");
        // The BaseProp and bill-dropdown branches preselect by number (f7number). The others
        // preselect by id (f7id).
        switch (DataValueTypeEnum.getEnum(type)) {
            case FahValueSet:
                if (f7id != 0L) {
                    this.getModel().setValue("fahdatavalset", f7id);
                }
                break;
            case BaseProp:
                if (!StringUtils.isEmpty(f7number)) {
                    this.getModel().setValue("basedatafield", f7number);
                }
                break;
            case AssistProp:
                if (f7id != 0L) {
                    this.getModel().setValue("assistantfield", f7id);
                }
                break;
            case Kingdee_AccountTable:
                if (f7id != 0L) {
                    this.getModel().setValue("accounttable", f7id);
                }
                break;
            case Kingdee_BillDropDownList: {
                String reffieldnum = (String) this.getView().getFormShowParameter().getCustomParam("reffieldnum");
                if (!StringUtils.isEmpty(f7number)) {
                    this.getModel().setValue("billtype", f7number);
                    // The options must be built before combofield is set, because updateDownList
                    // sets combofield to its first option. The next line then overrides that with
                    // the parent's reffieldnum. The bill type object is read back from the model,
                    // which resolved it from the number.
                    updateDownList((DynamicObject) this.getModel().getValue("billtype"));
                    this.getModel().setValue("combofield", reffieldnum);
                }
                break;
            }
            case Kingdee_AcctAssistDim:
                if (f7id != 0L) {
                    this.getModel().setValue("asstacttype", f7id);
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok is what makes beforeClick and click fire for the OK button.
        this.addClickListeners("btnok");
        MulBasedataEdit mulBasedataEdit = this.getControl("mulbasedatadetailfield");
        // This field and basedatafield both route F7 opening to beforeF7Select, but only
        // basedatafield is filtered there.
        mulBasedataEdit.addBeforeF7SelectListener(this);

        BasedataEdit basedataEdit = this.getControl("basedatafield");
        // 基础资料过滤条件
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        Object isRefentityname = this.getView().getFormShowParameter().getCustomParam("isRefentityname");
        // The filter applies only when the parent passed "isRefentityname", whatever its value,
        // and only to basedatafield lookups.
        if (isRefentityname != null && "basedatafield".equals(fieldKey)) {
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
            List<String> basedataTypeBlackListStrList = SysParamConfig.getListFromDB("basedataTypeBlackList");
            List<String> blackList = new LinkedList<>();
            // Each config entry may hold several numbers separated by commas. For example, entries
            // "a,b" and "c" give the blacklist [a, b, c]. Parts are not trimmed, so "a, b" yields
            // " b".
            for (String config : basedataTypeBlackListStrList) {
                blackList.addAll(Arrays.asList(config.split(",")));
            }
            // Appended to the lookup's existing filters, so blacklisted basedata type numbers
            // never appear in the list.
            QFilter qFilter = new QFilter("number", "not in", blackList);
            qFilters.add(qFilter);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String fieldtype = (String) this.getModel().getValue("fieldtype");
        // Cancelling here stops click from running, so the dialog stays open with the current
        // selection.
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            if (DataValueTypeEnum.getEnum(fieldtype) == DataValueTypeEnum.BaseProp) {
                Object value = this.getModel().getValue("basedatafield");
                // Only a basedata type whose pkfieldtype is 1 passes. Any other value shows the
                // tip and cancels. An empty selection is not checked and passes.
                if (value != null && ((DynamicObject) value).getInt("pkfieldtype") != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选基础资料类型ID在数据库中存储的类型为字符，请将数据类型定义为文本。", "FahStrucValueImput_01", "fi-ai-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String Key = ((Control) evt.getSource()).getKey();
        if (Key.equals("btnok")) {
            String fieldtype = (String) this.getModel().getValue("fieldtype");
            // attDataType and isRefentityname are always present. The remaining keys depend on the
            // type and are added only when something is selected.
            Map<String, Object> valueMap = new HashMap<>(6);
            valueMap.put("attDataType", fieldtype);
            Object isRefentityname = this.getView().getFormShowParameter().getCustomParam("isRefentityname");
            // The value is the string "true" only when the parameter is Boolean TRUE. Otherwise
            // the key is still put, with a null value.
            valueMap.put("isRefentityname", isRefentityname instanceof Boolean ? (((Boolean) isRefentityname) ? String.valueOf(isRefentityname) : null) : null);
            switch (DataValueTypeEnum.getEnum(fieldtype)) {
                case FahValueSet: {
                    // In each branch, an empty selection breaks out early, so the parent receives
                    // only the two common keys.
                    DynamicObject fahDataValSet = this.getModel().getDataEntity().getDynamicObject("fahdatavalset");
                    if (fahDataValSet == null) {
                        break;
                    }
                    valueMap.put("fahValueSetId", fahDataValSet.getPkValue());
                    valueMap.put("fahValueSetNumber", fahDataValSet.getString("number"));
                    valueMap.put("fahValueSetName", fahDataValSet.getString("name"));
                    break;
                }
                case BaseProp: {
                    DynamicObject baseData = this.getModel().getDataEntity().getDynamicObject("basedatafield");
                    if (baseData == null) {
                        break;
                    }
                    valueMap.put("baseNumber", baseData.getString("number"));
                    valueMap.put("baseName", baseData.getString("name"));
                    break;
                }
                case AssistProp: {
                    DynamicObject assistant = this.getModel().getDataEntity().getDynamicObject("assistantfield");
                    if (assistant == null) {
                        break;
                    }
                    long assGrpId = assistant.getLong("id");
                    String assGrpName = assistant.getString("name");
                    valueMap.put("assGrpId", assGrpId);
                    valueMap.put("assGrpName", assGrpName);
                    break;
                }
                case Kingdee_AccountTable:
                {
                    DynamicObject accountTable = this.getModel().getDataEntity().getDynamicObject("accounttable");
                    if (accountTable == null) {
                        break;
                    }
                    valueMap.put("accountTableId", accountTable.getPkValue());
                    valueMap.put("accountTableName", accountTable.getString("name"));
                    break;
                }
                case Kingdee_BillDropDownList: {
                    // Like the other branches, nothing is added when no bill type is selected.
                    DynamicObject billTypeObj = this.getModel().getDataEntity().getDynamicObject("billtype");
                    if (billTypeObj == null) {
                        break;
                    }
                    String billType = billTypeObj.getString("number");
                    String comboField = this.getModel().getDataEntity().getString("combofield");
                    // Metadata for the chosen bill, used for its display name and to check that
                    // comboField is one of its properties.
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
                    // 单据的中文名称，字段的中文名称
                    String billTypeName = dataEntityType.getDisplayName().toString();
                    // Combofield must name a property of the bill type, otherwise nothing is added.
                    if (StringUtils.isEmpty(comboField) || dataEntityType.getProperty(comboField) == null) {
                        break;
                    }
                    String comboFieldName = dataEntityType.getProperty(comboField).getDisplayName().toString();
                    valueMap.put("billType", billType);
                    valueMap.put("comboField", comboField);
                    valueMap.put("billTypeName", billTypeName);
                    valueMap.put("comboFieldName", comboFieldName);
                    break;
                }
                case Kingdee_AcctAssistDim:
                    DynamicObject asstactType = this.getModel().getDataEntity().getDynamicObject("asstacttype");
                    if (asstactType == null) {
                        break;
                    }
                    valueMap.put("acctAssistDimId", asstactType.getPkValue());
                    valueMap.put("acctAssistDimName", asstactType.getString("name"));
                    break;
                default:
                    break;
            }
            // The map is serialized to JSON before being returned, and the view is closed right
            // after, so the parent gets the result once.
            this.getView().returnDataToParent(SerializationUtils.toJsonString(valueMap));
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        if ("billtype".equals(propName)) {
            // Only the first change in the set is read. When the new value is not a DynamicObject
            // (for example, the bill type was cleared), the dropdown keeps its old options.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue instanceof DynamicObject) {
                updateDownList((DynamicObject) newValue);
            }
        }

    }


    /**
     * 动态创建一个下拉框供用户选择字段
     */
    private void updateDownList(DynamicObject billtype) {
        // Builds one option for each property of the bill's entity type that is a ComboProp. The
        // caption is the property's display name and the value is its name.
        List<ComboItem> comboItemList = new LinkedList<>();
        String billType = billtype.getString("number");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(billType);
        for (IDataEntityProperty prop : entityType.getProperties()) {
            if (prop instanceof ComboProp) {
                LocaleString caption = prop.getDisplayName();
                String value = prop.getName();
                ComboItem comboItem = new ComboItem(caption, value);
                comboItemList.add(comboItem);
            }
        }
        // 设置下拉框combofield的选项
        ComboEdit comboEdit = this.getView().getControl("combofield");
        // Replaces whatever options the dropdown held before, so switching bill types never mixes
        // fields from two bills.
        comboEdit.setComboItems(comboItemList);
        // The first option is chosen by default.
        if (!comboItemList.isEmpty()) {
            // With no combo properties the list is empty and combofield keeps its previous value.
            this.getModel().setValue("combofield", comboItemList.get(0).getValue());
        }
    }
}
