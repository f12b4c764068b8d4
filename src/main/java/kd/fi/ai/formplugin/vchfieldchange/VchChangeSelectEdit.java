/*
 * Drives a field-picker dialog for voucher fields. On creation it fills the entry grid with
 * candidate fields, each a localized label paired with a field key, and leaves out the keys the
 * caller passed in its "selectField" custom parameter. When an "f7selectedlistap" control exists,
 * three events keep two maps up to date: grid row clicks, and the selected list's remove and
 * remove-all events. One map holds label to key, the other key to grid row. Each handler reloads
 * both maps from the page cache before changing them and writes them back afterwards, so the page
 * cache carries the choice from one event to the next. Pressing btnok returns the label-to-key map
 * as JSON to the parent view and closes the dialog.
 */
package kd.fi.ai.formplugin.vchfieldchange;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.F7SelectedList;

public class VchChangeSelectEdit extends AbstractFormPlugin {
    /**
     * Key of the entry grid control and of its entry in the data model; the grid and the row
     * values are both looked up with it.
     */
    private String entryentity = "entryentity";
    public static final String CLOSE_ACTION = "vchSelectField";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD = "field";
    private static final String SELECT_CACHE_KEY = "selectCacheKey";
    private static final String SELECT_INDEX_KEY = "selectIndexKey";

    /**
     * Chosen fields, keyed by display label with the field key as value; this map is shown in the
     * selected list and returned to the parent.
     */
    private Map<String, String> selectCache = new LinkedHashMap<>();
    //<field,index>
    private Map<String, String> selectIndex = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
        // Row-click and selected-list listeners are only wired when the page has an
        // "f7selectedlistap" control; without it, clicking rows changes nothing in the maps.
        EntryGrid grid = (EntryGrid) this.getControl(entryentity);
        F7SelectedList f7SelectedList = getControl("f7selectedlistap");
        if (f7SelectedList != null) {
            addF7SelectedListener(grid);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
        // The custom parameter is read as a JSON set of field keys that are already chosen, and
        // initFieldInfo drops those keys from the candidates.
        Map<String, String> fieldMap = initFieldInfo(SerializationUtils.fromJsonString(param.get("selectField") + "", Set.class));
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(FIELD_NAME, new Object[0]);
        vs.addField(FIELD, new Object[0]);
        // One grid row per remaining candidate, with the label in fieldname and the key in field,
        // added in the map's insertion order.
        fieldMap.forEach((k, v) -> {
            vs.addRow(new Object[]{k, v});
        });

        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        // Rows are created in one batch between beginInit and endInit, and updateView then pushes
        // the new rows to the client.
        model.beginInit();
        model.batchCreateNewEntryRow(entryentity, vs);
        model.endInit();
        getView().updateView(entryentity);
    }

