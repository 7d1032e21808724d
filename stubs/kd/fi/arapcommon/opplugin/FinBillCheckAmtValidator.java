// Replacement for the shared AR/AP library's check of a finance bill's total against its rows and plan.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * The header total (AR recamount, AP pricetaxtotal) must equal the sum of the rows' totals and, when
 * the bill has plan rows, the sum of their planpricetax.
 */
public class FinBillCheckAmtValidator extends AbstractValidator {

    private final boolean isAr;

    public FinBillCheckAmtValidator(final boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        final String head = isAr ? "recamount" : "pricetaxtotal";
        final String plan = isAr ? "收款计划" : "付款计划";
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            final BigDecimal total = bill.getBigDecimal(head);
            BigDecimal rows = BigDecimal.ZERO;
            for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                rows = rows.add(row.getBigDecimal("e_" + head));
            }
            if (total.compareTo(rows) != 0) {
                addErrorMessage(data, ResManager.loadKDString("单据%1$s的表头金额%2$s与明细金额合计%3$s不相等，请检查。",
                        "FinBillCheckAmtValidator_0", "fi-arapcommon", data.getBillNo(), total.toPlainString(), rows.toPlainString()));
            }
            final DynamicObjectCollection plans = bill.getDynamicObjectCollection("planentity");
            if (plans.isEmpty()) {
                continue;
            }
            BigDecimal planTotal = BigDecimal.ZERO;
            for (final DynamicObject row : plans) {
                planTotal = planTotal.add(row.getBigDecimal("planpricetax"));
            }
            if (total.compareTo(planTotal) != 0) {
                addErrorMessage(data, ResManager.loadKDString("单据%1$s的%2$s金额合计%3$s与表头金额%4$s不相等，请检查。",
                        "FinBillCheckAmtValidator_1", "fi-arapcommon", data.getBillNo(), plan, planTotal.toPlainString(), total.toPlainString()));
            }
        }
    }
}
