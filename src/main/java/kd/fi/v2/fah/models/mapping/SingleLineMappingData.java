/*
 * Plain mutable bean with no logic; setters replace fields without checks. Along with the half's
 * values it carries the owning organization and organization group, validity dates, enable flag,
 * audit fields, page id, and the mapping structure meta that orders the values.
 */
package kd.fi.v2.fah.models.mapping;

import java.io.Serializable;
import java.util.Date;

import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * 一行映射数据的一半：同一流水号的映射源（mapValueType 1）或映射目标（0）的值，及其变动（A 新增、U 修改、D 删除）
 */
public class SingleLineMappingData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Primitive int, 0 until set. The source and target halves of one row share this number, so it
     * pairs them.
     */
    private int serialNumber;
    private Long orgGroupId;
    private Long ownOrgId;
    private String changeType;
    private String pageId;
    private MappingStructureMeta meta;
    private Long creator;
    private Long modifor;
    private Date createtime;
    private Date modifytime;
    /**
     * Defaults to 0, which marks a target half, so a source half must set 1 explicitly.
     */
    private int mapValueType;
    /**
     * Either date may be null, and no order between effectDate and expireDate is enforced here.
     */
    private Date effectDate;
    private Date expireDate;
    /**
     * Primitive, so a new object reads as disabled until setEnabled(true).
     */
    private boolean enabled;
    private Object[] values;
    private String status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(int serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Long getOrgGroupId() {
        return orgGroupId;
    }

    public void setOrgGroupId(Long orgGroupId) {
        this.orgGroupId = orgGroupId;
    }

    public Long getOwnOrgId() {
        return ownOrgId;
    }

    public void setOwnOrgId(Long ownOrgId) {
        this.ownOrgId = ownOrgId;
    }

    public String getChangeType() {
        return changeType;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public MappingStructureMeta getMeta() {
        return meta;
    }

    public void setMeta(MappingStructureMeta meta) {
        this.meta = meta;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Long getModifor() {
        return modifor;
    }

    public void setModifor(Long modifor) {
        this.modifor = modifor;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public int getMapValueType() {
        return mapValueType;
    }

    public void setMapValueType(int mapValueType) {
        this.mapValueType = mapValueType;
    }

    public Date getEffectDate() {
        return effectDate;
    }

    public void setEffectDate(Date effectDate) {
        this.effectDate = effectDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * 按映射结构中该类型属性的顺序排列的值
     */
    public Object[] getValues() {
        // Returns the stored array itself, so writing into it changes this object. values[i]
        // belongs to the i-th field of the matching input or output group in meta.
        return values;
    }

    /**
     * Stores the reference without copying it or checking its length against meta.
     */
    public void setValues(Object[] values) {
        this.values = values;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