    private Map<String, String> initFieldInfo(Set<String> selected) {

        // Insertion order here becomes grid row order; 22 candidates are put in the map before any
        // filtering.
        Map<String, String> fieldMap = new LinkedHashMap<>(19);

        fieldMap.put(ResManager.loadKDString("业务日期", "VchChangeSelectEdit_0", "fi-ai-formplugin", new Object[0]), "bizdate");
        fieldMap.put(ResManager.loadKDString("记账日期", "VchChangeSelectEdit_1", "fi-ai-formplugin", new Object[0]), "bookeddate");
        fieldMap.put(ResManager.loadKDString("附件数", "VchChangeSelectEdit_2", "fi-ai-formplugin", new Object[0]), "attachment");
        fieldMap.put(ResManager.loadKDString("参考消息", "VchChangeSelectEdit_3", "fi-ai-formplugin", new Object[0]), "description");
        fieldMap.put(ResManager.loadKDString("摘要", "VchChangeSelectEdit_4", "fi-ai-formplugin", new Object[0]), "edescription");
        fieldMap.put(ResManager.loadKDString("科目", "VchChangeSelectEdit_5", "fi-ai-formplugin", new Object[0]), "account");
        fieldMap.put(ResManager.loadKDString("核算维度", "VchChangeSelectEdit_6", "fi-ai-formplugin", new Object[0]), "assgrp");
        fieldMap.put(ResManager.loadKDString("到期日", "VchChangeSelectEdit_7", "fi-ai-formplugin", new Object[0]), "expiredate");
        fieldMap.put(ResManager.loadKDString("现金流量", "VchChangeSelectEdit_8", "fi-ai-formplugin", new Object[0]), "maincfitem");
        fieldMap.put(ResManager.loadKDString("主表核算维度", "VchChangeSelectEdit_9", "fi-ai-formplugin", new Object[0]), "maincfassgrp");
        fieldMap.put(ResManager.loadKDString("补充资料", "VchChangeSelectEdit_10", "fi-ai-formplugin", new Object[0]), "suppcfitem");
        fieldMap.put(ResManager.loadKDString("数量", "VchChangeSelectEdit_11", "fi-ai-formplugin", new Object[0]), "quantity");
        fieldMap.put(ResManager.loadKDString("计量单位", "VchChangeSelectEdit_12", "fi-ai-formplugin", new Object[0]), "measureunit");
        fieldMap.put(ResManager.loadKDString("单价", "VchChangeSelectEdit_13", "fi-ai-formplugin", new Object[0]), "price");
        fieldMap.put(ResManager.loadKDString("币别", "VchChangeSelectEdit_14", "fi-ai-formplugin", new Object[0]), "currency");
        fieldMap.put(ResManager.loadKDString("汇率", "VchChangeSelectEdit_15", "fi-ai-formplugin", new Object[0]), "localrate");
        fieldMap.put(ResManager.loadKDString("原币金额", "VchChangeSelectEdit_16", "fi-ai-formplugin", new Object[0]), "oriamount");
        fieldMap.put(ResManager.loadKDString("本位币借方金额", "VchChangeSelectEdit_17", "fi-ai-formplugin", new Object[0]), "debitlocal");
        fieldMap.put(ResManager.loadKDString("本位币贷方金额", "VchChangeSelectEdit_18", "fi-ai-formplugin", new Object[0]), "creditlocal");
        fieldMap.put(ResManager.loadKDString("凭证类型", "VchChangeSelectEdit_19", "fi-ai-formplugin", new Object[0]), "vouchertype");
        fieldMap.put(ResManager.loadKDString("公共维度1", "VchChangeSelectEdit_21", "fi-ai-formplugin", new Object[0]), "comassist1");
        fieldMap.put(ResManager.loadKDString("公共维度2", "VchChangeSelectEdit_22", "fi-ai-formplugin", new Object[0]), "comassist2");

        // Removing through the values view drops every entry whose key is in the set, so a set
        // containing "account" removes the account row.
        if (!selected.isEmpty()) {
            fieldMap.values().removeAll(selected);
        }
        return fieldMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("btnok".equals(key)) {
            returnSelectField();
        }
    }

    /**
     * 返回选择字段
     */
    private void returnSelectField() {
        // Reload from the page cache first so the returned map reflects every change made by
        // earlier events.
        initSelectCache();
        //<名称,字段>
        getView().returnDataToParent(SerializationUtils.toJsonString(selectCache));
        getView().close();
    }

