// Stand-in for the host platform's base-data (reference) property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

    private final String baseEntityId;
    private final String typeField;

    public BasedataProp(final String name, final String baseEntityId) {
        this(name, baseEntityId, null);
    }

    /** typeField: a field of the same object whose value, when set, names the referenced entity. */
    public BasedataProp(final String name, final String baseEntityId, final String typeField) {
        super(name);
        this.baseEntityId = baseEntityId;
        this.typeField = typeField;
    }

    public String getTypeField() {
        return typeField;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    public DynamicObjectType getComplexType(final Object dataEntity) {
        return getComplexType();
    }
}
