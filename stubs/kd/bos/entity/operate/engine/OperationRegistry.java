// Stand-in for the host platform's operation configuration: reads operation-registry.properties.
package kd.bos.entity.operate.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.orm.MemoryStore;

/**
 * One line per operation: {@code <entity>.<opKey> = <opType> | <plug-in classes> | <validator classes>},
 * class lists comma-separated, in the order the host runs them.
 */
public final class OperationRegistry {

    public static final String RESOURCE = "operation-registry.properties";
    public static final List<String> TYPES = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit",
            "delete", "enable", "disable", "donothing");

    private static Map<String, Entry> entries;

    static {
        MemoryStore.onReset(new Runnable() {
            public void run() {
                clear();
            }
        });
    }

    /** One registered operation. */
    public static final class Entry {
        public final String opType;
        public final List<String> plugIns;
        public final List<String> validators;

        Entry(final String opType, final List<String> plugIns, final List<String> validators) {
            this.opType = opType;
            this.plugIns = plugIns;
            this.validators = validators;
        }
    }

    static synchronized void clear() {
        entries = null;
    }

    /** The entry of entity+opKey; an unregistered opKey that names an operation type runs that type alone; else null. */
    public static synchronized Entry get(final String entity, final String opKey) {
        if (entries == null) {
            entries = load();
        }
        final Entry entry = entries.get(entity + "." + opKey);
        if (entry == null && TYPES.contains(opKey)) {
            return new Entry(opKey, new ArrayList<String>(), new ArrayList<String>());
        }
        return entry;
    }

    private static Map<String, Entry> load() {
        final Properties props = new Properties();
        try (InputStream in = OperationRegistry.class.getClassLoader().getResourceAsStream(RESOURCE)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException ex) {
            throw new IllegalStateException("cannot read " + RESOURCE, ex);
        }
        final Map<String, Entry> map = new HashMap<>();
        for (final String key : props.stringPropertyNames()) {
            final String[] parts = (props.getProperty(key) + "||").split("\\|", -1);
            final String type = parts[0].trim();
            if (!TYPES.contains(type)) {
                throw new IllegalStateException(RESOURCE + ": unknown operation type '" + type + "' for " + key);
            }
            map.put(key.trim(), new Entry(type, names(parts[1]), names(parts[2])));
        }
        return map;
    }

    private static List<String> names(final String part) {
        final List<String> names = new ArrayList<>();
        for (final String name : part.split(",")) {
            if (!name.trim().isEmpty()) {
                names.add(name.trim());
            }
        }
        return names;
    }
}
