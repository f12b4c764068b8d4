// Stand-in for the voucher-building engine (not rebuilt here). It builds one general-ledger voucher of a
// source bill in the plainest way from its real inputs: each entry of the template takes the constant account
// the template names, the template's direction (code "1" debit, else credit) and, as amount, the bill's value of the
// field that the template's original amount names. A preview keeps the voucher in the "gl" app cache for the
// page that asked for it; a generation stores the voucher with its tracker row.
package kd.fi.ai.mservice.builder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchTplBizGroup;
import kd.fi.ai.VchTplEntry;
import kd.fi.ai.mservice.builder.buildresult.GLVoucher;
import kd.fi.ai.mservice.builder.buildresult.GLVoucherEntry;

public class VoucherBuilder {
    /** Builds the voucher of the first bill that has one and keeps it for the page in "previewpageid". */
    public static OperationResult preview(String entityName, Object[] billIds, OperateOption option) {
        OperationResult result = new OperationResult();
        String pageId = option.getVariableValue("previewpageid");
        for (Object billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
            GLVoucher voucher = bill == null ? null : build(entityName, bill, option, result);
            if (voucher != null) {
                AppCache.get("gl").put("accSys_" + pageId + "_perviewvoucher", SerializationUtils.toJsonString(voucher));
                AppCache.get("gl").put("accSys_" + pageId + "_entityname", entityName);
                AppCache.get("gl").put("accSys_" + pageId + "_billid", SerializationUtils.toJsonString(List.of(billId)));
                result.getSuccessPkIds().add(billId);
                return result;
            }
        }
        if (result.getErrors().isEmpty()) {
            result.addError("没有可以生成凭证的单据。");
        }
        return result;
    }

    /** Builds and stores the voucher of each bill, with the tracker row that links it to the bill. */
    public static OperationResult generate(String entityName, Object[] billIds, OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object billId : billIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityName);
            GLVoucher built = bill == null ? null : build(entityName, bill, option, result);
            if (built == null) {
                continue;
            }
            DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
            voucher.set("billno", "GL-" + billId);
            voucher.set("org", built.getOrgId() == 0 ? null : built.getOrgId());
            SaveServiceHelper.save(new DynamicObject[] {voucher});
            DynamicObject tracker = BusinessDataServiceHelper.newDynamicObject("ai_daptracker");
            tracker.set("voucherid", voucher.getPkValue());
            tracker.set("sourcebillid", billId);
            tracker.set("billtype", entityName);
            tracker.set("vchtemplateid", Long.parseLong(built.getTemplateId()));
            tracker.set("createdate", new Date());
            SaveServiceHelper.save(new DynamicObject[] {tracker});
            result.getSuccessPkIds().add(billId);
        }
        return result;
    }

    /** The voucher of a bill by its first template, or null (with an error) when it has none. */
    private static GLVoucher build(String entityName, DynamicObject bill, OperateOption option, OperationResult result) {
        Object templateId = templateIds(entityName, bill.getPkValue(), option).stream().findFirst().orElse(null);
        DynamicObject row = templateId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(templateId.toString()), "ai_vchtemplate");
        if (row == null) {
            result.addError(bill.getString("billno") + ": 没有可用的凭证模板。");
            return null;
        }
        VCHTemplate template = VCHTemplate.deserializeFromString(row.getString("fxml"), null);
        GLVoucher voucher = new GLVoucher();
        voucher.setTemplateId(row.getPkValue().toString());
        Object org = template.getAcctOrgSet() == null ? null : valueOf(bill, template.getAcctOrgSet());
        voucher.setOrgId(org instanceof DynamicObject ? ((DynamicObject) org).getLong("id") : row.getLong("createorg_id"));
        Object date = template.getVchDateSet() == null ? null : valueOf(bill, template.getVchDateSet());
        voucher.setBookedDate(date instanceof Date ? (Date) date : new Date());
        voucher.setBizDate(voucher.getBookedDate());
        for (VchTplBizGroup group : template.getBizGroups()) {
            for (VchTplEntry tplEntry : group.getVchEntrys()) {
                GLVoucherEntry entry = new GLVoucherEntry();
                entry.setAccountId(tplEntry.getAcctsSet().getConstid());
                entry.setDescription(text(bill, tplEntry.getExplanationSet()));
                Object amount = tplEntry.getOriAmountSet() == null ? null : valueOf(bill, tplEntry.getOriAmountSet());
                BigDecimal value = amount instanceof BigDecimal ? (BigDecimal) amount : BigDecimal.ZERO;
                String dc = tplEntry.getDcs().getItems().isEmpty() ? null : tplEntry.getDcs().getItems().get(0).getDc();
                boolean credit = dc != null && !"1".equals(dc); // "1" is debit
                if (credit) {
                    entry.setOriCredit(value);
                    entry.setLocalCredit(value);
                } else {
                    entry.setOriDebit(value);
                    entry.setLocalDebit(value);
                }
                voucher.getEntryRows().add(entry);
            }
        }
        return voucher;
    }

    /** The templates the option names for the bill ("tempId": bill id to template ids), else those of its entity. */
    private static Set<Object> templateIds(String entityName, Object billId, OperateOption option) {
        Set<Object> ids = new LinkedHashSet<>();
        String json = option.getVariableValue("tempId");
        if (json != null) {
            Map<?, ?> map = SerializationUtils.fromJsonString(json, Map.class);
            Object own = map.get(String.valueOf(billId));
            for (Object list : own != null ? List.of(own) : new ArrayList<>(map.values())) {
                ids.addAll((List<?>) list);
            }
            return ids;
        }
        for (DynamicObject t : BusinessDataServiceHelper.load("ai_vchtemplate", "id",
                new QFilter[] {new QFilter("fsourcebill", "=", entityName), new QFilter("enable", "=", "1")})) {
            ids.add(t.getPkValue());
        }
        return ids;
    }

    /** The bill's value of a field, or the sum of an entry field (entry.field) over its rows. */
    private static Object valueOf(DynamicObject bill, String field) {
        if (bill.getDataEntityType().getProperty(field) != null) {
            return bill.get(field);
        }
        int dot = field.indexOf('.');
        if (dot > 0 && bill.getDataEntityType().getProperty(field.substring(0, dot)) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection(field.substring(0, dot))) {
                Object v = row.get(field.substring(dot + 1));
                sum = v instanceof BigDecimal ? sum.add((BigDecimal) v) : sum;
            }
            return sum;
        }
        return null;
    }

    /** A field's text, or the text itself when it names no field. */
    private static String text(DynamicObject bill, String set) {
        if (set == null) {
            return null;
        }
        Object v = valueOf(bill, set);
        return v == null ? set : v.toString();
    }
}
