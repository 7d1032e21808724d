// Replacement for the shared AR/AP library's bill conversion (push) and bill-flow helper.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

/**
 * A push makes one unsaved target bill per source bill: the source's header and row fields of the
 * same name are copied (not its identity, status, link and already-used amounts, nor its bill type
 * when the entities differ), the source links are set (sourcebilltype, sourcebillid, sourcebillno;
 * on rows the link fields of the target's row kind, see LINKS) and every bill and row link is
 * recorded with BFTrackerServiceHelper (the target gets its id at once; a link counts once the
 * target is saved). A write-off rule makes a red bill: iswrittenoff set and amounts and quantities
 * negated. Custom parameters set the target header field of the same name (baddebtbizdate: bizdate).
 */
public final class BOTPHelper {

    /** Rules that make a write-off (red) bill of the source. */
    private static final Set<String> WRITE_OFF_RULES = new HashSet<>(Arrays.asList("516550166468103168"));
    /** target entity, source rows, target rows, bill link field, row link field, copied fields (target=source). */
    private static final String[][] LINKS = {
        {"ar_finarbill", "entry", "entry", "e_srcid", "e_srcentryid", ""},
        {"ar_finarbill", "planentity", "planentity", "p_sourcebillid", "p_sourcebillentryid", ""},
        {"ar_baddebtlossbill", "entry", "entry", "e_srcbillid", "e_srcentryid", ""},
        {"ar_baddebtlossbill", "planentity", "planentry", "p_srcbillid", "p_srcplanentryid", "p_unlockamt=unplanlockamt"},
        {"ap_finapbill", "detailentry", "detailentry", "e_sourcebillid", "e_sourcebillentryid", ""},
        {"ap_finapbill", "entry", "detailentry", "e_sourcebillid", "e_sourcebillentryid", ""},
        {"ar_revcfmbill", "entry", "entry", "e_sourcebillid", "e_sourcebillentryid", ""},
    };
    private static final Set<String> NOT_COPIED = new HashSet<>(Arrays.asList("id", "billno", "billstatus", "auditor",
            "auditdate", "creator", "createtime", "modifier", "modifytime", "sourcebillid", "sourcebilltype",
            "sourcebillno", "settlestatus", "verifystatus", "invoicestatus", "iswrittenoff", "hadwrittenoff",
            "isvoucher", "settleamount", "settlelocalamt"));
    /** Amounts already used on the source (locked, settled, verified, ...) start at 0 on a new bill. */
    private static final String USED = "^(e_|p_|plan)?(locked|settled|verified|invoiced|confirmed|woff|relateinv).*";

    /** Pushes one source bill (unsaved targets); throws errMsg when it is not a stored bill. */
    public static DynamicObject[] push(final String srcEntity, final String tgtEntity, final String ruleId,
            final DynamicObject src, final String errMsg) {
        if (src == null || src.getLong("id") == 0L) {
            throw new KDBizException(errMsg);
        }
        return new DynamicObject[] {convert(src, srcEntity, tgtEntity, ruleId, Collections.<String, String>emptyMap())};
    }

    /**
     * Pushes the stored source bills (each once): "trgBills" holds the unsaved targets, "convertResult" a failed
     * ConvertOperationResult (a source not found) or null.
     */
    public static Map<String, Object> push4Result(final String srcEntity, final String tgtEntity, final String ruleId,
            final List<Long> srcIds, final Map<String, String> params) {
        final Map<String, Object> result = new HashMap<>();
        final List<DynamicObject> targets = new ArrayList<>();
        ConvertOperationResult failure = null;
        for (final Long srcId : new LinkedHashSet<>(srcIds)) {
            final DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
            if (src == null) {
                failure = new ConvertOperationResult();
                failure.setSuccess(false);
                failure.setMessage(srcEntity + " " + srcId + " not found");
                break;
            }
            targets.add(convert(src, srcEntity, tgtEntity, ruleId, params == null ? new HashMap<String, String>() : params));
        }
        result.put("convertResult", failure);
        result.put("trgBills", failure == null ? targets : new ArrayList<DynamicObject>());
        return result;
    }

