// Stand-in for the host platform's dynamic entity type; properties are learned from use.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

public class DynamicObjectType {

    private static Properties declared;

    private final String name;
    private final DynamicObjectType parent;
    protected final Map<String, IDataEntityProperty> props = new LinkedHashMap<>();

    public DynamicObjectType(final String name) {
        this(name, null);
    }

    public DynamicObjectType(final String name, final DynamicObjectType parent) {
        this.name = name;
        this.parent = parent;
        final String prefix = fullPath() + ".";
        // Unlike the platform, whose entity types come from designed metadata, this stub seeds a
        // type's properties from entity-fields.properties, using only keys exactly one segment
        // below its dotted path: a row type entry under bill order takes order.entry.qty but not
        // order.entry.sub.qty.
        for (final String key : declared().stringPropertyNames()) {
            if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) < 0) {
                getProperty(key.substring(prefix.length()));
            }
        }
    }

    private static synchronized Properties declared() {
        if (declared == null) {
            declared = new Properties();
            try (InputStream in = DynamicObjectType.class.getResourceAsStream("/entity-fields.properties")) {
                if (in != null) {
                    declared.load(in);
                }
            } catch (final java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return declared;
    }

    public String getName() {
        return name;
    }

    /** The display name; without form metadata it is the entity name. */
    public kd.bos.dataentity.entity.LocaleString getDisplayName() {
        return new kd.bos.dataentity.entity.LocaleString(name);
    }

    String fullPath() {
        return parent == null ? name : parent.fullPath() + "." + name;
    }

    /** Learned and declared properties, in the order they became known. */
    public synchronized List<IDataEntityProperty> getProperties() {
        return new ArrayList<>(props.values());
    }

    /** The property of that name, declared (entity-fields.properties) or learned; null when unknown. */
    public synchronized IDataEntityProperty getProperty(final String prop) {
        IDataEntityProperty p = props.get(prop);
        if (p == null) {
            // Also unlike the platform, a name the type does not yet know is looked up in that
            // file on each call: first under the full dotted path, then as *.name, which only a
            // type without a parent consults, so a wildcard key never reaches entry row types.
            String ref = declared().getProperty(fullPath() + "." + prop);
            if (ref == null && parent == null) {
                ref = declared().getProperty("*." + prop);
            }
            if (ref != null) {
                final String[] parts = ref.trim().split("@");
                p = new BasedataProp(prop, parts[0], parts.length > 1 ? parts[1] : null);
                props.put(prop, p);
            }
        }
        return p;
    }

    public IDataEntityProperty findProperty(final String prop) {
        return getProperty(prop);
    }

    /** Row type of the entry collection of that name (created on first use). */
    public synchronized DynamicObjectType getCollectionType(final String prop) {
        final IDataEntityProperty p = getProperty(prop);
        if (p instanceof DynamicCollectionProperty) {
            return ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
        }
        final DynamicObjectType rowType = new DynamicObjectType(prop, this);
        props.put(prop, new DynamicCollectionProperty(prop, rowType));
        return rowType;
    }

    /** Records what a value set on the property tells about its kind. */
    public synchronized void learn(final String prop, final Object value) {
        final IDataEntityProperty p = getProperty(prop);
        if (value instanceof DynamicObjectCollection) {
            if (!(p instanceof DynamicCollectionProperty)) {
                DynamicObjectType rowType = ((DynamicObjectCollection) value).getDynamicObjectType();
                if (rowType == null) {
                    rowType = new DynamicObjectType(prop, this);
                }
                props.put(prop, new DynamicCollectionProperty(prop, rowType));
            }
        } else if (value instanceof DynamicObject
                && ((DynamicObject) value).getDataEntityType() instanceof MainEntityType) {
            if (!(p instanceof BasedataProp)) {
                props.put(prop, new BasedataProp(prop, ((DynamicObject) value).getDataEntityType().getName()));
            }
        } else if (p == null) {
            props.put(prop, new DynamicProperty(prop));
        }
    }

    @Override
    public String toString() {
        return fullPath();
    }
}
