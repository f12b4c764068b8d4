package kd.fi.ai.util;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.fi.ai.ExpressionType;

/**
 * Options of an entity's field tree: the entity, whether entry fields are read, the kind of
 * expression it is for, the property class that fields must have (null for all), whether id fields
 * are listed, and whether a basedata field lists its own properties.
 */
public class EntityFieldTreeOption {
    private MainEntityType entityType;
    /**
     * Entry fields and basedata properties are read by default; id fields are off by default, and
     * a null fieldType admits every field.
     */
    private boolean readEntryEntity = true;
    private ExpressionType exprType;
    /**
     * Tested with isInstance, so a superclass or interface admits all of its subclasses.
     */
    private Class<?> fieldType;
    private boolean includeID;
    private boolean readBasedataProps = true;

    public static EntityFieldTreeOption create() {
        return new EntityFieldTreeOption();
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public void setEntityType(IDataEntityType entityType) {
        // Casts, so a type that is not a MainEntityType throws ClassCastException here.
        this.entityType = (MainEntityType) entityType;
    }

    public boolean isReadEntryEntity() {
        return readEntryEntity;
    }

    public void setReadEntryEntity(boolean readEntryEntity) {
        this.readEntryEntity = readEntryEntity;
    }

    public ExpressionType getExprType() {
        return exprType;
    }

    public void setExprType(ExpressionType exprType) {
        this.exprType = exprType;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    public void setFieldType(Class<?> fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isIncludeID() {
        return includeID;
    }

    public void setIncludeID(boolean includeID) {
        this.includeID = includeID;
    }

    public boolean isReadBasedataProps() {
        return readBasedataProps;
    }

    public void setReadBasedataProps(boolean readBasedataProps) {
        this.readBasedataProps = readBasedataProps;
    }
}
