// Stand-in for the host platform's data entity: values by property name, entry collections,
// references to other entities, the primary key and the data state.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.EntityStore;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();
    private DynamicObject parent;

    /** A data entity of an empty type, with no properties. */
    public DynamicObject() {
        this(new DynamicObjectType());
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                values.put(p.getName(), new DynamicObjectCollection(
                        ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this));
            } else if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null) {
                values.put(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException(type.getName() + " has no property " + name);
        }
        return p;
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0 && type.getProperty(name.substring(0, dot)) instanceof DynamicComplexProperty) {
            // a property path through a reference: eventclass.masterid
            DynamicObject ref = (DynamicObject) values.get(type.getProperty(name.substring(0, dot)).getName());
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        if (p == null && name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                DynamicObject o = (DynamicObject) values.get(ref.getName());
                if (o == null) {
                    // no reference: the empty value of the referenced entity's pk ("" for a text pk)
                    IDataEntityProperty refPk = ((DynamicComplexProperty) ref).getComplexType().getPrimaryKey();
                    return refPk != null && refPk.getPropertyType() == String.class ? "" : (Object) 0L;
                }
                return o.getPkValue();
            }
        }
        if (p == null && name.indexOf('.') > 0) {
            // a property path, e.g. "struc.entryentity": the value of the referenced object
            Object head = get(name.substring(0, name.indexOf('.')));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(name.indexOf('.') + 1)) : null;
        }
        if (p == null) {
            p = property(name);
        }
        return values.get(p.getName());
    }

    public Object get(int index) {
        return values.get(type.getProperties().get(index).getName());
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                p = ref;
            }
        }
        if (p == null) {
            p = property(name);
        }
        if (p instanceof DynamicComplexProperty && "".equals(value)) {
            value = null; // an empty id refers to nothing
        }
        if (p instanceof DynamicComplexProperty && (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value))) {
            value = null; // a reference given the empty pk (0 or "") refers to nothing
        }
        if (p instanceof DynamicComplexProperty && value != null && !(value instanceof DynamicObject)) {
            value = EntityStore.loadReference(((DynamicComplexProperty) p).getComplexType(), value);
        } else if (p instanceof kd.bos.entity.property.MulBasedataProp && value instanceof Object[]) {
            // a multi-select basedata field given the pks of its data: one row for each
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
            rows.clear();
            for (Object pk : (Object[]) value) {
                rows.addNew().set("fbasedataid", pk);
            }
            return;
        } else if (p instanceof DynamicCollectionProperty && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(p.getName());
            DynamicObjectType itemType = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
            java.util.List<DynamicObject> given = new java.util.ArrayList<>((DynamicObjectCollection) value);
            rows.clear();
            for (DynamicObject row : given) {
                if (row.getDataEntityType() == itemType || itemType == null) {
                    rows.add(row);
                    continue;
                }
                // rows of another entity's collection: their values go into new rows of this one, by field name
                DynamicObject copy = rows.addNew();
                for (IDataEntityProperty prop : itemType.getProperties()) {
                    if (prop != itemType.getPrimaryKey() && row.getDataEntityType().getProperty(prop.getName()) != null) {
                        copy.set(prop.getName(), row.get(prop.getName()));
                    }
                }
            }
            return;
        } else if ((value instanceof Number || value instanceof LocaleString) && p.getPropertyType() == String.class) {
            // a text field keeps a number (or a multi-language text) as its text, as the host converts values to the field's type
            value = value.toString();
        }
        values.put(p.getName(), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public Object getPkValue() {
        IDataEntityProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return v == null || v.toString().isEmpty() ? 0 : Integer.parseInt(v.toString());
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(int index) {
        return (DynamicObject) get(index);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof LocaleString ? (LocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
