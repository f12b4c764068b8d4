/*
 * Backs the dialog that adds or edits a field group of an extension data model and hands the
 * result back to the calling page as JSON. afterCreateNewData reads the caller's custom
 * parameters, prefills and locks fields in EDIT mode, and stores the status, the incoming long
 * number and the original group number in a map kept Base64-serialized in the page cache.
 * beforeClick on btnok validates the name, then checks the number against the caller's existing
 * group numbers, the model number and every field number, and cancels the click on the first
 * failure. click then reads the same cached map to build the returned group record and closes the
 * view.
 */
package kd.fi.v2.fah.formplugin.extdata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.sequence.SequenceReader;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.models.modeling.impl.DataModelCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCfg;
import kd.fi.v2.fah.models.modeling.impl.DataModelFieldCollection;
import kd.fi.v2.fah.utils.DataModelUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class FahExtModelFldgrp extends AbstractFormPlugin {
    /**
     * Key in the cached map for the group's number before editing; the duplicate check in
     * beforeClick uses it so that an unchanged number is not reported as a duplicate of itself.
     */
    private static final String GROUP_NUMBER = "GROUPP_NUMBER";

    /**
     * Key for the long number passed in by the caller; in ADDNEW it is the parent path the new
     * number is appended to, in EDIT it is the edited group's own path.
     */
    private static final String GROUPP_LONGNUMBER = "GROUPP_LONGNUMBER";

    /**
     * Key for the form mode, which the handlers compare with ADDNEW or EDIT.
     */
    private static final String STATUS = "STATUS";

    /**
     * Page cache key holding the serialized map that all three handlers share.
     */
    private static final String GROUP_DATA_MAP = "GROUP_DATA_MAP";

    /**
     * Returns a freshly deserialized copy of the cached map, so changes are lost unless passed
     * back to cacheGroupDataMap; on an empty cache it starts an empty map and caches that at once.
     */
    private HashMap<String, String> getGroupNameMap() {
        HashMap<String, String> groupNumberMap;
        if (!StringUtils.isEmpty(this.getPageCache().get(GROUP_DATA_MAP))) {
            groupNumberMap = (HashMap<String, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get(GROUP_DATA_MAP));
        } else {
            groupNumberMap = new HashMap<>(8);
            cacheGroupDataMap(groupNumberMap);
        }
        return groupNumberMap;
    }

    private void cacheGroupDataMap(HashMap<String, String> groupNumberMap) {
        this.getPageCache().put(GROUP_DATA_MAP, SerializationUtils.serializeToBase64(groupNumberMap));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        HashMap<String, String> groupDataMap = this.getGroupNameMap();
        groupDataMap.put(STATUS, getView().getFormShowParameter().getCustomParam("status"));

        String longNumber = (String) getView().getFormShowParameter().getCustomParam("longNumber");
        groupDataMap.put(GROUPP_LONGNUMBER, longNumber);
        String groupTypeName = (String) getView().getFormShowParameter().getCustomParam("grouptypeName");

        getModel().setValue("grouptype", groupTypeName);
        // Only EDIT prefills the form; in ADDNEW the name and number start empty and no enable
        // flags are applied.
        if ("EDIT".equals(groupDataMap.get(STATUS))) {
            // The group's own number is derived from its long number and kept as the baseline for
            // the duplicate check.
            String groupNumber = DataModelUtils.getNumber(longNumber);
            groupDataMap.put(GROUP_NUMBER, groupNumber);
            //数据模型是否已应用，应用就不可编辑
            boolean isEditNumber = (Boolean) this.getView().getFormShowParameter().getCustomParam("isEditNumber");
            boolean isEditable = (Boolean) getView().getFormShowParameter().getCustomParam("isEditable");
            this.getView().setEnable(isEditable, "groupnumber");
            this.getView().setEnable(isEditable, "groupname");
            this.getView().setEnable(isEditable, "btnok");
            // This comes after the isEditable call, so the number field's enabled state is set by
            // isEditNumber alone, while the name field and OK button still follow isEditable.
            this.getView().setEnable(isEditNumber, "groupnumber");
            this.getModel().setValue("groupname", getView().getFormShowParameter().getCustomParam("currentNodeName"));
            this.getModel().setValue("groupnumber", groupNumber);
        }
        // Writes the filled map back, since the map from getGroupNameMap is a copy.
        cacheGroupDataMap(groupDataMap);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control evtSource = (Control) evt.getSource();
        String key = evtSource.getKey();

        if (key.equals("btnok")) {
            // Existing group numbers are supplied by the caller as a JSON array and are used for
            // the duplicate check below.
            HashSet<String> groupNumber = (HashSet<String>) SerializationUtils.fromJsonString((String) getView().getFormShowParameter().getCustomParam("groupNumberSet"), HashSet.class);
            String name = (String) this.getModel().getValue("groupname");
            String number;
            if (StringUtils.isEmpty(name)) {
                getView().showTipNotification(ResManager.loadKDString("请先填写“名称”。", "FahExtModelFldgrp_0", "fi-ai-formplugin"));
                evt.setCancel(true);
                return;
            }

            number = (String) getModel().getValue("groupnumber");
            // The number is lowercased before every check and again in click, so "Abc" and "abc"
            // count as the same code.
            number = number.toLowerCase();

            if (!DataModelUtils.isNumberMatch(number)) {
                getView().showTipNotification(ResManager.loadKDString("“编码”只能由小写字母开头，且由字母、下划线和数字组成。", "FahExtModelFldgrp_1", "fi-ai-formplugin"));
                evt.setCancel(true);
                return;
            }

            String status = this.getGroupNameMap().get(STATUS);

            // && binds tighter than ||. In ADDNEW any number already in the set is rejected. In
            // EDIT only a changed number is rejected, so editing group "g1" and keeping "g1"
            // passes even though "g1" is in the set.
            if (("ADDNEW".equalsIgnoreCase(status) && groupNumber.contains(number))
                    || !number.equalsIgnoreCase(this.getGroupNameMap().get(GROUP_NUMBER))
                    && groupNumber.contains(number) && "EDIT".equalsIgnoreCase(status)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("存在重复编码【%s】。", "FahExtModelFldgrp_2", "fi-ai-formplugin"), number));
                evt.setCancel(true);
                return;
            }

            String jsonString = (String) this.getView().getFormShowParameter().getCustomParam("extDataModel");
            String extDataModelNumber = (String) getView().getFormShowParameter().getCustomParam("extDataModelNumber");
            // The caller's whole model configuration is deserialized from the Base64 extDataModel
            // parameter; its groups and fields are scanned below.
            DataModelCfg extDataModel = (DataModelCfg) SerializationUtils.deSerializeFromBase64(jsonString);

            if (!StringUtils.isEmpty(extDataModelNumber) && number.equalsIgnoreCase(extDataModelNumber)) {
                getView().showTipNotification(ResManager.loadKDString("分组编码与模型编码重复，请重新输入。", "FahExtModelFldgrp_3", "fi-ai-formplugin"));
                evt.setCancel(true);
                return;
            }
            // A group number may not equal any field number in any group. Groups without fields,
            // and fields without a number, are skipped.
            for (DataModelFieldCollection group : extDataModel) {
                if (group.getCollections() == null || ((group.getCollections()).isEmpty())) {
                    continue;
                }

                for (DataModelFieldCfg fieldCfg : group) {
                    if (fieldCfg == null || fieldCfg.getNumber() == null) {
                        continue;
                    }

                    if (number.equalsIgnoreCase(fieldCfg.getNumber())) {
                        // The row shown to the user is seq plus one, so a field with seq 0 is
                        // reported as row 1.
                        getView().showTipNotification(String.format(ResManager.loadKDString("分组编码与分组%1$s下的第%2$s行字段编码重复，请重新输入。", "FahExtModelFldgrp_4", "fi-ai-formplugin"), group.getName(), fieldCfg.getSeq() + 1));
                        evt.setCancel(true);
                        return;
                    }

                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control evtSource = (Control) evt.getSource();
        String key = evtSource.getKey();

        // This runs only when beforeClick did not cancel the click, so the values read here have
        // passed validation.
        if (key.equals("btnok")) {
            HashMap<String, String> groupDataMap = getGroupNameMap();
            IDataModel dataModel = getModel();
            HashMap<String, Object> groupMap = new HashMap<>(10);
            String groupType = (String) getView().getFormShowParameter().getCustomParam("groupType");
            groupMap.put("grouptype", groupType);
            groupMap.put("groupname", dataModel.getValue("groupname"));
            String groupNumber = dataModel.getValue("groupnumber").toString().toLowerCase();
            groupMap.put("groupnumber", groupNumber);
            String longNumber;
            String groupLongNumber = groupDataMap.get(GROUPP_LONGNUMBER);
            // In ADDNEW this id becomes the parent id of the new group.
            Long id = (Long) getView().getFormShowParameter().getCustomParam("id");
            // ADDNEW takes a new primary key from the FAH_EXT_MODEL_FIELDGROUP sequence on the ai
            // route and appends the number to the caller's long number, so long number "m" and
            // number "g1" give "m|g1". The new group's seq is the caller's seq plus one.
            if (groupDataMap.get("STATUS").equals("ADDNEW")) {
                SequenceReader sReader = new SequenceReader(new DBRoute("ai"));
                Long[] sequences = sReader.getSequences(new Long[1], FormConstant.FAH_EXT_MODEL_FIELDGROUP, 1);
                groupMap.put("id", sequences[0]);
                groupMap.put("parentid", id);
                longNumber = groupLongNumber + '|' + groupNumber;
                groupMap.put("seq", ((int) getView().getFormShowParameter().getCustomParam("seq")) + 1);
            } else {
                // EDIT replaces the last segment: the edited group's path is cut back to its
                // parent by getParentLongNumber, and the possibly changed number is appended.
                longNumber = DataModelUtils.getParentLongNumber(groupLongNumber) + '|' + groupNumber;
            }

            groupMap.put("longnumber", longNumber);
            // The cached long number is returned as well, so in EDIT the parent gets both the old
            // path and the new one.
            groupMap.put("groupLongNumber", groupLongNumber);
            groupMap.put("status", groupDataMap.get("STATUS"));

            getView().returnDataToParent(SerializationUtils.toJsonString(groupMap));
            getView().close();
        }
    }
}
