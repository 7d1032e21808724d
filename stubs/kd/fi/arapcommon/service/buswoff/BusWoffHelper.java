// Replacement for the shared AR/AP library's write-off of estimated receivables by finance bills.
package kd.fi.arapcommon.service.buswoff;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.vo.ErrorInfo;

/**
 * An audited finance bill writes off the business (estimated) bill rows it came from: directly
 * (sourcebilltype = the business bill, rows e_srcid / e_srcentryid) or through the same source row
 * (both pushed from one upstream row). Each write-off is kept as a red business bill
 * (srcfinbillid = finance bill, sourcebillid = business bill, wofftype = route; rows e_srcbillid /
 * e_srcentryid = business row, negative e_quantity / e_recamount / e_reclocalamt) whose rows move the
 * business rows' e_unwoffqty / e_unwoffamt / e_unwofflocamt and the header unwoffamt / unwofflocamt.
 * hadwrittenoff = true on a red bill: undone by a write-off (reversal) bill of its finance bill.
 */
public final class BusWoffHelper {

    public static final String BOTP = "botp";
    public static final String SAMESOURCE = "samesource";
    public static final String GROUP = "group";
    public static final String COREBILL = "corebill";
    public static final String PREPAID = "prepaid";

    /** One finance row written off against one business row. */
    public static final class WoffLine {
        final DynamicObject fin;
        final DynamicObject finRow;
        public final long busId;
        final long busEntryId;
        final String type;

        WoffLine(final DynamicObject fin, final DynamicObject finRow, final long busId, final long busEntryId, final String type) {
            this.fin = fin;
            this.finRow = finRow;
            this.busId = busId;
            this.busEntryId = busEntryId;
            this.type = type;
        }
    }

    /** The newer write-off service is used when StdConfig woffServiceV2 is "true". */
    public static Boolean woffServiceV2() {
        return Boolean.valueOf("true".equals(StdConfig.get("woffServiceV2")));
    }

    public static void doBusWoffFromFinAr(final DynamicObject[] finBills) {
        genWoffBills(true, matchWoff(true, finBills));
    }

    /** A finance bill is reversed: the write-offs of its source finance bill give the business rows back. */
    public static void finWriteOffWriteBackBusForSave(final boolean isAr, final List<DynamicObject> writeOffBills) {
        final List<DynamicObject> woffs = loadWoffBills(isAr, srcFinIds(writeOffBills), null, Boolean.FALSE);
        move(isAr, woffs, -1, true);
        markWrittenOff(woffs, true);
    }

