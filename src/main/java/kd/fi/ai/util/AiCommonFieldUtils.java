/*
 * Helpers for common assist items and relation-bill combo lists. getComAssist reads a chart of
 * accounts' common assist entries. returnComboItem turns a multi-select bill field into combo
 * items, and returnComboItemWithVoucher follows each bill with a voucher item whose value carries
 * the "@gl_voucher" suffix. getRebillVoucherName and getRebillEntityName split such a value back
 * into the voucher entity or the bill. The suffix is what these methods share.
 */
package kd.fi.ai.util;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.CommonAssistItem;

/**
 * 公共辅助项工具
 */
public class AiCommonFieldUtils {

    /**
     * 科目表的公共辅助项，按科目表上的顺序：值来源类型为核算维度的值类型，值来源为基础资料实体编码（类型"1"）
     * 或辅助资料类别id（其他类型）
     */
    public static List<CommonAssistItem> getComAssist(Long accountTableId) {
        List<CommonAssistItem> items = new ArrayList<>();
        DynamicObject table = BusinessDataServiceHelper.loadSingle(accountTableId, "bd_accounttable");
        // An unknown table id yields an empty list rather than null.
        if (table == null) {
            return items;
        }
        for (DynamicObject row : table.getDynamicObjectCollection("comassistentry")) {
            DynamicObject asstType = row.getDynamicObject("comassist");
            if (asstType == null) {
                // Entries without an assist type are skipped, so the seq values in the result may
                // have gaps.
                continue;
            }
            CommonAssistItem item = new CommonAssistItem();
            item.setComassistname(asstType.getString("name"));
            item.setComassistnumber(asstType.getString("number"));
            item.setSeq(row.getInt("seq"));
            String valueType = asstType.getString("valuetype");
            item.setValuesourcetype(valueType);
            if ("1".equals(valueType)) {
                DynamicObject source = asstType.getDynamicObject("valuesource");
                item.setValuesource(source == null ? null : source.getString("number"));
            } else {
                DynamicObject group = asstType.getDynamicObject("assistanttype");
                // For types other than "1", the value source is the primary key of the assistant
                // type group, not a number; it stays null if the group is missing.
                item.setValuesource(group == null ? null : group.getPkValue());
            }
            items.add(item);
        }
        return items;
    }

    /**
     * Combo items of the bills of a multi-select bill field: the value is the bill's property named
     * by valueKey, the caption its name.
     */
    public static List<ComboItem> returnComboItem(DynamicObjectCollection bills, String valueKey) {
        List<ComboItem> items = new ArrayList<>(bills.size());
        for (DynamicObject row : bills) {
            DynamicObject bill = row.getDynamicObject("fbasedataid");
            // Rows with no bill are skipped, so the list can be shorter than the collection.
            if (bill != null) {
                items.add(new ComboItem(new LocaleString(bill.getString("name")), bill.getString(valueKey)));
            }
        }
        return items;
    }

    /** 关联单据的凭证下拉项的值：单据标识加此后缀 */
    private static final String VOUCHER_SUFFIX = "@gl_voucher";

    /**
     * 不是业务单据实体、不能作为关联单据的单据标识；includeVoucher 为 true 时含总账凭证
     */
    public static List<String> getNotEntityBillId(boolean includeVoucher) {
        // A new mutable list is built on each call, so a caller may add to it without affecting
        // later calls.
        List<String> ids = new ArrayList<>(Arrays.asList("ai_eventclass", "ai_event"));
        if (includeVoucher) {
            ids.add("gl_voucher");
        }
        return ids;
    }

    /**
     * 关联单据及其凭证的下拉项：每张单据一项（单据标识为值），其后一项为它的凭证（值为单据标识加凭证后缀）
     */
    public static List<ComboItem> returnComboItemWithVoucher(DynamicObjectCollection bills, String valueKey) {
        List<ComboItem> items = new ArrayList<>();
        for (ComboItem bill : returnComboItem(bills, valueKey)) {
            items.add(bill);
            // Example: a bill captioned "Sales order" with value "sal_order" gives two items:
            // "sal_order", then "sal_order@gl_voucher" captioned "Sales order-gl_voucher".
            items.add(new ComboItem(new LocaleString(bill.getCaption() + "-gl_voucher"), bill.getValue() + VOUCHER_SUFFIX));
        }
        return items;
    }

    /**
     * 分录取值来源的单据：来源为关联单据的凭证时为 gl_voucher，否则为来源本身
     */
    public static String getRebillVoucherName(String belongSource) {
        // Example: "sal_order@gl_voucher" gives "gl_voucher", while "sal_order" and null are
        // returned unchanged.
        return belongSource != null && belongSource.endsWith(VOUCHER_SUFFIX) ? "gl_voucher" : belongSource;
    }

    /**
     * 分录取值来源所属的关联单据：去掉凭证后缀
     */
    public static String getRebillEntityName(String belongSource) {
        // Example: "sal_order@gl_voucher" gives "sal_order" by cutting the suffix's length off the
        // end; values without the suffix, and null, are returned unchanged.
        return belongSource != null && belongSource.endsWith(VOUCHER_SUFFIX)
                ? belongSource.substring(0, belongSource.length() - VOUCHER_SUFFIX.length()) : belongSource;
    }
}
