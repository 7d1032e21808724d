/*
 * Fills and maintains bad-debt reserve bills from receivable bills, and spreads a bad-debt amount
 * over a bill's detail rows or collection-plan rows. disposeReserveBill reloads reserve bills by
 * source id, copies the source's uninvoiced amounts onto them and derives a settlement status,
 * saving only the bills whose source was found. The two public spreading methods differ only in
 * the field prefix they pass to resolve. resolve fills the prefixed amounts row by row and then
 * trims the collection to the rows that received a share.
 */
package kd.fi.ar.business.baddebt;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 坏账公共方法：坏账准备单基础信息、坏账准备单处置、坏账金额分摊到明细/收款计划
 */
public class BaddebtHelper {

    /** 适用范围：全部 */
    private static final String RANGE_ALL = "whole";

    /**
     * 适用范围的显示值：全部范围显示“全部”，其余（含已拼好的账龄区间）原样返回
     */
    public static String getRangeValue(final String range) {
        // Only the exact code "whole" is translated through the resource bundle; any other value,
        // including null, is returned unchanged.
        if (RANGE_ALL.equals(range)) {
            return ResManager.loadKDString("全部", "BaddebtHelper_0", "fi-ar-business");
        }
        return range;
    }

    /**
     * 由源单（业务应收/财务应收）构建坏账准备单的基础字段
     */
    public static void buildBaseBaddebt(final DynamicObject srcBill, final DynamicObject destBill) {
        destBill.set("org", srcBill.getDynamicObject("org"));
        destBill.set("sourcebillid", srcBill.getPkValue());
        destBill.set("sourcebillno", srcBill.getString("billno"));
        // The source type is the entity name of the bill passed in, so whichever receivable entity
        // feeds the reserve bill is recorded by name.
        destBill.set("sourcebilltype", srcBill.getDataEntityType().getName());
        destBill.set("bizdate", srcBill.getDate("bizdate"));
        destBill.set("duedate", srcBill.getDate("duedate"));
        destBill.set("asstacttype", srcBill.getString("asstacttype"));
        destBill.set("asstact", srcBill.getDynamicObject("asstact"));
        destBill.set("currency", srcBill.getDynamicObject("currency"));
        destBill.set("exratetable", srcBill.getDynamicObject("exratetable"));
        destBill.set("recamount", srcBill.getBigDecimal("recamount"));
        destBill.set("reclocalamt", srcBill.getBigDecimal("reclocalamt"));
    }

