/*
 * Edits an "ai_asstacttype" record whose allowed data types, visible fields and generated code
 * depend on the kind in "asstacttype". showAsstacttype rebuilds the "datatype" combo for the kind
 * and, on new data or a kind change, resets the type to its default; show() then displays only the
 * fields that type needs. Before a save and before each imported row, the type's required field is
 * checked and a "flexfiled" code of "b" plus a six-digit index is written with that index.
 * number() supplies the table's highest findex plus one, and during import the page cache
 * "maxIndex" keeps consecutive rows apart.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;

public class AiAsstacttypeEdit extends AbstractFormPlugin implements IConfirmCallBack {

    private static final String ASSTACTTYPE = "asstacttype";//维度类型
    private static final String DATATYPE = "datatype";//开发类型
    private static final String VALUESOURCE = "valuesource";//数值来源
    private static final String ASSISTANTTYPE = "assistanttype";//辅助资料
    private static final String INDEX = "index";//序号
    private static final String FLEXFIELD = "flexfiled";//弹性域编码
    private static final String DISPLAYPROPERTY = "displayproperty";//显示属性
    private static final String DATEFORMAT = "dateformat";//日期格式
    private static final String PERCISION = "percision";//精度

    /**
     * Codes stored in "datatype"; codes "3" (text) and "4" (boolean) appear only as literals in
     * showAsstacttype.
     */
    private static final String BASIC = "1";
    private static final String ASSISTANT = "2";
    private static final String NUMBER = "5";
    private static final String DATE="6";

    /**
     * Prefix of every generated flexfiled code, followed by the zero-padded index.
     */
    private static final String CODE = "b";

    /**
     * Kind values: import accepts kind "2" only with NUMBER and kind "1" only with a type other
     * than NUMBER.
     */
    private static final String ASSTACTTYPE_1 = "1";
    private static final String ASSTACTTYPE_2 = "2";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("submit","close");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // true so that a new record starts with the default data type of its kind.
        showAsstacttype(true);

    }

    public void afterBindData(EventObject e){
        super.afterBindData(e);
        //获取主键
        Long pkValue = (Long)this.getModel().getDataEntity().getPkValue();
        // Only a record that already has a key is checked; new records stay fully editable.
        if(pkValue > 0){
            //未被引用时才能修改
            boolean isRef = BaseDataRefrenceHelper.isRefrenced("ai_asstacttype",pkValue);
            IFormView view = this.getView();
            view.setEnable(!isRef,new String[]{"number"});//编码
            view.setEnable(!isRef,new String[]{"datatype"});//开发类型
            view.setEnable(!isRef,new String[]{"valuesource"});//数值来源
            view.setEnable(!isRef,new String[]{"assistanttype"});//辅助资料
            view.setEnable(!isRef,new String[]{"asstacttype"});//维度类型
            view.setEnable(!isRef,new String[]{"percision"});//精度
        }
    }

    /**编码生成规则
     * 格式  m+n   n为6位，不足补0，m为b
     * 新增时取值表中最大序号加1
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        //开发类型
        String type = (String) this.getModel().getValue("datatype");
        AbstractOperate sourceOperate = (AbstractOperate) args.getSource();
        //获取操作编码
        String key = sourceOperate.getOperateKey();
        int maxIndex = 0;
        // Only the save operation assigns code and index; every other operation passes through
        // untouched.
        if ("save".equals(key)) {
            // An existing record keeps its index, so editing never changes its code; only a record
            // whose index is 0 draws a new one from number(), and that happens before the
            // validation below.
            int oldIndex = (int) model.getValue("index");
            if(oldIndex>0){
                maxIndex=oldIndex;
            }else{
                //获取最大编码
                maxIndex=number();
            }
            try {
                if (BASIC.equals(type)) {
                    // Each data type has one required field; a missing value cancels the save with
                    // a tip and leaves the model unchanged.
                    if (StringUtils.isBlank(this.getModel().getValue(VALUESOURCE))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择基础资料值来源。", "AiAsstacttypeEdit_1", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                } else if (ASSISTANT.equals(type)) {
                    if (StringUtils.isBlank(this.getModel().getValue(ASSISTANTTYPE))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择辅助资料值来源。", "AiAsstacttypeEdit_2", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                } else if (NUMBER.equals(type)) {
                    if(StringUtils.isBlank(this.getModel().getValue(PERCISION))){
                        this.getView().showTipNotification(ResManager.loadKDString("请填写精度。", "AiAsstacttypeEdit_11", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }else if(DATE.equals(type)){
                    if(StringUtils.isBlank(this.getModel().getValue(DATEFORMAT))){
                        this.getView().showTipNotification(ResManager.loadKDString("请填写显示格式。", "AiAsstacttypeEdit_12", "fi-ai-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
                // After validation the source fields the type does not use are cleared, so a
                // record never keeps both a base-data and an assistant-data source; types other
                // than 1 and 2 keep neither.
                if (BASIC.equals(type)) {
                    model.setValue(ASSISTANTTYPE, null);
                }else if (ASSISTANT.equals(type)) {
                    model.setValue(VALUESOURCE, null);
                }else{
                    model.setValue(VALUESOURCE, null);
                    model.setValue(ASSISTANTTYPE, null);
                }
                // Example: maxIndex 42 gives "b000042"; %06d only pads, so an index above 999999
                // produces more than six digits.
                model.setValue(FLEXFIELD, CODE + String.format("%06d", maxIndex));
                model.setValue(INDEX, maxIndex);
            } catch (Exception e) {
                // On any exception the save is cancelled and the error is shown.
                this.getView().showTipNotification(e.toString());
                args.setCancel(true);
            }
        }

    }

    /**初始化界面
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // false keeps the stored data type while the combo list is rebuilt for the stored kind;
        // show() then sets visibility from that stored type.
        showAsstacttype(false);
        show();
    }
    /** 改变界面字段显示
     */

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        // A new kind invalidates the current data type, so the list is rebuilt and the type reset
        // to the kind's default.
        if (ASSTACTTYPE.equals(name)) {
            //切换默认值
            showAsstacttype(true);
        } else if (DATATYPE.equals(name)) {
            show();
        }
    }


    /**控制显示
     * 默认 1基础资料
     * 2 辅助资料
     */

    private void show() {
        // DISPLAYPROPERTY appears only for base and assistant data; NUMBER shows only precision,
        // DATE only date format, and text, boolean or any other code hides all five fields.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String type = (String) model.getValue(DATATYPE);
        switch (type) {
            case BASIC:
                view.setVisible(true, new String[]{VALUESOURCE});
                view.setVisible(true, new String[]{DISPLAYPROPERTY});

                view.setVisible(false, new String[]{ASSISTANTTYPE});
                view.setVisible(false, new String[]{PERCISION});
                view.setVisible(false, new String[]{DATEFORMAT});
                break;
            case ASSISTANT:
                view.setVisible(false, new String[]{VALUESOURCE});
                view.setVisible(true, new String[]{DISPLAYPROPERTY});
                view.setVisible(true, new String[]{ASSISTANTTYPE});
                view.setVisible(false, new String[]{PERCISION});
                view.setVisible(false, new String[]{DATEFORMAT});

                break;
            case NUMBER:
                view.setVisible(false, new String[]{VALUESOURCE});
                view.setVisible(false, new String[]{ASSISTANTTYPE});
                view.setVisible(false, new String[]{DISPLAYPROPERTY});
                view.setVisible(true, new String[]{PERCISION});
                view.setVisible(false, new String[]{DATEFORMAT});

                break;
            case DATE:
                view.setVisible(false, new String[]{VALUESOURCE});
                view.setVisible(false, new String[]{ASSISTANTTYPE});
                view.setVisible(false, new String[]{DISPLAYPROPERTY});
                view.setVisible(false, new String[]{PERCISION});
                view.setVisible(true, new String[]{DATEFORMAT});
                break;
            default:
                view.setVisible(false, new String[]{VALUESOURCE});
                view.setVisible(false, new String[]{ASSISTANTTYPE});
                view.setVisible(false, new String[]{DISPLAYPROPERTY});
                view.setVisible(false, new String[]{PERCISION});
                view.setVisible(false, new String[]{DATEFORMAT});
        }
    }

    private void showAsstacttype(boolean isDefault) {
        IDataModel model = this.getModel();
        String asstacttype = (String) model.getValue(ASSTACTTYPE);
        List<ComboItem> items = new ArrayList<>();
        // Kind "1" offers base data, assistant data, text, boolean and date; every other kind,
        // including "2", offers numeric only, matching the pairing enforced on import.
        switch (asstacttype) {
            case ASSTACTTYPE_1:
                //开发类型
                ComboItem blankItem1 = new ComboItem();
                blankItem1.setValue(BASIC);
                blankItem1.setCaption(new LocaleString(ResManager.loadKDString("基础资料", "AiAsstacttypeEdit_5", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem1);

                ComboItem blankItem2 = new ComboItem();
                blankItem2.setValue(ASSISTANT);
                blankItem2.setCaption(new LocaleString(ResManager.loadKDString("辅助资料", "AiAsstacttypeEdit_6", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem2);

                ComboItem blankItem3 = new ComboItem();
                blankItem3.setValue("3");
                blankItem3.setCaption(new LocaleString(ResManager.loadKDString("文本", "AiAsstacttypeEdit_7", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem3);

                ComboItem blankItem4 = new ComboItem();
                blankItem4.setValue("4");
                blankItem4.setCaption(new LocaleString(ResManager.loadKDString("布尔", "AiAsstacttypeEdit_8", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem4);

                ComboItem blankItem6 = new ComboItem();
                blankItem6.setValue(DATE);
                blankItem6.setCaption(new LocaleString(ResManager.loadKDString("日期", "AiAsstacttypeEdit_9", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem6);
                // The default is only written when requested, so loading a saved record never
                // overwrites its stored type.
                if(isDefault){
                    model.setValue(DATATYPE,BASIC);
                }


                break;
            default:
                //开发类型
                ComboItem blankItem5 = new ComboItem();
                blankItem5.setValue(NUMBER);
                blankItem5.setCaption(new LocaleString(ResManager.loadKDString("数值", "AiAsstacttypeEdit_10", "fi-ai-formplugin", new Object[0])));
                items.add(blankItem5);
                if(isDefault){
                    model.setValue(DATATYPE,NUMBER);
                }


        }
        // The combo list is replaced even when isDefault is false, so a loaded record only offers
        // the types allowed for its kind.
        ComboEdit fieldEditor = (ComboEdit) getView().getControl(DATATYPE);
        fieldEditor.setComboItems(items);
    }

    private int number() {
        int maxIndex = 0;
        // The query runs on the database route registered in the metadata of entity
        // "ai_asstacttype".
        MainEntityType dt = (MainEntityType) EntityMetadataCache.getDataEntityType("ai_asstacttype");
        String dbRouteKey = dt.getDBRouteKey();
        SqlBuilder sbd = new SqlBuilder();
        sbd.append("select max(findex) findex from t_ai_asstacttype ");
        DataSet queryDataSet = DB.queryDataSet(AiAsstacttypeEdit.class.getName(), DBRoute.of(dbRouteKey), sbd);
        // The DataSet is closed in every case; if the read already failed, an error from close is
        // attached as suppressed so the original error is the one rethrown.
        Throwable failure = null;
        try {
            Iterator<Row> iterator = queryDataSet.iterator();
            if(iterator.hasNext()){
                Row row = iterator.next();
                // 表为空时 max 返回 null
                Integer findex = row.getInteger("findex");
                // max over an empty table yields null, which leaves maxIndex 0 so the first record
                // gets index 1.
                if (findex != null) {
                    maxIndex = findex;
                }
            }
        } catch (Throwable thrown) {
            failure = thrown;
            throw thrown;
        } finally {
            if (queryDataSet != null) {
                if (failure != null) {
                    try {
                        queryDataSet.close();
                    } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                    }
                } else {
                    queryDataSet.close();
                }
            }


        }
        // Example: a highest stored findex of 7 returns 8.
        return ++maxIndex;



    }


    /**
     * 编码生成规则
     * 格式  m+n   n为6位，不足补0，m为b
     * 取值表中最大序号加1与本次引入已用序号中的较大者
     */

    public void beforeImportData(BeforeImportDataEventArgs e) {
        try {


        Map<String, Object> sourceData = e.getSourceData();
        String asstacttype = (String)sourceData.get("asstacttype");
        //开发类型
        String datatype = (String) sourceData.get(DATATYPE);

        // The same type-specific required fields as on save are checked on the raw import row,
        // before any index is drawn.
        if(BASIC.equals(datatype)){
            if(StringUtils.isBlank(sourceData.get(VALUESOURCE))){
                e.setCancelMessage(ResManager.loadKDString("引入类型为基础资料时，基础资料值来源编码不能为空，请检查。","AiAsstacttypeEdit_3", "fi-ai-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }else if(ASSISTANT.equals(datatype)){
            if(StringUtils.isBlank(sourceData.get(ASSISTANTTYPE))){
                e.setCancelMessage(ResManager.loadKDString("引入类型为辅助资料时，辅助资料值来源编码不能为空，请检查。","AiAsstacttypeEdit_4", "fi-ai-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }else if(NUMBER.equals(datatype)){
            if(StringUtils.isBlank(sourceData.get(PERCISION))){
                e.setCancelMessage(ResManager.loadKDString("引入类型为数值时，精度不能为空，请检查。","AiAsstacttypeEdit_13", "fi-ai-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }else if(DATE.equals(datatype)){
            if(StringUtils.isBlank(sourceData.get(DATEFORMAT))){
                e.setCancelMessage(ResManager.loadKDString("引入类型为日期时，显示格式不能为空，请检查。","AiAsstacttypeEdit_14", "fi-ai-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }

        // Kind "2" must be numeric and kind "1" must not be, the same pairing the combo list
        // offers on the form.
        if(ASSTACTTYPE_2.equals(asstacttype)&&!NUMBER.equals(datatype)){
            e.setCancelMessage(ResManager.loadKDString("维度分类为度量时，数据类型只能是数值，请检查。","AiAsstacttypeEdit_15", "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        if(ASSTACTTYPE_1.equals(asstacttype)&&NUMBER.equals(datatype)){
            e.setCancelMessage(ResManager.loadKDString("维度分类为维度时，数据类型只能是基础资料，辅助资料，文本，布尔和日期，请检查。","AiAsstacttypeEdit_16", "fi-ai-formplugin", new Object[0]));
            e.setCancel(true);
            return;
        }
        int maxIndex = 0;
        // The larger of the table's next index and the cached next index wins. Example: table
        // maximum 10 gives 11, so the first row gets 11 and caches 12; if the second row still
        // sees 11 from number(), it takes the cached 12 instead.
        int index = number();
        if(StringUtils.isNotBlank(this.getPageCache().get("maxIndex"))){
            maxIndex = Integer.parseInt(this.getPageCache().get("maxIndex"));
        }
        if(maxIndex<=index){
            maxIndex = index;
        }
        // Imported codes follow the same "b" plus six-digit pattern as codes assigned on save.
        sourceData.put(FLEXFIELD,CODE+String.format("%06d", maxIndex));
        sourceData.put(INDEX,maxIndex);
        // The pre-increment runs before the string is built, so the cache holds the next free
        // index rather than the one just used.
        this.getPageCache().put("maxIndex",++maxIndex+"");
        }catch (Exception ex){
            // On any exception the row is not imported and the error is given as the reason.
            e.setCancelMessage(ex.toString());
            e.setCancel(true);
        }

    }

}
