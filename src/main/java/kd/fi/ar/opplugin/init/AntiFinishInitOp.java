/*
 * Undoes finishing initialization for each selected record. For every opening-bill kind, it moves
 * the organization's C-status opening bills back to B, saves them, and then deletes the journals
 * they produced. After that it deletes the organization's balances, its close record dated
 * getLastDay(startDate, 1) and the start period's adjustment data, then clears isfinishinit. The
 * init records are saved once, after the loop.
 */
package kd.fi.ar.opplugin.init;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 反初始化：期初单据退回已提交状态，删除结束初始化生成的期初流水、余额和关账记录，
 * 以及起始期间的期末调汇记录和调汇单
 */
public class AntiFinishInitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] inits = e.getDataEntities();
        for (final DynamicObject init : inits) {
            final long orgId = init.getLong("org.id");
            final Date startDate = init.getDate("startdate");
            for (final String[] kind : ArInitHelper.OPENING_BILLS) {
                final DynamicObject[] bills = ArInitHelper.loadOpeningBills(kind, orgId, startDate, "C");
                for (final DynamicObject bill : bills) {
                    bill.set("billstatus", "B");
                }
                SaveServiceHelper.save(bills);
                ArInitHelper.deleteJournals(kind[0], bills);
            }
            final QFilter orgFilter = new QFilter("org", "=", orgId);
            // Only the organization filter is used here. Every balance row of the organization is
            // removed, whatever its start date or period.
            DeleteServiceHelper.delete("ar_balance", new QFilter[] {orgFilter});
            DeleteServiceHelper.delete("ar_closerecord", new QFilter[] {orgFilter,
                    new QFilter("closedate", "=", DateUtils.getLastDay(startDate, 1))});
            ArInitHelper.deleteAdjExch(orgId, new QFilter("period", "=", init.getLong("startperiod.id")));
            init.set("isfinishinit", Boolean.FALSE);
        }
        SaveServiceHelper.save(inits);
    }
}
