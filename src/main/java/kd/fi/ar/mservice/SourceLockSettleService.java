/*
 * Shared automatic settlement for bills split off a source finance receivable bill; subclasses
 * supply only the relation and the flag field. batchAutoSettle reloads each new bill and walks its
 * rows to their source rows. It raises those rows' settled amounts through moveSettled and builds
 * one record per row pair through newRecord. It then refreshes and saves the sources before saving
 * the records. unAutoSettle finds records from either side, moves the amounts back, saves the
 * sources and deletes the records.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 由源财务应收单转出金额生成的应收单（质保金单、债权转移单）的自动结算：转出金额在源单上结算（已锁定部分转为已结算），
 * 新单据本身保持未结算以便继续收款。结算记录主方为源单行，辅方为新单据行（结算金额记 0，新单据金额不变动）。
 */
abstract class SourceLockSettleService extends AbsAutoSettleService {

    private static final String FIN = "ar_finarbill";

    /** 标识新单据的字段，如 ispremium、istransfer */
    protected abstract String getFlagField();

    /**
     * Auxiliary bills are the audited bills that carry the subclass flag and whose sourcebillid is
     * one of the main bills.
     */
    @Override
    protected DynamicObject[] getAsstBills(final DynamicObject[] mainBills, final SettleSchemeVO scheme) {
        final Set<Long> ids = new HashSet<>(mainBills.length);
        for (DynamicObject bill : mainBills) {
            ids.add(bill.getLong("id"));
        }
        return loadBills(FIN, new QFilter("sourcebillid", "in", ids), new QFilter(getFlagField(), "=", Boolean.TRUE),
            new QFilter("billstatus", "=", "C"));
    }

