/*
 * Form plugin for a record that links a field of an external data model to a field of a
 * prerequisite external data model, together with a prerequisite status. In edit mode, loading
 * caches the originally bound master ids and status, and fills the two display fields with
 * "number,name". Clicking a display field opens a modal field picker for the latest version of the
 * chosen model, and closedCallBack writes the pick back. Opening the F7 detail of either model
 * shows that model's latest version instead. Saving runs three checks; in edit mode it then asks
 * for confirmation, and the confirmed save re-enters beforeDoOperation with the afterconfirm flag,
 * which deletes the relations stored under the cached ids before the save goes ahead.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

/**
 * 数据模型关联单表单插件
 * 
 * <p>提供数据模型关联配置功能，支持配置数据模型与字段、前置模型与字段的</p>
 * <p>关联关系，用于系统的字段映射和模型关联配置</p>
 * <p>包括模型验证、关联校验、状态控制等功能</p>
 * 
 * <p>主要功能：</p>
 * <ul>
 *   <li>数据模型选择和验证</li>
 *   <li>字段关联配置</li>
 *   <li>前置模型设置</li>
 *   <li>关联关系校验</li>
 *   <li>模型字段查看</li>
 * </ul>
 * 
 * <p>缓存项说明：</p>
 * <ul>
 *   <li>dataModelMasterId：数据模型主表ID</li>
 *   <li>preDataModelMasterId：前置模型主表ID</li>
 *   <li>prestatus：前置模型状态</li>
 * </ul>
 * 
 * <p>控件key说明：</p>
 * <ul>
 *   <li>datafieldshow：数据字段显示</li>
 *   <li>predatafieldshow：前置字段显示</li>
 *   <li>datamodel：数据模型</li>
 *   <li>predatamodel：前置模型</li>
 * </ul>
 * 
 * @see AbstractFormPlugin 表单插件基类
 */
public class FahExtDataModelRelation extends AbstractFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {


    /** 缓存项：数据模型主表ID */
    private final static String DATAMODELMASTERID = "dataModelMasterId";
    /** 缓存项：前置模型主表ID */
    private final static String PREDATAMODELMASTERID = "preDataModelMasterId";
    /** 缓存项：前置模型状态 */
    private final static String PRESTATUS = "prestatus";

