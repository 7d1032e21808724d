// Stand-in for the host platform's business data service: loads from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.MemoryQuery;
import kd.bos.orm.query.QFilter;

/** Loads return copies; a load with a selector saves back only the selected and later-set fields. */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(final String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(final Object[] pks, final DynamicObjectType type) {
        final List<DynamicObject> list = new ArrayList<>();
        if (pks != null) {
            for (final Object pk : pks) {
                final DynamicObject obj = MemoryStore.read(type.getName(), pk);
                if (obj != null) {
                    list.add(obj);
                }
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(final String entityName, final String selectProperties, final QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(final String entityName, final String selectProperties, final QFilter[] filters,
            final String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(final String entityName, final String selectProperties, final QFilter[] filters,
            final String orderBy, final int top) {
        final List<DynamicObject> found = MemoryQuery.find(entityName, filters, orderBy);
        final List<DynamicObject> result = new ArrayList<>();
        for (final DynamicObject obj : found) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            select(obj, entityName, selectProperties);
            result.add(obj);
        }
        return result.toArray(new DynamicObject[0]);
    }

    private static DynamicObject select(final DynamicObject obj, final String entityName, final String selectProperties) {
        if (obj != null && selectProperties != null && !selectProperties.trim().isEmpty()) {
            obj.setSaveFields(MemoryQuery.selectedFields(entityName, selectProperties));
        }
        return obj;
    }

    public static DynamicObject loadSingle(final Object pk, final String entityName) {
        return MemoryStore.read(entityName, pk);
    }

    public static DynamicObject loadSingle(final Object pk, final DynamicObjectType type) {
        return MemoryStore.read(type.getName(), pk);
    }

    public static DynamicObject loadSingle(final Object pk, final String entityName, final String selectProperties) {
        return select(MemoryStore.read(entityName, pk), entityName, selectProperties);
    }

    public static DynamicObject loadSingle(final String entityName, final String selectProperties, final QFilter[] filters) {
        final DynamicObject[] objs = load(entityName, selectProperties, filters, null, 1);
        return objs.length == 0 ? null : objs[0];
    }

    public static DynamicObject loadSingleFromCache(final Object pk, final String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(final Object pk, final DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(final String entityName, final String selectProperties,
            final QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(final Object[] pks, final String entityName) {
        return loadFromCache(pks, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(final Object[] pks, final DynamicObjectType type) {
        return toMap(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(final String entityName, final String selectProperties,
            final QFilter[] filters) {
        return toMap(load(entityName, selectProperties, filters));
    }

    private static Map<Object, DynamicObject> toMap(final DynamicObject[] objs) {
        final Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (final DynamicObject obj : objs) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