    /**
     * 结算新单据：每行按 e_srcid/e_srcentryid 找源单行（无行关联时取表头源单，金额在源单各行依次分摊）
     */
    @Override
    public void batchAutoSettle(final DynamicObject[] bills, final boolean isThrow) {
        // Shared across all the given bills and keyed by source id, so several rows that hit the
        // same source change one object; insertion order fixes the save order.
        final Map<Long, DynamicObject> sources = new LinkedHashMap<>(bills.length);
        final List<DynamicObject> records = new ArrayList<>(bills.length);
        for (DynamicObject given : bills) {
            // The stored copy is preferred so that its entries reflect the saved state; a bill
            // that is not yet stored is used as given.
            final DynamicObject stored = BusinessDataServiceHelper.loadSingle(given.getPkValue(), FIN);
            final DynamicObject bill = stored == null ? given : stored;
            // 冲销单已在保存时与原单冲销结算，不再转出源单金额
            if (bill.getBoolean("iswrittenoff")) {
                continue;
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                // The row-level source wins over the header's sourcebillid; when both are 0, src
                // stays null and the row is skipped.
                final long srcId = row.getLong("e_srcid") != 0L ? row.getLong("e_srcid") : bill.getLong("sourcebillid");
                DynamicObject src = sources.get(srcId);
                if (src == null && srcId != 0L) {
                    src = BusinessDataServiceHelper.loadSingle(srcId, FIN);
                }
                final BigDecimal amt = row.getBigDecimal("e_recamount");
                if (src == null || amt.signum() == 0) {
                    continue;
                }
                sources.put(srcId, src);
                BigDecimal rest = amt;
                for (DynamicObject srcRow : src.getDynamicObjectCollection("entry")) {
                    final long srcEntryId = row.getLong("e_srcentryid");
                    // With a source entry id, only that source row is touched; without one, the
                    // source rows are tried in order until rest reaches zero.
                    if (rest.signum() == 0 || srcEntryId != 0L && srcRow.getLong("id") != srcEntryId) {
                        continue;
                    }
                    final BigDecimal open = srcRow.getBigDecimal("e_recamount").subtract(srcRow.getBigDecimal("e_settledamt"));
                    // A linked row takes the whole rest, even beyond its open amount. Without a
                    // link, a new row of 150 against open rows of 100 and 80 takes 100 (open is
                    // below rest, same sign) and then 50. Against open rows of 100 and 30, it
                    // takes 100 and then 30, leaving 20 unplaced.
                    final BigDecimal take = srcEntryId != 0L || open.abs().compareTo(rest.abs()) >= 0 ? rest
                        : open.signum() == rest.signum() ? open : BigDecimal.ZERO;
                    // A zero take, such as one against an open amount of the opposite sign,
                    // creates no record.
                    if (take.signum() != 0) {
                        moveSettled(srcRow, take);
                        records.add(newRecord(src, srcRow, bill, row, take));
                        rest = rest.subtract(take);
                    }
                }
            }
        }
        // When there are no records, nothing is saved, even if some sources were loaded.
        if (records.isEmpty()) {
            if (isThrow) {
                throw new KDBizException(ResManager.loadKDString("没有可以结算的源财务应收单。", "SourceLockSettleService_0",
                    "fi-ar-mservice"));
            }
            return;
        }
        for (DynamicObject src : sources.values()) {
            refreshHead(src);
        }
        // Sources are saved before the records that reference their rows.
        SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /** 取消新单据（辅方）或源单（主方）参与的本关系自动结算：源单行退回已结算金额并删除记录 */
    @Override
    public void unAutoSettle(final DynamicObject[] bills) {
        final Set<Long> ids = new HashSet<>(bills.length);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        // Records are found whether the given bills are the main side or appear in an entry. The
        // search is limited to this relation, the automatic type, and records that are neither
        // iswrittenoff nor hadwrittenoff.
        final DynamicObject[] records = loadBills(getRecordEntity(),
            new QFilter("mainbillid", "in", ids).or(new QFilter("entry.billid", "in", ids)),
            new QFilter("settlerelation", "=", getSettleRelation()),
            new QFilter("settletype", "=", SettleTypeEnum.AUTO.getValue()), new QFilter("iswrittenoff", "=", Boolean.FALSE),
            new QFilter("hadwrittenoff", "=", Boolean.FALSE));
        final Map<Long, DynamicObject> sources = new LinkedHashMap<>(4);
        final List<Object> recordIds = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            final long srcId = record.getLong("mainbillid");
            // Each source loads once; computeIfAbsent stores no mapping for a null result, so a
            // missing source is looked up again for each of its records.
            final DynamicObject src = sources.computeIfAbsent(srcId, k -> BusinessDataServiceHelper.loadSingle(k, FIN));
            // The record id is collected before the null check, so records are deleted even when
            // their source no longer loads.
            recordIds.add(record.getPkValue());
            if (src == null) {
                continue;
            }
            for (DynamicObject srcRow : src.getDynamicObjectCollection("entry")) {
                if (srcRow.getLong("id") == record.getLong("mainbillentryid")) {
                    // Negating totalsettleamt moves the row's settled amount back by the recorded
                    // share; moveSettled does not lower the locked amount on a reversal.
                    moveSettled(srcRow, record.getBigDecimal("totalsettleamt").negate());
                }
            }
        }
        for (DynamicObject src : sources.values()) {
            refreshHead(src);
        }
        SaveServiceHelper.save(sources.values().toArray(new DynamicObject[0]));
        DeleteServiceHelper.delete(getRecordEntity(), recordIds.toArray());
        // When a given bill is itself a source, its settlestatus is copied from the reloaded
        // source so the caller's object shows the reversed state; new bills that are not sources
        // are left alone.
        for (DynamicObject bill : bills) {
            final DynamicObject src = sources.get(bill.getLong("id"));
            if (src != null && src != bill) {
                bill.set("settlestatus", src.get("settlestatus"));
            }
        }
    }

    private DynamicObject newRecord(final DynamicObject src, final DynamicObject srcRow, final DynamicObject bill,
            final DynamicObject row, final BigDecimal amt) {
        final DynamicObject record = BusinessDataServiceHelper.newDynamicObject(getRecordEntity());
        record.set("billno", CodeRuleServiceHelper.getNumber(getRecordEntity(), record, null));
        record.set("org", src.get("org"));
        record.set("currency", src.get("currency"));
        record.set("settlerelation", getSettleRelation());
        record.set("settletype", SettleTypeEnum.AUTO.getValue());
        record.set("autosettletype", "0");
        record.set("settledate", new Date());
        record.set("billstatus", "C");
        record.set("iswrittenoff", Boolean.FALSE);
        record.set("hadwrittenoff", Boolean.FALSE);
        record.set("billentity", FIN);
        record.set("mainbillid", src.getLong("id"));
        record.set("mainbillnum", src.getString("billno"));
        record.set("mainbillentryid", srcRow.getLong("id"));
        record.set("settleentry", "1");
        // mainpayableamt is the source row's full amount, while totalsettleamt is only the share
        // moved here, which unAutoSettle later negates.
        record.set("mainpayableamt", srcRow.getBigDecimal("e_recamount"));
        record.set("totalsettleamt", amt);
        final DynamicObject asst = record.getDynamicObjectCollection("entry").addNew();
        asst.set("e_billentity", FIN);
        asst.set("billid", bill.getLong("id"));
        asst.set("billnum", bill.getString("billno"));
        asst.set("billentryid", row.getLong("id"));
        asst.set("e_settleentry", "1");
        // The new bill row shows the amount as payable but settles 0, so its own amounts stay
        // open.
        asst.set("payableamt", amt);
        asst.set("settleamt", BigDecimal.ZERO);
        asst.set("e_hadwrittenoff", Boolean.FALSE);
        return record;
    }

