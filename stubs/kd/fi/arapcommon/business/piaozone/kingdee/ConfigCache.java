// Replacement for the shared AR/AP library's distributed key-value cache (kept in memory).
package kd.fi.arapcommon.business.piaozone.kingdee;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.MemoryStore;

/** Values per region and key; cleared with MemoryStore.reset(). */
public final class ConfigCache {

    private static final Map<String, Map<String, Object>> REGIONS = new HashMap<>();

    static {
        MemoryStore.onReset(new Runnable() {
            @Override
            public void run() {
                synchronized (REGIONS) {
                    REGIONS.clear();
                }
            }
        });
    }

    /** The value under the key, or null. */
    public static <T> T get(final String region, final String key, final Class<T> type) {
        synchronized (REGIONS) {
            final Map<String, Object> r = REGIONS.get(region);
            return r == null ? null : type.cast(r.get(key));
        }
    }

    public static void put(final String region, final String key, final Object value) {
        synchronized (REGIONS) {
            Map<String, Object> r = REGIONS.get(region);
            if (r == null) {
                r = new HashMap<>();
                REGIONS.put(region, r);
            }
            r.put(key, value);
        }
    }

    public static void remove(final String region, final String key) {
        synchronized (REGIONS) {
            final Map<String, Object> r = REGIONS.get(region);
            if (r != null) {
                r.remove(key);
            }
        }
    }
}
