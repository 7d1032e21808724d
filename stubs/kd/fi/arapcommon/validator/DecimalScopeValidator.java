// Replacement for the shared AR/AP library's check that a bill's numbers fit their fields.
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Amounts, quantities and prices must stay below 10^13 in absolute value (the integer digits of their
 * fields); a row's tax rate (e_taxrate, percent) must lie in [0, 100].
 */
public class DecimalScopeValidator extends AbstractValidator {

    private static final BigDecimal MAX = new BigDecimal("10000000000000");
    private static final BigDecimal HUNDRED = new BigDecimal("100");
    private static final String[] HEAD = {"amount", "tax", "recamount", "localamt", "reclocalamt"};
    private static final String[] ROW = {"e_quantity", "e_unitprice", "e_taxunitprice", "e_amount", "e_tax", "e_recamount",
        "e_localamt", "e_discountamount"};

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            for (final String key : HEAD) {
                if (bill.getBigDecimal(key).abs().compareTo(MAX) >= 0) {
                    addErrorMessage(data, ResManager.loadKDString("字段%1$s的值%2$s超出允许范围。", "DecimalScopeValidator_0",
                            "fi-arapcommon", key, bill.getBigDecimal(key).toPlainString()));
                }
            }
            final DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            for (int i = 0; i < rows.size(); i++) {
                final DynamicObject row = rows.get(i);
                final int seq = row.getInt("seq") > 0 ? row.getInt("seq") : i + 1;
                for (final String key : ROW) {
                    if (row.getBigDecimal(key).abs().compareTo(MAX) >= 0) {
                        addErrorMessage(data, ResManager.loadKDString("明细第%1$s行字段%2$s的值%3$s超出允许范围。", "DecimalScopeValidator_1",
                                "fi-arapcommon", seq, key, row.getBigDecimal(key).toPlainString()));
                    }
                }
                final BigDecimal rate = row.getBigDecimal("e_taxrate");
                if (rate.signum() < 0 || rate.compareTo(HUNDRED) > 0) {
                    addErrorMessage(data, ResManager.loadKDString("明细第%1$s行的税率%2$s应在0到100之间。", "DecimalScopeValidator_2",
                            "fi-arapcommon", seq, rate.toPlainString()));
                }
            }
        }
    }
}
