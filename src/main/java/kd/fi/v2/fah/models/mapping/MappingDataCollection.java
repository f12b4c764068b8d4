/*
 * Plain mutable bean with no logic: getters return the stored fields and setters replace them,
 * with no validation or copying. Besides the rule header it carries the page id under which
 * pending mapping rows are kept, and the mapping structure meta that describes their input and
 * output fields.
 */
package kd.fi.v2.fah.models.mapping;

import java.io.Serializable;
import java.util.Date;

import kd.fi.v2.fah.models.mapping.impl.MappingStructureMeta;

/**
 * 一个值映射规则（fah_valmap_typenew）的表头，及其本页面暂存的映射数据所在的页面标识
 */
public class MappingDataCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Primitive, so it is false until set and cannot be null, unlike enable.
     */
    private boolean edit;
    private String name;
    private String number;
    private String description;
    private String checkStatus;
    private Long orgid;
    /**
     * A Boolean rather than a boolean, so it is null until set.
     */
    private Boolean enable;
    private Date createtime;
    private Long creator;
    private Date modifytime;
    private Long modifor;
    private Long group;
    private String pageId;
    /**
     * Holds the reference as given, so changing the meta through this object affects every holder
     * of the same instance.
     */
    private MappingStructureMeta meta;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    /**
     * The setter name starts with a lowercase c; callers must use it as spelled.
     */
    public void setcheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public Long getOrgid() {
        return orgid;
    }

    public void setOrgid(Long orgid) {
        this.orgid = orgid;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Long getCreator() {
        return creator;
    }

    public void setCreator(Long creator) {
        this.creator = creator;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public Long getModifor() {
        return modifor;
    }

    public void setModifor(Long modifor) {
        this.modifor = modifor;
    }

    public Long getGroup() {
        return group;
    }

    public void setGroup(Long group) {
        this.group = group;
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
}