    /** The reversal is un-audited: the write-offs of its source finance bill occupy the business rows again. */
    public static void finWriteOffWriteBackBusForUnAudit(final boolean isAr, final DynamicObject[] bills) {
        final List<DynamicObject> woffs = loadWoffBills(isAr, srcFinIds(Arrays.asList(bills)), null, Boolean.TRUE);
        final Set<String> shortBills = move(isAr, woffs, 1, true);
        if (!shortBills.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂估应收单“%s”的未冲回数量与金额不足。",
                "BusWoffHelper_1", "fi-arapcommon"), String.join(",", shortBills)));
        }
        markWrittenOff(woffs, false);
    }

    static String busEntity(final boolean isAr) {
        return isAr ? "ar_busbill" : "ap_busbill";
    }

    private static Set<Long> srcFinIds(final Collection<DynamicObject> bills) {
        final Set<Long> ids = new LinkedHashSet<>();
        for (final DynamicObject bill : bills) {
            if (bill.getBoolean("iswrittenoff") && bill.getLong("sourcebillid") != 0L) {
                ids.add(bill.getLong("sourcebillid"));
            }
        }
        return ids;
    }

    private static void markWrittenOff(final List<DynamicObject> woffs, final boolean flag) {
        for (final DynamicObject woff : woffs) {
            woff.set("hadwrittenoff", flag);
        }
        SaveServiceHelper.save(woffs.toArray(new DynamicObject[0]));
    }

    /** The business rows each finance row writes off, in order. */
    public static List<WoffLine> matchWoff(final boolean isAr, final DynamicObject[] finBills) {
        final String busEntity = busEntity(isAr);
        final List<WoffLine> lines = new ArrayList<>();
        for (final DynamicObject fin : finBills) {
            final String srcType = fin.getString("sourcebilltype");
            if (fin.getBoolean("iswrittenoff") || fin.getBoolean("ispremium") || srcType.isEmpty()) {
                continue;
            }
            for (final DynamicObject row : fin.getDynamicObjectCollection("entry")) {
                final long srcEntryId = row.getLong("e_srcentryid");
                if (srcEntryId == 0L) {
                    continue;
                }
                if (busEntity.equals(srcType)) {
                    final long srcId = row.getLong("e_srcid");
                    lines.add(new WoffLine(fin, row, srcId != 0L ? srcId : fin.getLong("sourcebillid"), srcEntryId, BOTP));
                    continue;
                }
                final QFilter[] filters = {new QFilter("sourcebilltype", "=", srcType), new QFilter("billstatus", "=", "C"),
                    new QFilter("entry.e_srcentryid", "=", srcEntryId)};
                for (final DynamicObject bus : QueryServiceHelper.query(busEntity,
                        "id,srcfinbillid,entry.id eid,entry.e_srcentryid sid", filters, "id")) {
                    if (bus.getLong("srcfinbillid") == 0L && bus.getLong("sid") == srcEntryId) {
                        lines.add(new WoffLine(fin, row, bus.getLong("id"), bus.getLong("eid"), SAMESOURCE));
                    }
                }
            }
        }
        return lines;
    }

    /** Writes the finance rows off against their business rows and saves one red business bill per pair. */
    public static void genWoffBills(final boolean isAr, final List<WoffLine> lines) {
        if (lines.isEmpty()) {
            return;
        }
        final Set<Long> busIds = new LinkedHashSet<>();
        for (final WoffLine line : lines) {
            busIds.add(line.busId);
        }
        final Map<Long, DynamicObject> buses = loadBuses(isAr, busIds);
        final Map<String, DynamicObject> woffBills = new LinkedHashMap<>();
        final Map<DynamicObject, BigDecimal[]> left = new IdentityHashMap<>();
        for (final WoffLine line : lines) {
            final DynamicObject bus = buses.get(line.busId);
            final DynamicObject busRow = bus == null ? null : row(bus, line.busEntryId);
            if (busRow == null) {
                continue;
            }
            BigDecimal[] rest = left.get(line.finRow);
            if (rest == null) {
                rest = new BigDecimal[] {line.finRow.getBigDecimal("e_quantity"), line.finRow.getBigDecimal("e_recamount")};
                left.put(line.finRow, rest);
            }
            final BigDecimal unQty = busRow.getBigDecimal("e_unwoffqty");
            final BigDecimal unAmt = busRow.getBigDecimal("e_unwoffamt");
            final BigDecimal unLoc = busRow.getBigDecimal("e_unwofflocamt");
            BigDecimal qty = BigDecimal.ZERO;
            final BigDecimal amt;
            if (unQty.signum() != 0 || rest[0].signum() != 0) {
                qty = absMin(rest[0], unQty);
                amt = qty.signum() == 0 ? BigDecimal.ZERO : qty.compareTo(unQty) == 0 ? unAmt
                    : unAmt.multiply(qty).divide(unQty, 2, RoundingMode.HALF_UP);
            } else {
                amt = absMin(rest[1], unAmt);
            }
            if (qty.signum() == 0 && amt.signum() == 0) {
                continue;
            }
            rest[0] = rest[0].subtract(qty);
            rest[1] = rest[1].subtract(amt);
            final BigDecimal loc = amt.compareTo(unAmt) == 0 || unAmt.signum() == 0 ? unLoc
                : unLoc.multiply(amt).divide(unAmt, 2, RoundingMode.HALF_UP);
            final String key = line.fin.getPkValue() + "_" + line.busId;
            DynamicObject woff = woffBills.get(key);
            if (woff == null) {
                woff = newWoffBill(isAr, bus, line);
                woffBills.put(key, woff);
            }
            final DynamicObject woffRow = woff.getDynamicObjectCollection("entry").addNew();
            copy(busRow, woffRow, "e_material", "e_measureunit", "e_expenseitem", "e_unitprice", "e_taxrate");
            woffRow.set("e_srcbillid", line.busId);
            woffRow.set("e_srcentryid", line.busEntryId);
            woffRow.set("e_finentryid", line.finRow.getPkValue());
            woffRow.set("e_quantity", qty.negate());
            woffRow.set("e_recamount", amt.negate());
            woffRow.set("e_reclocalamt", loc.negate());
            woff.set("recamount", woff.getBigDecimal("recamount").subtract(amt));
            woff.set("reclocalamt", woff.getBigDecimal("reclocalamt").subtract(loc));
            apply(busRow, woffRow, 1);
        }
        for (final DynamicObject bus : buses.values()) {
            sumHeader(bus);
        }
        SaveServiceHelper.save(buses.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(woffBills.values().toArray(new DynamicObject[0]));
    }

    private static DynamicObject newWoffBill(final boolean isAr, final DynamicObject bus, final WoffLine line) {
        final DynamicObject woff = BusinessDataServiceHelper.newDynamicObject(busEntity(isAr));
        copy(bus, woff, "org", "billtype", "asstacttype", "asstact", "currency", "basecurrency", "exchangerate", "quotation",
            "isincludetax");
        woff.set("billno", bus.getString("billno") + "-" + line.fin.getString("billno"));
        woff.set("bizdate", line.fin.getDate("bizdate"));
        woff.set("bookdate", line.fin.getDate("bookdate"));
        woff.set("billstatus", "C");
        woff.set("sourcebilltype", busEntity(isAr));
        woff.set("sourcebillid", line.busId);
        woff.set("srcfinbillid", line.fin.getPkValue());
        woff.set("wofftype", line.type);
        return woff;
    }

    /** Deletes the red bills of these finance bills (of one route when type is set) and gives their rows back. */
    public static Set<Long> unWoff(final boolean isAr, final Collection<Long> finIds, final String type,
        final Collection<Long> busIds, final List<ErrorInfo> errors) {
        final Map<Long, List<DynamicObject>> byFin = new LinkedHashMap<>();
        for (final DynamicObject woff : loadWoffBills(isAr, finIds, type, null)) {
            if (busIds == null || busIds.contains(woff.getLong("sourcebillid"))) {
                byFin.computeIfAbsent(woff.getLong("srcfinbillid"), k -> new ArrayList<>()).add(woff);
            }
        }
        final List<DynamicObject> done = new ArrayList<>();
        for (final Map.Entry<Long, List<DynamicObject>> fin : byFin.entrySet()) {
            String vouchered = null;
            for (final DynamicObject woff : fin.getValue()) {
                if (woff.getBoolean("isvoucher")) {
                    vouchered = woff.getString("billno");
                }
            }
            if (vouchered == null) {
                done.addAll(fin.getValue());
                continue;
            }
            final String msg = String.format(ResManager.loadKDString("暂估应收冲回单%s已生成凭证，不能删除。",
                "BusWoffHelper_0", "fi-arapcommon"), vouchered);
            if (errors == null) {
                throw new KDBizException(msg);
            }
            errors.add(new ErrorInfo(fin.getKey(), msg));
        }
        final List<DynamicObject> open = new ArrayList<>();
        final List<Object> pks = new ArrayList<>();
        for (final DynamicObject woff : done) {
            pks.add(woff.getPkValue());
            if (!woff.getBoolean("hadwrittenoff")) {
                open.add(woff);
            }
        }
        move(isAr, open, -1, true);
        if (!pks.isEmpty()) {
            DeleteServiceHelper.delete(busEntity(isAr), new QFilter[] {new QFilter("id", "in", pks)});
        }
        final Set<Long> result = new LinkedHashSet<>();
        for (final DynamicObject woff : done) {
            result.add(woff.getLong("srcfinbillid"));
        }
        return result;
    }

    /** Red write-off bills of these finance bills; type and hadWrittenOff narrow them when not null. */
    public static List<DynamicObject> loadWoffBills(final boolean isAr, final Collection<Long> finIds, final String type,
        final Boolean hadWrittenOff) {
        final List<DynamicObject> result = new ArrayList<>();
        if (finIds == null || finIds.isEmpty()) {
            return result;
        }
        for (final DynamicObject woff : BusinessDataServiceHelper.load(busEntity(isAr),
                "id,billno,srcfinbillid,sourcebillid,wofftype,hadwrittenoff,isvoucher,entry.e_srcentryid,entry.e_quantity,"
                    + "entry.e_recamount,entry.e_reclocalamt", new QFilter[] {new QFilter("srcfinbillid", "in", finIds)}, "id")) {
            if ((type == null || type.equals(woff.getString("wofftype")))
                && (hadWrittenOff == null || hadWrittenOff.booleanValue() == woff.getBoolean("hadwrittenoff"))) {
                result.add(woff);
            }
        }
        return result;
    }

    /**
     * Moves the business rows by the red rows (sign 1 occupies, -1 gives back) and returns the numbers of the
     * business bills whose unwritten-off quantity or amount would pass zero; saves only when save is set and
     * none would.
     */
    public static Set<String> move(final boolean isAr, final List<DynamicObject> woffs, final int sign, final boolean save) {
        final Set<String> shortBills = new LinkedHashSet<>();
        if (woffs.isEmpty()) {
            return shortBills;
        }
        final Set<Long> busIds = new LinkedHashSet<>();
        for (final DynamicObject woff : woffs) {
            busIds.add(woff.getLong("sourcebillid"));
        }
        final Map<Long, DynamicObject> buses = loadBuses(isAr, busIds);
        for (final DynamicObject woff : woffs) {
            final DynamicObject bus = buses.get(woff.getLong("sourcebillid"));
            if (bus == null) {
                continue;
            }
            for (final DynamicObject woffRow : woff.getDynamicObjectCollection("entry")) {
                final DynamicObject busRow = row(bus, woffRow.getLong("e_srcentryid"));
                if (busRow != null) {
                    apply(busRow, woffRow, sign);
                    if (busRow.getBigDecimal("e_unwoffqty").signum() * busRow.getBigDecimal("e_quantity").signum() < 0
                        || busRow.getBigDecimal("e_unwoffamt").signum() * busRow.getBigDecimal("e_recamount").signum() < 0) {
                        shortBills.add(bus.getString("billno"));
                    }
                }
            }
            sumHeader(bus);
        }
        if (save && shortBills.isEmpty()) {
            SaveServiceHelper.save(buses.values().toArray(new DynamicObject[0]));
        }
        return shortBills;
    }

    private static Map<Long, DynamicObject> loadBuses(final boolean isAr, final Collection<Long> busIds) {
        final Map<Long, DynamicObject> buses = new HashMap<>();
        for (final DynamicObject bus : BusinessDataServiceHelper.load(busEntity(isAr),
                "id,billno,unwoffamt,unwofflocamt,entry.e_quantity,entry.e_recamount,entry.e_unwoffqty,entry.e_unwoffamt,"
                    + "entry.e_unwofflocamt", new QFilter[] {new QFilter("id", "in", busIds)})) {
            buses.put(bus.getLong("id"), bus);
        }
        return buses;
    }

    private static DynamicObject row(final DynamicObject bill, final long entryId) {
        for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            if (row.getLong("id") == entryId) {
                return row;
            }
        }
        return null;
    }

    private static void copy(final DynamicObject from, final DynamicObject to, final String... fields) {
        for (final String field : fields) {
            if (from.get(field) != null) {
                to.set(field, from.get(field));
            }
        }
    }

    private static void apply(final DynamicObject busRow, final DynamicObject woffRow, final int sign) {
        final BigDecimal s = BigDecimal.valueOf(sign);
        busRow.set("e_unwoffqty", busRow.getBigDecimal("e_unwoffqty").add(woffRow.getBigDecimal("e_quantity").multiply(s)));
        busRow.set("e_unwoffamt", busRow.getBigDecimal("e_unwoffamt").add(woffRow.getBigDecimal("e_recamount").multiply(s)));
        busRow.set("e_unwofflocamt", busRow.getBigDecimal("e_unwofflocamt").add(woffRow.getBigDecimal("e_reclocalamt").multiply(s)));
    }

    private static void sumHeader(final DynamicObject bus) {
        BigDecimal amt = BigDecimal.ZERO;
        BigDecimal loc = BigDecimal.ZERO;
        for (final DynamicObject row : bus.getDynamicObjectCollection("entry")) {
            amt = amt.add(row.getBigDecimal("e_unwoffamt"));
            loc = loc.add(row.getBigDecimal("e_unwofflocamt"));
        }
        bus.set("unwoffamt", amt);
        bus.set("unwofflocamt", loc);
    }

    /** The part of want that fits in limit when both point the same way, else zero. */
    private static BigDecimal absMin(final BigDecimal want, final BigDecimal limit) {
        if (want.signum() * limit.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        return want.abs().compareTo(limit.abs()) <= 0 ? want : limit;
    }
}
