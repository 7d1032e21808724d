// Stand-in for the host platform's operation service entry point; the work is done by the operation engine.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.engine.OperationEngine;
import kd.bos.entity.operate.result.OperationResult;

public final class OperationServiceHelper {

    /** Runs the operation on these bills. */
    public static OperationResult executeOperate(final String opKey, final String entity, final DynamicObject[] dataEntities,
            final OperateOption option) {
        return OperationEngine.execute(opKey, entity, dataEntities, null, option);
    }

    /** Runs the operation on the stored bills of these primary keys. */
    public static OperationResult executeOperate(final String opKey, final String entity, final Object[] pks,
            final OperateOption option) {
        return OperationEngine.execute(opKey, entity, null, pks, option);
    }
}
