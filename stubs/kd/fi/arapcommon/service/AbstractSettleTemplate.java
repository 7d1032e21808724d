// Replacement for the shared AR/AP library's settle template.
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Settles main bills (receivables) against assistant bills (receipts, write-off bills, adjustments...).
 * The open row amounts of both sides are paired in order; each settled main row gets one settle record
 * (ar_settlerecord: billentity, mainbillid, mainbillentryid, totalsettleamt, settlerelation, settletype,
 * billstatus C when the main bill is audited, else B; entry: one row per assistant row with e_billentity,
 * billid, billentryid, settleamt in the assistant's own sign). The bills' rows move by the settled amounts:
 * finance bills (ar_finarbill) lock and settle entry and plan rows (e_lockedamt / e_settledamt, the open
 * amounts being the row amount minus them) with header totals and settlestatus; other bills (receipts)
 * move entry e_settledamt / e_unsettledamt. {@link #unSettle} undoes records exactly and deletes them.
 * Subclasses name their relation and supply the assistant bills for given main bills.
 */
public abstract class AbstractSettleTemplate {

    /** Row fields: rows, amount, local amount, locked, settled, unlocked, unsettled, settled local, unsettled local. */
    static final String[] FIN_ENTRY = {"entry", "e_recamount", "e_reclocalamt", "e_lockedamt", "e_settledamt",
        "e_unlockamt", "e_unsettleamt", "e_settledlocalamt", "e_unsettlelocalamt"};
    static final String[] FIN_PLAN = {"planentity", "planpricetax", "planpricetaxloc", "planlockedamt", "plansettledamt",
        "unplanlockamt", "unplansettleamt", "plansettledlocamt", "unplansettlelocamt"};
    static final String[] OTHER_ENTRY = {"entry", null, null, null, "e_settledamt", null, "e_unsettledamt", null, null};
    static final String FIN = "ar_finarbill";

    /** The relation code written on the records (a SettleRelationEnum value). */
    protected abstract String getSettleRelation();

    /** The assistant bills these main bills settle against. */
    protected abstract DynamicObject[] getAsstBills(DynamicObject[] mainBills, SettleSchemeVO scheme);

    protected String getRecordEntity() {
        return "ar_settlerecord";
    }

    /**
     * Whether a main row may settle with an assistant row: their partners (asstact, else payer) agree
     * when both are set; onlyByBotp asks for a source link between the bills, onlyByCoreBill for the
     * same core bill number on both rows.
     */
    protected boolean isMatch(final DynamicObject main, final DynamicObject mainRow, final DynamicObject asst,
            final DynamicObject asstRow, final SettleSchemeVO scheme) {
        final long mp = partner(main);
        final long ap = partner(asst);
        if (mp != 0L && ap != 0L && mp != ap) {
            return false;
        }
        if (scheme != null && scheme.isOnlyByBotp()) {
            final long mainId = main.getLong("id");
            final long asstId = asst.getLong("id");
            return asst.getLong("sourcebillid") == mainId || main.getLong("sourcebillid") == asstId
                || asstRow.getLong("e_srcid") == mainId || asstRow.getLong("e_sourcebillid") == mainId
                || mainRow.getLong("e_srcid") == asstId;
        }
        if (scheme != null && scheme.isOnlyByCoreBill()) {
            final String core = mainRow.getString("e_corebillno");
            return !core.isEmpty() && core.equals(asstRow.getString("e_corebillno"));
        }
        return true;
    }

    /** Same-sign amounts settle across kinds (receivable with receipt); two bills of one kind offset opposite signs. */
    protected boolean isSameSign(final DynamicObject main, final DynamicObject asst) {
        return !entity(main).equals(entity(asst));
    }

    /** Settles the main bills against {@link #getAsstBills}; returns the records written. */
    public List<DynamicObject> settle(final DynamicObject[] mainBills, final SettleSchemeVO scheme, final String settleType) {
        return settle(mainBills, getAsstBills(mainBills, scheme), scheme, settleType);
    }

    /** Settles the main bills against the assistant bills; returns the records written. */
    public List<DynamicObject> settle(final DynamicObject[] mainBills, final DynamicObject[] asstBills,
            final SettleSchemeVO scheme, final String settleType) {
        final Bills bills = new Bills();
        final List<Part> mains = bills.parts(mainBills);
        final List<Part> assts = bills.parts(asstBills);
        final Map<Part, List<Object[]>> pairs = new LinkedHashMap<>();
        for (final Part m : mains) {
            for (final Part a : assts) {
                if (m.open.signum() == 0) {
                    break;
                }
                if (a.open.signum() == 0 || a.bill == m.bill
                    || (m.open.signum() == a.open.signum()) != isSameSign(m.bill, a.bill)
                    || !isMatch(m.bill, m.row, a.bill, a.row, scheme)) {
                    continue;
                }
                pair(pairs, m, a);
            }
        }
        final List<DynamicObject> records = finish(bills, pairs, scheme, settleType);
        bills.sync(mainBills);
        bills.sync(asstBills);
        return records;
    }

    /**
     * Settles prepared rows: each assistant row pairs with the main rows of the bill named by its
     * ext field "billId" (any main row when absent), for at most both rows' amounts.
     */
    public List<DynamicObject> settleByVO(final List<BillSettleVO> mainVOs, final List<BillSettleVO> asstVOs,
            final SettleSchemeVO scheme, final String settleType) {
        final Bills bills = new Bills();
        final List<Part> mains = bills.parts(mainVOs);
        final List<Part> assts = bills.parts(asstVOs);
        final Map<Part, List<Object[]>> pairs = new LinkedHashMap<>();
        for (final Part a : assts) {
            for (final Part m : mains) {
                if (a.open.signum() == 0) {
                    break;
                }
                final Object mainId = m.target != null ? m.target : m.bill.getPkValue();
                if (m.open.signum() != 0 && (a.target == null || toLong(a.target) == toLong(mainId))) {
                    pair(pairs, m, a);
                }
            }
        }
        return finish(bills, pairs, scheme, settleType);
    }

    /**
     * Undoes the records: the bills' rows move back by the settled amounts and the records are
     * deleted. Red (written-off) records re-open the records they had reversed.
     */
    public void unSettle(final DynamicObject[] records, final boolean isWrittenOff) {
        if (records == null || records.length == 0) {
            return;
        }
        final Bills bills = new Bills();
        final String recEntity = entity(records[0]);
        final List<Object> pks = new ArrayList<>();
        final List<DynamicObject> reopened = new ArrayList<>();
        for (final DynamicObject rec : records) {
            final DynamicObject full = BusinessDataServiceHelper.loadSingle(rec.getPkValue(), recEntity);
            if (full == null) {
                continue;
            }
            move(bills, full, true);
            pks.add(full.getPkValue());
            final DynamicObject original = full.getLong("srcrecordid") == 0L ? null
                : BusinessDataServiceHelper.loadSingle(full.getLong("srcrecordid"), recEntity);
            if (isWrittenOff && original != null) {
                markWrittenOff(original, false);
                reopened.add(original);
            }
        }
        bills.save();
        DeleteServiceHelper.delete(recEntity, pks.toArray());
        SaveServiceHelper.save(reopened.toArray(new DynamicObject[0]));
    }

    /** The records' amounts move the bills (undo: backwards). */
    static void move(final Bills bills, final DynamicObject rec, final boolean undo) {
        final BigDecimal sign = undo ? BigDecimal.ONE.negate() : BigDecimal.ONE;
        final Part m = bills.part(rec.getString("billentity"), rec.getLong("mainbillid"), rec.getLong("mainbillentryid"));
        if (m != null) {
            apply(m, rec.getBigDecimal("totalsettleamt").multiply(sign));
        }
        for (final DynamicObject row : rec.getDynamicObjectCollection("entry")) {
            final Part a = bills.part(row.getString("e_billentity"), row.getLong("billid"), row.getLong("billentryid"));
            if (a != null) {
                apply(a, row.getBigDecimal("settleamt").multiply(sign));
            }
        }
    }

    static void markWrittenOff(final DynamicObject rec, final boolean flag) {
        rec.set("hadwrittenoff", flag);
        for (final DynamicObject row : rec.getDynamicObjectCollection("entry")) {
            row.set("e_hadwrittenoff", flag);
        }
    }

    private static void pair(final Map<Part, List<Object[]>> pairs, final Part m, final Part a) {
        final BigDecimal x = m.open.abs().min(a.open.abs());
        final BigDecimal mAmt = m.open.signum() < 0 ? x.negate() : x;
        final BigDecimal aAmt = a.open.signum() < 0 ? x.negate() : x;
        m.open = m.open.subtract(mAmt);
        a.open = a.open.subtract(aAmt);
        pairs.computeIfAbsent(m, k -> new ArrayList<>()).add(new Object[] {a, mAmt, aAmt});
    }

    /** One record per settled main row; moves the rows and saves bills and records. */
    private List<DynamicObject> finish(final Bills bills, final Map<Part, List<Object[]>> pairs,
            final SettleSchemeVO scheme, final String settleType) {
        final List<DynamicObject> records = new ArrayList<>();
        for (final Map.Entry<Part, List<Object[]>> e : pairs.entrySet()) {
            final Part m = e.getKey();
            final DynamicObject rec = BusinessDataServiceHelper.newDynamicObject(getRecordEntity());
            rec.set("billno", CodeRuleServiceHelper.getNumber(getRecordEntity(), rec, null));
            rec.set("org", m.bill.get("org"));
            rec.set("currency", m.bill.get("currency"));
            rec.set("settlerelation", getSettleRelation());
            rec.set("settletype", settleType);
            rec.set("autosettletype", scheme != null && scheme.isOnlyByBotp() ? "1" : "0");
            rec.set("settledate", new Date());
            rec.set("billstatus", "C".equals(m.bill.getString("billstatus")) ? "C" : "B");
            rec.set("iswrittenoff", Boolean.FALSE);
            rec.set("hadwrittenoff", Boolean.FALSE);
            rec.set("billentity", m.entity);
            rec.set("mainbillid", m.bill.getLong("id"));
            rec.set("mainbillnum", m.bill.getString("billno"));
            rec.set("mainbillentryid", m.row == null ? 0L : m.row.getLong("id"));
            rec.set("settleentry", m.fields == FIN_PLAN ? "2" : "1");
            rec.set("mainpayableamt", m.amount());
            BigDecimal total = BigDecimal.ZERO;
            for (final Object[] p : e.getValue()) {
                final Part a = (Part) p[0];
                final DynamicObject row = rec.getDynamicObjectCollection("entry").addNew();
                row.set("e_billentity", a.entity);
                row.set("billid", a.bill.getLong("id"));
                row.set("billnum", a.bill.getString("billno"));
                row.set("billentryid", a.row == null ? 0L : a.row.getLong("id"));
                row.set("e_settleentry", a.fields == FIN_PLAN ? "2" : "1");
                row.set("payableamt", a.amount());
                row.set("settleamt", p[2]);
                row.set("e_hadwrittenoff", Boolean.FALSE);
                total = total.add((BigDecimal) p[1]);
                apply(a, (BigDecimal) p[2]);
                apply(m, (BigDecimal) p[1]);
            }
            rec.set("totalsettleamt", total);
            records.add(rec);
        }
        bills.save();
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        return records;
    }

    /** Moves a row by d and spreads d over the bill's other row kind (entry / plan rows). */
    static void apply(final Part p, final BigDecimal d) {
        if (p.row != null) {
            applyRow(p.row, p.fields, d);
        } else {
            spread(p.bill.getDynamicObjectCollection(p.fields[0]), p.fields, d);
        }
        if (FIN.equals(p.entity)) {
            final String[] other = p.fields == FIN_PLAN ? FIN_ENTRY : FIN_PLAN;
            spread(p.bill.getDynamicObjectCollection(other[0]), other, d);
        }
    }

    private static void spread(final DynamicObjectCollection rows, final String[] f, final BigDecimal d) {
        BigDecimal rest = d;
        for (final DynamicObject row : rows) {
            if (rest.signum() == 0) {
                return;
            }
            final BigDecimal open = open(row, f);
            final BigDecimal back = row.getBigDecimal(f[4]).negate();
            final BigDecimal room = open.signum() == rest.signum() ? open : back.signum() == rest.signum() ? back : BigDecimal.ZERO;
            if (room.signum() != 0) {
                final BigDecimal t = rest.abs().compareTo(room.abs()) <= 0 ? rest : room;
                applyRow(row, f, t);
                rest = rest.subtract(t);
            }
        }
        if (rest.signum() != 0 && !rows.isEmpty()) {
            applyRow(rows.get(rows.size() - 1), f, rest);
        }
    }

    static BigDecimal open(final DynamicObject row, final String[] f) {
        return f[1] == null ? row.getBigDecimal(f[6]) : row.getBigDecimal(f[1]).subtract(row.getBigDecimal(f[3]));
    }

    private static void applyRow(final DynamicObject row, final String[] f, final BigDecimal d) {
        final BigDecimal settled = row.getBigDecimal(f[4]).add(d);
        row.set(f[4], settled);
        if (f[1] == null) {
            row.set(f[6], row.getBigDecimal(f[6]).subtract(d));
            return;
        }
        final BigDecimal amt = row.getBigDecimal(f[1]);
        final BigDecimal locked = row.getBigDecimal(f[3]).add(d);
        row.set(f[3], locked);
        row.set(f[5], amt.subtract(locked));
        row.set(f[6], amt.subtract(settled));
        final BigDecimal loc = row.getBigDecimal(f[2]);
        final BigDecimal settledLoc = amt.signum() == 0 ? row.getBigDecimal(f[7]).add(d)
            : loc.multiply(settled).divide(amt, 2, RoundingMode.HALF_UP);
        row.set(f[7], settledLoc);
        row.set(f[8], loc.subtract(settledLoc));
    }

    static String entity(final DynamicObject obj) {
        return obj.getDataEntityType().getName();
    }

    static long toLong(final Object v) {
        return v == null ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    private static long partner(final DynamicObject bill) {
        final long asstact = bill.getLong("asstact.id");
        return asstact != 0L ? asstact : bill.getLong("payer.id");
    }

    /** Sums a finance bill's rows into its header settled / unsettled amounts and sets its settle status. */
    protected static void sumSettleHead(final DynamicObject bill) {
        BigDecimal settled = BigDecimal.ZERO;
        BigDecimal unsettled = BigDecimal.ZERO;
        BigDecimal settledLoc = BigDecimal.ZERO;
        BigDecimal unsettledLoc = BigDecimal.ZERO;
        for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            settled = settled.add(row.getBigDecimal(FIN_ENTRY[4]));
            unsettled = unsettled.add(row.getBigDecimal(FIN_ENTRY[6]));
            settledLoc = settledLoc.add(row.getBigDecimal(FIN_ENTRY[7]));
            unsettledLoc = unsettledLoc.add(row.getBigDecimal(FIN_ENTRY[8]));
        }
        bill.set("settleamount", settled);
        bill.set("unsettleamount", unsettled);
        bill.set("settlelocalamt", settledLoc);
        bill.set("unsettlelocalamt", unsettledLoc);
        bill.set("settlestatus", (settled.signum() == 0 ? ARSettleStatusEnum.UNSETTLE
            : unsettled.signum() == 0 ? ARSettleStatusEnum.SETTLED : ARSettleStatusEnum.PARTSETTLE).getValue());
    }

    /** Full bills of the entity matching the filters. */
    public static DynamicObject[] loadBills(final String entity, final QFilter... filters) {
        final List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1);
        return BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType(entity));
    }

    /** One settleable row of a bill (or the whole bill when row is null). */
    static final class Part {
        final String entity;
        final DynamicObject bill;
        final DynamicObject row;
        final String[] fields;
        BigDecimal open;
        Object target;

        Part(final String entity, final DynamicObject bill, final DynamicObject row, final String[] fields) {
            this.entity = entity;
            this.bill = bill;
            this.row = row;
            this.fields = fields;
            this.open = row == null ? BigDecimal.ZERO : open(row, fields);
        }

        BigDecimal amount() {
            return row == null ? BigDecimal.ZERO : fields[1] == null
                ? row.getBigDecimal(fields[4]).add(row.getBigDecimal(fields[6])) : row.getBigDecimal(fields[1]);
        }
    }

    /** The bills a settlement touches, loaded once from the store and saved together. */
    static final class Bills {
        private final Map<String, DynamicObject> map = new LinkedHashMap<>();

        DynamicObject get(final String entity, final Object id, final DynamicObject given) {
            final String key = entity + "#" + toLong(id);
            DynamicObject bill = map.get(key);
            if (bill == null) {
                bill = BusinessDataServiceHelper.loadSingle(id, entity);
                bill = bill == null ? given : bill;
                if (bill != null) {
                    map.put(key, bill);
                }
            }
            return bill;
        }

        List<Part> parts(final DynamicObject[] given) {
            final List<Part> parts = new ArrayList<>();
            for (final DynamicObject g : given == null ? new DynamicObject[0] : given) {
                final String entity = entity(g);
                final DynamicObject bill = get(entity, g.getPkValue(), g);
                final String[] f = FIN.equals(entity) ? FIN_ENTRY : OTHER_ENTRY;
                for (final DynamicObject row : bill.getDynamicObjectCollection(f[0])) {
                    parts.add(new Part(entity, bill, row, f));
                }
            }
            return parts;
        }

        List<Part> parts(final List<BillSettleVO> vos) {
            final List<Part> parts = new ArrayList<>();
            for (final BillSettleVO vo : vos == null ? new ArrayList<BillSettleVO>() : vos) {
                final Part p = part(vo.getEntityKey(), vo.getId(), vo.getEntryId() == null ? 0L : vo.getEntryId());
                if (p != null) {
                    p.open = vo.getEntryUnSettleAmt();
                    p.target = vo.getExtFields() == null ? null : vo.getExtFields().get("billId");
                    parts.add(p);
                }
            }
            return parts;
        }

        /** The row of the bill with that id among its entry or plan rows. */
        Part part(final String entity, final Object billId, final long rowId) {
            final DynamicObject bill = get(entity, billId, null);
            if (bill == null) {
                return null;
            }
            final boolean fin = FIN.equals(entity);
            for (final String[] f : fin ? new String[][] {FIN_ENTRY, FIN_PLAN} : new String[][] {OTHER_ENTRY}) {
                for (final DynamicObject row : bill.getDynamicObjectCollection(f[0])) {
                    if (row.getLong("id") == rowId) {
                        return new Part(entity, bill, row, f);
                    }
                }
            }
            return new Part(entity, bill, null, fin ? FIN_ENTRY : OTHER_ENTRY);
        }

        /** Header totals and settle status of finance bills, then saves all. */
        void save() {
            for (final DynamicObject bill : map.values()) {
                if (FIN.equals(entity(bill))) {
                    sumSettleHead(bill);
                }
            }
            SaveServiceHelper.save(map.values().toArray(new DynamicObject[0]));
        }

        /** Copies the moved header totals and status onto the caller's copies of the same finance bills. */
        void sync(final DynamicObject[] given) {
            for (final DynamicObject g : given == null ? new DynamicObject[0] : given) {
                final DynamicObject bill = map.get(entity(g) + "#" + toLong(g.getPkValue()));
                if (bill != null && bill != g && FIN.equals(entity(g))) {
                    for (final String h : new String[] {"settleamount", "unsettleamount", "settlelocalamt", "unsettlelocalamt", "settlestatus"}) {
                        g.set(h, bill.get(h));
                    }
                }
            }
        }
    }
}
