// Stand-in for the voucher-building engine (not rebuilt here): the source entity a build reads, with the fields it selects and their aliases.
package kd.fi.ai.mservice.builder.compiler;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.fi.ai.mservice.builder.getvaluemode.SourceBillFieldMode;

public class SelectedSourceEntity {
    private EntityType entityType;
    private final Map<String, SourceBillFieldMode> selectedFields = new LinkedHashMap<>();
    private final Map<String, String> fldAlias = new LinkedHashMap<>();
    private final Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
    private String selectString;
    private DynamicProperty entryPKProperty;

    public EntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityType entityType) {
        this.entityType = entityType;
    }

    public Map<String, SourceBillFieldMode> getSelectedFields() {
        return selectedFields;
    }

    public Map<String, String> getFldAlias() {
        return fldAlias;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }

    /** The key of the rows read: an entry's id (entry.id) when an entry is read, else the bill's id. */
    public String getEntryPKPropName() {
        return entityType instanceof EntryType ? entityType.getName() + ".id" : "id";
    }

    public String getSelectString() {
        return selectString;
    }

    public void setSelectString(String selectString) {
        this.selectString = selectString;
    }

    public DynamicProperty getEntryPKProperty() {
        return entryPKProperty;
    }

    public void setEntryPKProperty(DynamicProperty entryPKProperty) {
        this.entryPKProperty = entryPKProperty;
    }
}
