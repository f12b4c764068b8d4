/*
 * Models a whole voucher template and converts it to and from its stored JSON text. Apart from
 * getters and setters, only two methods carry logic. serializeToString writes the entire object
 * under one "json" key. deserializeFromString rebuilds the template from that text and then merges
 * in the description of each language from the per-language texts, taking the description alone
 * from each of them.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.ai.builder.GLVoucherUnionType;
import kd.fi.ai.builder.VCHEntryOrder;

/**
 * A voucher template as it is stored in the template's fxml: the source bill or event class, the books it
 * serves, how the voucher takes its type, dates, creator, reference and organisation, how vouchers are
 * collected and their entries ordered and merged, and its business groups with their entries.
 */
public class VCHTemplate implements Serializable {
    private static final long serialVersionUID = 1L;
    private String billNo;
    /**
     * The description starts as an empty LocaleString, so a template built in code already has one
     * to put language texts into.
     */
    private LocaleString description = new LocaleString();
    private boolean event;
    private long eventClassId;
    private String sourceBill;
    /**
     * This is a boxed Long, so an unset account table reads null, while eventClassId, a primitive
     * long, reads 0.
     */
    private Long acctTableId;
    /**
     * The list starts empty and not null, but its setter accepts any list, null included.
     */
    private List<Long> bookTypeIds = new ArrayList<>();
    /**
     * This is a boxed Boolean, so it can be true, false or null, and reading it into a primitive
     * boolean when it is null throws a NullPointerException.
     */
    private Boolean buildbizvoucher;
    /**
     * It starts as a fresh instance, so the getter returns an object on a new template.
     */
    private VchTplVoucherTypes vchTypesSet = new VchTplVoucherTypes();
    private String acctOrgSet;
    /**
     * The voucher date is kept in two forms, this text and the VchExpireDate setting in
     * vchDateSet2. The business date is kept the same way in bizDateSet and bizDateSet2, and
     * nothing here keeps the two forms in step.
     */
    private String vchDateSet;
    private VchExpireDate vchDateSet2;
    private String bizDateSet;
    private VchExpireDate bizDateSet2;
    private VchTplCreator creatorSet;
    private String referenceSet;
    private String referencedescSet;
    private String paymentstatus;
    private String payer;
    private String attachment;
    private VchTplExpression filterSet;
    /**
     * This field and entryOrder, entryMergeOption and filterSet have no initializer, so each reads
     * null until it is set.
     */
    private GLVoucherUnionType unionType;
    private String unionFieldKeys;
    private String unionFieldValue;
    private VCHEntryOrder entryOrder;
    private VchTplEntryMergeOption entryMergeOption;
    private String extVchTplFieldJson;
    /**
     * The groups start as an empty list, and the ordering of the list as given is the ordering
     * that the JSON keeps.
     */
    private List<VchTplBizGroup> bizGroups = new ArrayList<>();
    private boolean submit;
    private String relationshipSourcebill;
    private List<String> relationshipSourcebillcol = new ArrayList<>();
    /**
     * Unlike relationshipSourcebillcol, this map has no initializer and reads null until it is
     * set.
     */
    private Map<String, String> sourceAndTargetFieldcol;
    private String sourceField;
    private String targetField;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public boolean isEvent() {
        return event;
    }

    public void setEvent(boolean event) {
        this.event = event;
    }

    public long getEventClassId() {
        return eventClassId;
    }

    public void setEventClassId(long eventClassId) {
        this.eventClassId = eventClassId;
    }

