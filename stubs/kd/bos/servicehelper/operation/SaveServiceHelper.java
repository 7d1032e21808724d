// Stand-in for the host platform's save service: writes copies into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    /** Saves the objects (new ids for new objects and rows) and returns them. */
    public static Object[] save(final DynamicObject[] dataEntities) {
        for (final DynamicObject obj : dataEntities) {
            MemoryStore.write(obj);
        }
        return dataEntities;
    }

    public static Object[] save(final DynamicObjectType type, final Object[] dataEntities) {
        for (final Object obj : dataEntities) {
            MemoryStore.write((DynamicObject) obj);
        }
        return dataEntities;
    }

    public static void update(final DynamicObject[] dataEntities) {
        save(dataEntities);
    }
}
