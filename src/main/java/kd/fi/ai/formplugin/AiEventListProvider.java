/*
 * Adds a text column to each page of list rows that holds the numbers of the vouchers generated
 * from that row. getData fetches the page through the base provider and collects the row keys.
 * getVouncherNumber groups those keys by bill type and merges the results of
 * getVoucherNumberByType. That method uses two queries: ai_daptracker maps source ids to voucher
 * ids, and gl_voucher maps voucher ids to type name plus bill number.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.v2.fah.dao.biz.ExtDataQueryHelper;

/**
 * ai事件列表vounchernumber值来源
 */
public class AiEventListProvider extends ListDataProvider {

    private static final String VOUNCHERNUMBER = "vounchernumber";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = super.getData(start, limit);
        // The property is added to the row type before any row is written, so row.set can accept
        // the key; rows with no match keep the empty-string default.
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(VOUNCHERNUMBER, String.class, ""));
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            // Each primary key is cast to Long, so the list entity's key must be a Long.
            ids.add((Long) row.getPkValue());
        }
        Map<String, String> idAndVouncherNumber = getVouncherNumber(ids);
        // If the map is empty, the loop is skipped and every row keeps the empty default.
        if(idAndVouncherNumber != null && idAndVouncherNumber.size() > 0) {
            for (DynamicObject row : rows) {
                // The map is keyed by the key's string form, so the lookup converts the key the
                // same way; a row with no tracked voucher gets null.
                row.set(VOUNCHERNUMBER, idAndVouncherNumber.get(row.getPkValue().toString()));
            }
        }
        return rows;
    }

    private Map<String, String> getVouncherNumber(List<Long> ids) {
        Map<String, String> voucherMap = new HashMap<>();
        Map<String, List<Long>> billTypeGroups = ExtDataQueryHelper.groupByBillType(ids);
        for(Map.Entry<String, List<Long>> billTypeGroup : billTypeGroups.entrySet()) {
            List<Long> subIdList = billTypeGroup.getValue();
            Map<String, String> subVoucherMap = getVoucherNumberByType(billTypeGroup.getKey(), subIdList);
            // Groups are merged into one map, and a source id that appears in a later group
            // overwrites an earlier entry.
            voucherMap.putAll(subVoucherMap);
        }
        return voucherMap;
    }

    private Map<String, String> getVoucherNumberByType(String billType, List<Long> ids) {
        Map<String, String> map = new HashMap<>();
        List<QFilter> qFilters = new ArrayList<QFilter>();
        qFilters.add(new QFilter("billtype.number","=",billType));
        qFilters.add(new QFilter("sourcebillid","in",ids));
        DynamicObjectCollection dyns = QueryServiceHelper.query("ai_daptracker",
            "voucherid,sourcebillid", qFilters.toArray(new QFilter[0]));
        List<Long> voucherIds = new ArrayList<>();
        // 源单id对应的凭证id列表
        Map<String,List<String>> idMap = new HashMap<>(ids.size());
        for (DynamicObject dyn : dyns) {
            voucherIds.add(dyn.getLong("voucherid"));
            // One source bill can produce several vouchers, so each source id collects a list of
            // voucher ids in query order.
            idMap.computeIfAbsent(dyn.getString("sourcebillid"),key->new LinkedList<>())
                    .add(dyn.getString("voucherid"));
        }
        DynamicObjectCollection vouchers = QueryServiceHelper.query("gl_voucher",
            "id,billno,vouchertype.name vouchertypename", new QFilter("id","in",voucherIds).toArray());
        for (DynamicObject voucher : vouchers) {
            // The display string joins the voucher type name directly to the bill number, e.g.
            // "Receipt" and "0007" give "Receipt0007".
            map.put(voucher.getString("id"),voucher.getString("vouchertypename")+voucher.getString("billno"));
        }
        Map<String,String> vnMap = new HashMap<>(ids.size());
        for (Map.Entry<String, List<String>> entry : idMap.entrySet()) {
            List<String> vids = entry.getValue();
            List<String> vnumbers = vids.stream().map(e -> map.get(e)).collect(Collectors.toList());
            // The numbers for one source are comma-joined in tracker order, e.g. vouchers 5 and 9
            // shown as A1 and A2 give "A1,A2".
            vnMap.put(entry.getKey(),String.join(",", vnumbers.toArray(new String[0])));
        }
        return vnMap;
    }
}
