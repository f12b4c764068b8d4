/*
 * Lets the user enter one value for a single field property, chosen by the 'number' custom
 * parameter, and sends it back to the opener as JSON. initialize hides all but one of seven input
 * controls, choosing by property and, for default values, by the 'fieldtype' byte, and caches the
 * kept control's key in the page cache. beforeBindData, beforeClick and click all read that cached
 * key to find the control holding the value. For base data defaults, dynamicReviseBaseData and
 * getEntityType point itemclasstypefield at the entity named by 'baseprop' before afterBindData
 * opens the selector.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DisPlayPropEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 字段属性动态值录入界面插件
 */
public class FahDynamicValueImput extends AbstractFormPlugin {
    /**
     * 控制是否可见
     * 可见的页签
     */
    private static final String VISIBLE_CONTROL_KEY = "VISIBLE_CONTROL_KEY";
    /*
     * 参数
     * number 为 字段属性的 number
     * value 为 当前值 的 值
     */
    /**
     * 页面输入控件
     */
    private static final String[] controlKey = new String[]{"textfield", "combofield",
            "checkboxfield", "integerfield", "basedataimport", "assistantfield", "itemclasstypefield"};

    /**
     * Keys of the map returned for a base data or assistant data choice: the record id, its value
     * under the entity's number property, and its name.
     */
    private static final String DATA_ID = "BASEDATA_ID";
    private static final String DATA_NUMBER = "BASEDATA_NUMBER";

    private static final String DATA_NAME = "BASEDATA_NAME";

    private final static Log logger = LogFactory.getLog(FahDynamicValueImput.class);

