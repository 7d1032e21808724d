/*
 * Shared helpers for finishing and undoing initialization and for period close. OPENING_BILLS
 * drives the per-kind loops in the callers, and loadOpeningBills selects one kind's opening bills
 * in a given status. deleteJournals and deleteAdjExch remove generated ar_journal rows and
 * adjustment data. isPeriodEndAdjExch gates the per-period adjustment record that
 * createAdjExchRecord creates.
 */
package kd.fi.ar.opplugin.init;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 应收初始化、结账公用方法：期初单据、期初流水、期末调汇记录
 */
public final class ArInitHelper {

    /**
     * 期初单据：单据标识、金额字段、本位币金额字段、流水金额字段、余额表金额字段前缀
     */
    static final String[][] OPENING_BILLS = {
        {"ar_busbill", "recamount", "reclocalamt", "estimatedamt", "bus"},
        {"ar_finarbill", "recamount", "reclocalamt", "receivableamt", "fin"},
        {"ar_receivedbill", "actrecamt", "actreclocalamt", "receivedamt", "received"}
    };

    /**
     * 组织的期初单据：业务日期早于启用日期、指定状态的单据（暂估应收单、财务应收单还须为期初单据）
     */
    static DynamicObject[] loadOpeningBills(final String[] kind, final long orgId, final Date startDate,
            final String billStatus) {
        // All conditions are combined with and. The strict less-than excludes bills dated on the
        // start date itself.
        final QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("billstatus", "=", billStatus));
        filter.and(new QFilter("bizdate", "<", startDate));
        // Received bills skip the isperiod condition. Any received bill dated before the start
        // date in the given status counts as opening.
        if (!"ar_receivedbill".equals(kind[0])) {
            filter.and(new QFilter("isperiod", "=", Boolean.TRUE));
        }
        return BusinessDataServiceHelper.load(kind[0], null, filter.toArray());
    }

    /**
     * 删除单据生成的流水
     */
    static void deleteJournals(final String entity, final DynamicObject[] bills) {
        final List<Object> billIds = new ArrayList<>(bills.length);
        for (final DynamicObject bill : bills) {
            billIds.add(bill.getPkValue());
        }
        // The source type condition limits deletion to journals generated from this bill kind.
        // Journals from the other kinds are left untouched.
        DeleteServiceHelper.delete("ar_journal", new QFilter[] {new QFilter("sourcebilltype", "=", entity),
                new QFilter("sourcebillid", "in", billIds)});
    }

    /**
     * 组织是否期末调汇（应收参数 ar_031 为 1）
     */
    static boolean isPeriodEndAdjExch(final long orgId) {
        final Object adjExch = SystemParameterHelper.getARAppParameter(orgId, "ar_031");
        // A missing parameter counts as disabled. Using toString lets both a string 1 and a
        // numeric 1 match.
        return adjExch != null && "1".equals(adjExch.toString());
    }

    /**
     * 生成组织应收在期间的期末调汇记录（未调汇），已有时不再生成
     */
    static void createAdjExchRecord(final DynamicObject org, final DynamicObject period) {
        final QFilter[] filters = {new QFilter("org", "=", org.getPkValue()),
            new QFilter("period", "=", period.getPkValue()), new QFilter("bizsystem", "=", "AR")};
        // The check on org, period and AR system stops repeated calls from creating a second
        // record for the same period.
        if (QueryServiceHelper.exists("ap_adjustexch", filters)) {
            return;
        }
        final DynamicObject record = BusinessDataServiceHelper.newDynamicObject("ap_adjustexch");
        record.set("org", org);
        record.set("period", period);
        record.set("bizsystem", "AR");
        // New records start as not adjusted. ClosePeriodOp requires isadjexch to be true for the
        // current period before it will close.
        record.set("isadjexch", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {record});
    }

    /**
     * 删除组织应收在符合期间条件的期间上的期末调汇记录、调汇单及调汇单的流水
     */
    public static void deleteAdjExch(final long orgId, final QFilter periodFilter) {
        final QFilter[] filters = {new QFilter("org", "=", orgId), new QFilter("bizsystem", "=", "AR"), periodFilter};
        final DynamicObjectCollection bills = QueryServiceHelper.query("ap_adjexchbill", "id", filters);
        final List<Object> billIds = new ArrayList<>(bills.size());
        for (final DynamicObject bill : bills) {
            billIds.add(bill.get("id"));
        }
        DeleteServiceHelper.delete("ar_journal", new QFilter[] {new QFilter("biztype", "=", "adjustExchange"),
                new QFilter("sourcebillid", "in", billIds)});
        // The same filter array, including the caller's period condition, is applied to the bills
        // and then to the adjustment records.
        DeleteServiceHelper.delete("ap_adjexchbill", filters);
        DeleteServiceHelper.delete("ap_adjustexch", filters);
    }
}
