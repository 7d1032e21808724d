// Stand-in for the host platform's database: one in-memory store, entity name -> id -> saved copy.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Saved records keep references by id and are resolved on load (three levels deep); loads and
 * saves copy. Ids come from one long sequence. {@link #reset()} clears everything and runs the
 * reset actions other stand-ins registered with {@link #onReset(Runnable)}.
 */
public final class MemoryStore {

    private static final int DEPTH = 3;
    /**
     * All data lives in this process's static memory, shared by every caller and lost when the JVM
     * exits.
     */
    private static final Map<String, Map<Object, DynamicObject>> DATA = new HashMap<>();
    private static final List<Runnable> RESETS = new ArrayList<>();
    private static long seq = 100000L;

    /** A saved reference: entity and id. */
    private static final class Ref {
        private final String entity;
        private final Object id;

        Ref(final String entity, final Object id) {
            this.entity = entity;
            this.id = id;
        }
    }

    public static void reset() {
        final List<Runnable> actions;
        synchronized (MemoryStore.class) {
            DATA.clear();
            seq = 100000L;
            actions = new ArrayList<>(RESETS);
        }
        for (final Runnable r : actions) {
            r.run();
        }
    }

    public static synchronized void onReset(final Runnable action) {
        RESETS.add(action);
    }

    public static synchronized long nextId() {
        return ++seq;
    }

    /** Normalised primary key: numbers and numeric strings become Long. */
    public static Object key(final Object pk) {
        if (pk instanceof DynamicObject) {
            return key(((DynamicObject) pk).getPkValue());
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String) {
            final String s = ((String) pk).trim();
            if (s.matches("-?\\d{1,18}")) {
                return Long.valueOf(s);
            }
            return s;
        }
        return pk;
    }

    private static boolean isEmptyKey(final Object key) {
        return key == null || Long.valueOf(0L).equals(key) || "".equals(key);
    }

    private static Map<Object, DynamicObject> table(final String entity) {
        Map<Object, DynamicObject> t = DATA.get(entity);
        if (t == null) {
            t = new LinkedHashMap<>();
            DATA.put(entity, t);
        }
        return t;
    }

    /** A loaded copy of the record, or null. */
    public static synchronized DynamicObject read(final String entity, final Object pk) {
        final DynamicObject stored = table(entity).get(key(pk));
        return stored == null ? null : (DynamicObject) load(stored, DEPTH);
    }

    /** Loaded copies of every record of the entity, in save order. */
    public static synchronized List<DynamicObject> readAll(final String entity) {
        final List<DynamicObject> all = new ArrayList<>();
        for (final DynamicObject stored : table(entity).values()) {
            all.add((DynamicObject) load(stored, DEPTH));
        }
        return all;
    }

    public static synchronized boolean contains(final String entity, final Object pk) {
        return table(entity).containsKey(key(pk));
    }

    /** The referenced record for a raw id (a stub holding the id when it is not stored); null for an empty id. */
    public static synchronized DynamicObject reference(final String entity, final Object id) {
        if (id instanceof DynamicObject) {
            return (DynamicObject) id;
        }
        final Object k = key(id);
        if (isEmptyKey(k)) {
            return null;
        }
        return resolve(new Ref(entity, k), DEPTH);
    }

    /**
     * Saves the object: assigns ids to it and its entry rows when empty (and row seq 1, 2, ... when
     * unset), then merges its fields
     * (only the loaded and set ones for a partly loaded object, and of a loaded record only those changed
     * since it was loaded or last saved) into the stored record.
     */
    public static synchronized void write(final DynamicObject obj) {
        assignIds(obj);
        final String entity = obj.getDataEntityType().getName();
        final Object k = key(obj.getPkValue());
        final Map<Object, DynamicObject> t = table(entity);
        DynamicObject stored = t.get(k);
        final Map<String, Object> origin = stored == null ? null : obj.getDataEntityState().getOrigin();
        if (stored == null) {
            stored = new DynamicObject(obj.getDataEntityType());
            t.put(k, stored);
        }
        for (final String name : obj.getValueNames()) {
            if (obj.getSaveFields() == null || obj.getSaveFields().contains(name) || "id".equals(name)) {
                final Object value = store(obj.getValue(name));
                if (origin == null || !origin.containsKey(name) || !same(value, origin.get(name))) {
                    stored.putValue(name, value);
                }
            }
        }
        obj.getDataEntityState().setOrigin(valuesOf(stored));
    }

    private static Map<String, Object> valuesOf(final DynamicObject stored) {
        final Map<String, Object> values = new HashMap<>();
        for (final String name : stored.getValueNames()) {
            values.put(name, stored.getValue(name));
        }
        return values;
    }

    /** Whether two stored values are equal, entries and rows compared field by field. */
    private static boolean same(final Object a, final Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            final DynamicObject x = (DynamicObject) a;
            final DynamicObject y = (DynamicObject) b;
            if (!x.getValueNames().equals(y.getValueNames())) {
                return false;
            }
            for (final String name : x.getValueNames()) {
                if (!same(x.getValue(name), y.getValue(name))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof DynamicObjectCollection && b instanceof DynamicObjectCollection) {
            final List<DynamicObject> x = (DynamicObjectCollection) a;
            final List<DynamicObject> y = (DynamicObjectCollection) b;
            for (int i = 0; i < x.size() && x.size() == y.size(); i++) {
                if (!same(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return x.size() == y.size();
        }
        if (a instanceof Ref && b instanceof Ref) {
            return ((Ref) a).entity.equals(((Ref) b).entity) && ((Ref) a).id.equals(((Ref) b).id);
        }
        return a == null ? b == null : a.equals(b);
    }

    /** A copy of the whole store, for {@link #restore(Object)} (transaction rollback). */
    public static synchronized Object snapshot() {
        final Map<String, Map<Object, DynamicObject>> copy = new HashMap<>();
        for (final Map.Entry<String, Map<Object, DynamicObject>> t : DATA.entrySet()) {
            final Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (final Map.Entry<Object, DynamicObject> r : t.getValue().entrySet()) {
                rows.put(r.getKey(), (DynamicObject) dup(r.getValue()));
            }
            copy.put(t.getKey(), rows);
        }
        return copy;
    }

    /** Puts the store back as it was at the snapshot (the id sequence keeps counting). */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(final Object snapshot) {
        // This drops every write made since the snapshot, by any caller or thread, not only those
        // of one transaction as a database rollback would.
        DATA.clear();
        DATA.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    private static Object dup(final Object v) {
        if (v instanceof DynamicObject) {
            final DynamicObject src = (DynamicObject) v;
            final DynamicObject copy = new DynamicObject(src.getDataEntityType());
            for (final String name : src.getValueNames()) {
                copy.putValue(name, dup(src.getValue(name)));
            }
            return copy;
        }
        if (v instanceof DynamicObjectCollection) {
            final DynamicObjectCollection copy = new DynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), null);
            for (final DynamicObject row : (DynamicObjectCollection) v) {
                copy.add((DynamicObject) dup(row));
            }
            return copy;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    public static synchronized boolean remove(final String entity, final Object pk) {
        return table(entity).remove(key(pk)) != null;
    }

    private static void assignIds(final DynamicObject obj) {
        if (isEmptyKey(key(obj.getValue("id")))) {
            obj.putValue("id", nextId());
        }
        for (final String name : obj.getValueNames()) {
            final Object v = obj.getValue(name);
            if (v instanceof DynamicObjectCollection) {
                int seq = 0;
                for (final DynamicObject row : (DynamicObjectCollection) v) {
                    seq++;
                    if (row.getLong("seq") == 0L) {
                        row.putValue("seq", seq);
                    }
                    assignIds(row);
                }
            }
        }
    }

    private static boolean isReference(final Object v) {
        return v instanceof DynamicObject && ((DynamicObject) v).getDataEntityType() instanceof MainEntityType;
    }

    private static Object store(final Object v) {
        if (isReference(v)) {
            final Object k = key(((DynamicObject) v).getPkValue());
            return isEmptyKey(k) ? null : new Ref(((DynamicObject) v).getDataEntityType().getName(), k);
        }
        if (v instanceof DynamicObject) {
            final DynamicObject src = (DynamicObject) v;
            final DynamicObject copy = new DynamicObject(src.getDataEntityType());
            for (final String name : src.getValueNames()) {
                copy.putValue(name, store(src.getValue(name)));
            }
            return copy;
        }
        if (v instanceof DynamicObjectCollection) {
            final DynamicObjectCollection src = (DynamicObjectCollection) v;
            final DynamicObjectCollection copy = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            for (final DynamicObject row : src) {
                copy.add((DynamicObject) store(row));
            }
            return copy;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private static Object load(final Object v, final int depth) {
        if (v instanceof Ref) {
            return resolve((Ref) v, depth - 1);
        }
        if (v instanceof DynamicObject) {
            final DynamicObject src = (DynamicObject) v;
            final DynamicObject copy = new DynamicObject(src.getDataEntityType());
            for (final String name : src.getValueNames()) {
                final Object value = load(src.getValue(name), depth);
                if (value instanceof DynamicObjectCollection) {
                    ((DynamicObjectCollection) value).setParent(copy);
                    for (final DynamicObject row : (DynamicObjectCollection) value) {
                        row.setParent(copy);
                    }
                }
                copy.putValue(name, value);
            }
            copy.getDataEntityState().setOrigin(valuesOf(src));
            return copy;
        }
        if (v instanceof DynamicObjectCollection) {
            final DynamicObjectCollection src = (DynamicObjectCollection) v;
            final DynamicObjectCollection copy = new DynamicObjectCollection(src.getDynamicObjectType(), null);
            for (final DynamicObject row : src) {
                copy.add((DynamicObject) load(row, depth));
            }
            return copy;
        }
        return v instanceof Date ? new Date(((Date) v).getTime()) : v;
    }

    private static DynamicObject resolve(final Ref ref, final int depth) {
        final DynamicObject stored = table(ref.entity).get(ref.id);
        if (stored != null && depth > 0) {
            return (DynamicObject) load(stored, depth);
        }
        final DynamicObject stub = new DynamicObject(EntityMetadataCache.getDataEntityType(ref.entity));
        stub.putValue("id", ref.id);
        if (stored != null) {
            for (final String name : new String[] {"number", "name"}) {
                if (stored.hasValue(name) && !(stored.getValue(name) instanceof Ref)) {
                    stub.putValue(name, stored.getValue(name));
                }
            }
        }
        return stub;
    }
}
