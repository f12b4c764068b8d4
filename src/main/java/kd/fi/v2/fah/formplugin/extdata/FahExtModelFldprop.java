/*
 * Drives a popup that edits the property list of one extension-model field. afterCreateNewData
 * builds the "entryentity" grid, with a fixed row layout chosen by the "fieldtype" custom
 * parameter, and prefills it from the "properties_tag" JSON array of DataModelFieldPropCfg. For
 * base-data and assistant-data fields it also queries a stored default record and keeps its id,
 * number and name in the page cache. Clicking a value cell opens the "fah_dynamic_valueimput"
 * modal, and closedCallBack writes the result into the grid and cache. On OK, beforeClick checks
 * the rows by their fixed indexes and click serializes the non-empty rows back to the parent as
 * JSON.
 */
package kd.fi.v2.fah.formplugin.extdata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.constant.enums.DisPlayPropEnum;
import kd.fi.v2.fah.constant.enums.FieldPropEnum;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldPropCfg;
import kd.fi.v2.fah.optimizor.FahOptimizeControlPanel;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * The plugin keeps no instance fields, so the page cache is the only state carried between
 * afterCreateNewData, click and closedCallBack.
 */
public class FahExtModelFldprop extends AbstractFormPlugin {

    /**
     * Page-cache keys for the resolved default record. afterCreateNewData and closedCallBack write
     * them, and the default-value text is built from them. The same literal values are used as
     * keys in the map the input form returns.
     */
    private static final String DATA_ID = "BASEDATA_ID";
    private static final String DATA_NUMBER = "BASEDATA_NUMBER";
    private static final String DATA_NAME = "BASEDATA_NAME";
    /**
     * Cache key for the JSON the defValueDesign row really stores:
     * {"funcType":"getBasedata","funcParameter":"<json text with number, name and id>"}. The grid
     * only shows name or number, so click returns this cached text instead of the cell text.
     */
    private static final String FUNC_PARAMETER = "FUNC_PARAMETER";
    /**
     * Set to "true" when the chosen base-data type has no name property. The display row then
     * defaults to number instead of name, and click forwards the flag to the input form under the
     * same literal key.
     */
    public static final String DATA_NAMRPROP_NULL = "DATA_NAMRPROP_NULL";


