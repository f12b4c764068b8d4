/*
 * Drives a voucher-template picker list whose "tempId" parameter is JSON with an "AllTempIDS"
 * list, which limits the templates shown, and a "selectId" list, which is cached as the source
 * ids. When the view is created, each offered template's book type ids are cached per template id.
 * Each row click then reconciles the selection so that kept rows never share a book type with the
 * clicked template, caching the kept rows under "hasSelectRows" and the row keys it re-selected
 * under "tipcheck". Pressing "affirm" returns the chosen template ids, the source ids and the
 * caller's page, entity and operation values to the parent as JSON, then closes the view.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.GLVoucherUnionType;

/**
 * Acts as the row click listener of its own "billlistap" list, which registerListener attaches.
 */
public class SelectTemplFormPlugin extends AbstractFormPlugin implements ListRowClickListener {
    /**
     * Page cache key for the Base64-serialized map from template id to its set of book type ids,
     * built in afterCreateNewData and read on every row click.
     */
    private static final String ALLSELECTEDROWINFO = "allSelectedRowInfo";

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getControl("billlistap");
        String tempids = (String) this.getView().getFormShowParameter().getCustomParam("tempId");
        // A blank parameter leaves the list unfiltered and the cache without source ids or book
        // type map.
        if (StringUtils.isNotBlank(tempids)) {
            Map<Object, List<Object>> ids = SerializationUtils.fromJsonString(tempids, Map.class);
            // Restricts the list to the templates offered in "AllTempIDS".
            billList.getClientQueryFilterParameter().getQFilters().add(new QFilter("id", "in", ids.get("AllTempIDS")));
            this.initIdAndBookTypeids(ids.get("AllTempIDS"));
            this.getPageCache().put("sourcelist", SerializationUtils.toJsonString(ids.get("selectId")));
        }
    }

    /**
     * Records, keyed by template id as a string, the set of booktype base data ids of every
     * offered template; a template with no book types maps to an empty set, e.g. {"101": [1, 2],
     * "102": []}.
     */
    private void initIdAndBookTypeids(List<Object> list) {
        Map<Object, DynamicObject> templateMap = BusinessDataServiceHelper.loadFromCache(list.toArray(),
                "ai_vchtemplate");
        Map<String, Set<Long>> map = new HashMap<>(list.size());
        for (DynamicObject template : templateMap.values()) {
            DynamicObjectCollection dyns = template.getDynamicObjectCollection("booktype");
            Set<Long> keys = new HashSet<>(16);
            for (DynamicObject dyn : dyns) {
                keys.add(dyn.getLong("fbasedataid_id"));
            }
            map.put(template.getString("id"), keys);
        }
        // Base64 serialization lets listRowClick restore the map directly.
        this.getPageCache().put(ALLSELECTEDROWINFO, SerializationUtils.serializeToBase64(map));
    }

    @Override
    public void initialize() {
        super.initialize();
        BillList billList = this.getControl("billlistap");
        String tempids = (String) this.getView().getFormShowParameter().getCustomParam("tempId");
        // Repeats the filter and source list caching of afterCreateNewData; the book type map is
        // built only there.
        if (StringUtils.isNotBlank(tempids)) {
            Map<Object, List<Object>> ids = SerializationUtils.fromJsonString(tempids, Map.class);
            billList.getClientQueryFilterParameter().getQFilters().add(new QFilter("id", "in", ids.get("AllTempIDS")));
            this.getPageCache().put("sourcelist", SerializationUtils.toJsonString(ids.get("selectId")));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Clicks on the "affirm" button reach click, and row clicks on the list reach
        // listRowClick.
        this.addClickListeners("affirm");
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("affirm".equalsIgnoreCase(key)) {
            BillList list = this.getControl("billlistap");
            String tempids = (String) this.getView().getFormShowParameter().getCustomParam("tempId");
            String entityname = (String) this.getView().getFormShowParameter().getCustomParam("entityname");
            String operationKey = (String) this.getView().getFormShowParameter().getCustomParam("operationKey");
            String sourcelist = this.getPageCache().get("sourcelist");
            // tempId must be present when affirming, because its "selectId" list is read below.
            Map<Object, List<Object>> ids = SerializationUtils.fromJsonString(tempids, Map.class);
            Map<Object, List<Object>> selectTpl = new HashMap<>();
            selectTpl.put("useTemp", new ArrayList<>());
            // Primary keys of all selected rows go under "useTemp" and are sent as the
            // "souandtemp" JSON.
            for (ListSelectedRow row : list.getSelectedRows()) {
                selectTpl.get("useTemp").add(row.getPrimaryKeyValue());
            }
            List<Object> selectIds = ids.get("selectId");
            // More than one source id together with any one-to-one template is refused with a tip,
            // unless the caller passed an "operationKey" parameter, in which case the selection is
            // returned anyway.
            if (selectIds.size() > 1 && this.isCotainOneToOneTemp(selectTpl.get("useTemp"))
                    && !this.getView().getFormShowParameter().getCustomParams().containsKey("operationKey")) {
                this.getView().showTipNotification(ResManager.loadKDString("一对一的凭证模板不支持多张单据预览。", "SelectTemplFormPlugin_0",
                        "fi-ai-formplugin"));
                return;
            }
            String parentPageId = (String) this.getView().getFormShowParameter().getCustomParam("pageId");
            // Every reply value is a string, and the template map is nested as its own JSON
            // string.
            Map<String, String> map = new HashMap<>();
            map.put("pageId", parentPageId);
            map.put("operationKey", operationKey);
            map.put("entityname", entityname);
            map.put("souandtemp", SerializationUtils.toJsonString(selectTpl));
            map.put("sourceid", sourcelist);
            this.getView().returnDataToParent(SerializationUtils.toJsonString(map));
            this.getView().close();
        }
    }

    /**
     * Loads the given templates with their XML and localized XML and deserializes each one into a
     * VCHTemplate, returning true at the first whose union type is Single; if none is Single, or
     * the list matches nothing, it returns false.
     */
    private boolean isCotainOneToOneTemp(List<Object> list) {
        DynamicObject[] templates = BusinessDataServiceHelper.load("ai_vchtemplate", "name,fxml,fxmllang",
                new QFilter("id", "in", list).toArray());
        for (DynamicObject vchTemplateinfo : templates) {
            String json = vchTemplateinfo.getString("fxml");
            ILocaleValue<String> langJsons = (ILocaleValue<String>) vchTemplateinfo.get("fxmllang");
            VCHTemplate vchTemplate = null;
            vchTemplate = VCHTemplate.deserializeFromString(json, langJsons);
            if (vchTemplate.getUnionType() == GLVoucherUnionType.Single) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListRowClickListener.super.listRowClick(evt);
        BillList billList = this.getControl("billlistap");
        String allSelectedStr = this.getPageCache().get(ALLSELECTEDROWINFO);
        Map<String, Set<Long>> allSelectedRowInfo = new HashMap<>();
        if (!StringUtils.isEmpty(allSelectedStr)) {
            allSelectedRowInfo = SerializationUtils.deSerializeFromBase64(allSelectedStr);
        }
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // With no current row, the kept rows and the last applied keys are forgotten, so the next
        // click starts fresh.
        if (selectedRow == null) {
            this.getPageCache().remove("hasSelectRows");
            this.getPageCache().remove("tipcheck");
            return;
        }
        Long srowId = Long.parseLong(selectedRow.getPrimaryKeyValue() + "");
        int rowKey = selectedRow.getRowKey();
        // Rows are tracked as "templateId-rowKey"; template 101 on row 3 gives "101-3", and the
        // part after the dash is the list row key.
        String key = srowId + "-" + rowKey;
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        int[] rowKeys = selectedRows.getRowKeys();
        String tc = this.getPageCache().get("tipcheck");
        // tipcheck holds the row keys dealData last selected; if the current selection equals
        // them, with order ignored by sorting both, nothing is recomputed.
        if (tc != null) {
            int[] tipcheck = SerializationUtils.fromJsonString(tc, int[].class);
            Arrays.sort(rowKeys);
            Arrays.sort(tipcheck);
            if (Arrays.equals(rowKeys, tipcheck)) {
                return;
            }
        }
        Map<String, Set<Long>> selectRows = new HashMap<>();
        String hsr = this.getPageCache().get("hasSelectRows");
        if (hsr != null) {
            selectRows = SerializationUtils.fromJsonString(hsr, Map.class);
        }
        // When every loaded row is selected and there is more than one, the kept rows are filtered
        // against the clicked template, so rows are not added one by one.
        if (Objects.equals(billList.getSelectedRows().size(), billList.getCurrentListAllRowCollection().size())
                && billList.getSelectedRows().size() != 1) {
            Map<String, Set<Long>> afterDealSelectRows = this.dealSelectRows(selectRows, key, allSelectedRowInfo);
            this.dealData(afterDealSelectRows, billList);
            return;
        }
        // A click on a row that is already kept is a deselection: the kept key whose row key is no
        // longer selected is dropped. If several qualify, the last one iterated is dropped, and if
        // none does, removing the empty key changes nothing.
        if (selectRows.containsKey(key)) {
            String rkey = "";
            for (String v : selectRows.keySet()) {
                String[] split = v.split("-");
                int ccc = Integer.parseInt(split[1]);
                boolean stillSelected = false;
                for (int c : rowKeys) {
                    if (Objects.equals(ccc, c)) {
                        stillSelected = true;
                    }
                }
                if (!stillSelected) {
                    rkey = v;
                }
            }
            selectRows.remove(rkey);
            this.dealData(selectRows, billList);
            return;
        }
        // The clicked template's book types are loaded here, not taken from the cached map.
        DynamicObject type = BusinessDataServiceHelper.loadSingleFromCache(srowId, "ai_vchtemplate");
        DynamicObjectCollection dyns = type.getDynamicObjectCollection("booktype");
        Set<Long> keys = new HashSet<>(16);
        for (DynamicObject dyn : dyns) {
            keys.add(dyn.getLong("fbasedataid_id"));
        }
        // A template with no book types replaces all kept rows with itself alone.
        if (keys.isEmpty()) {
            selectRows.clear();
            selectRows.put(key, keys);
        } else {
            List<String> removeKey = new ArrayList<>(selectRows.size());
            // For the first kept row, it is stored and the method returns without dealData, so the
            // list keeps the user's own selection.
            if (selectRows.isEmpty()) {
                selectRows.put(srowId + "-" + rowKey, keys);
                this.getPageCache().put("hasSelectRows", SerializationUtils.toJsonString(selectRows));
                return;
            }
            // Drops every kept row that shares a book type with the clicked template; kept {1,2}
            // and clicked {2,3} share 2, so that row is removed before the clicked row is added.
            for (Map.Entry<String, Set<Long>> sr : selectRows.entrySet()) {
                List<Long> value = (List<Long>) sr.getValue();
                Boolean ishave = false;
                for (Long k : keys) {
                    if (value.contains(k)) {
                        ishave = true;
                    }
                }
                if (ishave) {
                    removeKey.add(sr.getKey());
                } else {
                    String key0 = sr.getKey();
                    String[] split0 = key0.split("-");
                }
            }
            for (String rkey : removeKey) {
                selectRows.remove(rkey);
            }
            selectRows.put(key, keys);
        }
        // A second filter against the cached map, which also re-adds the clicked key with its
        // cached book type set.
        Map<String, Set<Long>> afterDealSelectRows = this.dealSelectRows(selectRows, key, allSelectedRowInfo);
        this.dealData(afterDealSelectRows, billList);
    }

    // Keeps only selected rows whose book types do not overlap those of the clicked template, plus the clicked row.
    private Map<String, Set<Long>> dealSelectRows(Map<String, Set<Long>> selectRows, String key,
            Map<String, Set<Long>> allSelectedRowInfo) {
        Map<String, Set<Long>> map = new HashMap<>();
        String templateId = key.split("\\-")[0];
        Set<Long> currentSet = allSelectedRowInfo.get(templateId);
        // If the clicked template has no cached book types, only the clicked row is kept; kept
        // rows whose own sets are empty are always dropped.
        if (!currentSet.isEmpty()) {
            for (Map.Entry<String, Set<Long>> entry : selectRows.entrySet()) {
                Set<Long> tempSet = new HashSet<>(entry.getValue());
                if (!tempSet.isEmpty()) {
                    tempSet.retainAll(currentSet);
                    if (tempSet.isEmpty()) {
                        map.put(entry.getKey(), new HashSet<>(entry.getValue()));
                    }
                }
            }
        }
        // The clicked key is always kept, mapped to its cached set.
        map.put(key, currentSet);
        return map;
    }

    /**
     * Caches the kept rows and turns each key's suffix into a row key, so {"101-3","102-5"} gives
     * [3,5]. It then selects exactly those rows and caches them as tipcheck, so a later click that
     * finds the same selection returns early.
     */
    private void dealData(Map<String, Set<Long>> selectRows, BillList billList) {
        this.getPageCache().put("hasSelectRows", SerializationUtils.toJsonString(selectRows));
        int[] rows = new int[selectRows.size()];
        int index = 0;
        for (String i : selectRows.keySet()) {
            String[] split = i.split("-");
            rows[index++] = Integer.parseInt(split[1]);
        }
        billList.selectRows(rows);
        this.getPageCache().put("tipcheck", SerializationUtils.toJsonString(rows));
    }
}
