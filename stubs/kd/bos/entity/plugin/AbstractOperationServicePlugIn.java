// Stand-in for the host platform's operation plug-in base class; the engine calls its events in the host's order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected OperationResult operationResult;
    private OperateOption option;

    public void setBillEntityType(final MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public void setOperationResult(final OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public void setOption(final OperateOption option) {
        this.option = option;
    }

    public OperateOption getOption() {
        if (option == null) {
            option = OperateOption.create();
        }
        return option;
    }

    public void onPreparePropertys(final PreparePropertysEventArgs e) {
    }

    public void onAddValidators(final AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(final EndOperationTransactionArgs e) {
    }

    public void rollbackOperation(final RollbackOperationArgs e) {
    }

    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
    }
}
