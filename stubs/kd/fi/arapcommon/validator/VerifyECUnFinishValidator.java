// Replacement for the shared AR/AP library's check that no verification of a bill is left unfinished before unaudit.
package kd.fi.arapcommon.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

/** A bill whose verification is unfinished (another running operation holds its verify lock) cannot be unaudited. */
public class VerifyECUnFinishValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            if (ConcurrencyCtrlUtil.isHeldByOther(getEntityKey(), ConcuCtrlBizEnum.VERIFY.getValue(), data.getBillPkId())) {
                addErrorMessage(data, ResManager.loadKDString("单据%s的核销未完成（正在核销），不能反审核。", "VerifyECUnFinishValidator_0",
                        "fi-arapcommon", data.getBillNo()));
            }
        }
    }
}
