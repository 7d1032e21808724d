// Replacement for the shared AR/AP library's check of a bill's approval status before submitting.
package kd.fi.arapcommon.opplugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillStatusEnum;

/** Only a saved (A) or new bill can be submitted; a submitted (B) or audited (C) one cannot. */
public class BillAppStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            final String status = data.getDataEntity().getString("billstatus");
            if (BillStatusEnum.SUBMIT.getValue().equals(status)) {
                addErrorMessage(data, ResManager.loadKDString("单据%s已提交，不能重复提交。", "BillAppStatusValidator_0",
                        "fi-arapcommon", data.getBillNo()));
            } else if (BillStatusEnum.AUDIT.getValue().equals(status)) {
                addErrorMessage(data, ResManager.loadKDString("单据%s已审核，不能提交。", "BillAppStatusValidator_1",
                        "fi-arapcommon", data.getBillNo()));
            }
        }
    }
}
