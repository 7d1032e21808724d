// Stand-in for the host platform's entity metadata cache: one learned type per entity name.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.MemoryStore;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    static {
        // A fresh store learns its types afresh.
        MemoryStore.onReset(() -> {
            synchronized (EntityMetadataCache.class) {
                TYPES.clear();
            }
        });
    }

    public static synchronized MainEntityType getDataEntityType(final String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type == null) {
            type = new MainEntityType(entityName);
            TYPES.put(entityName, type);
        }
        return type;
    }
}
