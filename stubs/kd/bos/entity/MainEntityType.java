// Stand-in for the host platform's main entity (bill / base data) type.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(final String name) {
        super(name);
    }

    /** Every known field of the entity, entry fields included, by field name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        final Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(final DynamicObjectType type, final Map<String, IDataEntityProperty> all) {
        for (final IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                collect(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), all);
            } else {
                all.putIfAbsent(p.getName(), p);
            }
        }
    }
}
