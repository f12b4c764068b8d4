/*
 * Edits a flexible structure type and its attribute entry rows. Once any fah_valueset_type record
 * references this structure, saved rows are locked: their data type and reference name cells are
 * disabled. Deleting a locked row is also refused. The row indexes that count as saved are kept in
 * the page cache under "seqList". afterBindData writes that list when the form opens in edit mode,
 * afterDoOperation rewrites it after a save, and beforeDoOperation reads it to split a delete into
 * locked and deletable rows. Choosing a value set for a row goes through a modal picker whose JSON
 * result closedCallBack writes back into the model.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * @Description : 弹性结构类型编辑插件
 */
public class FahFlexStrucTypeEdit extends AbstractFormPlugin {

    /**
     * 是否被数据值集类型引用
     */
    private boolean isQuote(){
        // New records cannot be referenced yet, so the reference query is skipped outside edit
        // mode.
        if (!isEdit()) {
            return false;
        }
        // The structure counts as referenced when any fah_valueset_type row has its struc field
        // equal to this record's id.
        return QueryServiceHelper.exists("fah_valueset_type",
                new QFilter[]{new QFilter("struc","=",getModel().getValue("id"))});
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equals(key)) {
            String number = (String) this.getModel().getValue("number");
            // The number is checked for duplicates in fah_flex_struc_type, passing the current id
            // along with it. Saving is cancelled when a duplicate is found.
            if (FahMappingUtils.isNumberRepeat("fah_flex_struc_type", number, getModel().getValue("id"))) {
                this.getView().showTipNotification(ResManager.loadKDString("编码已存在，请重新输入。",
                        "FahFlexStrucTypeEdit_0", "fi-ai-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("deleteentry".equals(key) && isEdit() && isQuote()) {
            EntryGrid entryGrid = getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no cached seqList, the delete is left to the platform unchanged.
            if(!StringUtils.isEmpty(getPageCache().get("seqList"))){
                LinkedList<Integer> seqList = (LinkedList<Integer>) SerializationUtils.deSerializeFromBase64(getPageCache().get("seqList"));
                List<String> messageSeq = new LinkedList<>();
                List<Integer> needDeleteRows = new LinkedList<>();
                // The selected indexes are zero-based. Example: seqList [0,1,2] and selection
                // [1,4] puts "2" in the message and 4 in the rows to delete.
                for (Integer seq : selectRows) {
                    if (seqList.contains(seq)) {
                        messageSeq.add(String.valueOf(seq + 1));
                    } else {
                        needDeleteRows.add(seq);
                    }
                }
                // When no selected row is locked, the normal delete goes ahead. Otherwise only the
                // unlocked rows are deleted here, and the operation is cancelled so the locked
                // rows survive.
                if (!messageSeq.isEmpty()) {
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("第%1$s行已经保存了，不允许删除。",
                                "FahFlexStrucTypeEdit_1", "fi-ai-formplugin", new Object[0])
                            , String.join(",", messageSeq)));
                    // deleteEntryRows takes an int array, so the list is unboxed into one.
                    int[] rows = new int[needDeleteRows.size()];
                    for (int i = 0; i < needDeleteRows.size(); i++) {
                        rows[i] = needDeleteRows.get(i);
                    }
                    getModel().deleteEntryRows("entryentity", rows);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 是否是编辑态
     *
     * @return true-编辑
     */
    private boolean isEdit(){
        return OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus());
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only edit mode has stored rows to resolve and lock, so a new record skips all of this.
        if (isEdit()) {
            DynamicObjectCollection entrys = getModel().getEntryEntity("entryentity");
            int rowIndex = 0;
            List<Integer> seqList = new LinkedList<>();
            for (DynamicObject entry : entrys) {
                // Only value-set rows get their display name looked up by reftypeid. A missing
                // value set leaves refentityname unchanged.
                String fieldType = entry.getString("attdatatype");
                // 数据值集
                if (DataValueTypeEnum.getEnum(fieldType) == DataValueTypeEnum.FahValueSet) {
                    // 查询这个数据集类型的具体数据名称
                    DynamicObject temp = QueryServiceHelper.queryOne("fah_valueset_type", "name",
                            new QFilter[]{new QFilter("id", "=",
                                    entry.getLong("reftypeid"))});
                    if (temp != null) {
                        getModel().setValue("refentityname", temp.getString("name"), rowIndex);
                    }
                }
                // isQuote runs a query for each row. When it is true, the row's type and reference
                // cannot be changed after binding.
                if (isQuote()) {
                    // 数据类型不允许修改
                    this.getView().setEnable(false, rowIndex, "attdatatype");
                    this.getView().setEnable(false, rowIndex, "refentityname");
                }
                // Every bound row index is recorded, so all rows present at load time count as
                // saved rows for the delete check.
                seqList.add(rowIndex++);
            }
            // The list is serialized to Base64 because the page cache stores strings.
            // beforeDoOperation deserializes it back into a LinkedList.
            getPageCache().put("seqList",SerializationUtils.serializeToBase64(seqList));
        }
        // 绑定数据后，界面不提示未修改
        getModel().setDataChanged(false);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering the click listener lets a click on refentityname open the picker in click().
        this.addClickListeners("refentityname");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctlSource = (Control) evt.getSource();
        String key = ctlSource.getKey();
        if ("refentityname".equals(key)) {
            FormShowParameter dynamicValueImput = new FormShowParameter();
            dynamicValueImput.setFormId("fah_flex_struc_imput");
            dynamicValueImput.getOpenStyle().setShowType(ShowType.Modal);
            dynamicValueImput.setStatus(OperationStatus.EDIT);
            // The action id set here is the one closedCallBack matches to pick up the picker's
            // result.
            dynamicValueImput.setCloseCallBack(new CloseCallBack(this, "fah_flex_struc_imput"));
            // The picker receives the current data type so it can offer matching choices.
            dynamicValueImput.setCustomParam("fieldtype", getModel().getValue("attdatatype"));
            this.getView().showForm(dynamicValueImput);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("fah_flex_struc_imput".equals(evt.getActionId())) {
            String returnData = (String) evt.getReturnData();
            // A null or empty result, for example when the picker is closed without a choice,
            // changes nothing.
            if (returnData != null && !returnData.isEmpty()) {
                Map<String,Object> valueMap = SerializationUtils.fromJsonString((String) evt.getReturnData(), Map.class);
                String attDataType = (String) valueMap.get("attDataType");
                // Only the value set type is handled. Other types leave the row unchanged.
                switch (DataValueTypeEnum.getEnum(attDataType)) {
                    case FahValueSet:
                        // 关联表
                        this.getModel().setValue("refentity","fah_valueset_type");
                        // 数据值集类型，具体对应的数据id
                        this.getModel().setValue("reftypeid", valueMap.get("fahValueSetId"));
                        // 数据值集名称
                        this.getModel().setValue("refentityname", valueMap.get("fahValueSetName"));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a save on a referenced structure, every current row, including rows just added,
        // becomes locked. The cached seqList is rebuilt to cover all of them.
        if ("save".equals(((AbstractOperate) args.getSource()).getOperateKey()) && isQuote()) {
            int count = getModel().getEntryRowCount("entryentity");
            List<Integer> seqList = new LinkedList<>();
            // Example: three rows give seqList [0,1,2], so a later delete of any of them is
            // refused.
            for(int i = 0; i < count; ++i){
                seqList.add(i);
                this.getView().setEnable(false, i, "attdatatype");
                this.getView().setEnable(false, i, "refentityname");
            }
            getPageCache().put("seqList",SerializationUtils.serializeToBase64(seqList));
        }
    }
}
