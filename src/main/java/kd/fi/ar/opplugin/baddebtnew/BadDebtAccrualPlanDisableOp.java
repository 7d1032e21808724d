/*
 * Disabling an accrual scheme sets its status to A inside the operation transaction, with status
 * added to the loaded fields so it can be set. BadDebtAccrualOp only picks schemes with status C
 * and enable 1, so a disabled scheme is left out of accrual.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class BadDebtAccrualPlanDisableOp extends  AbstractOperationServicePlugIn{
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e){
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        for (final DynamicObject accrualPlan : dataEntities) {
            accrualPlan.set("status", "A");
        }
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> props = e.getFieldKeys();
        props.add("status");
    }
}
