// Stand-in for the host platform's delete service: removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.MemoryQuery;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Deletes the records matching the filters; returns how many. */
    public static int delete(final String entityName, final QFilter[] filters) {
        int count = 0;
        for (final DynamicObject obj : MemoryQuery.find(entityName, filters, null)) {
            if (MemoryStore.remove(entityName, obj.getPkValue())) {
                count++;
            }
        }
        return count;
    }

    public static int delete(final DynamicObjectType type, final Object[] pks) {
        int count = 0;
        for (final Object pk : pks) {
            if (MemoryStore.remove(type.getName(), pk)) {
                count++;
            }
        }
        return count;
    }

    public static int delete(final String entityName, final Object[] pks) {
        int count = 0;
        for (final Object pk : pks) {
            if (MemoryStore.remove(entityName, pk)) {
                count++;
            }
        }
        return count;
    }
}
