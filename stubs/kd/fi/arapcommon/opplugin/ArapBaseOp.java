// Replacement for the shared AR/AP library's base operation plug-in.
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

/**
 * Base of the AR/AP operation plug-ins: passes every event on and keeps the operation's option in
 * {@link #operateOption} for the subclasses.
 */
public class ArapBaseOp extends AbstractOperationServicePlugIn {

    /** The option the operation runs with. */
    protected OperateOption operateOption;

    @Override
    public void setOption(final OperateOption option) {
        super.setOption(option);
        this.operateOption = option;
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        operateOption = getOption();
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        operateOption = getOption();
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void rollbackOperation(final RollbackOperationArgs e) {
        super.rollbackOperation(e);
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }
}
