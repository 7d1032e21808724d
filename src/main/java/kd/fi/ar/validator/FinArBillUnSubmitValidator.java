/*
 * Blocks withdrawing a receivable bill's submission when the bill has a settle status other than
 * UNSETTLE and the shared settlement check returns a message. That message is added to the bill as
 * is.
 */
package kd.fi.ar.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.helper.SettleRecordValidateHelper;

/**
 * 应收单撤销校验器
 * 
 */
public class FinArBillUnSubmitValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.getDataEntities();
		for (ExtendedDataEntity data : datas) {
			DynamicObject finArBill = data.getDataEntity();
			String settleStatus  = finArBill.getString("settlestatus");
			// Unsettled bills skip the settlement-record lookup entirely.
			if (!ARSettleStatusEnum.UNSETTLE.getValue().equals(settleStatus)) {
				// 应收单撤销交验服务
				String msg = SettleRecordValidateHelper.validate4Bill(finArBill.getPkValue(),
						finArBill.getLong("org.id"), "ar","unsubmit");
				if (msg != null) {
					this.addErrorMessage(data, msg);
				}
			}
		}
	}
}
