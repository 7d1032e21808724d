// Replacement for the shared AR/AP library's check of a finance bill's advance (preentry) rows.
package kd.fi.arapcommon.opplugin;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows of preentry with a settle amount (y_settleamt) name an existing bill (y_billtype, y_billid),
 * settle no more than that row's amount (y_amount, when given) and together no more than the bill's
 * total (AR recamount, AP pricetaxtotal), in the total's direction.
 */
public class FinBillPreInfoValidator extends AbstractValidator {

    private final boolean isAr;

    public FinBillPreInfoValidator(final boolean isAr) {
        this.isAr = isAr;
    }

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            final BigDecimal total = bill.getBigDecimal(isAr ? "recamount" : "pricetaxtotal");
            BigDecimal settle = BigDecimal.ZERO;
            int seq = 0;
            for (final DynamicObject row : bill.getDynamicObjectCollection("preentry")) {
                seq++;
                final BigDecimal amt = row.getBigDecimal("y_settleamt");
                if (amt.signum() == 0) {
                    continue;
                }
                settle = settle.add(amt);
                final String type = row.getString("y_billtype");
                if (type.isEmpty() || row.getLong("y_billid") == 0L
                        || !QueryServiceHelper.exists(type, new QFilter[] {new QFilter("id", "=", row.getLong("y_billid"))})) {
                    addErrorMessage(data, ResManager.loadKDString("预收付信息第%1$s行关联的单据%2$s不存在，请检查。",
                            "FinBillPreInfoValidator_0", "fi-arapcommon", seq, row.getString("y_billno")));
                }
                final BigDecimal max = row.getBigDecimal("y_amount");
                if (max.signum() != 0 && amt.abs().compareTo(max.abs()) > 0) {
                    addErrorMessage(data, ResManager.loadKDString("预收付信息第%1$s行的本次结算金额%2$s大于单据金额%3$s，请检查。",
                            "FinBillPreInfoValidator_1", "fi-arapcommon", seq, amt.toPlainString(), max.toPlainString()));
                }
            }
            if (settle.signum() != 0 && (settle.signum() != total.signum() || settle.abs().compareTo(total.abs()) > 0)) {
                addErrorMessage(data, ResManager.loadKDString("单据%1$s预收付信息的结算金额合计%2$s超出单据金额%3$s或方向不一致，请检查。",
                        "FinBillPreInfoValidator_2", "fi-arapcommon", data.getBillNo(), settle.toPlainString(), total.toPlainString()));
            }
        }
    }
}
