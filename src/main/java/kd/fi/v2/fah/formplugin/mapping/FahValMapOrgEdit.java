/*
 * Runs a dialog for editing the organisations a mapping type applies to. On open it loads the
 * list, fills the entry grid, sets each row's repeat status and locks cells. The list comes from
 * the Base64 "orgcache" parameter if present, otherwise from the DAO by type id. In selectCustom
 * mode it narrows the list to the orgs in "permorg" and hides the editing controls. Adding rows
 * goes through a modal org-tree picker whose close callback appends only orgs not already listed,
 * and deleting is refused for rows flagged iscustom. The OK button serialises the rows to Base64,
 * returns them to the parent form and closes.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.dao.flex.MappingValueDao;
import kd.fi.v2.fah.dao.flex.MappingValueDaoImpl;
import kd.fi.v2.fah.models.MappingValueTypeOrg;
import kd.fi.v2.fah.utils.StringUtils;

/**
 * 映射规则 组织范围修改界面
 *
 */
public class FahValMapOrgEdit extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    /**
     * Passed to the picker as the orgFuncId parameter and written as the orgtype of every row
     * added from the picker.
     */
    private static String ORGTYPE = "10";

    /**
     * Key of the entry entity that holds one row per organisation; the same key fetches the grid
     * control.
     */
    private static String ENTRYENTITY = "entryentity";

    /**
     * Toolbar item clicks on advcontoolbarap reach itemClick, and clicks on btnok reach click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"advcontoolbarap"});
        this.addClickListeners(new String[]{"btnok"});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the caller passes a serialised List<MappingValueTypeOrg> here, it takes precedence
        // and the DAO is not queried.
        String orgcache = (String) this.getView().getFormShowParameter().getCustomParam("orgcache");
        List<MappingValueTypeOrg> orglist;
        if (StringUtils.isNotEmpty(orgcache)) {
            orglist = (List<MappingValueTypeOrg>) SerializationUtils.deSerializeFromBase64(orgcache);
        } else {
            MappingValueDao dao = new MappingValueDaoImpl();
            orglist = dao.queryOrgRecordsByTypeId(getTypeId());
        }
        if (isSelectCustom()) {
            this.getView()
                    .setFormTitle(new LocaleString(ResManager.loadKDString("个性化组织设置", "FahValMapOrgEdit_0", "fi-ai-formplugin", new Object[0])));
            this.getView().setVisible(Boolean.FALSE, new String[]{"repeat", "add_row", "delete_row"});
            // Only orgs whose id is in the permorg set are kept, in their original order, so list
            // [A, B, C] with permorg {C, A} leaves [A, C].
            Set<Long> orgs = (Set<Long>) SerializationUtils
                    .deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("permorg"));

            List<MappingValueTypeOrg> orgList2 = new LinkedList<>();
            for (MappingValueTypeOrg org : orglist) {
                if (orgs.contains(org.getId())) {
                    orgList2.add(org);
                }
            }
            orglist = orgList2;
            Label lblTip = this.getControl("labelap");
            lblTip.setText(ResManager.loadKDString("个性化组织数据范围为以下条件的交集：1、在【适用组织】里维护的组织。2、操作人有权限的组织。", "FahValMapOrgEdit_3", "fi-ai-formplugin", new Object[0]));
        } else {
            Label lblTip = this.getControl("labelap");
            lblTip.setText(ResManager.loadKDString("一个分组下适用组织不允许重复。", "FahValMapOrgEdit_4", "fi-ai-formplugin", new Object[0]));
        }
        // The grid is filled only after filtering, so in selectCustom mode it never shows orgs
        // outside permorg.
        setValueByOrgList(orglist);
    }

    /**
     * Creates all rows in one batch call and then fills them by position, so list element i lands
     * in grid row i. The description is locked on every row in selectCustom mode. Otherwise it is
     * locked only on the row whose id equals createorg: with createorg 100 and orgs 100 and 200,
     * row 0 is locked and row 1 stays editable.
     */
    private void setValueByOrgList(List<MappingValueTypeOrg> orglist) {
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, orglist.size());
        int index = 0;
        for (MappingValueTypeOrg org : orglist) {
            this.getModel().setValue("number", org.getNumber(), index);
            this.getModel().setValue("name", org.getName(), index);
            this.getModel().setValue("orgid", org.getId(), index);
            this.getModel().setValue("iscustom", org.isCustom(), index);
            this.getModel().setValue("orgtype", org.getOrgType(), index);
            this.getModel().setValue("description", org.getDescription(), index);
            setDuplicateMessage(org.getId(), index);
            setDisable(index, isSelectCustom() == Boolean.TRUE ? true : (org.getId().longValue() == getCreateOrg().longValue() ? true : false));
            index++;
        }
    }
    /**
     * Sets the repeat column and its colour for one row, either from the caller-supplied
     * checkstatus or from the dupcheck map.
     */
    private void setDuplicateMessage(Long orgId, int i) {
        // 从外部传入，不去查询一遍
        String checkstatus = (String) this.getView().getFormShowParameter().getCustomParam("checkstatus");
        // A checkstatus of "0" marks the row "1" (green) straight away, without consulting
        // dupcheck.
        if ("0".equals(checkstatus)) {
            this.getModel().setValue("repeat", "1", i);
            setCellStyle(i, "1");
            return;
        }
        // The dupcheck map is keyed by org id, and each value is a list of serial-number sets; it
        // is deserialised again for every row.
        Map<Long, List<Set<Integer>>> dupMap = new HashMap<>();
        // 子组织的重复序号
        String dupcheck = (String) this.getView().getFormShowParameter().getCustomParam("dupcheck");
        if (StringUtils.isNotEmpty(dupcheck)) {
            dupMap = (Map<Long, List<Set<Integer>>>) SerializationUtils
                    .deSerializeFromBase64(dupcheck);
        }

        // If dupcheck is absent or empty, the repeat field is left unset for this row.
        if (!dupMap.isEmpty()) {
            List<Set<Integer>> list = dupMap.get(orgId);
            // An org counts as repeated ("0", red) only if at least one of its sets is non-empty;
            // an org with no entry or only empty sets gets "1" (green).
            if (list != null && !list.isEmpty() && !(isChildAllEmpty(list))) {
                this.getModel().setValue("repeat", "0", i);
                setCellStyle(i, "0");
            } else {
                this.getModel().setValue("repeat", "1", i);
                setCellStyle(i, "1");

            }
        }
    }

    /**
     * Returns true when every set is empty, and also for an empty list; for [{}, {3}] it returns
     * false.
     */
    private boolean isChildAllEmpty(List<Set<Integer>> serialNumsList) {
        boolean flag = true;
        for (Set<Integer> integers : serialNumsList) {
            if (!integers.isEmpty()) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    // 设置单元格样式
    private void setCellStyle(int rownum, String status) {
        EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
        CellStyle item = new CellStyle();
        item.setFieldKey("repeat");
        item.setRow(rownum);
        item.setForeColor("0".equals(status) ? "red" : "green");
        List<CellStyle> cellStyles = new ArrayList<>();
        cellStyles.add(item);
        grid.setCellStyle(cellStyles);
    }

    /**
     * Only add_row does anything, opening the organisation picker; every other item key is
     * ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "add_row":
                showOrgTreeForm();
                break;
            default:
                break;
        }
    }

    /**
     * For deleteentry, the selected rows are checked in order. The first row flagged iscustom
     * shows a tip naming it as name(number) and cancels the whole operation, so none of the
     * selected rows is removed.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String key = source.getOperateKey();
        switch (key) {
            case "deleteentry":
                EntryGrid control = (EntryGrid) this.getView().getControl(ENTRYENTITY);
                int[] selectedData = control.getSelectRows();
                DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
                for (int index : selectedData) {
                    DynamicObject row = rows.get(index);
                    if (row.getBoolean("iscustom")) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%s组织已存在个性化设置，无法删除。", "FahValMapOrgEdit_2", "fi-ai-formplugin",
                                new Object[0]), row.getString("name") + '(' + row.getString("number") + ')'));
                        args.setCancel(true);
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * On btnok, the grid rows are rebuilt as MappingValueTypeOrg objects, sent to the parent and
     * the dialog closes.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok": {
                DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
                // In selectCustom mode only the selected rows are returned, so confirming with
                // nothing selected returns an empty list. Otherwise every row is returned,
                // whatever is selected.
                if (isSelectCustom()) {
                    EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRYENTITY);
                    final int[] selectRows = entryGrid.getSelectRows();
                    final List<MappingValueTypeOrg> result = new ArrayList<>(selectRows.length);
                    for (int selectRow : selectRows) {
                        DynamicObject row = rows.get(selectRow);
                        MappingValueTypeOrg org = new MappingValueTypeOrg(row.getLong("orgid"), row.getString("number"),
                                row.getString("name"), row.getString("description"), row.getString("orgtype"),
                                row.getBoolean("iscustom"));
                        result.add(org);
                    }
                    // The parent receives a Base64 string, which it reads back with
                    // SerializationUtils.deSerializeFromBase64.
                    this.getView().returnDataToParent(SerializationUtils.serializeToBase64(result));
                } else {
                    final List<MappingValueTypeOrg> result = new ArrayList<>(rows.size());
                    for (DynamicObject row : rows) {
                        final MappingValueTypeOrg org = new MappingValueTypeOrg(row.getLong("orgid"),
                                row.getString("number"), row.getString("name"), row.getString("description"),
                                row.getString("orgtype"), row.getBoolean("iscustom"));
                        result.add(org);
                    }
                    this.getView().returnDataToParent(SerializationUtils.serializeToBase64(result));
                }
                // Closing comes after returnDataToParent, so the parent receives the data as the
                // dialog closes.
                this.getView().close();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the bos_orgtreelistf7 lookup over bos_org as a 960×580 modal. It runs with permission
     * checks on, allows multiple selection and is limited to the ORGTYPE function. The result
     * comes back to closedCallBack under action id "orgrangeSelected".
     */
    private void showOrgTreeForm() {
        final ListShowParameter para = new ListShowParameter();
        para.setHasRight(true);
        para.setLookUp(true);
        para.setBillFormId("bos_org");
        para.setCustomParam("orgFuncId", ORGTYPE);
        para.setShowTitle(false);
        para.setFormId("bos_orgtreelistf7");
        final StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        para.getOpenStyle().setInlineStyleCss(css);
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The orgs already in the grid are preselected, so the picker opens showing the current
        // range.
        para.setSelectedRows(getEntryOrgIDs().toArray(new Long[0]));
        para.setMultiSelect(true);
        para.setCloseCallBack(new CloseCallBack(this, "orgrangeSelected"));
        this.getView().showForm(para);
    }

    /**
     * Collects the orgid of each grid row into a set, which the picker uses for its preselected
     * rows.
     */
    private Set<Long> getEntryOrgIDs() {
        Set<Long> result = new HashSet<>();
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject row : rows) {
            result.add(row.getLong("orgid"));
        }
        return result;
    }

    /**
     * Appends a row for each picked org that is not already in the grid. Orgs deselected in the
     * picker are never removed: with grid {1, 2} and a pick of {2, 3}, only 3 is added and 1
     * stays.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        final String actionId = evt.getActionId();
        if ("orgrangeSelected".equals(actionId)) {
            final ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            // A cancelled picker or an empty selection leaves the grid unchanged.
            if (returnData == null || returnData.isEmpty()) {
                return;
            }
            final Set<Long> selectedIds = getSelectedIds();
            final Set<Long> ids = (Set<Long>) returnData.stream().map(o -> (Long) o.getPrimaryKeyValue())
                    .collect(Collectors.toSet());
            // After removing the ids already present, an empty set means nothing new was picked.
            ids.removeAll(selectedIds);
            if (!ids.isEmpty()) {
                for (ListSelectedRow row : returnData) {
                    if (ids.contains((Long) row.getPrimaryKeyValue())) {
                        int i = this.getModel().createNewEntryRow(ENTRYENTITY);
                        this.getModel().setValue("number", row.getNumber(), i);
                        this.getModel().setValue("name", row.getName(), i);
                        this.getModel().setValue("orgid", row.getPrimaryKeyValue(), i);
                        // The picker offers organisations of function ORGTYPE only.
                        this.getModel().setValue("orgtype", ORGTYPE, i);
                        // Orgs added here start without a custom setting, so deleteentry lets them
                        // be deleted.
                        this.getModel().setValue("iscustom", Boolean.FALSE, i);
                        // On new rows the description is locked only in selectCustom mode; number
                        // and name are always locked.
                        setDisable(i, isSelectCustom());
                    }
                }
            }
        }
    }

    /**
     * Returns the org ids currently in the grid; closedCallBack uses them to skip orgs that are
     * already listed.
     */
    private Set<Long> getSelectedIds() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        return (Set<Long>) rows.stream().map(o -> o.getLong("orgid")).collect(Collectors.toSet());
    }

    // 设置行为单元格禁用
    private void setDisable(int index, boolean flag) {
        // Number and name are locked on every row, whatever the flag; the flag decides only
        // whether the description is locked too.
        this.getView().setEnable(Boolean.FALSE, index, new String[]{"number"});
        this.getView().setEnable(Boolean.FALSE, index, new String[]{"name"});
        if (flag) {
            // 已选择、或者是规则所属组织时
            this.getView().setEnable(Boolean.FALSE, index, new String[]{"description"});
        }
    }

    /**
     * Converts the createorg parameter to a Long; setValueByOrgList compares it with each org id
     * to pick the row whose description is locked.
     */
    private Long getCreateOrg() {
        return ObjectConverterFactory.getLong(this.getView().getFormShowParameter().getCustomParam("createorg"));
    }

    /**
     * Converts the typeid parameter to a Long, which the DAO uses to load the stored org records
     * when no orgcache is given.
     */
    private Long getTypeId() {
        return ObjectConverterFactory.getLong(
                this.getView().getFormShowParameter().getCustomParam("typeid")
        );
    }

    /**
     * Returns TRUE only when the mode parameter equals "selectCustom"; a missing or different
     * value gives FALSE. The parameter is read again on each call.
     */
    private Boolean isSelectCustom() {
        if ("selectCustom".equals(this.getView().getFormShowParameter().getCustomParam("mode"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

}