    private static DynamicObject convert(final DynamicObject src, final String srcEntity, final String tgtEntity,
            final String ruleId, final Map<String, String> params) {
        final boolean writeOff = WRITE_OFF_RULES.contains(ruleId);
        final DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(tgtEntity);
        final long srcId = src.getLong("id");
        final long tgtId = MemoryStore.nextId();
        tgt.set("id", tgtId);
        for (final String name : src.getValueNames()) {
            final Object value = src.getValue(name);
            if (value instanceof DynamicObjectCollection) {
                copyRows(src, (DynamicObjectCollection) value, name, tgt, srcEntity, tgtEntity, writeOff);
            } else if (!NOT_COPIED.contains(name) && !name.matches(USED)
                    && !("billtype".equals(name) && !srcEntity.equals(tgtEntity))) {
                tgt.set(name, writeOff ? negate(name, value) : value);
            }
        }
        tgt.set("billstatus", "A");
        tgt.set("sourcebilltype", srcEntity);
        tgt.set("sourcebillid", srcId);
        tgt.set("sourcebillno", src.getString("billno"));
        if (writeOff) {
            tgt.set("iswrittenoff", Boolean.TRUE);
        }
        for (final Map.Entry<String, String> p : params.entrySet()) {
            if ("baddebtbizdate".equals(p.getKey())) {
                try {
                    tgt.set("bizdate", p.getValue().matches("\\d{4}-\\d{2}-\\d{2}.*")
                            ? new SimpleDateFormat("yyyy-MM-dd").parse(p.getValue())
                            : new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(p.getValue()));
                } catch (final ParseException e) {
                    throw new KDBizException("baddebtbizdate: " + p.getValue());
                }
            } else {
                tgt.set(p.getKey(), p.getValue());
            }
        }
        BFTrackerServiceHelper.addLink(srcEntity, srcId, 0L, tgtEntity, tgtId, 0L);
        return tgt;
    }

    private static void copyRows(final DynamicObject src, final DynamicObjectCollection rows, final String srcKey,
            final DynamicObject tgt, final String srcEntity, final String tgtEntity, final boolean writeOff) {
        String[] link = {tgtEntity, srcKey, srcKey, "entry".equals(srcKey) ? "e_srcbillid" : "",
            "entry".equals(srcKey) ? "e_srcentryid" : "", ""};
        for (final String[] l : LINKS) {
            if (l[0].equals(tgtEntity) && l[1].equals(srcKey)) {
                link = l;
            }
        }
        final DynamicObjectCollection tgtRows = tgt.getDynamicObjectCollection(link[2]);
        for (final DynamicObject row : rows) {
            final DynamicObject tRow = tgtRows.addNew();
            for (final String name : row.getValueNames()) {
                final Object value = row.getValue(name);
                if (!"id".equals(name) && !name.matches(USED) && !(value instanceof DynamicObjectCollection)) {
                    tRow.set(name, writeOff ? negate(name, value) : value);
                }
            }
            for (final String copy : link[5].isEmpty() ? new String[0] : link[5].split(";")) {
                final String[] f = copy.split("=");
                tRow.set(f[0], row.get(f[1]));
            }
            final long rowId = MemoryStore.nextId();
            tRow.set("id", rowId);
            if (!link[3].isEmpty()) {
                tRow.set(link[3], src.getLong("id"));
            }
            if (!link[4].isEmpty()) {
                tRow.set(link[4], row.getLong("id"));
            }
            BFTrackerServiceHelper.addLink(srcEntity, src.getLong("id"), row.getLong("id"), tgtEntity,
                    tgt.getLong("id"), rowId);
        }
    }

    /** Amounts and quantities change sign; rates, prices and coefficients do not. */
    private static Object negate(final String name, final Object value) {
        return value instanceof BigDecimal && !name.matches(".*(rate|unitprice|coefficient|precision).*")
                ? ((BigDecimal) value).negate() : value;
    }

    /** Every downstream bill (whole chain) of one bill, by target entity. */
    public static Map<String, HashSet<Long>> findTargetBills(final String entity, final Long id) {
        return findTargetBills(entity, new Long[] {id});
    }

    /** Every downstream bill (whole chain) of the bills, by target entity; a missing entity has no key. */
    public static Map<String, HashSet<Long>> findTargetBills(final String entity, final Long[] ids) {
        return BFTrackerServiceHelper.findTargetBills(entity, ids);
    }

    /** The direct downstream bills of each bill that has any: bill id, target entity, target ids. */
    public static Map<Long, Map<String, Set<Long>>> findDirtTargetBillMap(final String entity, final Long[] ids) {
        final Map<Long, Map<String, Set<Long>>> result = new LinkedHashMap<>();
        for (final DynamicObject link : directLinks("s", entity, Arrays.asList(ids))) {
            result.computeIfAbsent(link.getLong("sbillid"), k -> new HashMap<>())
                    .computeIfAbsent(link.getString("tentity"), k -> new HashSet<>()).add(link.getLong("tbillid"));
        }
        return result;
    }