    /**
     * 处置坏账准备单：来源业务应收单的未处理（未开票）金额变化后，坏账准备单的未结算金额随之更新，处置完时为已结算
     */
    public static void disposeReserveBill(final List<Long> srcPks) {
        final DynamicObject[] reserves = BusinessDataServiceHelper.load("ar_baddebtreservebill",
                "id,sourcebillid,unsettleamt,unsettlelocalamt,settlestatus",
                new QFilter[] { new QFilter("sourcebillid", "in", srcPks) });
        if (reserves.length == 0) {
            return;
        }
        // Source receivables are read once into a map keyed by id, so each reserve bill finds its
        // source without a query of its own.
        final Map<Long, DynamicObject> srcMap = new HashMap<>(srcPks.size());
        for (final DynamicObject src : QueryServiceHelper.query("ar_busbill", "id,recamount,uninvoicedamt,uninvoicedlocamt",
                new QFilter[] { new QFilter("id", "in", srcPks) })) {
            srcMap.put(src.getLong("id"), src);
        }
        final List<DynamicObject> updates = new ArrayList<>(reserves.length);
        for (final DynamicObject reserve : reserves) {
            final DynamicObject src = srcMap.get(reserve.getLong("sourcebillid"));
            // A reserve bill whose source receivable is not returned by the query is left
            // untouched and is not saved.
            if (src == null) {
                continue;
            }
            final BigDecimal unsettle = src.getBigDecimal("uninvoicedamt");
            reserve.set("unsettleamt", unsettle);
            reserve.set("unsettlelocalamt", src.getBigDecimal("uninvoicedlocamt"));
            final String status;
            // Status comes from the uninvoiced amount: zero gives settled, an amount equal to the
            // receivable total gives unsettle, and anything else gives partsettle; for example,
            // recamount 100 with 40 uninvoiced is partsettle.
            if (unsettle.signum() == 0) {
                status = "settled";
            } else if (unsettle.compareTo(src.getBigDecimal("recamount")) == 0) {
                status = "unsettle";
            } else {
                status = "partsettle";
            }
            reserve.set("settlestatus", status);
            updates.add(reserve);
        }
        if (!updates.isEmpty()) {
            SaveServiceHelper.save(updates.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 坏账金额按明细行未锁定金额依次分摊（e_baddebtamt/e_baddebtlocamt/e_unsettleamt），未分到金额的行移除
     */
    public static void resolveDetailEntry(final BigDecimal baddebtAmt, final BigDecimal exRate, final String quotation,
            final DynamicObjectCollection entries, final boolean isPeriod, final int precision) {
        resolve(baddebtAmt, exRate, quotation, entries, isPeriod, precision, "e_");
    }

    /**
     * 坏账金额按收款计划行未锁定金额依次分摊（p_baddebtamt/p_baddebtlocamt/p_unsettleamt），未分到金额的行移除
     */
    public static void resolvePlanEntry(final BigDecimal baddebtAmt, final BigDecimal exRate, final String quotation,
            final DynamicObjectCollection planEntries, final boolean isPeriod, final int precision) {
        resolve(baddebtAmt, exRate, quotation, planEntries, isPeriod, precision, "p_");
    }

    /**
     * 依次取各行未锁定金额，直到分完；分完后仍有余额时计入最后分到金额的行（无行可分时计入第一行）。
     * 期初（isPeriod）不改未锁定/已锁定金额，否则未锁定金额 = 坏账金额、已锁定金额 = 0。
     */
    private static void resolve(final BigDecimal amt, final BigDecimal exRate, final String quotation,
            final DynamicObjectCollection rows, final boolean isPeriod, final int precision, final String p) {
        // An empty collection returns at once, so the fallback below, which takes the first row,
        // always has a row to take.
        if (rows.isEmpty()) {
            return;
        }
        BigDecimal remain = amt;
        final List<DynamicObject> used = new ArrayList<>(rows.size());
        final List<BigDecimal> shares = new ArrayList<>(rows.size());
        for (final DynamicObject row : rows) {
            // Stops once the amount is used up, and later rows are removed at the end; with a zero
            // amount nothing is assigned and every row is removed.
            if (remain.signum() == 0) {
                break;
            }
            final BigDecimal unlock = row.getBigDecimal(p + "unlockamt");
            // Rows without a positive unlocked amount are skipped, and they are removed unless the
            // fallback below picks them.
            if (unlock.signum() <= 0) {
                continue;
            }
            // Each row takes the smaller of its unlocked amount and what remains; for example, 150
            // over unlocked amounts 100, 0, 80 and 30 gives 100 to the first row and 50 to the
            // third, and leaves the other two unassigned.
            final BigDecimal take = unlock.compareTo(remain) < 0 ? unlock : remain;
            used.add(row);
            shares.add(take);
            remain = remain.subtract(take);
        }
        // Any amount above the total unlocked goes to the last assigned row; for example, 300 over
        // unlocked amounts 100 and 80 gives 100 and 200. If no row had a positive unlocked amount,
        // the whole amount goes to the first row.
        if (remain.signum() != 0) {
            if (used.isEmpty()) {
                used.add(rows.get(0));
                shares.add(remain);
            } else {
                shares.set(shares.size() - 1, shares.get(shares.size() - 1).add(remain));
            }
        }
        for (int i = 0; i < used.size(); i++) {
            final DynamicObject row = used.get(i);
            final BigDecimal rowAmt = shares.get(i);
            row.set(p + "baddebtamt", rowAmt);
            // Quotation "1" divides the share by the rate and any other quotation multiplies it,
            // both rounded half-up to the precision; for example, 100 at rate 0.5 gives 200.00 or
            // 50.00.
            row.set(p + "baddebtlocamt", "1".equals(quotation) ? rowAmt.divide(exRate, precision, RoundingMode.HALF_UP)
                    : rowAmt.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
            // On non-opening bills the unlocked amount is reset to the row's share and nothing
            // stays locked; opening-period rows keep their lock figures.
            if (!isPeriod) {
                row.set(p + "unlockamt", rowAmt);
                row.set(p + "lockedamt", BigDecimal.ZERO);
            }
            row.set(p + "unsettleamt", rowAmt);
        }
        // The collection is rebuilt only when some rows got no share, and the assigned rows keep
        // their original order.
        if (used.size() != rows.size()) {
            rows.clear();
            rows.addAll(used);
        }
    }
}
