/*
 * Closes each selected organization into the period loaded from the reachperiod option. checkClose
 * returns a message template for the first failing precondition, or null. Records that pass go
 * through closePeriod, which copies each current-period balance row into a new row for the target
 * period and advances curperiod. Failing records get an error entry and are dropped from the
 * operation's data entities, so only closed records are saved and continue.
 */
package kd.fi.ar.opplugin.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 结账到操作参数 reachperiod 指定的期间：组织须已结束初始化、已关账到当前期间期末，期末调汇的组织须已完成当前期间调汇；
 * 结账时余额结转为结账期间的期初，期末调汇的组织生成结账期间的调汇记录，当前期间推进到结账期间
 */
public class ClosePeriodOp extends AbstractOperationServicePlugIn {

    /**
     * These are the prefixes of the three balance groups. Each one expands into balance and
     * period-amount field names, in both plain and local form.
     */
    private static final String[] BALANCE_KINDS = {"bus", "fin", "received"};

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Loaded once and shared by every record, so all selected organizations close into the
        // same period.
        final DynamicObject reachPeriod = BusinessDataServiceHelper.loadSingle(
                getOption().getVariableValue("reachperiod"), "bd_period");
        final List<DynamicObject> closedInits = new ArrayList<>();
        for (final DynamicObject init : e.getDataEntities()) {
            final String message = checkClose(init);
            if (message == null) {
                closePeriod(init, reachPeriod);
                closedInits.add(init);
            } else {
                // 不能结账的组织不结账，原因记入操作结果
                final OperateErrorInfo errorInfo = new OperateErrorInfo(null, ErrorLevel.Error, init.getPkValue());
                // Each template has one %s, which is filled with the organization name.
                errorInfo.setMessage(String.format(message, init.getString("org.name")));
                operationResult.addErrorInfo(errorInfo);
                operationResult.setSuccess(false);
            }
        }
        final DynamicObject[] closed = closedInits.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(closed);
        // Replacing the data entities removes rejected records from later stages of the operation.
        e.setDataEntities(closed);
    }

    /**
     * Checks run in order and only the first failure is reported: initialization finished, then
     * closing date, then period-end adjustment.
     */
    private String checkClose(final DynamicObject init) {
        if (!init.getBoolean("isfinishinit")) {
            return ResManager.loadKDString("%s：组织未结束初始化，不能结账。", "ClosePeriodOp_0", "fi-ar-opplugin", new Object[0]);
        }
        // A current date earlier than the period end date fails this check; an equal date passes.
        if (DateUtils.compareTo(init.getDate("currentdate"), init.getDate("curperiod.enddate")) < 0) {
            return ResManager.loadKDString("%s：当前期间未完成关账，不能结账。", "ClosePeriodOp_1", "fi-ar-opplugin", new Object[0]);
        }
        final long orgId = init.getLong("org.id");
        // Only organizations with period-end adjustment enabled need an adjusted AR record for the
        // current period.
        if (ArInitHelper.isPeriodEndAdjExch(orgId) && !QueryServiceHelper.exists("ap_adjustexch", new QFilter[] {
            new QFilter("org", "=", orgId), new QFilter("period", "=", init.getLong("curperiod.id")),
            new QFilter("bizsystem", "=", "AR"), new QFilter("isadjexch", "=", Boolean.TRUE)})) {
            return ResManager.loadKDString("%s：当前期间未完成期末调汇，不能结账。", "ClosePeriodOp_2", "fi-ar-opplugin", new Object[0]);
        }
        return null;
    }

    private void closePeriod(final DynamicObject init, final DynamicObject reachPeriod) {
        final long orgId = init.getLong("org.id");
        // 起始期间的余额是期初余额（起始日期为空），其后各期间的余额以期间开始日期为起始日期
        final boolean startPeriod = init.getLong("curperiod.id") == init.getLong("startperiod.id");
        final DynamicObject[] balances = BusinessDataServiceHelper.load("ar_balance", null, new QFilter[] {
            new QFilter("org", "=", orgId),
            new QFilter("startdate", "=", startPeriod ? null : init.getDate("curperiod.begindate"))});
        final List<DynamicObject> nextBalances = new ArrayList<>(balances.length);
        for (final DynamicObject balance : balances) {
            final DynamicObject next = BusinessDataServiceHelper.newDynamicObject("ar_balance");
            // Only the dimension fields are copied here. The amount fields are filled below from
            // the closing balances.
            for (final String field : new String[] {"org", "asstacttype", "asstact", "currency", "basecurrency"}) {
                next.set(field, balance.get(field));
            }
            next.set("period", reachPeriod);
            next.set("startdate", reachPeriod.getDate("begindate"));
            // 余额结转为期初金额，本期发生额为 0
            for (final String kind : BALANCE_KINDS) {
                for (final String local : new String[] {"", "local"}) {
                    final BigDecimal amount = balance.getBigDecimal(local + kind + "balance");
                    next.set(local + "period" + kind + "amt", amount);
                    next.set(local + kind + "balance", amount);
                }
            }
            nextBalances.add(next);
        }
        SaveServiceHelper.save(nextBalances.toArray(new DynamicObject[0]));
        // The new period's adjustment record is created under the same parameter that checkClose
        // tested. That record is what the next close will require.
        if (ArInitHelper.isPeriodEndAdjExch(orgId)) {
            ArInitHelper.createAdjExchRecord(init.getDynamicObject("org"), reachPeriod);
        }
        // This is set after the balances are saved. The init record itself is saved by
        // beginOperationTransaction together with the other closed records.
        init.set("curperiod", reachPeriod);
    }
}