    /**
     * 新建时，设置字段属性
     * @param e 事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        HashMap<String, String> valueMap = null;
        // properties_tag holds the field's current properties as a JSON array of
        // DataModelFieldPropCfg. Each entry becomes a name-to-text pair, so later lookups such as
        // "maxLength" or "defValue" read plain strings. valueMap stays null when the parameter is
        // absent, and every later read checks for that.
        String propertyJSON = (String) this.getView().getFormShowParameter().getCustomParam("properties_tag");
        if(propertyJSON!= null && !propertyJSON.isEmpty()) {
            DataModelFieldPropCfg[] propCfgs = JSON.parseObject(propertyJSON, DataModelFieldPropCfg[].class);
            valueMap = new HashMap<>(4);
            if (propCfgs != null) {
                // Null array slots are skipped. click writes null slots for rows whose value was
                // empty, so a previously saved array can contain them.
                for(DataModelFieldPropCfg propCfg:propCfgs) {
                    if(propCfg!=null) {
                        valueMap.put(propCfg.getName(), String.valueOf(propCfg.getPropValue()));
                    }
                }

            }
        }

        // fieldtype must be present and hold a byte-sized number, or Byte.parseByte throws before
        // any row is built. The enum it maps to selects the row layout below.
        DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype")));
        String baseNumber= (String) this.getView().getFormShowParameter().getCustomParam("baseprop");
        // A blank instance of the baseprop entity is created only to read its type metadata. The
        // cast assumes the entity is a base-data type. Only a missing name property is recorded,
        // as the DATA_NAMRPROP_NULL flag.
        if(!StringUtils.isEmpty(baseNumber))
        {
            DynamicObject data=BusinessDataServiceHelper.newDynamicObject(baseNumber);
            BasedataEntityType bnt=(BasedataEntityType) data.getDynamicObjectType();
            if(StringUtils.isEmpty(bnt.getNameProperty()))
            {
                this.getView().getPageCache().put(DATA_NAMRPROP_NULL,"true");
            }
        }
        if (valueMap != null) {
            // The saved default design is JSON whose funcParameter member is itself JSON text, so
            // it is parsed twice. For example,
            // {"funcType":"getBasedata","funcParameter":"{\"number\":\"A01\",\"name\":\"Cash\",\"id\":123}"}
            // yields id "123".
            String defValueDesign = valueMap.get("defValueDesign");
            String id = "";
            if(!StringUtils.isEmpty(defValueDesign)) {
                JSONObject defValueJson = JSONObject.parseObject(defValueDesign);
                if (defValueJson != null) {
                    String funcParameterString = (String) defValueJson.get("funcParameter");
                    JSONObject funcParameter = JSONObject.parseObject(funcParameterString);
                    if (funcParameter != null) {
                        id = String.valueOf(funcParameter.get("id"));
                    }
                }
            }
            // Only base-data and assistant-data fields resolve the id. For other field types the
            // id is ignored.
            if(!StringUtils.isEmpty(id)){
                if(fieldtype== DataValueTypeEnum.BaseProp)
                {
                    DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject(baseNumber);
                    BasedataEntityType bnt=(BasedataEntityType) baseData.getDynamicObjectType();
                    String numberProperty=bnt.getNumberProperty();
                    String nameProperty=bnt.getNameProperty();
                    // The select list always has id and the number property, and adds the name
                    // property only when the type defines one, e.g. "id,number,name".
                    String selectFields="id,"+numberProperty;
                    if(!StringUtils.isEmpty(nameProperty))
                    {
                        selectFields+=","+nameProperty;
                    }
                    // isLong decides how the filter compares the id. A digit string is compared as
                    // a Long so it matches a numeric primary key; any other text is compared as a
                    // string.
                    if(isLong(id))
                    {
                        baseData=QueryServiceHelper.queryOne(baseNumber,selectFields,new QFilter[]{new QFilter("id","=", Long.parseLong(id))});
                    }
                    else {
                        baseData=QueryServiceHelper.queryOne(baseNumber,selectFields,new QFilter[]{new QFilter("id","=",id)});
                    }
                    // If no record matches, the cache is left untouched and the default-value row
                    // later stays empty.
                    if(baseData!=null)
                    {
                        String dataNumber = baseData.getString(numberProperty);
                        String dataName = StringUtils.isEmpty(nameProperty)?"":baseData.getString(nameProperty);
                        Object dataId=baseData.get("id");
                        this.getPageCache().put(DATA_ID, String.valueOf(dataId));
                        this.getPageCache().put(DATA_NAME, dataName);
                        this.getPageCache().put(DATA_NUMBER, dataNumber);
                        // Rebuilds FUNC_PARAMETER from the queried record, in the same shape
                        // closedCallBack produces, so click returns a consistent value whichever
                        // path filled it.
                        JSONObject defValueJson = new JSONObject();
                        JSONObject json = new JSONObject();
                        json.put("number", dataNumber);
                        json.put("name", dataName);
                        json.put("id", dataId);
                        defValueJson.put("funcType", "getBasedata");
                        defValueJson.put("funcParameter", json.toString());
                        this.getPageCache().put(FUNC_PARAMETER, defValueJson.toString());
                    }
                }
                else if (fieldtype ==  DataValueTypeEnum.AssistProp)
                {
                    // Assistant data is always read from bos_assistantdata_detail with fixed name,
                    // number and id fields. The baseprop parameter is not used here.
                    DynamicObject assistData;
                    if(isLong(id))
                    {
                        assistData=QueryServiceHelper.queryOne("bos_assistantdata_detail","name,number,id",new QFilter[]{new QFilter("id","=", Long.parseLong(id))});
                    }
                    else {
                        assistData=QueryServiceHelper.queryOne("bos_assistantdata_detail","name,number,id",new QFilter[]{new QFilter("id","=",id)});
                    }
                    if(assistData!=null)
                    {
                        String dataNumber = assistData.getString("number");
                        String dataName = assistData.getString("name");
                        Object dataId=assistData.get("id");
                        this.getPageCache().put(DATA_ID, String.valueOf(dataId));
                        this.getPageCache().put(DATA_NAME, dataName);
                        this.getPageCache().put(DATA_NUMBER, dataNumber);
                        JSONObject defValueJson = new JSONObject();
                        JSONObject json = new JSONObject();
                        json.put("number", dataNumber);
                        json.put("name", dataName);
                        json.put("id", dataId);
                        defValueJson.put("funcType", "getBasedata");
                        defValueJson.put("funcParameter", json.toString());
                        this.getPageCache().put(FUNC_PARAMETER, defValueJson.toString());
                    }
                }
            }
        }

        // Stays true unless the base-data default row is locked further down. The isOnlyEditDef
        // loop reads it to decide whether that row may still be edited.
        boolean isBaseDefaultEnable = true;
        //根据字段类型动态初始化字段属性分录
        switch (fieldtype) {
            // Layout for these types: row 0 is max length, row 1 is the default, row 2 is the
            // description. beforeClick reads rows 0 and 1 by these indexes.
            case String:
            case BillNo:
                dataModel.batchCreateNewEntryRow("entryentity", 3);
                dataModel.setValue("name", ResManager.loadKDString("字段长度", "FahExtModelFldprop_0", "fi-ai-formplugin",  new Object[0]), 0);
                dataModel.setValue("number", FieldPropEnum.MAXLENGTH.getNumber(), 0);
                // Uses the stored maxLength if it is non-empty. Otherwise BillNo fields get 30 and
                // String fields get 50. For example, a new BillNo field with no properties_tag
                // shows 30.
                dataModel.setValue("value", valueMap != null && valueMap.get("maxLength")!=null && !valueMap.get("maxLength").isEmpty()? valueMap.get("maxLength"):fieldtype==DataValueTypeEnum.BillNo?30:50, 0);
                dataModel.setValue("name", ResManager.loadKDString("默认值", "FahExtModelFldprop_1", "fi-ai-formplugin",  new Object[0]), 1);
                dataModel.setValue("number", FieldPropEnum.DEFVALUE.getNumber(), 1);
                dataModel.setValue("value", valueMap != null && valueMap.get("defValue")!=null && !valueMap.get("defValue").isEmpty()? valueMap.get("defValue"):"", 1);
                dataModel.setValue("name", ResManager.loadKDString("字段描述", "FahExtModelFldprop_2", "fi-ai-formplugin",  new Object[0]), 2);
                dataModel.setValue("number", FieldPropEnum.FIELDDESCRIPTION.getNumber(), 2);
                dataModel.setValue("value", valueMap != null && valueMap.get("fieldDescription")!=null && !valueMap.get("fieldDescription").isEmpty() ? valueMap.get("fieldDescription") : "", 2);
                break;
            case BaseProp:
            case AssistProp:
                // Layout for these types: row 0 is length, row 1 is the display property, row 2 is
                // the default-value design, row 3 is the description. Row 2 can be removed below,
                // which moves the description to row 2.
                dataModel.batchCreateNewEntryRow("entryentity", 4);

                dataModel.setValue("name", ResManager.loadKDString("字段长度", "FahExtModelFldprop_0", "fi-ai-formplugin",  new Object[0]), 0);
                dataModel.setValue("number", FieldPropEnum.MAXLENGTH.getNumber(), 0);
                dataModel.setValue("value", valueMap != null && valueMap.get("maxLength")!=null && !valueMap.get("maxLength").isEmpty()? valueMap.get("maxLength"): 50, 0);
                dataModel.setValue("name", ResManager.loadKDString("显示属性", "FahExtModelFldprop_3", "fi-ai-formplugin",  new Object[0]), 1);
                dataModel.setValue("number", FieldPropEnum.DISPLAY.getNumber(), 1);
                // Row 1 holds the display-property name from DisPlayPropEnum, not its number. The
                // number starts as "name", or "number" when the type has no name property, and a
                // stored displayProp overrides it. click converts the name back to a number on
                // save.
                String disPlayNumber= StringUtils.isEmpty(this.getPageCache().get(DATA_NAMRPROP_NULL)) ?"name":"number";
                if (valueMap != null && valueMap.get("displayProp")!=null && !valueMap.get("displayProp").isEmpty()) {
                    disPlayNumber = valueMap.get("displayProp");
                }
                dataModel.setValue("value" ,DisPlayPropEnum.getNameByNumber(disPlayNumber) , 1);
                dataModel.setValue("name", ResManager.loadKDString("默认值", "FahExtModelFldprop_1", "fi-ai-formplugin",  new Object[0]), 2);
                dataModel.setValue("number", FieldPropEnum.DEFVALUEDESIGN.getNumber(), 2);
                String defaultValue="";
                // Default text is built only when a record was resolved into the cache. It follows
                // the display row: with NUMBERANDNAME, number "A01" and name "Cash", it becomes
                // "A01,Cash".
                if(this.getPageCache().get(DATA_ID)!=null)
                {
                    String display = (String)dataModel.getValue("value",1);
                    DisPlayPropEnum enumByName = DisPlayPropEnum.getEnumByName(display);
                    switch (enumByName) {
                        case NAME:
                            defaultValue=this.getPageCache().get(DATA_NAME);
                            break;
                        case NUMBER:
                            defaultValue=this.getPageCache().get(DATA_NUMBER);
                            break;
                        case NUMBERANDNAME:
                            defaultValue=this.getPageCache().get(DATA_NUMBER)+","+this.getPageCache().get(DATA_NAME);
                            break;
                    }

                }

                dataModel.setValue("value",defaultValue,2);
                // i is how far the description row moves up: 0 while the default row exists, 1
                // after it is deleted.
                int i=0;
                // When the optimizer switch for base-prop default values is off, an empty default
                // row is deleted. A default that already has a value is kept but made read-only,
                // and isBaseDefaultEnable records that.
                if(!FahOptimizeControlPanel.isBasePropDefaultValue_Enabled()){
                    if(StringUtils.isEmpty(defaultValue)) {
                        this.getModel().deleteEntryRow("entryentity",2);
                        i=1;
                    }
                    else
                    {
                        this.getView().setEnable(false,2,"value");
                        isBaseDefaultEnable = false;
                    }
                }
                dataModel.setValue("name", ResManager.loadKDString("字段描述", "FahExtModelFldprop_2", "fi-ai-formplugin",  new Object[0]), 3-i);
                dataModel.setValue("number", FieldPropEnum.FIELDDESCRIPTION.getNumber(), 3-i);
                dataModel.setValue("value", valueMap != null && valueMap.get("fieldDescription")!=null && !valueMap.get("fieldDescription").isEmpty() ? valueMap.get("fieldDescription") : "", 3-i);
                break;
            case Decimal:
                // Decimal layout: row 0 is scale (default 2), row 1 is the default value, row 2 is
                // the description. beforeClick checks row 1 against the scale in row 0.
                dataModel.batchCreateNewEntryRow("entryentity", 3);
                dataModel.setValue("name", ResManager.loadKDString("字段精度", "FahExtModelFldprop_4", "fi-ai-formplugin",  new Object[0]), 0);
                dataModel.setValue("number", FieldPropEnum.SCALE.getNumber(), 0);
                dataModel.setValue("value", valueMap != null && valueMap.get("scale") !=null && !valueMap.get("scale").isEmpty() ? valueMap.get("scale"): 2, 0);
                dataModel.setValue("name", ResManager.loadKDString("默认值", "FahExtModelFldprop_1", "fi-ai-formplugin",  new Object[0]), 1);
                dataModel.setValue("number", FieldPropEnum.DEFVALUE.getNumber(), 1);
                dataModel.setValue("value", valueMap != null && valueMap.get("defValue") !=null && !valueMap.get("defValue").isEmpty()? valueMap.get("defValue"):"", 1);
                dataModel.setValue("name", ResManager.loadKDString("字段描述", "FahExtModelFldprop_2", "fi-ai-formplugin",  new Object[0]), 2);
                dataModel.setValue("number", FieldPropEnum.FIELDDESCRIPTION.getNumber(), 2);
                dataModel.setValue("value", valueMap != null && valueMap.get("fieldDescription")!=null && !valueMap.get("fieldDescription").isEmpty() ? valueMap.get("fieldDescription") : "", 2);
                break;
            case Date:
                // Date layout: row 0 is the date format (default "yyyy-MM-dd"), row 1 is the
                // default value, row 2 is the description. beforeClick validates row 1 against the
                // format in row 0.
                dataModel.batchCreateNewEntryRow("entryentity", 3);
                dataModel.setValue("name", ResManager.loadKDString("日期格式", "FahExtModelFldprop_5", "fi-ai-formplugin",  new Object[0]), 0);
                dataModel.setValue("number", FieldPropEnum.DATEFORMAT.getNumber(), 0);
                dataModel.setValue("value", valueMap != null && valueMap.get("dateFormat") !=null && !valueMap.get("dateFormat").isEmpty() ? valueMap.get("dateFormat") : "yyyy-MM-dd", 0);
                dataModel.setValue("name", ResManager.loadKDString("默认值", "FahExtModelFldprop_1", "fi-ai-formplugin",  new Object[0]), 1);
                dataModel.setValue("number", FieldPropEnum.DEFVALUE.getNumber(), 1);
                dataModel.setValue("value", valueMap != null && valueMap.get("defValue")!=null && !valueMap.get("defValue").isEmpty() ? valueMap.get("defValue"):"", 1);
                dataModel.setValue("name", ResManager.loadKDString("字段描述", "FahExtModelFldprop_2", "fi-ai-formplugin",  new Object[0]), 2);
                dataModel.setValue("number", FieldPropEnum.FIELDDESCRIPTION.getNumber(), 2);
                dataModel.setValue("value", valueMap != null && valueMap.get("fieldDescription")!=null && !valueMap.get("fieldDescription").isEmpty() ? valueMap.get("fieldDescription") : "", 2);
                break;
            default:
                // Any other field type gets only a default-value row (0) and a description row
                // (1). beforeClick has no check for these types.
                dataModel.batchCreateNewEntryRow("entryentity", 2);
                dataModel.setValue("name", ResManager.loadKDString("默认值", "FahExtModelFldprop_1", "fi-ai-formplugin",  new Object[0]), 0);
                dataModel.setValue("number", FieldPropEnum.DEFVALUE.getNumber(), 0);
                dataModel.setValue("value", valueMap != null && valueMap.get("defValue") != null && !valueMap.get("defValue").isEmpty()?valueMap.get("defValue"):"", 0);
                dataModel.setValue("name", ResManager.loadKDString("字段描述", "FahExtModelFldprop_2", "fi-ai-formplugin",  new Object[0]), 1);
                dataModel.setValue("number", FieldPropEnum.FIELDDESCRIPTION.getNumber(), 1);
                dataModel.setValue("value", valueMap != null && valueMap.get("fieldDescription")!=null && !valueMap.get("fieldDescription").isEmpty() ? valueMap.get("fieldDescription") : "", 1);
                break;
        }

        // Only the presence of isOnlyEditDef matters, not its value. When present, only
        // default-value cells stay editable.
        boolean reset = this.getView().getFormShowParameter().getCustomParam("isOnlyEditDef") != null;

        //根据传入参数动态设置可编辑字段可编辑属性
        if(reset){
            int count = dataModel.getEntryRowCount("entryentity");
            for (int i = 0; i < count; i++) {
                String number = (String)dataModel.getValue("number",i);
                // A row stays editable only if it is a plain defValue row, or a defValueDesign row
                // that was not locked by the optimizer switch. Every other row's value cell is
                // disabled.
                this.getView().setEnable(number.equals("defValue")||(number.equals("defValueDesign")&&isBaseDefaultEnable), i, "value");
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registers btnok and the value cell, so beforeClick and click fire for both. Only btnok
        // is validated in beforeClick.
        this.addClickListeners("btnok","value");
    }

    /**
     * 设置必录字段
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        // Checks read cells by fixed row index, so they rely on the layouts built in
        // afterCreateNewData. A failed check shows a tip and marks the click event cancelled.
        if (source.getKey().equals("btnok")) {
            DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype")));
            switch (fieldtype) {
                case String:
                case BillNo:
                    String maxLength=(String) getModel().getValue("value",0);
                    // Length must be non-empty and greater than zero. The default is then compared
                    // by character count: with length 5, the default "abcdef" (6 characters) is
                    // rejected.
                    if(!StringUtils.isEmpty(maxLength) && Integer.parseInt(maxLength)>0) {
                        int length =Integer.parseInt(maxLength);
                        String valueString = (String) getModel().getValue("value",1);
                        if(valueString!=null && !valueString.isEmpty()){
                            if(valueString.length() > length){
                                getView().showTipNotification(ResManager.loadKDString("默认值长度不符合字段属性设置，请重新输入。", "FahExtModelFldprop_7", "fi-ai-formplugin", new Object[0]));
                                evt.setCancel(true);
                            }
                        }
                    }else
                    {
                        getView().showTipNotification(ResManager.loadKDString("字段长度不允许为空且大于0。", "FahExtModelFldprop_6", "fi-ai-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case BaseProp:
                case AssistProp:
                    // For base-data and assistant-data fields, only the length and the display
                    // property are required. The default-value design row is not checked here.
                    String propLength=(String) getModel().getValue("value",0);
                    if(!StringUtils.isEmpty(propLength) && Integer.parseInt(propLength)>0) {
                        String displayProp =(String) getModel().getValue("value",1);
                        if(StringUtils.isEmpty(displayProp)){
                                getView().showTipNotification(ResManager.loadKDString("显示属性不允许为空。", "FahExtModelFldprop_12", "fi-ai-formplugin", new Object[0]));
                                evt.setCancel(true);
                            }
                    }else
                    {
                        getView().showTipNotification(ResManager.loadKDString("字段长度不允许为空且大于0。", "FahExtModelFldprop_6", "fi-ai-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case Decimal:
                    String precision=(String) getModel().getValue("value",0);
                    // Scale must be non-empty, then the default is checked by isDoubleInRange. For
                    // example, scale 2 with default "3.145" gives three decimals and is rejected.
                    if(!StringUtils.isEmpty(precision)) {
                        String valueDecimal = (String) getModel().getValue("value", 1);
                        if(!isDoubleInRange(valueDecimal,Integer.parseInt(precision)))
                        {
							getView().showTipNotification(ResManager.loadKDString("默认值精度不符合字段属性设置，请重新输入。", "FahExtModelFldprop_9", "fi-ai-formplugin", new Object[0]));
                            evt.setCancel(true);
                        }
                    }
                    else {
                        getView().showTipNotification(ResManager.loadKDString("字段精度不允许为空。", "FahExtModelFldprop_8", "fi-ai-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    break;
                case Date:
                    // A format is required. A non-empty default must pass two checks in turn: the
                    // dateIsValid pattern, then a strict non-lenient parse. The regex lets day 30
                    // through for month 02, but the strict parse rejects it.
                    String dateFormat= (String) getModel().getValue("value",0);
                    if(StringUtils.isEmpty(dateFormat)) {
                        getView().showTipNotification(ResManager.loadKDString("日期格式不允许为空。", "FahExtModelFldprop_10", "fi-ai-formplugin", new Object[0]));
                        evt.setCancel(true);
                        return;
                    }
                    String dateValue = (String) getModel().getValue("value",1);
                    if(!StringUtils.isEmpty(dateValue)){
                        // The formatter is built from the user-entered pattern before either check
                        // runs.
                        DateFormat df = new SimpleDateFormat(dateFormat);

                        if (!dateIsValid(dateFormat, dateValue)) {
							getView().showTipNotification(ResManager.loadKDString("默认值不符合日期格式，请重新输入。", "FahExtModelFldprop_11", "fi-ai-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                        try {
                            df.setLenient(false);
                            df.parse(dateValue);
                        } catch (ParseException e) {
							getView().showTipNotification(ResManager.loadKDString("默认值不符合日期格式，请重新输入。", "FahExtModelFldprop_11", "fi-ai-formplugin", new Object[0]));
                            evt.setCancel(true);
                            return;
                        }
                    }
                    break;

            }
        }
    }

    /**
     * 判断数字精度是否符合要求
     * @param value 输入值
     * @param precision 精度
     * @return
     */
    public boolean isDoubleInRange(String value,int precision){
        try {
            // A missing or empty default counts as valid, because the default value is optional.
            if (value == null || value.isEmpty()) {
                return true;
            }
            // The parsed result is discarded. The call exists only so that non-numeric text
            // reaches the NumberFormatException branch.
            Double.valueOf(Double.parseDouble(value));
            // Decimals are counted as the characters after the first dot. "12" and "12." both
            // split into one part and pass. "12.345" splits into "12" and "345", and 3 > 2 fails
            // for precision 2. "1e5" parses and has no dot, so it passes.
            if(value.split("\\.").length == 1){
                return true;
            }
            if(value.split("\\.")[1].length() > precision){
                return false;
            }
            return true;
        }catch(NumberFormatException e){
            return false;
        }
    }

