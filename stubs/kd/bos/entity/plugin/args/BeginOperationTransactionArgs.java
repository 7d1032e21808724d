// Stand-in for the host platform's arguments of the event opening the operation's transaction.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeginOperationTransactionArgs {

    private final String operationKey;
    private DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(final String operationKey, final DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    /** Replaces the bills the operation goes on with. */
    public void setDataEntities(final DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }
}
