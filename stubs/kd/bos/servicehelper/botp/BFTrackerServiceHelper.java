// Stand-in for the host platform's bill-flow tracker: source/target links recorded by pushes.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.MemoryQuery;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Links are {@code bos_bflink} records (sentity, sbillid, sentryid, tentity, tbillid, tentryid) in
 * the store; a link whose target bill no longer exists is ignored.
 */
public class BFTrackerServiceHelper {

    private static final String LINK = "bos_bflink";

    /** Records that a target bill row was made from a source bill row (entry ids may be 0). */
    public static void addLink(final String srcEntity, final Long srcBillId, final Long srcEntryId,
            final String tgtEntity, final Long tgtBillId, final Long tgtEntryId) {
        final DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK);
        link.set("sentity", srcEntity);
        link.set("sbillid", srcBillId);
        link.set("sentryid", srcEntryId == null ? 0L : srcEntryId);
        link.set("tentity", tgtEntity);
        link.set("tbillid", tgtBillId);
        link.set("tentryid", tgtEntryId == null ? 0L : tgtEntryId);
        SaveServiceHelper.save(new DynamicObject[] {link});
    }

    private static List<DynamicObject> links() {
        final List<DynamicObject> live = new ArrayList<>();
        for (final DynamicObject link : MemoryQuery.find(LINK, null, null)) {
            if (MemoryStore.contains(link.getString("tentity"), link.getLong("tbillid"))) {
                live.add(link);
            }
        }
        return live;
    }

    /** Every upstream bill of the bills (the whole chain), by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(final String entityNumber, final Long[] billIds) {
        return walk(entityNumber, billIds, "t", "s");
    }

    /** Every downstream bill of the bills (the whole chain), by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(final String entityNumber, final Long[] billIds) {
        return walk(entityNumber, billIds, "s", "t");
    }

    private static Map<String, HashSet<Long>> walk(final String entity, final Long[] billIds, final String from,
            final String to) {
        final Map<String, HashSet<Long>> found = new HashMap<>();
        final List<DynamicObject> links = links();
        final List<Object[]> todo = new ArrayList<>();
        for (final Long id : billIds) {
            todo.add(new Object[] {entity, id});
        }
        while (!todo.isEmpty()) {
            final Object[] cur = todo.remove(0);
            for (final DynamicObject link : links) {
                if (link.getString(from + "entity").equals(cur[0]) && link.getLong(from + "billid") == (Long) cur[1]) {
                    final String e = link.getString(to + "entity");
                    final Long id = link.getLong(to + "billid");
                    if (found.computeIfAbsent(e, k -> new HashSet<>()).add(id)) {
                        todo.add(new Object[] {e, id});
                    }
                }
            }
        }
        return found;
    }

    /** Links of the entry rows up the whole chain (each target row with its source row). */
    public static List<BFRow> loadSourceRowIds(final String entityNumber, final String entryKey, final Long[] entryIds) {
        final List<BFRow> rows = new ArrayList<>();
        final List<DynamicObject> links = links();
        final List<Object[]> todo = new ArrayList<>();
        for (final Long id : entryIds) {
            todo.add(new Object[] {entityNumber, id});
        }
        final HashSet<List<Object>> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            final Object[] cur = todo.remove(0);
            if (!seen.add(Arrays.asList(cur))) {
                continue;
            }
            for (final DynamicObject link : links) {
                if (link.getString("tentity").equals(cur[0]) && link.getLong("tentryid") == (Long) cur[1]) {
                    rows.add(new BFRow(new BFRowId(link.getString("tentity"), link.getLong("tbillid"), link.getLong("tentryid")),
                            new BFRowId(link.getString("sentity"), link.getLong("sbillid"), link.getLong("sentryid"))));
                    todo.add(new Object[] {link.getString("sentity"), link.getLong("sentryid")});
                }
            }
        }
        return rows;
    }
}
