/*
 * Validates initialization records for two operations, told apart by operate key. submit means
 * finishing initialization, and every other key is handled as undoing it. Finishing is refused
 * when the record is already finished. Undoing is refused when the record is not finished, or when
 * curperiod differs from startperiod. At most one message is added per record.
 */
package kd.fi.ar.opplugin.init;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 结束初始化（submit）、反初始化校验：已结束初始化的组织不能再结束初始化；
 * 未结束初始化或已结账（当前期间不是起始期间）的组织不能反初始化
 */
public class InitStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Every key other than submit goes through the undo checks.
        final boolean finishInit = "submit".equals(getOperateKey());
        for (final ExtendedDataEntity entity : getDataEntities()) {
            final DynamicObject init = entity.getDataEntity();
            final boolean finished = init.getBoolean("isfinishinit");
            String message = null;
            if (finishInit && finished) {
                message = ResManager.loadKDString("组织：%s，已结束初始化，不能重复结束初始化。", "InitStatusValidator_0",
                        "fi-ar-opplugin", new Object[0]);
            } else if (!finishInit && !finished) {
                message = ResManager.loadKDString("组织：%s，未结束初始化，不能反初始化。", "InitStatusValidator_1",
                        "fi-ar-opplugin", new Object[0]);
            } else if (!finishInit && init.getLong("curperiod.id") != init.getLong("startperiod.id")) {
                message = ResManager.loadKDString("组织：%s，已结账，请先反结账再反初始化。", "InitStatusValidator_2",
                        "fi-ar-opplugin", new Object[0]);
            }
            if (message != null) {
                addErrorMessage(entity, String.format(message, init.getString("org.name")));
            }
        }
    }
}
