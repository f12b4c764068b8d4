/*
 * Holds the value setting of one assistant item as a serializable bean with one getter and setter
 * per field and no logic of its own. AbstractVchTplAsst keeps a list of these maps and reads only
 * getItemClass and getItemName from each one, to build its ordered item-class set and its
 * '/'-joined description. Every other field is stored and returned exactly as it was set.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * How one assistant item (an item class of the account's assistant dimensions) takes its value:
 * from a source field, a constant, an expression, a dimension map or a flex mapping.
 */
public class AbstractVchTplItemMap implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * AbstractVchTplAsst reads this value into a LinkedHashSet, so two maps with the same item
     * class give a single id in getAllItemID.
     */
    private String itemClass;
    /**
     * AbstractVchTplAsst.getDesc appends this value as it stands, so a null name appears as the
     * text "null" between the '/' separators.
     */
    private String itemName;
    private String itemNumber;
    private String itemType;
    /**
     * It starts as an empty string, not null, so a map that was never set reads "" here, and the
     * same holds for constName and exp.
     */
    private String sourceFieldKey = "";
    private String constType;
    /**
     * It has no initializer, so an unset constant value reads null, while constName reads "".
     */
    private String constValue;
    private String constName = "";
    private String exp = "";
    private String expDesc;
    /**
     * As a primitive long it reads 0 until it is set, and the same holds for flexMappingid.
     */
    private long asstDimMapID;
    private long flexMappingid;
    /**
     * It starts as a fresh instance, so the getter returns an object even when the setting was
     * never filled, unless setVchTplAgrss was given null.
     */
    private VchTplAgrss vchTplAgrss = new VchTplAgrss();
    private String vchTplAgrssName;
    private boolean iscustom;
    private boolean newAdd;

    public String getItemClass() {
        return itemClass;
    }

    public void setItemClass(String itemClass) {
        this.itemClass = itemClass;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public void setSourceFieldKey(String sourceFieldKey) {
        this.sourceFieldKey = sourceFieldKey;
    }

    public String getConstType() {
        return constType;
    }

    public void setConstType(String constType) {
        this.constType = constType;
    }

    public String getConstValue() {
        return constValue;
    }

    public void setConstValue(String constValue) {
        this.constValue = constValue;
    }

    public String getConstName() {
        return constName;
    }

    public void setConstName(String constName) {
        this.constName = constName;
    }

    public String getExp() {
        return exp;
    }

    public void setExp(String exp) {
        this.exp = exp;
    }

    public String getExpDesc() {
        return expDesc;
    }

    public void setExpDesc(String expDesc) {
        this.expDesc = expDesc;
    }

    public long getAsstDimMapID() {
        return asstDimMapID;
    }

    public void setAsstDimMapID(long asstDimMapID) {
        this.asstDimMapID = asstDimMapID;
    }

    public long getFlexMappingid() {
        return flexMappingid;
    }

    public void setFlexMappingid(long flexMappingid) {
        this.flexMappingid = flexMappingid;
    }

    public VchTplAgrss getVchTplAgrss() {
        return vchTplAgrss;
    }

    public void setVchTplAgrss(VchTplAgrss vchTplAgrss) {
        this.vchTplAgrss = vchTplAgrss;
    }

    public String getVchTplAgrssName() {
        return vchTplAgrssName;
    }

    public void setVchTplAgrssName(String vchTplAgrssName) {
        this.vchTplAgrssName = vchTplAgrssName;
    }

    public boolean isIscustom() {
        return iscustom;
    }

    public void setIscustom(boolean iscustom) {
        this.iscustom = iscustom;
    }

    public boolean isNewAdd() {
        return newAdd;
    }

    public void setNewAdd(boolean newAdd) {
        this.newAdd = newAdd;
    }
}
