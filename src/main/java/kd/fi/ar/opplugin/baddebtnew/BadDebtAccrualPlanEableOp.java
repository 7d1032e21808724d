/*
 * Enabling an accrual scheme sets its status to C inside the operation transaction, with status
 * added to the loaded fields so it can be set. Status C is one of the two filters BadDebtAccrualOp
 * uses to find usable schemes; the other is enable = 1.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BadDebtAccrualPlanEableOp extends  AbstractOperationServicePlugIn{
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        for (final DynamicObject accrualPlan : dataEntities) {
            accrualPlan.set("status", "C");
        }
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> props = e.getFieldKeys();
        props.add("status");
    }
}
