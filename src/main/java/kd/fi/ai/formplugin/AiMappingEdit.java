/*
 * Maintains a link between two bill forms: the form picked in sourcebill (called the public form
 * in messages) and the form picked in targetbill (called the source form), plus rows in the
 * billbody entry that pair a field of each. Both lookups open filtered lists. Clicking a field
 * cell opens the modal ai_eventfieldsel dialog, and closedCallBack writes the chosen field back
 * into the focused row. Changing either form empties the row values that depend on it. On save the
 * rows are validated, and setDapConfig stores the pairing in ai_dapconfig.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.util.GLUtil;

/**
 * 公共表单与源表单关联关系维护
 */
public class AiMappingEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, CellClickListener {

    /**
     * Keys of the two form fields. The error texts call sourcebill the public form and targetbill
     * the source form.
     */
    private static final String SOURCEBILL = "sourcebill";
    private static final String TARGETBILL = "targetbill";

    /**
     * Per-row entry fields: each desc field holds the text before the first comma of the dialog's
     * return value, and each full field holds the whole returned string. BILLBODY is the entry
     * grid key.
     */
    private static final String SOURCEFIELDDESC = "sourcefielddesc";
    private static final String TARGETFIELDDESC = "targetfielddesc";
    private static final String SOURCEFIELDFULL = "sourcefieldfull";
    private static final String TARGETFIELDFULL = "targetfieldfull";
    private static final String BILLBODY = "billbody";

