/*
 * Gathers every way an entry's account can be given into one bean: sourcetype names the way, and
 * the other fields hold the data for each way side by side. No code here clears the fields of the
 * unused ways. VchTplEntry owns one instance, and its isBlank treats a blank sourcetype as having
 * no account.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The account setting of a template entry: its source type (fix, mapping, flexmapping, exp,
 * conditionexp), the fixed account, the account map with its factors, the flex mapping, the expression
 * or the conditional accounts, and whether the account may be typed in.
 */
public class VchTplAccts implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * String tag read by VchTplEntry.isBlank; null or blank there counts as no account set.
     */
    private String sourcetype;
    /**
     * Fixed account id; 0 when unset, with acctNumber and acctName as its display text.
     */
    private long constid;
    private String acctNumber;
    private String acctName;
    private String exp;
    /**
     * Account map id, whose factors are listed in factorMaps; 0 when unset.
     */
    private long mappingid;
    /**
     * Starts as an empty list, not null, so factors can be added to it at once.
     */
    private List<VchTplAcctFactorMap> factorMaps = new ArrayList<>();
    private long flexMappingId;
    /**
     * Created eagerly, like factorMaps, so reads need no null check; flexMappingId holds its id
     * separately.
     */
    private VchFlexMapping flexMappingItem = new VchFlexMapping();
    /**
     * A String rather than a boolean; its values are not interpreted here.
     */
    private String handinput;
    /**
     * Unlike the other nested settings, this one starts null and stays so until setVchTplAcccounts
     * is called.
     */
    private VchTplAcccounts vchTplAcccounts;

    public String getSourcetype() {
        return sourcetype;
    }

    public void setSourcetype(String sourcetype) {
        this.sourcetype = sourcetype;
    }

    public long getConstid() {
        return constid;
    }

    public void setConstid(long constid) {
        this.constid = constid;
    }

    public String getAcctNumber() {
        return acctNumber;
    }

    public void setAcctNumber(String acctNumber) {
        this.acctNumber = acctNumber;
    }

    public String getAcctName() {
        return acctName;
    }

    public void setAcctName(String acctName) {
        this.acctName = acctName;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public long getMappingid() {
        return mappingid;
    }

    public void setMappingid(long mappingid) {
        this.mappingid = mappingid;
    }

    public List<VchTplAcctFactorMap> getFactorMaps() {
        return factorMaps;
    }

    public void setFactorMaps(List<VchTplAcctFactorMap> factorMaps) {
        this.factorMaps = factorMaps;
    }

    public long getFlexMappingId() {
        return flexMappingId;
    }

    public void setFlexMappingId(long flexMappingId) {
        this.flexMappingId = flexMappingId;
    }

    public VchFlexMapping getFlexMappingItem() {
        return flexMappingItem;
    }

    public void setFlexMappingItem(VchFlexMapping flexMappingItem) {
        this.flexMappingItem = flexMappingItem;
    }

    public String getHandinput() {
        return handinput;
    }

    public void setHandinput(String handinput) {
        this.handinput = handinput;
    }

    public VchTplAcccounts getVchTplAcccounts() {
        return vchTplAcccounts;
    }

    public void setVchTplAcccounts(VchTplAcccounts vchTplAcccounts) {
        this.vchTplAcccounts = vchTplAcccounts;
    }
}