    /** 源单行已结算金额变动 d：锁定金额不少于已结算，本位币按比例 */
    private static void moveSettled(final DynamicObject row, final BigDecimal d) {
        final BigDecimal amt = row.getBigDecimal("e_recamount");
        // d is positive to settle and negative to reverse.
        final BigDecimal settled = row.getBigDecimal("e_settledamt").add(d);
        row.set("e_settledamt", settled);
        row.set("e_unsettleamt", amt.subtract(settled));
        // The locked amount only grows, and only when d points the same way as the row amount and
        // settled exceeds it. For example, amount 100, locked 40, settled 30 and d 50 give settled
        // 80 and locked 80; reversing by 50 gives settled 30 with locked still 80.
        if (d.signum() > 0 == amt.signum() > 0 && settled.abs().compareTo(row.getBigDecimal("e_lockedamt").abs()) > 0) {
            row.set("e_lockedamt", settled);
            row.set("e_unlockamt", amt.subtract(settled));
        }
        final BigDecimal loc = row.getBigDecimal("e_reclocalamt");
        // The local settled amount is proportional, rounded half-up to 2 places, and 0 for a zero
        // amount so there is no division by zero. For example, amount 300, local 2000 and settled
        // 100 give 666.67.
        final BigDecimal settledLoc = amt.signum() == 0 ? BigDecimal.ZERO : loc.multiply(settled).divide(amt, 2, RoundingMode.HALF_UP);
        row.set("e_settledlocalamt", settledLoc);
        row.set("e_unsettlelocalamt", loc.subtract(settledLoc));
    }

    /** 按分录汇总表头结算金额与结算状态，计划行依次分摊已结算金额 */
    private static void refreshHead(final DynamicObject bill) {
        sumSettleHead(bill);
        // settleamount is read only after sumSettleHead has run on the bill.
        final BigDecimal settled = bill.getBigDecimal("settleamount");
        final DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
        BigDecimal rest = settled;
        for (int i = 0; i < plans.size(); i++) {
            final DynamicObject plan = plans.get(i);
            final BigDecimal planAmt = plan.getBigDecimal("planpricetax");
            // Plans are filled in order, and the last plan takes whatever remains. Settled 250
            // over plans of 100, 100 and 100 gives 100, 100 and 50; settled 350 gives 100, 100 and
            // 150, which leaves the last plan's unsettled amount at -50.
            final BigDecimal take = i == plans.size() - 1 || planAmt.abs().compareTo(rest.abs()) >= 0 ? rest : planAmt;
            final BigDecimal planLoc = plan.getBigDecimal("planpricetaxloc");
            final BigDecimal takeLoc = planAmt.signum() == 0 ? BigDecimal.ZERO
                : planLoc.multiply(take).divide(planAmt, 2, RoundingMode.HALF_UP);
            plan.set("plansettledamt", take);
            plan.set("unplansettleamt", planAmt.subtract(take));
            plan.set("plansettledlocamt", takeLoc);
            plan.set("unplansettlelocamt", planLoc.subtract(takeLoc));
            // As on entries, the plan's locked amount is raised to the settled amount but never
            // lowered here.
            if (take.abs().compareTo(plan.getBigDecimal("planlockedamt").abs()) > 0) {
                plan.set("planlockedamt", take);
                plan.set("unplanlockamt", planAmt.subtract(take));
            }
            rest = rest.subtract(take);
        }
    }
}
