/*
 * For each selected record, moves the current period back to the reachperiod option when one is
 * given. It then deletes the organization's balances that start after that period's begin date.
 * Through ArInitHelper.deleteAdjExch it also removes the exchange-adjustment bills, journals and
 * records of later periods. All records are saved together once the loop ends.
 */
package kd.fi.ar.opplugin;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.opplugin.init.ArInitHelper;

/**
 * 反结账：组织的当前期间退回到操作参数 reachperiod 指定的期间（未指定时为数据上已设置的当前期间），
 * 删除其后各期间的余额、期末调汇记录和调汇单
 */
public class AntiClosePeriodOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final String reachPeriod = getOption().getVariableValue("reachperiod", null);
        final DynamicObject[] inits = e.getDataEntities();
        for (final DynamicObject init : inits) {
            // Without a reachperiod option, the record keeps the current period it already holds,
            // and deletion is measured from that period.
            if (reachPeriod != null) {
                init.set("curperiod", reachPeriod);
            }
            final long orgId = init.getLong("org.id");
            final Date periodBegin = init.getDate("curperiod.begindate");
            // The comparison is strictly greater than, so balances whose start date equals the
            // period begin date are kept. This means the target period's own balances survive.
            DeleteServiceHelper.delete("ar_balance", new QFilter[] {new QFilter("org", "=", orgId),
                    new QFilter("startdate", ">", periodBegin)});
            ArInitHelper.deleteAdjExch(orgId, new QFilter("period.begindate", ">", periodBegin));
        }
        SaveServiceHelper.save(inits);
    }
}
