/*
 * Rejects estimated receivable bills whose entry rows do not split exactly into invoice-related
 * and unrelated parts. For every row it checks that related plus unrelated quantity equals the row
 * quantity. The same rule is checked for the receivable amount in both transaction and local
 * currency.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/****
 *
 * 校验暂估应收未关联开票金额
 */
public class BusArBillRelateAmountValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject busArBill = dataEntity.getDataEntity();


            DynamicObjectCollection busArBillEntrys = busArBill.getDynamicObjectCollection("entry");
            // Each row is checked on its own and its three checks are independent, so one row can
            // add up to three errors, numbered from 1.
            for (int i = 0; i < busArBillEntrys.size(); i++) {
                DynamicObject busArBillEntry = busArBillEntrys.get(i);
                BigDecimal quantity = busArBillEntry.getBigDecimal("e_quantity");
                BigDecimal recamount = busArBillEntry.getBigDecimal("e_recamount");
                BigDecimal reclocalamt = busArBillEntry.getBigDecimal("e_reclocalamt");
                BigDecimal unrelateinvqty = busArBillEntry.getBigDecimal("e_unrelateinvqty");//未关联开票数量
                BigDecimal relateinvqty = busArBillEntry.getBigDecimal("e_relateinvqty");//关联开票数量
                BigDecimal unrelateinvamt = busArBillEntry.getBigDecimal("e_unrelateinvamt");//未关联开票金额
                BigDecimal unrelateinvlocamt = busArBillEntry.getBigDecimal("e_unrelateinvlocamt");//未关联开票金额(本位币)
                BigDecimal relateinvamt = busArBillEntry.getBigDecimal("e_relateinvamt");//关联开票金额
                BigDecimal relateinvlocamt = busArBillEntry.getBigDecimal("e_relateinvlocamt");//关联开票金额(本位币)
                // compareTo ignores scale, so 10.00 equals 10; with quantity 10, related 4 and
                // unrelated 5, the sum 9 differs and the row is reported.
                if (relateinvqty.add(unrelateinvqty).compareTo(quantity) != 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("暂估应收单明细第%s行，未关联开票数量与关联开票数量之和不等于数量，请检查后提交。", "BusArBillRelateAmountValidator_0", "", new Object[0]), i + 1));
                }

                if (unrelateinvamt.add(relateinvamt).compareTo(recamount) != 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("暂估应收单明细第%s行，未关联开票金额与关联开票金额之和不等于应收金额，请检查后提交。", "BusArBillRelateAmountValidator_1", "", new Object[0]), i + 1));
                }
                // Local-currency amounts are checked separately from transaction amounts, so a row
                // can pass one check and fail the other.
                if (unrelateinvlocamt.add(relateinvlocamt).compareTo(reclocalamt) != 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("暂估应收单明细第%s行，未关联开票金额(本位币)与关联开票金额(本位币)之和不等于应收金额(本位币)，请检查后提交。", "BusArBillRelateAmountValidator_2", "", new Object[0]), i + 1));
                }
            }
        }
    }
}
