// Stand-in for the host platform's dynamic data entity: a property map with a type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.MemoryStore;

/**
 * Getters accept dotted paths through references and entries (first row). Unset values read as:
 * String "" , BigDecimal ZERO, long/int 0, boolean false, Date/DynamicObject null; an unset entry
 * collection is created empty on first access.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();
    /** Fields a save writes back; null means all (set by partial loads). */
    private Set<String> saveFields;

    public DynamicObject(final DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        final Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(final Object parent) {
        this.parent = parent;
    }

    public Object get(final String name) {
        if (values.containsKey(name)) {
            final Object v = values.get(name);
            if (v instanceof DynamicObjectCollection && saveFields != null) {
                saveFields.add(name);
            }
            return v;
        }
        final int dot = name.indexOf('.');
        if (dot < 0) {
            if (type.getProperty(name) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) {
                return getDynamicObjectCollection(name);
            }
            if (name.endsWith("_id") && refEntity(name.substring(0, name.length() - 3)) != null) {
                final Object ref = values.get(name.substring(0, name.length() - 3));
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
            return null;
        }
        Object head = get(name.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            head = ((DynamicObjectCollection) head).isEmpty() ? null : ((DynamicObjectCollection) head).get(0);
        }
        if (head != null && !(head instanceof DynamicObject) && "id".equals(name.substring(dot + 1))) {
            return head;
        }
        return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
    }

    /**
     * Sets a value; a raw id (number or digits) on a reference field (declared or learned) becomes
     * the referenced record (null for 0 or ""), and {@code x_id} sets the reference x by id.
     */
    public void set(final String name, final Object value) {
        if (name.endsWith("_id") && !values.containsKey(name) && refEntity(name.substring(0, name.length() - 3)) != null) {
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        Object v = value;
        final String ref = refEntity(name);
        if (ref != null && (v instanceof Number || v instanceof String && ((String) v).matches("\\d*"))) {
            v = MemoryStore.reference(ref, v);
        }
        if (v instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) v).setParent(this);
        }
        type.learn(name, v);
        values.put(name, v);
        if (saveFields != null) {
            saveFields.add(name);
        }
    }

    public String getString(final String name) {
        final Object v = get(name);
        if (v == null) {
            return "";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v instanceof String ? (String) v : String.valueOf(v);
    }

    public long getLong(final String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(final String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(final String name) {
        return toNumber(get(name));
    }

    public boolean getBoolean(final String name) {
        final Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public LocaleString getLocaleString(final String name) {
        final Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? "" : v.toString());
    }

    public Date getDate(final String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(final String name) {
        final Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof DynamicObjectCollection) {
            final DynamicObjectCollection c = (DynamicObjectCollection) v;
            return c.isEmpty() ? null : c.get(0);
        }
        final String ref = refEntity(name);
        return ref == null ? null : MemoryStore.reference(ref, v);
    }

    public DynamicObjectCollection getDynamicObjectCollection(final String name) {
        Object v = values.get(name);
        if (v == null && name.indexOf('.') > 0) {
            v = get(name);
            if (v != null) {
                return (DynamicObjectCollection) v;
            }
        }
        if (v == null) {
            final DynamicObjectCollection c = new DynamicObjectCollection(type.getCollectionType(name), this);
            values.put(name, c);
            v = c;
        }
        if (saveFields != null) {
            saveFields.add(name);
        }
        return (DynamicObjectCollection) v;
    }

    /** Referenced entity of a reference field: its type field's value when it has one and it is set. */
    private String refEntity(final String name) {
        final IDataEntityProperty p = type.getProperty(name);
        if (!(p instanceof BasedataProp)) {
            return null;
        }
        final String typeField = ((BasedataProp) p).getTypeField();
        final Object byType = typeField == null ? null : values.get(typeField);
        return byType == null || "".equals(byType) ? ((BasedataProp) p).getBaseEntityId() : byType.toString();
    }

    static BigDecimal toNumber(final Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof DynamicObject) {
            return toNumber(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        final String s = v.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }

    /** Names of the values held (stand-in access for the store). */
    public Set<String> getValueNames() {
        return values.keySet();
    }

    /** Whether the value is held (as opposed to read as a default). */
    public boolean hasValue(final String name) {
        return values.containsKey(name);
    }

    /** Raw held value, no path, no default. */
    public Object getValue(final String name) {
        return values.get(name);
    }

    /** Puts a value without learning or conversion (store side). */
    public void putValue(final String name, final Object value) {
        values.put(name, value);
    }

    public Set<String> getSaveFields() {
        return saveFields;
    }

    public void setSaveFields(final Set<String> fields) {
        this.saveFields = fields == null ? null : new HashSet<>(fields);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
