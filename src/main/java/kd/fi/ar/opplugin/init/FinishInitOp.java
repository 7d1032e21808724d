/*
 * Finishes initialization for each selected record. finishInit audits each kind's submitted
 * opening bills, then reloads all audited ones. It rebuilds their journals through buildJournal
 * and accumulates opening balances per dimension through addBalance. It then replaces the
 * null-startdate balances, writes a close record if none exists, and creates the start period's
 * adjustment record when that is enabled. isfinishinit is set only after finishInit returns.
 */
package kd.fi.ar.opplugin.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 结束初始化：审核组织已提交的期初单据，按期初单据重新生成期初流水和期初余额（按往来户、币别汇总），
 * 生成启用日期前一天的关账记录，期末调汇的组织生成起始期间的调汇记录
 */
public class FinishInitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] inits = e.getDataEntities();
        for (final DynamicObject init : inits) {
            finishInit(init);
            init.set("isfinishinit", Boolean.TRUE);
        }
        SaveServiceHelper.save(inits);
    }

    private void finishInit(final DynamicObject init) {
        final long orgId = init.getLong("org.id");
        final Date startDate = init.getDate("startdate");
        final List<DynamicObject> journals = new ArrayList<>();
        // Keyed by contact type, contact and currency. LinkedHashMap keeps the balances in
        // first-seen order.
        final Map<String, DynamicObject> balances = new LinkedHashMap<>();
        for (final String[] kind : ArInitHelper.OPENING_BILLS) {
            final DynamicObject[] submitted = ArInitHelper.loadOpeningBills(kind, orgId, startDate, "B");
            for (final DynamicObject bill : submitted) {
                // auditdate is the time at which each bill is processed in this loop.
                bill.set("billstatus", "C");
                bill.set("auditdate", new Date());
            }
            SaveServiceHelper.save(submitted);
            // Reloading by status C picks up both the bills just audited and those audited
            // earlier. Journals and balances therefore cover every audited opening bill.
            final DynamicObject[] bills = ArInitHelper.loadOpeningBills(kind, orgId, startDate, "C");
            // Deleting first makes the rebuild repeatable: the existing journals of these bills
            // are replaced rather than duplicated.
            ArInitHelper.deleteJournals(kind[0], bills);
            for (final DynamicObject bill : bills) {
                journals.add(buildJournal(kind, bill));
                addBalance(balances, init, kind, bill);
            }
        }
        SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
        // 期初余额（起始日期为空）按期初单据重新生成
        DeleteServiceHelper.delete("ar_balance", new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("startdate", "=", null)});
        SaveServiceHelper.save(balances.values().toArray(new DynamicObject[0]));
        // 关账到启用日期前一天
        final Date closeDate = DateUtils.getLastDay(startDate, 1);
        // Checked first, so finishing again never adds a second close record for the same
        // organization and date.
        if (!QueryServiceHelper.exists("ar_closerecord", new QFilter[] {new QFilter("org", "=", orgId),
                new QFilter("closedate", "=", closeDate)})) {
            final DynamicObject closeRecord = BusinessDataServiceHelper.newDynamicObject("ar_closerecord");
            closeRecord.set("org", init.get("org"));
            closeRecord.set("closedate", closeDate);
            SaveServiceHelper.save(new DynamicObject[] {closeRecord});
        }
        if (ArInitHelper.isPeriodEndAdjExch(orgId)) {
            ArInitHelper.createAdjExchRecord(init.getDynamicObject("org"), init.getDynamicObject("startperiod"));
        }
    }

    private DynamicObject buildJournal(final String[] kind, final DynamicObject bill) {
        final DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("ar_journal");
        journal.set("org", bill.get("org"));
        journal.set("billno", bill.get("billno"));
        journal.set("sourcebilltype", kind[0]);
        journal.set("sourcebillid", bill.getPkValue());
        journal.set("bizdate", bill.get("bizdate"));
        journal.set("asstacttype", bill.get("asstacttype"));
        journal.set("asstact", bill.get("asstact"));
        journal.set("currency", bill.get("currency"));
        journal.set("basecurrency", bill.get("basecurrency"));
        // Example: for ar_finarbill, kind[3] is receivableamt. recamount goes into receivableamt,
        // and reclocalamt goes into localreceivableamt.
        journal.set(kind[3], bill.getBigDecimal(kind[1]));
        journal.set("local" + kind[3], bill.getBigDecimal(kind[2]));
        return journal;
    }

    private void addBalance(final Map<String, DynamicObject> balances, final DynamicObject init, final String[] kind,
            final DynamicObject bill) {
        // Bills of all three kinds share one key when contact type, contact and currency match.
        // One balance row then collects the bus, fin and received amounts, and its base currency
        // comes from the first such bill.
        final String key = bill.getString("asstacttype") + "|" + bill.getString("asstact") + "|" + bill.getString("currency");
        DynamicObject balance = balances.get(key);
        // A new row takes its org and start period from the init record and its dimensions from
        // the first bill with this key.
        if (balance == null) {
            balance = BusinessDataServiceHelper.newDynamicObject("ar_balance");
            balance.set("org", init.get("org"));
            balance.set("period", init.get("startperiod"));
            balance.set("asstacttype", bill.get("asstacttype"));
            balance.set("asstact", bill.get("asstact"));
            balance.set("currency", bill.get("currency"));
            balance.set("basecurrency", bill.get("basecurrency"));
            balances.put(key, balance);
        }
        // 期初单据计入本期发生额，余额同时增加
        final BigDecimal amount = bill.getBigDecimal(kind[1]);
        final BigDecimal localAmount = bill.getBigDecimal(kind[2]);
        // Example: two fin bills of 100 and 50 with the same key give finamt 150 and finbalance
        // 150. The local fields sum the local amounts in the same way.
        balance.set(kind[4] + "amt", balance.getBigDecimal(kind[4] + "amt").add(amount));
        balance.set("local" + kind[4] + "amt", balance.getBigDecimal("local" + kind[4] + "amt").add(localAmount));
        balance.set(kind[4] + "balance", balance.getBigDecimal(kind[4] + "balance").add(amount));
        balance.set("local" + kind[4] + "balance", balance.getBigDecimal("local" + kind[4] + "balance").add(localAmount));
    }
}
