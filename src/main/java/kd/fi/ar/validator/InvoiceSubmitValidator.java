/*
 * Validates each invoice's entry rows. An empty entry gives one error. Each row whose e_recamount
 * differs from e_amount plus e_tax gets its own error with its 1-based row number. The first
 * non-zero row whose sign disagrees with earlier rows adds one direction error and ends that
 * invoice's scan.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 销售发票提交校验：须有明细，每行价税合计等于金额加税额，且各行金额方向一致
 */
public class InvoiceSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : getDataEntities()) {
            final DynamicObjectCollection rows = data.getDataEntity().getDynamicObjectCollection("entry");
            if (rows.isEmpty()) {
                addErrorMessage(data, ResManager.loadKDString("发票明细不能为空。", "InvoiceSubmitValidator_0",
                        "fi-ar-opplugin"));
                continue;
            }
            // sign holds the direction of the first non-zero row. Rows with a zero total neither
            // set it nor break it.
            int sign = 0;
            int seq = 0;
            for (DynamicObject row : rows) {
                seq++;
                final BigDecimal recAmt = row.getBigDecimal("e_recamount");
                // compareTo ignores scale, so 100.00 equals 88.50 plus 11.50.
                if (recAmt.compareTo(row.getBigDecimal("e_amount").add(row.getBigDecimal("e_tax"))) != 0) {
                    addErrorMessage(data, String.format(ResManager.loadKDString("发票明细第%s行价税合计不等于金额与税额之和。",
                            "InvoiceSubmitValidator_1", "fi-ar-opplugin"), seq));
                }
                if (recAmt.signum() != 0) {
                    if (sign != 0 && sign != recAmt.signum()) {
                        addErrorMessage(data, ResManager.loadKDString("发票明细行的价税合计方向不一致。",
                                "InvoiceSubmitValidator_2", "fi-ar-opplugin"));
                        // Breaking here also skips the sum check for the remaining rows.
                        break;
                    }
                    sign = recAmt.signum();
                }
            }
        }
    }
}