    @Override
    public void initialize() {
        super.initialize();
        // Registering these two keys is what makes beforeClick and click fire for the display
        // fields, which act as buttons that open the field picker.
        this.addClickListeners("datafieldshow", "predatafieldshow");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin registers itself as the Consumer for both model fields, so accept handles the
        // detail view of either one and tells them apart by the source control's key.
        BasedataEdit dataModel = this.getView().getControl("datamodel");
        dataModel.addBeforeF7ViewDetailListener(this);
        BasedataEdit preDataModel = this.getView().getControl("predatamodel");
        preDataModel.addBeforeF7ViewDetailListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only an existing record has bound models to cache and display; in new mode the cache
        // stays empty and is never read, because the afterconfirm branch also checks isEdit.
        if (isEdit()) {
            Long dataModelId = ((DynamicObject) this.getModel().getValue("datamodel")).getLong("masterid");
            Long preDataModelId = ((DynamicObject) this.getModel().getValue("predatamodel")).getLong("masterid");
            // id入缓存
            getPageCache().put(DATAMODELMASTERID, String.valueOf(dataModelId));
            getPageCache().put(PREDATAMODELMASTERID, String.valueOf(preDataModelId));
            getPageCache().put(PRESTATUS, String.valueOf(this.getModel().getValue("prestatus")));
            // 编辑界面需要显示数据模型名称
            String dataModelNumber = (String) this.getModel().getValue("datafield");
            ORM orm = ORM.create();
            // Looks up the field's display name among the model's field entries; sorting by status
            // and then version descending with a limit of 1 takes the name from the highest-ranked
            // version that still has a field with this number.
            DynamicObjectCollection datamodel = orm.query(FormConstant.FAH_EXT_DATAENTRY, "id,name",
                    new QFilter[]{new QFilter("model.masterid", "=", dataModelId)
                            .and(new QFilter("number", "=", dataModelNumber))},
                    "model.status desc,model.versionnum desc", 1);
            if (!datamodel.isEmpty()) {
                // For example, a field number F01 with the name Amount is shown as "F01,Amount",
                // the same "number,name" form that closedCallBack writes.
                this.getModel().setValue("datafieldshow", dataModelNumber + "," + datamodel.get(0).getString("name"));
            } else {
                this.getModel().setValue("datafieldshow", dataModelNumber);
            }
            // 编辑界面需要显示前置模型名称
            String preDataModelNumber = (String) this.getModel().getValue("predatafield");
            DynamicObjectCollection preDatamodel = orm.query(FormConstant.FAH_EXT_DATAENTRY, "id,name",
                    new QFilter[]{new QFilter("model.masterid", "=", preDataModelId)
                            .and(new QFilter("number", "=", preDataModelNumber))},
                    "model.status desc,model.versionnum desc", 1);
            if (!preDatamodel.isEmpty()) {
                this.getModel().setValue("predatafieldshow", preDataModelNumber + "," + preDatamodel.get(0).getString("name"));
            } else {
                this.getModel().setValue("predatafieldshow", preDataModelNumber);
            }
            // The display fields were filled by code, not typed by the user, so the dirty flag is
            // reset so that opening and closing an unchanged record is not treated as having
            // unsaved edits.
            getView().getModel().setDataChanged(false);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first entry of the change set is read, which assumes a single-value change on a
        // header field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IDataModel iDataModel = this.getModel();
        if ("datamodel".equals(propertyName)) {
            // The same master id on both sides means the same model (possibly in different
            // versions), so the pick is rejected and the previous value is put back.
            if (newValue != null && iDataModel.getValue("predatamodel") != null &&
                    ((DynamicObject) newValue).getLong("masterid") == ((DynamicObject) iDataModel.getValue("predatamodel")).getLong("masterid")) {
                getView().showTipNotification(ResManager.loadKDString("外部数据模型与前置外部数据模型不允许设置为同一模型。",
                        "FahExtDataModelRelation_0", "fi-ai-formplugin"));
                iDataModel.setValue("datamodel", oldValue);
            } else if (newValue == null || oldValue == null ||
                    ((DynamicObject) newValue).getLong("masterid") != ((DynamicObject) oldValue).getLong("masterid")) {
                iDataModel.setValue("datafieldshow", null);
            }

        } else if ("predatamodel".equals(propertyName)) {
            // Mirror of the datamodel branch: the prerequisite model may not share its master id
            // with the main model, and the prerequisite field display is cleared when the master
            // changes.
            if (newValue != null && iDataModel.getValue("datamodel") != null && ((DynamicObject) newValue).getLong("masterid") == ((DynamicObject) iDataModel.getValue("datamodel")).getLong("masterid")) {
                getView().showTipNotification(ResManager.loadKDString("外部数据模型与前置外部数据模型不允许设置为同一模型。",
                        "FahExtDataModelRelation_0", "fi-ai-formplugin"));
                iDataModel.setValue("predatamodel", oldValue);
            } else if (newValue == null || oldValue == null ||
                    ((DynamicObject) newValue).getLong("masterid") != ((DynamicObject) oldValue).getLong("masterid")) {
                iDataModel.setValue("predatafieldshow", null);
            }

        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("datafieldshow".equals(key)) {
            // Cancelling here stops click from running, and click needs a bound model to read its
            // master id.
            if (this.getModel().getValue("datamodel") == null) {
                // 未选择模型时提示并取消
                getView().showTipNotification(ResManager.loadKDString("请先选择外部数据模型。", "FahExtDataModelRelation_1", "fi-ai-formplugin"));
                evt.setCancel(true);
            }
        } else if ("predatafieldshow".equals(key)) {
            if (this.getModel().getValue("predatamodel") == null) {
                // 未选择前置模型时提示并取消
                getView().showTipNotification(ResManager.loadKDString("请先选择前置外部数据模型。", "FahExtDataModelRelation_2", "fi-ai-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operateInfo = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        // Only the presence of the variable is tested, not its value; it is set solely by
        // confirmCallBack, so this branch runs on the second pass of an edit save, after the
        // checks below already passed on the first pass.
        if (operateInfo.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            if (isEdit()) {
                // 先删除之前的关联用于新的配置
                DataModelDaoImpl.deleteEventBlock(Long.parseLong(getPageCache().get(PREDATAMODELMASTERID)),
                        Long.parseLong(getPageCache().get(DATAMODELMASTERID)), getPageCache().get(PRESTATUS));
            }
            return;
        }
        if (operateInfo instanceof Save) {
            // 获取信息，需要校验是否存在重复的
            Long dataModelMasterId = ((DynamicObject) this.getModel().getValue("datamodel")).getLong("masterid");
            String fieldNumber = (String) this.getModel().getValue("datafield");
            Long predataModelMasterId = ((DynamicObject) this.getModel().getValue("predatamodel")).getLong("masterid");
            String preFieldNumber = (String) this.getModel().getValue("predatafield");
            String prestatus = (String) this.getModel().getValue("prestatus");
            // 1.前置模型和模型关联时，前置模型的状态在同一条流程中只能同时配置一种状态
            SqlBuilder checkSql = new SqlBuilder();
            // Check 1 finds rows with the same model and prerequisite model but a different
            // prerequisite status. Example: if a row with status A exists for this pair, saving
            // status B is refused.
            checkSql.append("select fid from t_ai_preevent where fid = ?", dataModelMasterId).
                    append(" and fpreeventclass = ?", predataModelMasterId)
                    .append(" and fprestatus <> ?", prestatus);
            SqlBuilder excludeSql = new SqlBuilder();
            // Built once and appended to both checks in edit mode so the record's own stored row
            // is not counted as a conflict with itself.
            excludeSql.append(" and fentryid <> ?", getModel().getValue("id"));
            if (isEdit()) {
                checkSql.appendSqlBuilder(excludeSql);
            }
            DataSet data = DataModelDaoImpl.checkRelation(this.getClass().getName(), checkSql);
            if (data.hasNext()) {
                getView().showTipNotification(ResManager.loadKDString("相同的模型和前置模型只能配置一种状态。",
                        "FahExtDataModelRelation_3", "fi-ai-formplugin"));
                args.setCancel(true);
                return;
            }
            // 2.模型之间的同样关联只能配置一次，模型之间的同样的关系只能配置一条
            checkSql = new SqlBuilder();
            // Check 2 rejects a second row with the same model pair and the same field pair,
            // whatever its status.
            checkSql.append("select fid from t_ai_preevent where fid = ?", dataModelMasterId).
                    append(" and fpreeventclass = ?", predataModelMasterId)
                    .append(" and fevtfield = ?", fieldNumber)
                    .append(" and fpreevtfield = ?", preFieldNumber);
            if (isEdit()) {
                checkSql.appendSqlBuilder(excludeSql);
            }
            data = DataModelDaoImpl.checkRelation(this.getClass().getName(), checkSql);
            if (data.hasNext()) {
                getView().showTipNotification(ResManager.loadKDString("同样的字段关系在两个模型之间只能配置一次。",
                        "FahExtDataModelRelation_4", "fi-ai-formplugin"));
                args.setCancel(true);
                return;
            }
            // 3.如果是相同的字段关联，需要校验字段类型
            String fieldType = getFieldType(dataModelMasterId, fieldNumber);
            String preFieldType = getFieldType(predataModelMasterId, preFieldNumber);
            if (!Objects.equals(fieldType, preFieldType)) {
                getView().showTipNotification(ResManager.loadKDString("关联字段的类型需要校验一致。",
                        "FahExtDataModelRelation_5", "fi-ai-formplugin"));
                args.setCancel(true);
                return;
            }
            // 按主ID重新加载模型并回填
            DynamicObject dataModelForMasterid = BusinessDataServiceHelper.loadSingle(
                    FormConstant.FAH_EXT_DATAMODEL,
                    new QFilter[]{new QFilter("id", "=", dataModelMasterId)});
            DynamicObject predatamodelForMasterid = BusinessDataServiceHelper.loadSingle(
                    FormConstant.FAH_EXT_DATAMODEL,
                    new QFilter[]{new QFilter("id", "=", predataModelMasterId)});
            this.getModel().setValue("datamodel", dataModelForMasterid);
            this.getModel().setValue("predatamodel", predatamodelForMasterid);
            // For edits the first pass always stops here after showing the prompt; the real save
            // happens only if confirmCallBack reinvokes it. In new mode the save proceeds without
            // a prompt.
            if (isEdit()) {
                String message = ResManager.loadKDString("修改关系后，会按照新的关系进行校验，是否确定修改？",
                        "FahExtDataModelRelation_6", "fi-ai-formplugin");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isEdit", this);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Wait, confirmCallBacks);
                args.setCancel(true);
            }

        }
    }

    /**
     * Returns the data type of the field with the given number in the version of the model that is
     * flagged as latest and has status C, or an empty string when there is none. DISTINCT plus
     * reading only the first row means that if several types were stored, one of them is taken.
     */
    private String getFieldType(Long dataModelMasterId, String fieldNumber) {
        // 查询模型最新已审核版本中该字段的数据类型
        SqlBuilder checkSql = new SqlBuilder();
        checkSql.
                append(" SELECT DISTINCT field.fdatatype fdatatype FROM t_fah_ext_modflds field", new Object[0]).
                append(" INNER JOIN t_ai_eventclass eventclass ON field.fmodelid =eventclass.fid",
                        new Object[0]).
                append(" WHERE eventclass.fmasterid =?", dataModelMasterId).
                append(" AND (eventclass.flatestversion = '1' AND eventclass.fstatus = 'C') ", new Object[0]).
                append(" AND field.fnumber =?", fieldNumber);
        DataSet data = DataModelDaoImpl.checkRelation(this.getClass().getName(), checkSql);
        if (data.hasNext()) {
            return (String) data.next().get("fdatatype");
        }
        return "";
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the confirmation raised by beforeDoOperation uses this callback id; any other
        // answer than Yes leaves the cancelled save as it is.
        if (StringUtils.equals("isEdit", evt.getCallBackId())) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                // This flag makes the reinvoked save take the afterconfirm branch of
                // beforeDoOperation, which skips the checks and the prompt and deletes the old
                // relation.
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("save", operateOption);
            }
        }
    }

    private boolean isEdit() {
        return OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        DynamicObjectCollection dataModels;
        String key = ((Control) evt.getSource()).getKey();
        IDataModel dataModel = this.getModel();
        if ("datafieldshow".equals(key)) {
            // Picks the newest version of the selected model's master: status descending, then
            // version number descending, one row. beforeClick has already ensured the model field
            // is not empty.
            dataModels = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id",
                    new QFilter[]{new QFilter("masterid", "=",
                            Long.valueOf(((DynamicObject) dataModel.getValue("datamodel")).getLong("masterid")))}, "status desc,versionnum desc", 1);
        } else if ("predatafieldshow".equals(key)) {
            dataModels = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id",
                    new QFilter[]{new QFilter("masterid", "=",
                            Long.valueOf(((DynamicObject) dataModel.getValue("predatamodel")).getLong("masterid")))}, "status desc,versionnum desc", 1);
        } else {
            return;
        }
        DynamicObject extDataModel = dataModels.get(0);
        FormShowParameter param = new FormShowParameter();
        param.setFormId(FormConstant.FAH_EXT_DATAMODEL_SELECT);
        // The action id passed here is the one closedCallBack matches to accept the picker's
        // return value.
        param.setCloseCallBack(new CloseCallBack(this, "FahExtDataModelRelation"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The control key goes to the picker and comes back as the first element of its return
        // array, which tells closedCallBack which pair of fields to fill.
        param.setCustomParam("CONTROL_KEY", key);
        // 将模型数据序列化后传给选择界面
        param.setCustomParam("datamodel", SerializationUtils.serializeToBase64(DataModelDaoImpl.loadFromDBById(extDataModel.getLong("id"))));
        this.getView().showForm(param);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent backEvent) {
        super.closedCallBack(backEvent);
        if ("FahExtDataModelRelation".equals(backEvent.getActionId())) {
            if (backEvent.getReturnData() != null) {
                // 例如："datafieldshow返回字段编码+名字","字段编码+名字"
                String[] returnData = SerializationUtils.fromJsonString((String) backEvent.getReturnData(), String[].class);
                if (returnData != null) {
                    // 字段存编码，显示字段存编码和名称
                    this.getModel().setValue(returnData[0].substring(0, returnData[0].length() - 4), returnData[1]);
                    this.getModel().setValue(returnData[0], returnData[1] + "," + returnData[2]);
                }
            }
        }
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent evt) {
        // 取消默认查看，改为打开外部数据模型主界面
        evt.setCancel(true);
        //原单据界面查看
        Object dataModel = getModel().getValue(((BasedataEdit) evt.getSource()).getKey());
        // Stays 0 when the field is empty, so the query below then runs with 0 as the master id,
        // and the error notice is shown if no model matches it.
        Long dataModelMasterId = 0L;
        if (dataModel != null) {
            dataModelMasterId = ((DynamicObject) dataModel).getLong("masterid");
        }
        // Uses the same newest-version ordering as click, so the detail view shows the latest
        // version of the master and not necessarily the version bound on this record.
        DynamicObjectCollection dataModels = QueryServiceHelper.query(FormConstant.FAH_EXT_DATAMODEL, "id",
                new QFilter[]{new QFilter("masterid", "=", dataModelMasterId)}, "status desc,versionnum desc", 1);
        if (dataModels != null && !dataModels.isEmpty()) {
            FormShowParameter showParameter = new BillShowParameter();
            Long dataModelId = dataModels.get(0).getLong("id");
            showParameter.setFormId("fah_ext_datamodel");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCustomParam("id", dataModelId);
            showParameter.setStatus(OperationStatus.VIEW);
            // The model form is opened read-only in a new main tab with the permission check
            // marked as passed, so viewing depends on this form rather than on the user's rights
            // to the model form.
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        } else {
            //提示不存在
            getView().showErrorNotification(ResManager.loadKDString("模型不存在。",
                    "FahExtDataModelRelation_7", "fi-ai-formplugin"));
        }

    }
}
