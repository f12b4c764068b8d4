/*
 * Keeps fields in the order they were added and links each one back to this group; iteration
 * returns them in that order.
 */
package kd.fi.v2.fah.models.flex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 一组弹性字段配置，按顺序
 */
public class FlexFieldGrpCfg implements Iterable<FlexFieldCfg>, Serializable {

    private static final long serialVersionUID = 1L;

    private final List<FlexFieldCfg> fields = new ArrayList<>();

    /** 所属映射结构的id */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The back-reference is set before appending, so the field points to this group at the moment
     * it enters the list.
     */
    public void add(FlexFieldCfg field) {
        field.set__parent(this);
        fields.add(field);
    }

    @Override
    public Iterator<FlexFieldCfg> iterator() {
        return fields.iterator();
    }
}