    /** Whether the bill has any downstream bill. */
    public static boolean isPush(final String entity, final long id) {
        return !directLinks("s", entity, Collections.singletonList(id)).isEmpty();
    }

    /** The direct upstream bills of srcEntity of each target bill that has any. */
    public static Map<Long, Set<Long>> findDirectSourceBillMap(final String tgtEntity, final String srcEntity,
            final Set<Long> ids) {
        final Map<Long, Set<Long>> result = new LinkedHashMap<>();
        for (final DynamicObject link : directLinks("t", tgtEntity, ids)) {
            if (srcEntity.equals(link.getString("sentity"))) {
                result.computeIfAbsent(link.getLong("tbillid"), k -> new HashSet<>()).add(link.getLong("sbillid"));
            }
        }
        return result;
    }

    /**
     * The nearest upstream bills of upEntity of each bill that has any, walking up through bills
     * of other entities: by the row links of the given rows, or (no rows given) by the bill links.
     */
    public static Map<Long, List<Long>> loadNearUpBillIds(final String entity, final String entryKey,
            final Long[] billIds, final Long[] entryIds, final String upEntity) {
        final Map<Long, List<Long>> result = new LinkedHashMap<>();
        if (entryIds != null && entryIds.length > 0) {
            final List<BFRow> links = BFTrackerServiceHelper.loadSourceRowIds(entity, entryKey, entryIds);
            final Set<Long> bills = new HashSet<>(Arrays.asList(billIds));
            final Set<Long> entries = new HashSet<>(Arrays.asList(entryIds));
            final Map<Long, Set<Long>> found = new LinkedHashMap<>();
            for (final BFRow start : links) {
                if (!entity.equals(start.getId().getEntityNumber()) || !bills.contains(start.getId().getBillId())
                        || !entries.contains(start.getId().getEntryId())) {
                    continue;
                }
                final Set<Long> ups = found.computeIfAbsent(start.getId().getBillId(), k -> new LinkedHashSet<>());
                final Set<List<Object>> seen = new HashSet<>();
                final List<BFRowId> todo = new ArrayList<>();
                todo.add(start.getSId());
                while (!todo.isEmpty()) {
                    final BFRowId cur = todo.remove(0);
                    if (upEntity.equals(cur.getEntityNumber())) {
                        ups.add(cur.getBillId());
                    } else if (cur.getEntryId() != 0L && seen.add(Arrays.<Object>asList(cur.getEntityNumber(), cur.getEntryId()))) {
                        for (final BFRow link : links) {
                            if (link.getId().getEntityNumber().equals(cur.getEntityNumber())
                                    && link.getId().getEntryId().equals(cur.getEntryId())) {
                                todo.add(link.getSId());
                            }
                        }
                    }
                }
            }
            for (final Map.Entry<Long, Set<Long>> e : found.entrySet()) {
                if (!e.getValue().isEmpty()) {
                    result.put(e.getKey(), new ArrayList<>(e.getValue()));
                }
            }
            return result;
        }
        for (final Long billId : billIds) {
            final Set<Long> found = new LinkedHashSet<>();
            final Set<List<Object>> seen = new HashSet<>();
            final List<Object[]> todo = new ArrayList<>();
            todo.add(new Object[] {entity, billId});
            while (!todo.isEmpty()) {
                final Object[] cur = todo.remove(0);
                if (!seen.add(Arrays.asList(cur))) {
                    continue;
                }
                for (final DynamicObject link : directLinks("t", (String) cur[0], Collections.singletonList((Long) cur[1]))) {
                    if (upEntity.equals(link.getString("sentity"))) {
                        found.add(link.getLong("sbillid"));
                    } else {
                        todo.add(new Object[] {link.getString("sentity"), link.getLong("sbillid")});
                    }
                }
            }
            if (!found.isEmpty()) {
                result.put(billId, new ArrayList<>(found));
            }
        }
        return result;
    }

    /** Live links (target stored) whose s- or t-side bill is one of the ids of the entity. */
    private static List<DynamicObject> directLinks(final String side, final String entity, final Collection<Long> ids) {
        final List<DynamicObject> live = new ArrayList<>();
        if (ids.isEmpty()) {
            return live;
        }
        for (final DynamicObject link : QueryServiceHelper.query("bos_bflink",
                "sentity,sbillid,sentryid,tentity,tbillid,tentryid", new QFilter[] {
                    new QFilter(side + "entity", "=", entity), new QFilter(side + "billid", "in", ids)})) {
            if (MemoryStore.contains(link.getString("tentity"), link.getLong("tbillid"))) {
                live.add(link);
            }
        }
        return live;
    }
}