    /**
     * Routes billbody cell clicks to cellClick and registers the toolbar item listener. It also
     * limits both form lookups before their lists open.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid sonGrid = this.getView().getControl(BILLBODY);
        sonGrid.addCellClickListener(this);
        addItemClickListeners("toolbarap");

        BasedataEdit sourcebillEdit =  this.getControl(SOURCEBILL);
        sourcebillEdit.addBeforeF7SelectListener(evt -> {
            // The lookup is limited by three conditions: model type BillFormModel, a voucher flag
            // equal to CheckBoxEnum.TRUE's value, and deploy status "2" on the owning app. The
            // filter is placed on the list parameter of the F7 being opened.
            QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
            QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
            QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
            modeltypeQfilter.and(voucherQfilter).and(appFilter);
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(modeltypeQfilter);
        });

        BasedataEdit targetbillEdit =  this.getControl(TARGETBILL);
        // Uses the same three conditions as the sourcebill lookup, so both fields offer the same
        // set of forms.
        targetbillEdit.addBeforeF7SelectListener(evt -> {
            QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
            QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
            QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
            modeltypeQfilter.and(voucherQfilter).and(appFilter);
            ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
            list.getListFilterParameter().setFilter(modeltypeQfilter);
        });
    }

    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(SOURCEBILL, TARGETBILL);
    }

    /**
     * Only the "save" operation is checked. Each failed check shows one notification, cancels the
     * operation and returns, so only the first problem found is reported. setDapConfig runs only
     * when every check passes, and it runs here, before the bill's own save proceeds.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        IDataModel model = this.getModel();
        AbstractOperate sourceOperate = (AbstractOperate)args.getSource();
        String key = sourceOperate.getOperateKey();
        if("save".equals(key)){
            DynamicObjectCollection bodys = (DynamicObjectCollection)model.getEntryEntity(BILLBODY);
            DynamicObject source = (DynamicObject) model.getValue(SOURCEBILL);
            DynamicObject target = (DynamicObject) model.getValue(TARGETBILL);
            if(source == null || target == null) {
                getView().showErrorNotification(ResManager.loadKDString("公共表单和源表单不能为空。", "AiMappingEdit_0", "fi-ai-formplugin" ));
                args.setCancel(true);
                return;
            }
            // The two forms are compared by their id strings, so picking the same form in both
            // fields is refused.
            String sourceId = (String)source.get("id");
            String targetId = (String)target.get("id");
            if(sourceId.equals(targetId)){
                getView().showErrorNotification(ResManager.loadKDString("公共表单和源表单不能为同一表单。", "AiMappingEdit_1", "fi-ai-formplugin" ));
                args.setCancel(true);
                return;
            }

            if(bodys.size() == 0){
                getView().showErrorNotification(ResManager.loadKDString("公共表单和源表单字段不能为空。", "AiMappingEdit_2", "fi-ai-formplugin" ));
                args.setCancel(true);
                return;
            }
            // Row numbers in messages are one-based (i+1). For example, if the first and third
            // rows share a sourcefielddesc, the message names rows 1 and 3.
            for(int i = 0; i < bodys.size(); i++){
                DynamicObject field = bodys.get(i);
                String sourcefield = field.getString(SOURCEFIELDDESC);
                String targetfield = field.getString(TARGETFIELDDESC);

                if(StringUtils.isBlank(sourcefield)){
                    getView().showErrorNotification(String.format(ResManager.loadKDString("公共表单字段第%s行为空。", "AiMappingEdit_3",
                            "fi-ai-formplugin"), i+1));
                    args.setCancel(true);
                    return;
                }
                if(StringUtils.isBlank(targetfield)){
                    getView().showErrorNotification(String.format(ResManager.loadKDString("源表单字段第%s行为空。", "AiMappingEdit_4",
                            "fi-ai-formplugin"), i+1));
                    args.setCancel(true);
                    return;
                }
                // The entry row number field "seq" may not be mapped on either side.
                if("seq".equals(targetfield) || "seq".equals(sourcefield)){
                    getView().showErrorNotification(ResManager.loadKDString("分录行号不能作为映射列。", "AiMappingEdit_5",
                            "fi-ai-formplugin"));
                    args.setCancel(true);
                    return;
                }
                // The inner loop starts at i+1, so each pair of rows is compared once. sourcefield
                // and targetfield were already found non-blank above, so calling equals on them is
                // valid even when a later row's value is null.
                for(int j = i+1; j < bodys.size(); j++) {
                    DynamicObject field2 = bodys.get(j);
                    String sourcefield2 = field2.getString(SOURCEFIELDDESC);
                    String targetfield2 = field2.getString(TARGETFIELDDESC);
                    if(sourcefield.equals(sourcefield2)){
                        getView().showErrorNotification(String.format(ResManager.loadKDString("公共表单字段第%1$s行和第%2$s行重复。", "AiMappingEdit_6",
                                "fi-ai-formplugin"), i+1, j+1));
                        args.setCancel(true);
                        return;
                    }
                    if(targetfield.equals(targetfield2)){
                        getView().showErrorNotification(String.format(ResManager.loadKDString("源表单字段第%1$s行和第%2$s行重复。", "AiMappingEdit_7",
                                "fi-ai-formplugin"), i+1, j+1));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            setDapConfig(target, source);
        }
    }

    /**
     * A new sourcebill empties all four field values on every row, while a new targetbill empties
     * only the target-side pair. Rows are kept but left blank, so save fails until each row is
     * picked again.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataModel model = this.getModel();
        String propertyName = e.getProperty().getName();
        if(SOURCEBILL.equals(propertyName)){
            DynamicObjectCollection bodys = (DynamicObjectCollection)model.getEntryEntity(BILLBODY);
            if(bodys != null && bodys.size() > 0){
                for(int i = 0; i < bodys.size(); i++){
                    model.setValue(SOURCEFIELDDESC, "", i);
                    model.setValue(TARGETFIELDDESC, "", i);
                    model.setValue(SOURCEFIELDFULL, "", i);
                    model.setValue(TARGETFIELDFULL, "", i);
                }
            }
        } else if(TARGETBILL.equals(propertyName)) {
            DynamicObjectCollection bodys = (DynamicObjectCollection)model.getEntryEntity(BILLBODY);
            if( bodys != null && bodys.size() > 0){
                for(int i = 0; i < bodys.size(); i++){
                    model.setValue(TARGETFIELDDESC, "", i);
                    model.setValue(TARGETFIELDFULL, "", i);
                }
            }
        }
    }

    /**
     * Column key "0" is ignored. For the two full columns, the matching form must be chosen first.
     * The form is serialized into the dialog's custom parameters together with an "AiMappingEdit"
     * marker naming which side was clicked.
     */
    @Override
    public void cellClick(CellClickEvent event) {
        String key = event.getFieldKey();
        if("0".equals(key)){
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject sourcebill = (DynamicObject) model.getValue(SOURCEBILL);
        DynamicObject targetbill = (DynamicObject) model.getValue(TARGETBILL);
        DynamicObject obj =  null;
        FormShowParameter param = new FormShowParameter();
        // The two form values are compared by reference here, while save compares their ids.
        if(sourcebill == targetbill && sourcebill != null){
            getView().showErrorNotification( ResManager.loadKDString("公共表单和源表单不能为同一表单。", "AiMappingEdit_1",
                    "fi-ai-formplugin" ));
            return;
        }
        // For the sourcebill side, passes the serialized form under the SOURCEBILL key and sets
        // the marker to SOURCEBILL.
        if(SOURCEFIELDFULL.equals(key)){
            if(sourcebill == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择公共表单。", "AiMappingEdit_8",
                        "fi-ai-formplugin"));
                return;
            }
            obj = (DynamicObject) this.getModel().getValue(SOURCEBILL, event.getRow());
            param.setCustomParam(SOURCEBILL, GLUtil.toSerializedString(obj));
            param.setCustomParam("AiMappingEdit", SOURCEBILL);
        }
        if(TARGETFIELDFULL.equals(key)){
            if(targetbill == null) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择源表单。", "AiMappingEdit_9",
                        "fi-ai-formplugin"));
                return;
            }
            // For the targetbill side, passes the serialized form under the TARGETBILL key and
            // sets the marker to TARGETBILL.
            obj = (DynamicObject) this.getModel().getValue(TARGETBILL, event.getRow());
            param.setCustomParam(TARGETBILL, GLUtil.toSerializedString(obj));
            param.setCustomParam("AiMappingEdit", TARGETBILL);
        }
        param.setFormId("ai_eventfieldsel");
        // The action id "closeform" is what closedCallBack matches to handle the dialog's return.
        param.setCloseCallBack(new CloseCallBack(this, "closeform"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    @Override
    public void cellDoubleClick(CellClickEvent event) {
    }

    /**
     * Handles only the "closeform" return. A null return leaves the row untouched.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        IDataModel model = this.getModel();
        if ("closeform".equals(backEvent.getActionId())) {
            EntryGrid preEvtGrid = this.getView().getControl(BILLBODY);
            String val = (String) backEvent.getReturnData();
            if(val != null) {
                // The target row and column come from the grid's current focus, not from the
                // clicked event, so they rely on the focus still being on the clicked cell.
                AbstractGrid.GridState gridState = preEvtGrid.getEntryState();
                int rowIndex = gridState.getFocusRow();
                String fieldName = gridState.getFocusField();
                if(SOURCEFIELDFULL.equals(fieldName)) {
                    // Example: a return of "amount,Amount" stores "amount" in the desc field, and
                    // the whole string goes into the focused full column below.
                    model.setValue(SOURCEFIELDDESC, val.split(",")[0], rowIndex);
                } else if(TARGETFIELDFULL.equals(fieldName)) {
                    model.setValue(TARGETFIELDDESC, val.split(",")[0], rowIndex);
                }
                model.setValue(fieldName, val, rowIndex);
            }
        }
    }

    /**
     * 在 ai_dapconfig 中保存源表单对应的公共表单
     */
    private void setDapConfig(DynamicObject target, DynamicObject source) {
        // Inserts or updates one ai_dapconfig record keyed by billentity equal to the targetbill
        // form id. Only billentity and parentbill are loaded. An existing record gets parentbill
        // set to the sourcebill id; otherwise a new record is created with both values.
        DynamicObject object = BusinessDataServiceHelper.loadSingle("ai_dapconfig",
                "billentity,parentbill", new QFilter[]{
                        new QFilter("billentity", "=", target.get("id"))
                });
        if(object != null) {
            object.set("parentbill",source.get("id"));
            SaveServiceHelper.save(new DynamicObject[]{ object});
        } else {
            // A new record is built from the ai_dapconfig entity type so it can be saved through
            // SaveServiceHelper like a loaded one.
            object = new DynamicObject(MetadataServiceHelper.getDataEntityType("ai_dapconfig"));
            object.set("parentbill",source.get("id"));
            object.set("billentity",target.get("id"));
            SaveServiceHelper.save(new DynamicObject[]{ object});
        }
    }

}