    /**
     * 正确设置后关闭弹窗，返回确认按钮
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel dataModel = this.getModel();
        String key = ((Control) evt.getSource()).getKey();
        if(key.equals("btnok")) {
            // An empty grid returns null to the parent and closes the popup.
            int rowCount = dataModel.getEntryRowCount("entryentity");
            if(rowCount<=0)
            {
                this.getView().returnDataToParent(null);
                this.getView().close();
            }
            // The array is sized to the row count and indexed by row. Rows with an empty value are
            // skipped and leave null slots, which are serialized as null elements;
            // afterCreateNewData skips them on reload.
            DataModelFieldPropCfg[] propCfgs = new DataModelFieldPropCfg[rowCount];
            for (int i = 0; i < dataModel.getEntryRowCount("entryentity"); i++) {
                String number = (String) dataModel.getValue("number", i);
                String value = (String) dataModel.getValue("value", i);
                String name = (String) dataModel.getValue("name", i);
                //字段值为空不进行创建
                if (StringUtils.isEmpty(value)) continue;
                // The default-design row returns the cached FUNC_PARAMETER JSON rather than the
                // visible name or number text.
                if(number.equals("defValueDesign")){
                    //默认值设计则返回参数
                    if(!StringUtils.isEmpty(value)) {
                        propCfgs[i] = new DataModelFieldPropCfg(number, getDataType(number), this.getPageCache().get(FUNC_PARAMETER), name);
                    }
                }
                else if(number.equals(FieldPropEnum.DISPLAY.getNumber())){
                    // The display row shows an enum name, so it is converted back to the
                    // DisPlayPropEnum number before saving.
                    propCfgs[i] = new DataModelFieldPropCfg(number, getDataType(number),
                            DisPlayPropEnum.getEnumByName(
                                    (String)dataModel.getValue("value",i)).getNumber(), name);
                }
                else {
                    // Every other row keeps its cell text. getDataType tags it with the type the
                    // property should be read as.
                    propCfgs[i] = new DataModelFieldPropCfg(number, getDataType(number),value, name);
                }
            }
            this.getView().returnDataToParent(JSON.toJSONString(propCfgs));
            this.getView().close();
        }
        else if(key.equals("value"))
        {
            // Opens the value-input modal for the clicked row. It passes that row's number and
            // value, the caller's fieldtype, baseprop and assistprop parameters, and the
            // name-property flag. The action id "FahDynamicValueImput" routes the result to
            // closedCallBack.
            String number= (String) this.getModel().getValue("number");
            String value= (String) this.getModel().getValue("value");
            FormShowParameter dynamicValueImput = new FormShowParameter();
            dynamicValueImput.setFormId("fah_dynamic_valueimput");
            dynamicValueImput.getOpenStyle().setShowType(ShowType.Modal);
            dynamicValueImput.setStatus(OperationStatus.EDIT);
            dynamicValueImput.setCloseCallBack(new CloseCallBack(this, "FahDynamicValueImput"));
            dynamicValueImput.setCustomParam("number",number);
            dynamicValueImput.setCustomParam("value",value);
            dynamicValueImput.setCustomParam("fieldtype",this.getView().getFormShowParameter().getCustomParam("fieldtype"));
            dynamicValueImput.setCustomParam("baseprop",this.getView().getFormShowParameter().getCustomParam("baseprop"));
            dynamicValueImput.setCustomParam("assistprop",this.getView().getFormShowParameter().getCustomParam("assistprop"));
            dynamicValueImput.setCustomParam("DATA_NAMRPROP_NULL",this.getView().getPageCache().get("DATA_NAMRPROP_NULL"));
            this.getView().showForm(dynamicValueImput);
        }
    }

    /**
     * 获取字段属性的数据类型
     * @param number
     * @return
     */
    private Class getDataType(String number){
        // Length and scale map to Integer. A plain default takes its type from the field:
        // BigDecimal for Decimal, Date for Date, Boolean for Bool, otherwise String. Format,
        // description, display and default-design rows map to String.
        switch (FieldPropEnum.getEnumByNumber(number)){
            case MAXLENGTH:
            case SCALE:
                return Integer.class;
            case DEFVALUE:
                DataValueTypeEnum fieldtype = DataValueTypeEnum.getEnum(Byte.parseByte((String) this.getView().getFormShowParameter().getCustomParam("fieldtype")));
                switch (fieldtype) {
                    case String:
                        return String.class;
                    case Decimal:
                        return BigDecimal.class;
                    case Date:
                        return Date.class;
                    case Bool:
                        return Boolean.class;
                    default:
                        return String.class;
                }
            case DATEFORMAT:
            case FIELDDESCRIPTION:
            case DISPLAY:
            case DEFVALUEDESIGN:
            default:
                return String.class;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("FahDynamicValueImput".equals(closedCallBackEvent.getActionId())) {
            // A null result, e.g. when the modal is closed without confirming, leaves the grid
            // unchanged. The current entry row is the one that opened the modal.
            if (closedCallBackEvent.getReturnData() == null) return;
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            String number = (String) getModel().getValue("number",index);
            //基础资料类型默认值设计操作
            String fieldtype = (String)this.getView().getFormShowParameter().getCustomParam("fieldtype");
            // Base-data and assistant-data fields need extra handling because their default and
            // display rows depend on each other. Other field types just store the returned text.
            if(Byte.parseByte(fieldtype) == DataValueTypeEnum.BaseProp.getCode() || Byte.parseByte(fieldtype) == DataValueTypeEnum.AssistProp.getCode() ) {
                if (number != null && number.equals("defValueDesign")) {
                    String returnData = (String) closedCallBackEvent.getReturnData();
                    if (returnData != null && !returnData.isEmpty()) {
                        // The modal returns a JSON map keyed by BASEDATA_NUMBER, BASEDATA_NAME and
                        // BASEDATA_ID. The cache and FUNC_PARAMETER are rebuilt in the same shape
                        // as in afterCreateNewData. The visible text then follows the display row:
                        // with NUMBER it shows only the number.
                        HashMap<String, Object> returnMap = SerializationUtils.fromJsonString((String) closedCallBackEvent.getReturnData(), HashMap.class);
                        String dataNumber = (String) returnMap.get(DATA_NUMBER);
                        String dataName = (String) returnMap.get(DATA_NAME);
                        // Uses the same literal as DATA_ID.
                        Object dataId=returnMap.get("BASEDATA_ID");
                        this.getPageCache().put(DATA_ID, String.valueOf(dataId));
                        this.getPageCache().put(DATA_NAME, dataName);
                        this.getPageCache().put(DATA_NUMBER, dataNumber);
                        JSONObject defValueJson = new JSONObject();
                        JSONObject json = new JSONObject();
                        json.put("number", dataNumber);
                        json.put("name", dataName);
                        json.put("id", dataId);
                        defValueJson.put("funcType", "getBasedata");
                        defValueJson.put("funcParameter", json.toString());
						this.getPageCache().put(FUNC_PARAMETER, defValueJson.toString());
                        String display = (String) getModel().getValue("value", 1);
                        DisPlayPropEnum enumByName = DisPlayPropEnum.getEnumByName(display);
                        switch (enumByName) {
                            case NAME:
                                getModel().setValue("value", dataName, index);
                                break;
                            case NUMBER:
                                getModel().setValue("value", dataNumber, index);
                                break;
                            case NUMBERANDNAME:
                                getModel().setValue("value", dataNumber+","+dataName, index);
                                break;
                        }
                    }
                }
                else if(number != null && number.equals("displayProp")){
                    // The modal returns a display-property number, and the row shows its enum
                    // name. If a default record is cached, row 2, the default-design row in the
                    // four-row layout, is redrawn in the new display style.
                    String value = (String) SerializationUtils.fromJsonString((String) closedCallBackEvent.getReturnData(), String.class);
                    getModel().setValue("value",DisPlayPropEnum.getNameByNumber(value),index);
                    String dataName = this.getPageCache().get(DATA_NAME);
                    String dataNumber =this.getPageCache().get(DATA_NUMBER);
                    if (dataName != null && !dataName.isEmpty()) {
                        DisPlayPropEnum enumByNumber = DisPlayPropEnum.getEnumByNumber(value);
                        switch (enumByNumber) {
                            case NAME:
                                getModel().setValue("value", dataName, 2);
                                break;
                            case NUMBER:
                                getModel().setValue("value", dataNumber, 2);
                                break;
                            case NUMBERANDNAME:
                                getModel().setValue("value", dataNumber+","+dataName, 2);
                                break;
                        }

                    }
                }
                else {
                    // Any other row of a base-data field, such as length or description, stores
                    // the returned JSON string as it is.
                    String value = (String) SerializationUtils.fromJsonString((String) closedCallBackEvent.getReturnData(), String.class);
                    getModel().setValue("value", value, index);
                }
            }
            //非基础资料类型默认值操作
            else {
                // Non-base field types store the returned value directly in the current row.
                String value = (String) SerializationUtils.fromJsonString((String) closedCallBackEvent.getReturnData(), String.class);
                getModel().setValue("value", value,index);
            }
        }
    }
    /**
     * Matches an optional minus sign followed by digits only. For example, "123" and "-7" match,
     * while "12a" and "" do not. Only the shape is tested.
     */
    private boolean isLong(String id) {
        String regex="^-?\\d+$";
        return id.matches(regex);
    }

    /**
     * Checks the default's shape against a regex picked by the format pattern. Month and day
     * accept one or two digits, so both 7 and 07 are accepted. Unknown patterns fall back to the
     * yyyy-MM-dd rule.
     */
    private boolean dateIsValid(String dateFormat,String dateValue){
        boolean isValid = false;
        // Ranges are checked per part: month 1–12, day 1–31. Month lengths are not checked here;
        // beforeClick's strict parse covers that.
        String regex = "^\\d{4}-(0?[1-9]|1[0-2])-(0?[1-9]|[1-2][0-9]|3[0-1])$";

        switch (dateFormat) {
            case "yyyy-MM":
                regex = "^\\d{4}-(0?[1-9]|1[0-2])$";
                break;
            case "yyyy":
                regex = "^\\d{4}$";
                break;
            case "yyyy/MM/dd HH:mm:ss":
                // The time part accepts hours 0–23 and minutes and seconds 0–59, each with one or
                // two digits, separated from the date by one whitespace character.
                regex = "^\\d{4}/(0?[1-9]|1[0-2])/(0?[1-9]|[1-2][0-9]|3[0-1])\\s([01]?[0-9]|2[0-3]):([0-5]?[0-9]):([0-5]?[0-9])$";
                break;
            case "MM-dd-yyyy":
                regex = "^(0?[1-9]|1[0-2])-(0?[1-9]|[1-2][0-9]|3[0-1])-\\d{4}$";
                break;
            case "yyyy-MM-dd":
            default:
                break;
        }

        isValid = dateValue.matches(regex);
        return isValid;
    }

}
