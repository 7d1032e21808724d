// Stand-in for the host platform's ORM query execution: filters, orders and flattens stored records.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;

public final class MemoryQuery {

    /** Loaded copies of the records matching every filter, ordered by orderBy ("a desc, b"). */
    public static List<DynamicObject> find(final String entity, final QFilter[] filters, final String orderBy) {
        final List<DynamicObject> found = new ArrayList<>();
        final List<Object[]> keys = new ArrayList<>();
        final String[][] order = parseOrder(orderBy);
        final DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (final DynamicObject obj : MemoryStore.readAll(entity)) {
            if (QFilter.matchAll(filters, obj, null)) {
                found.add(obj);
                keys.add(sortKey(obj, type, order, null));
            }
        }
        return sort(found, keys, order);
    }

    /** The top-level fields a selector names (with entry names for bare entry fields), plus id. */
    public static Set<String> selectedFields(final String entity, final String selectProps) {
        final Set<String> names = new HashSet<>();
        names.add("id");
        final DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (final String[] f : parseFields(selectProps)) {
            final String path = QFilter.normalize(type, f[0]);
            final int dot = path.indexOf('.');
            names.add(dot < 0 ? path : path.substring(0, dot));
        }
        return names;
    }

    /**
     * Flat rows keyed by the selected paths or their aliases; one row per entry row when entry
     * fields are selected (an empty entry gives one row with empty entry fields). References
     * read as their ids.
     */
    public static DynamicObjectCollection query(final String entity, final String selectFields, final QFilter[] filters,
            final String orderBy, final int top) {
        final DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        final List<String[]> fields = parseFields(selectFields);
        final String[][] order = parseOrder(orderBy);
        List<String> chain = new ArrayList<>();
        for (final String[] f : fields) {
            f[0] = QFilter.normalize(type, f[0]);
            final List<String> paths = QFilter.entryPaths(type, f[0]);
            if (paths.size() > chain.size()) {
                chain = paths;
            }
        }
        final DynamicObjectType rowType = new DynamicObjectType(entity);
        final List<DynamicObject> rows = new ArrayList<>();
        final List<Object[]> keys = new ArrayList<>();
        for (final DynamicObject obj : MemoryStore.readAll(entity)) {
            final List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            expand(obj, chain, 0, new HashMap<String, DynamicObject>(), contexts);
            for (final Map<String, DynamicObject> ctx : contexts) {
                if (!QFilter.matchAll(filters, obj, ctx)) {
                    continue;
                }
                final DynamicObject row = new DynamicObject(rowType);
                for (final String[] f : fields) {
                    final List<Object> vals = QFilter.values(obj, f[0], ctx);
                    Object v = vals.isEmpty() ? null : vals.get(0);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    } else if (v instanceof DynamicObjectCollection) {
                        v = null;
                    }
                    rowType.learn(f[1], v);
                    row.putValue(f[1], v);
                }
                rows.add(row);
                keys.add(sortKey(obj, type, order, ctx));
            }
        }
        final List<DynamicObject> sorted = sort(rows, keys, order);
        final DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (final DynamicObject row : sorted) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(row);
        }
        return result;
    }

    private static void expand(final DynamicObject obj, final List<String> chain, final int i,
            final Map<String, DynamicObject> ctx, final List<Map<String, DynamicObject>> out) {
        if (i == chain.size()) {
            out.add(new HashMap<>(ctx));
            return;
        }
        final String path = chain.get(i);
        final DynamicObject owner = i == 0 ? obj : ctx.get(chain.get(i - 1));
        final String name = path.substring(path.lastIndexOf('.') + 1);
        final DynamicObjectCollection coll = owner == null ? null : owner.getDynamicObjectCollection(name);
        if (coll == null || coll.isEmpty()) {
            ctx.put(path, null);
            expand(obj, chain, i + 1, ctx, out);
            return;
        }
        for (final DynamicObject row : coll) {
            ctx.put(path, row);
            expand(obj, chain, i + 1, ctx, out);
        }
    }

    /** Selector "a, b.c, entry.d x, e as f" as {path, key} pairs. */
    public static List<String[]> parseFields(final String selectFields) {
        final List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (final String part : selectFields.split(",")) {
            final String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            final String key = words.length == 1 ? words[0] : words[words.length - 1];
            fields.add(new String[] {words[0], key});
        }
        return fields;
    }

    private static String[][] parseOrder(final String orderBy) {
        final List<String[]> order = new ArrayList<>();
        if (orderBy != null) {
            for (final String part : orderBy.split(",")) {
                final String[] words = part.trim().split("\\s+");
                if (!words[0].isEmpty()) {
                    order.add(new String[] {words[0], words.length > 1 ? words[1].toLowerCase() : "asc"});
                }
            }
        }
        return order.toArray(new String[0][]);
    }

    private static Object[] sortKey(final DynamicObject obj, final DynamicObjectType type, final String[][] order,
            final Map<String, DynamicObject> ctx) {
        final Object[] key = new Object[order.length];
        for (int i = 0; i < order.length; i++) {
            final List<Object> vals = QFilter.values(obj, QFilter.normalize(type, order[i][0]), ctx);
            key[i] = vals.isEmpty() ? null : vals.get(0);
        }
        return key;
    }

    private static List<DynamicObject> sort(final List<DynamicObject> objs, final List<Object[]> keys,
            final String[][] order) {
        // Without an orderBy, rows come back in save order (entry rows in row order). SQL promises
        // no order, so callers should not depend on this.
        if (order.length == 0) {
            return objs;
        }
        final List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < objs.size(); i++) {
            idx.add(i);
        }
        // List.sort is stable, so rows with equal keys keep save order.
        idx.sort((a, b) -> {
            for (int i = 0; i < order.length; i++) {
                final int c = QFilter.compare(keys.get(a)[i], keys.get(b)[i]);
                if (c != 0) {
                    return "desc".equals(order[i][1]) ? -c : c;
                }
            }
            return 0;
        });
        final List<DynamicObject> sorted = new ArrayList<>();
        for (final Integer i : idx) {
            sorted.add(objs.get(i));
        }
        return sorted;
    }
}