    @Override
    public void initialize() {
        super.initialize();
        String importValueNumber = (String) this.getView().getFormShowParameter().getCustomParam("number");

        IFormView view = this.getView();

        // The field type arrives as a numeric string and is parsed for every property;
        // Byte.parseByte throws on a missing or non-numeric value, so 'fieldtype' has to be passed
        // even when the property ignores it.
        DataValueTypeEnum fieldtype= DataValueTypeEnum.getEnum(Byte.valueOf(Byte.parseByte((String)this.getView().getFormShowParameter().getCustomParam("fieldtype"))));
        //控制页签是否可见
        switch (FieldPropEnum.getEnumByNumber(importValueNumber)){
            case MAXLENGTH:
            case SCALE:
                // Length and precision are whole numbers, checked later in beforeClick against
                // 1-2000 and 0-10.
                setVisibleControl("integerfield");
                getPageCache().put(VISIBLE_CONTROL_KEY, "integerfield");
                break;
            case DATEFORMAT:
                //日期类型
                setVisibleControl("combofield");
                getPageCache().put(VISIBLE_CONTROL_KEY, "combofield");
                // The date pattern combo is filled only after the other controls are hidden; the
                // chosen pattern string itself is what click returns.
                setDateControl();
                break;
            case DISPLAY:
                //数据项  显示
                //（选择名称，则显示名称，选择编码，则显示编码，选择编码+名称，则同时显示编码和名称）
                setVisibleControl("combofield");
                List<ComboItem> displayItems = new LinkedList<>();
                getPageCache().put(VISIBLE_CONTROL_KEY, "combofield");
                // The display combo stores DisPlayPropEnum numbers, while beforeBindData receives
                // the current value as a display name and maps it back with getEnumByName.
                displayItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("显示名称", "FahDynamicValueImput_0", "fi-ai-formplugin")), DisPlayPropEnum.NAME.getNumber()));
                displayItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("显示编码", "FahDynamicValueImput_1", "fi-ai-formplugin")), DisPlayPropEnum.NUMBER.getNumber()));
                displayItems.add(new ComboItem(new LocaleString(ResManager.loadKDString("显示编码+名称", "FahDynamicValueImput_2", "fi-ai-formplugin")), DisPlayPropEnum.NUMBERANDNAME.getNumber()));
                ((ComboEdit) view.getControl("combofield")).setComboItems(displayItems);
                break;
            case FIELDDESCRIPTION:
                setVisibleControl("textfield");
                getPageCache().put(VISIBLE_CONTROL_KEY, "textfield");
                break;
            case DEFVALUE:
                //默认值   根据数据类型进行控制
                switch(fieldtype){
                    // String, bill number, decimal and date defaults are all typed as free text;
                    // only Bool gets the checkbox.
                    case String:
                    case BillNo:
                    case Decimal:
                    case Date:
                        setVisibleControl("textfield");
                        getPageCache().put(VISIBLE_CONTROL_KEY, "textfield");
                        break;
                    case Bool:
                        setVisibleControl("checkboxfield");
                        getPageCache().put(VISIBLE_CONTROL_KEY, "checkboxfield");
                        break;
                    // For other data types nothing is hidden and no control key is cached.
                    default:
                        break;
                }
                break;
            case DEFVALUEDESIGN:
                switch(fieldtype){
                    case BaseProp:
                        setVisibleControl("basedataimport");
                        // 基础资料类型
                        getPageCache().put(VISIBLE_CONTROL_KEY, "basedataimport");
                        break;
                    case AssistProp:
                        //设置默认的辅助资料
                        setVisibleControl("assistantfield");
                        // 辅助属性类型
                        String assistprop = (String) this.getView().getFormShowParameter().getCustomParam("assistprop");
                        // Without an assistprop the selector is left unfiltered; with one, each
                        // opening of the F7 list appends a filter limiting entries to the group
                        // whose number equals assistprop.
                        if(!StringUtils.isEmpty(assistprop)){
                            BasedataEdit assistEdit = this.getView().getControl("assistantfield");
                            assistEdit.addBeforeF7SelectListener(evt ->{
                                ListShowParameter list = (ListShowParameter)evt.getFormShowParameter();
                                List<QFilter> qFilters = list.getListFilterParameter().getQFilters();
                                QFilter qFilter = new QFilter("group.number", "=", assistprop);
                                qFilters.add(qFilter);
                            });
                        }
                        getPageCache().put(VISIBLE_CONTROL_KEY, "assistantfield");
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String baseprop = (String) this.getView().getFormShowParameter().getCustomParam("baseprop");
        String assistprop = (String) this.getView().getFormShowParameter().getCustomParam("assistprop");
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        // Only the default-value design case reopens a selector; 'number' has to be present or
        // this comparison throws.
        if(number.equals(FieldPropEnum.DEFVALUEDESIGN.getNumber())) {
            // 修改默认值重新加载基础资料
            if (baseprop != null) {
                try {
                    // The combo is set to the base data form id before the click, so the opened
                    // selector uses the entity type that getEntityType built from baseprop; a
                    // KDBizException is shown and logged rather than propagated.
                    this.dynamicReviseBaseData(baseprop);
                    ((BasedataEdit) this.getView().getControl("basedataimport")).click();
                } catch (KDBizException e1) {
                    this.getView().showErrorNotification(e1.getMessage());
                    logger.error(e1.getMessage());
                }
            }
            // 修改默认值重新加载辅助资料
            else if (!StringUtils.isEmpty(assistprop)) {
                ((BasedataEdit) this.getView().getControl("assistantfield")).click();
            }
        }
        // The checkbox is reset to false after binding unless it is the shown control holding a
        // Bool default value loaded in beforeBindData.
        if (!"checkboxfield".equals(getPageCache().get(VISIBLE_CONTROL_KEY)) || this.getModel().getValue("checkboxfield") == null) {
            this.getModel().setValue("checkboxfield",false);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Parameters are read before the superclass call; the branch below depends on initialize
        // having cached the control key.
        String baseprop = (String) this.getView().getFormShowParameter().getCustomParam("baseprop");
        String assistprop = (String) this.getView().getFormShowParameter().getCustomParam("assistprop");
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        super.beforeBindData(e);
        String controlKey = getPageCache().get(VISIBLE_CONTROL_KEY);
        String value = (String) this.getView().getFormShowParameter().getCustomParam("value");
        // 设计默认值时，基础资料和辅助资料不回填当前值
        if((baseprop != null || assistprop != null) && number.equals(FieldPropEnum.DEFVALUEDESIGN.getNumber())){
            return;
        }else if(number.equals(FieldPropEnum.DISPLAY.getNumber())){
            this.getModel().setValue(controlKey, DisPlayPropEnum.getEnumByName(value).getNumber());
        }else{
            // Every other property writes the raw string value into whichever control initialize
            // kept visible.
            this.getModel().setValue(controlKey, value);
        }
    }

    /**
     * 实作方式
     * 1.在点击默认值的时候需要动态的把基础资料放进去组合框
     * 2.给组合选中
     * 3.重写getEntityType方法，给组合框附上基础资料
     * 4.模拟点击组合框
     */
    private void dynamicReviseBaseData(String formId) {
        // Fills itemclasstypefield with one item whose id, value and caption are all formId, then
        // selects it, so the base data selector is bound to that single entity type.
        IDataModel model = this.getModel();
        ItemClassTypeEdit selectDimTypeFields = this.getView().getControl("itemclasstypefield");
        List<ComboItem> propertyItems = new ArrayList<>(1);
        ComboItem comboItem = new ComboItem();
        comboItem.setId(formId);
        comboItem.setValue(formId);
        comboItem.setCaption(new LocaleString(formId));
        propertyItems.add(comboItem);
        // 设置值
        selectDimTypeFields.setComboItems(propertyItems);
        model.setValue("itemclasstypefield", formId);
    }
    /**
     * 基础资料组合框选择对应的基础资料、通过表单标识获取对应的基础资料
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 获得模型的实体
        MainEntityType entitytype = (MainEntityType)e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            // Works on a clone so the item type and base entity ids set below change only the type
            // handed back through setNewEntityType; a failed clone is logged and rethrown as a
            // system-error KDBizException.
            newMainType = (MainEntityType)entitytype.clone();
        } catch (CloneNotSupportedException ex) {
            logger.error(ex.getMessage(), ex);
            throw new KDBizException(ex, BosErrorCode.systemError, new Object[0]);
        }
        ItemClassTypeProp prop = (ItemClassTypeProp)newMainType.getProperty("itemclasstypefield");
        String baseprop = (String) this.getView().getFormShowParameter().getCustomParam("baseprop");
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        // Only the base data default design case swaps the entity type; otherwise the clone is
        // dropped and the original type stays in use.
        if (baseprop != null && number.equals(FieldPropEnum.DEFVALUEDESIGN.getNumber())) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(baseprop);
            prop.setItemType(mainEntityType);
            List<String> baseEntityIds = new ArrayList<>(1);
            baseEntityIds.add(baseprop);
            prop.setBaseEntityIds(baseEntityIds);
            e.setNewEntityType(newMainType);
        }
    }

    private void setDateControl() {
        // Each item's caption and value are the same pattern string, so the returned value is the
        // pattern itself.
        List<ComboItem> items = new LinkedList<>();
        items.add(new ComboItem(new LocaleString("yyyy-MM-dd"), "yyyy-MM-dd"));
        items.add(new ComboItem(new LocaleString("yyyy-MM"), "yyyy-MM"));
        items.add(new ComboItem(new LocaleString("yyyy"), "yyyy"));
        items.add(new ComboItem(new LocaleString("yyyy/MM/dd HH:mm:ss"), "yyyy/MM/dd HH:mm:ss"));
        items.add(new ComboItem(new LocaleString("MM-dd-yyyy"), "MM-dd-yyyy"));
        ((ComboEdit) this.getView().getControl("combofield")).setComboItems(items);
    }

    /**
     * Only hides: each key in controlKey except the given one is set invisible, and the kept
     * control is never explicitly shown. A key not in the list hides all seven.
     */
    private void setVisibleControl(String visibleControlKey) {
        IFormView view = this.getView();
        for (String key : controlKey) {
            if (!key.equals(visibleControlKey)) {
                view.setVisible(false, key);
            }
        }
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);

        // 获取控件key
        String controlKey = this.getPageCache().get(VISIBLE_CONTROL_KEY);
        String key = ((Control) evt.getSource()).getKey();

        if (key.equals("btnok")) {
            if ("combofield".equals(controlKey)) {
                // 基础资料没有名称字段时只能显示编码，提示用户并设置为显示编码"number"
                if (!"number".equals(this.getModel().getValue(controlKey)) && (this.getView().getFormShowParameter().getCustomParam("DATA_NAMRPROP_NULL") != null)) {
                    this.getView().showTipNotification(ResManager.loadKDString("该基础资料没有名称字段，无法显示名称。", "FahDynamicValueImput_3", "fi-ai-formplugin"));
                    this.getModel().setValue("combofield", "number");
                    // Returning here keeps the dialog open with the value switched to 'number', so
                    // the user has to press OK again to send it.
                    return;
                } else {
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(this.getModel().getValue(controlKey)));
                }
            } else if (controlKey.equals("basedataimport") || controlKey.equals("assistantfield")){
                if(this.getModel().getValue(controlKey) != null){
                    // A selected base data or assistant data record is turned into a map of id,
                    // number and name; with nothing selected nothing is returned, but the view
                    // still closes below.
                    DynamicObject data = (DynamicObject) this.getModel().getValue(controlKey);
                    Map<String, Object> returnMap = new HashMap<>(3);
                    BasedataEntityType bnt = (BasedataEntityType) data.getDynamicObjectType();
                    String numberProperty = bnt.getNumberProperty();
                    String nameProperty = bnt.getNameProperty();
                    // An entity without a name property yields an empty name; otherwise the name
                    // is read as a plain string when stored as one, or as the localized value for
                    // the current locale.
                    if (StringUtils.isEmpty(nameProperty)) {
                        returnMap.put(DATA_NAME, "");
                    } else {
                        if (data.get(nameProperty) instanceof String) { //兼容字符串名字属性
                            returnMap.put(DATA_NAME, data.getString(nameProperty));
                        } else {
                            returnMap.put(DATA_NAME, data.getLocaleString(nameProperty).getLocaleValue());
                        }
                    }
                    returnMap.put(DATA_ID, data.get("id"));
                    returnMap.put(DATA_NUMBER, data.get(numberProperty));
                    this.getView().returnDataToParent(SerializationUtils.toJsonString(returnMap));
                }
            }else {
                // Text, integer and checkbox values are serialized as they are.
                this.getView().returnDataToParent(SerializationUtils.toJsonString(this.getModel().getValue(controlKey)));
            }
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("btnok")) {
            // A missing value cancels the OK click silently, with no notification.
            Object value = this.getModel().getValue(getPageCache().get(VISIBLE_CONTROL_KEY));
            if (value == null) {
                evt.setCancel(true);
                return;
            }
            String valueString = value.toString();
            // 字段长度  或者  字段精度  的范围校验
            String importValueNumber = (String) this.getView().getFormShowParameter().getCustomParam("number");
            // Range checks apply only to length and precision. For example '2000' passes for
            // length while '2001' or '12.5' fails, and '0' fails for length but passes for
            // precision.
            switch (FieldPropEnum.getEnumByNumber(importValueNumber)){
                case MAXLENGTH:
                    // 1-2000且是整数的条件
                    if (!isIntegerInRange(valueString, 1, 2000)) {
                        this.getView().showTipNotification(ResManager.loadKDString("字段长度的属性值应为1-2000整数，请重新输入。", "FahDynamicValueImput_4", "fi-ai-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case SCALE:
                    // 0-10且是整数的条件
                    if (!isIntegerInRange(valueString, 0, 10)) {
                        this.getView().showTipNotification(ResManager.loadKDString("字段精度的属性值应为0-10整数，请重新输入。", "FahDynamicValueImput_5", "fi-ai-formplugin"));
                        evt.setCancel(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 判定n是否为在min、max范围中的整数
     */
    public boolean isIntegerInRange(String n, int min, int max) {
        try {
            // Bounds are inclusive; anything Integer.parseInt rejects, such as decimals, blanks or
            // padded text, counts as out of range.
            int num = Integer.parseInt(n);
            return num >= min && num <= max;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /*
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加确定按钮点击事件
        Button btnok = this.getView().getControl("btnok");
        // Only btnok is registered here, which is what routes its clicks to beforeClick and click
        // above.
        btnok.addClickListener(this);
    }
}
