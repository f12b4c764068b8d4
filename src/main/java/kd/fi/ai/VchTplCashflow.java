/*
 * Holds two parallel halves in one bean: the main cash-flow item and the supplementary item. Each
 * half has a fixed id, an expression, a field mapping, a flex mapping and a list of data mappings,
 * plus conditional items and a description. One sourcetype serves both halves. The lists and flex
 * mappings are created eagerly, so reading a new instance needs no null checks.
 */
package kd.fi.ai;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The cash-flow setting of a template entry: the main cash-flow item and the supplementary item, each fixed,
 * by condition, by mapping (with its factors), by flex mapping or by expression, with their descriptions.
 */
public class VchTplCashflow implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * The only source-type field; the supplementary half has none of its own.
     */
    private String sourcetype;
    /**
     * Fixed main item id, 0 when unset; suppcfid is the supplementary counterpart.
     */
    private long constid;
    private String description;
    /**
     * Starts as "" rather than null, as supexp does, so the expression can be tested for emptiness
     * directly.
     */
    private String exp = "";
    private String cashFName;
    /**
     * Source field for the main item; the supplementary half has no such field and relies on
     * vchSupDataMapping instead.
     */
    private String sourcefield;
    /**
     * Main field mapping id; supmappingid is the supplementary counterpart and vchMainDataMapping
     * lists its factors.
     */
    private long fieldmappingid;
    /**
     * Id of the flex mapping held in mainFlexMapping; both are kept, and nothing here keeps them
     * in agreement.
     */
    private long flexMainMappingid;
    private VchFlexMapping mainFlexMapping = new VchFlexMapping();
    /**
     * Factor sources of the main mapping; each VchMainDataMapping describes one factor.
     */
    private List<VchMainDataMapping> vchMainDataMapping = new ArrayList<>();
    /**
     * Conditional main items, each a VchTplCashflowConst with the filter that selects it.
     */
    private List<VchTplCashflowConst> vchFixData = new ArrayList<>();
    /**
     * Description that accompanies the conditional main items; newsuppcfitemdesc plays the same
     * part for the supplementary ones.
     */
    private String newconstdesc;
    /**
     * Fixed supplementary item id, 0 when unset.
     */
    private long suppcfid;
    private String supdescription;
    /**
     * Defaults to "", like exp.
     */
    private String supexp = "";
    private String supCashName;
    private long supmappingid;
    /**
     * Id of the flex mapping held in supFlexMapping.
     */
    private long flexSupMappingid;
    private VchFlexMapping supFlexMapping = new VchFlexMapping();
    /**
     * Factor sources of the supplementary mapping, each a VchSupDataMapping.
     */
    private List<VchSupDataMapping> vchSupDataMapping = new ArrayList<>();
    /**
     * Conditional supplementary items, each a VchTplSuppcfitem.
     */
    private List<VchTplSuppcfitem> vchFixSuppcfData = new ArrayList<>();
    private String newsuppcfitemdesc;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getCashFName() {
        return cashFName;
    }

    public void setCashFName(String cashFName) {
        this.cashFName = cashFName;
    }

    public String getSourcefield() {
        return sourcefield;
    }

    public void setSourcefield(String sourcefield) {
        this.sourcefield = sourcefield;
    }

    public long getFieldmappingid() {
        return fieldmappingid;
    }

    public void setFieldmappingid(long fieldmappingid) {
        this.fieldmappingid = fieldmappingid;
    }

    public long getFlexMainMappingid() {
        return flexMainMappingid;
    }

    public void setFlexMainMappingid(long flexMainMappingid) {
        this.flexMainMappingid = flexMainMappingid;
    }

    public VchFlexMapping getMainFlexMapping() {
        return mainFlexMapping;
    }

    public void setMainFlexMapping(VchFlexMapping mainFlexMapping) {
        this.mainFlexMapping = mainFlexMapping;
    }

    public List<VchMainDataMapping> getVchMainDataMapping() {
        return vchMainDataMapping;
    }

    public void setVchMainDataMapping(List<VchMainDataMapping> vchMainDataMapping) {
        this.vchMainDataMapping = vchMainDataMapping;
    }

    public List<VchTplCashflowConst> getVchFixData() {
        return vchFixData;
    }

    public void setVchFixData(List<VchTplCashflowConst> vchFixData) {
        this.vchFixData = vchFixData;
    }

    public String getNewconstdesc() {
        return newconstdesc;
    }

    public void setNewconstdesc(String newconstdesc) {
        this.newconstdesc = newconstdesc;
    }

    public long getSuppcfid() {
        return suppcfid;
    }

    public void setSuppcfid(long suppcfid) {
        this.suppcfid = suppcfid;
    }

    public String getSupdescription() {
        return supdescription;
    }

    public void setSupdescription(String supdescription) {
        this.supdescription = supdescription;
    }

    public String getSupexp() {
        return supexp;
    }

    public void setSupexp(String supexp) {
        this.supexp = supexp;
    }

    public String getSupCashName() {
        return supCashName;
    }

    public void setSupCashName(String supCashName) {
        this.supCashName = supCashName;
    }

    public long getSupmappingid() {
        return supmappingid;
    }

    public void setSupmappingid(long supmappingid) {
        this.supmappingid = supmappingid;
    }

    public long getFlexSupMappingid() {
        return flexSupMappingid;
    }

    public void setFlexSupMappingid(long flexSupMappingid) {
        this.flexSupMappingid = flexSupMappingid;
    }

    public VchFlexMapping getSupFlexMapping() {
        return supFlexMapping;
    }

    public void setSupFlexMapping(VchFlexMapping supFlexMapping) {
        this.supFlexMapping = supFlexMapping;
    }

    public List<VchSupDataMapping> getVchSupDataMapping() {
        return vchSupDataMapping;
    }

    public void setVchSupDataMapping(List<VchSupDataMapping> vchSupDataMapping) {
        this.vchSupDataMapping = vchSupDataMapping;
    }

    public List<VchTplSuppcfitem> getVchFixSuppcfData() {
        return vchFixSuppcfData;
    }

    public void setVchFixSuppcfData(List<VchTplSuppcfitem> vchFixSuppcfData) {
        this.vchFixSuppcfData = vchFixSuppcfData;
    }

    public String getNewsuppcfitemdesc() {
        return newsuppcfitemdesc;
    }

    public void setNewsuppcfitemdesc(String newsuppcfitemdesc) {
        this.newsuppcfitemdesc = newsuppcfitemdesc;
    }
}