    /**
     * Wires the three events that edit the selection; each one ends by refilling the selected list
     * and re-syncing the grid selection from selectIndex.
     */
    private void addF7SelectedListener(AbstractGrid grid) {
        F7SelectedList f7SelectedList = getControl("f7selectedlistap");
        IDataModel model = this.getModel();

        grid.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                int[] rows = grid.getEntryState().getSelectedRows();
                if (rows != null && rows.length > 0) {
                    initSelectCache();
                    for (int row:rows) {
                        // A selected row is passed on only if it is the clicked row or its key has
                        // no stored row yet. Suppose rows 0 and 2 are selected, row 0 is already
                        // indexed and row 2 is clicked: only row 2 goes through. If row 2's label
                        // already maps to its key, addOrDelSelectCache removes it, so clicking a
                        // chosen row again deselects it.
                        if (row == evt.getRow() || !selectIndex.containsKey(model.getValue(FIELD, row) + "")) {
                            addOrDelSelectCache(model.getValue(FIELD_NAME, row) + "", model.getValue(FIELD, row) + "",true,row);
                        }
                    }
                }
                // The selected list receives the full current choice, rebuilt from the maps.
                f7SelectedList.addItems(getItem());
                selectRows();
            }
        });
        f7SelectedList.addF7SelectedListRemoveListener(remove -> {
            // The remove event's parameter is the field key; the delete branch matches by value,
            // so the label argument is left empty.
            addOrDelSelectCache("", remove.getParam().toString(),false,0);
            f7SelectedList.addItems(getItem());
            selectRows();
        });

        f7SelectedList.addF7SelectedListRemoveAllListener(allRemove -> {
            // Writes the in-memory maps back to the page cache and refreshes both views.
            putSelectCache();
            f7SelectedList.addItems(getItem());
            selectRows();
        });

    }

    /**
     * Each chosen field becomes an item whose value is the field key and whose text is the label.
     */
    private List<ValueTextItem> getItem() {
        initSelectCache();
        List<ValueTextItem> valueTextItems = new ArrayList<>(selectCache.size());
        for (Map.Entry<String, String> entry : selectCache.entrySet()) {
            valueTextItems.add(new ValueTextItem(entry.getValue(), entry.getKey()));
        }
        return valueTextItems;
    }

    /**
     * The first argument is the label, used as the map key; the second is the field key. An add
     * only takes effect when the label does not already map to that key; otherwise, or when isAdd
     * is false, the key is removed from both maps.
     */
    private void addOrDelSelectCache(String field, String fieldName,  boolean isAdd,int row) {
        initSelectCache();
        if(isAdd && !Objects.equals(selectCache.get(field), fieldName) ){
            selectIndex.put(fieldName, row + "");
            selectCache.put(field, fieldName);
        }else {
            // Removal goes by value, so every label mapped to this key is dropped.
            selectCache.values().remove(fieldName);
            selectIndex.remove(fieldName);
        }
        // Persist after every change; later events read the maps only from the page cache.
        putSelectCache();
    }

    /**
     * The fields are only replaced when the cache holds a value, so before the first write the
     * maps keep their initial empty instances.
     */
    private void initSelectCache() {
        if (this.getPageCache().get(SELECT_CACHE_KEY) != null) {
            selectCache = SerializationUtils.fromJsonString(this.getPageCache().get(SELECT_CACHE_KEY),Map.class);
        }
        if (this.getPageCache().get(SELECT_INDEX_KEY) != null) {
            selectIndex = SerializationUtils.fromJsonString(this.getPageCache().get(SELECT_INDEX_KEY),Map.class);
        }
    }

    private void putSelectCache() {
        this.getPageCache().put(SELECT_CACHE_KEY, SerializationUtils.toJsonString(selectCache));
        this.getPageCache().put(SELECT_INDEX_KEY, SerializationUtils.toJsonString(selectIndex));
    }

    /**
     * 选中Row
     */
    private void selectRows() {
        EntryGrid selgrid = (EntryGrid) this.getControl(entryentity);
        // With nothing indexed the method returns without touching the grid.
        int[] selRows = new int[selectIndex.size()];
        if (selRows == null || selRows.length <= 0) {
            return;
        }
        int[] curRows = selgrid.getSelectRows();
        int index = 0;
        // Row indices are stored as strings and parsed back to ints.
        for (Object i : selectIndex.values()) {
            selRows[index++] = Integer.parseInt(String.valueOf(i));
        }
        // Focus stays on the first row the grid already has selected; if it has none, focus goes
        // to the first indexed row.
        int focus = curRows != null && curRows.length > 0 ? curRows[0] : selRows[0];
        selgrid.selectRows(selRows, 0);
        selgrid.focusCell(focus, FIELD_NAME);
    }

}
