// Stand-in for the host platform's arguments of the event after the operation's transaction was rolled back.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class RollbackOperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public RollbackOperationArgs(final String operationKey, final DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntities;
    }
}