    public String getSourceBill() {
        return sourceBill;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public Long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(Long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public List<Long> getBookTypeIds() {
        return bookTypeIds;
    }

    public void setBookTypeIds(List<Long> bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
    }

    public Boolean getBuildbizvoucher() {
        return buildbizvoucher;
    }

    public void setBuildbizvoucher(Boolean buildbizvoucher) {
        this.buildbizvoucher = buildbizvoucher;
    }

    public VchTplVoucherTypes getVchTypesSet() {
        return vchTypesSet;
    }

    public void setVchTypesSet(VchTplVoucherTypes vchTypesSet) {
        this.vchTypesSet = vchTypesSet;
    }

    public String getAcctOrgSet() {
        return acctOrgSet;
    }

    public void setAcctOrgSet(String acctOrgSet) {
        this.acctOrgSet = acctOrgSet;
    }

    public String getVchDateSet() {
        return vchDateSet;
    }

    public void setVchDateSet(String vchDateSet) {
        this.vchDateSet = vchDateSet;
    }

    public VchExpireDate getVchDateSet2() {
        return vchDateSet2;
    }

    public void setVchDateSet2(VchExpireDate vchDateSet2) {
        this.vchDateSet2 = vchDateSet2;
    }

    public String getBizDateSet() {
        return bizDateSet;
    }

    public void setBizDateSet(String bizDateSet) {
        this.bizDateSet = bizDateSet;
    }

    public VchExpireDate getBizDateSet2() {
        return bizDateSet2;
    }

    public void setBizDateSet2(VchExpireDate bizDateSet2) {
        this.bizDateSet2 = bizDateSet2;
    }

    public VchTplCreator getCreatorSet() {
        return creatorSet;
    }

    public void setCreatorSet(VchTplCreator creatorSet) {
        this.creatorSet = creatorSet;
    }

    public String getReferenceSet() {
        return referenceSet;
    }

    public void setReferenceSet(String referenceSet) {
        this.referenceSet = referenceSet;
    }

    public String getReferencedescSet() {
        return referencedescSet;
    }

    public void setReferencedescSet(String referencedescSet) {
        this.referencedescSet = referencedescSet;
    }

    public String getPaymentstatus() {
        return paymentstatus;
    }

    public void setPaymentstatus(String paymentstatus) {
        this.paymentstatus = paymentstatus;
    }

    public String getPayer() {
        return payer;
    }

    public void setPayer(String payer) {
        this.payer = payer;
    }

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public VchTplExpression getFilterSet() {
        return filterSet;
    }

    public void setFilterSet(VchTplExpression filterSet) {
        this.filterSet = filterSet;
    }

    public GLVoucherUnionType getUnionType() {
        return unionType;
    }

    public void setUnionType(GLVoucherUnionType unionType) {
        this.unionType = unionType;
    }

    public String getUnionFieldKeys() {
        return unionFieldKeys;
    }

    public void setUnionFieldKeys(String unionFieldKeys) {
        this.unionFieldKeys = unionFieldKeys;
    }

    public String getUnionFieldValue() {
        return unionFieldValue;
    }

    public void setUnionFieldValue(String unionFieldValue) {
        this.unionFieldValue = unionFieldValue;
    }

    public VCHEntryOrder getEntryOrder() {
        return entryOrder;
    }

    public void setEntryOrder(VCHEntryOrder entryOrder) {
        this.entryOrder = entryOrder;
    }

    public VchTplEntryMergeOption getEntryMergeOption() {
        return entryMergeOption;
    }

    public void setEntryMergeOption(VchTplEntryMergeOption entryMergeOption) {
        this.entryMergeOption = entryMergeOption;
    }

    public String getExtVchTplFieldJson() {
        return extVchTplFieldJson;
    }

    public void setExtVchTplFieldJson(String extVchTplFieldJson) {
        this.extVchTplFieldJson = extVchTplFieldJson;
    }

    public List<VchTplBizGroup> getBizGroups() {
        return bizGroups;
    }

    public void setBizGroups(List<VchTplBizGroup> bizGroups) {
        this.bizGroups = bizGroups;
    }

    public boolean isSubmit() {
        return submit;
    }

    public void setSubmit(boolean submit) {
        this.submit = submit;
    }

    public String getRelationshipSourcebill() {
        return relationshipSourcebill;
    }

    public void setRelationshipSourcebill(String relationshipSourcebill) {
        this.relationshipSourcebill = relationshipSourcebill;
    }

    public List<String> getRelationshipSourcebillcol() {
        return relationshipSourcebillcol;
    }

    public void setRelationshipSourcebillcol(List<String> relationshipSourcebillcol) {
        this.relationshipSourcebillcol = relationshipSourcebillcol;
    }

    public Map<String, String> getSourceAndTargetFieldcol() {
        return sourceAndTargetFieldcol;
    }

    public void setSourceAndTargetFieldcol(Map<String, String> sourceAndTargetFieldcol) {
        this.sourceAndTargetFieldcol = sourceAndTargetFieldcol;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setTargetField(String targetField) {
        this.targetField = targetField;
    }

    /**
     * The template as text: "json" holds the whole template, which is what the template's fxml stores.
     */
    public Map<String, String> serializeToString() {
        // The map holds a single entry under the key "json", so it is sized for one.
        Map<String, String> jsons = new HashMap<>(1);
        // The whole template, with its groups, entries and date settings, goes into one JSON
        // string.
        jsons.put("json", SerializationUtils.toJsonString(this));
        return jsons;
    }

    /**
     * Reads a template from its fxml. The texts of other languages (fxmllang), when given, add their
     * descriptions to the template's description.
     */
    public static VCHTemplate deserializeFromString(String json, ILocaleValue<String> langJsons) {
        // The base text is parsed first. If the parse yields null, the method returns null and no
        // language text is read.
        VCHTemplate template = SerializationUtils.fromJsonString(json, VCHTemplate.class);
        // A null langJsons leaves the template holding only the descriptions found in the base
        // text.
        if (template != null && langJsons != null) {
            for (Map.Entry<String, String> langJson : langJsons.entrySet()) {
                // Null or blank language texts are skipped before parsing, so a language with no
                // stored text adds nothing.
                if (langJson.getValue() == null || langJson.getValue().trim().isEmpty()) {
                    continue;
                }
                // Each language text is a full template JSON, but only its description is used
                // from it.
                VCHTemplate langTemplate = SerializationUtils.fromJsonString(langJson.getValue(), VCHTemplate.class);
                // Only the description under the same language key is copied. For example, if the
                // base has description {zh_CN:"A"} and the en_US text's description holds
                // en_US:"B", the result is {zh_CN:"A", en_US:"B"}. If the en_US text held only
                // zh_CN:"C", nothing is copied and zh_CN stays "A".
                if (langTemplate != null && langTemplate.getDescription().get(langJson.getKey()) != null) {
                    // put overwrites any value the base text already had for that language.
                    template.getDescription().put(langJson.getKey(), langTemplate.getDescription().get(langJson.getKey()));
                }
            }
        }
        // A null return means the base text did not parse to a template, so callers must check for
        // it.
        return template;
    }
}
