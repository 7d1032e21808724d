// Stand-in for the host platform's application cache: one in-memory map per region.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.orm.MemoryStore;

public final class AppCache {

    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    static {
        MemoryStore.onReset(new Runnable() {
            public void run() {
                REGIONS.clear();
            }
        });
    }

    public static IAppCache get(final String region) {
        return REGIONS.computeIfAbsent(region, k -> new Region());
    }

    private static final class Region implements IAppCache {
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        public void put(final String key, final Object value) {
            values.put(key, value);
        }

        public <T> T get(final String key, final Class<T> type) {
            final Object value = values.get(key);
            if (value == null || type.isInstance(value)) {
                return type.cast(value);
            }
            return type == String.class ? type.cast(String.valueOf(value)) : null;
        }

        public void remove(final String key) {
            values.remove(key);
        }
    }
}
