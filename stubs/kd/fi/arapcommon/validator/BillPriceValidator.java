// Replacement for the shared AR/AP library's unit price validator.
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Unit prices (e_unitprice, e_taxunitprice) may not be negative, and on a row with a quantity and a
 * price (not a gift row) price x quantity - discount must give the row amount: with isincludetax the
 * tax-inclusive price and e_amount + e_tax, otherwise e_unitprice and e_amount (to within 0.01).
 */
public class BillPriceValidator extends AbstractValidator {

    private static final BigDecimal TOLERANCE = new BigDecimal("0.01");

    @Override
    public void validate() {
        for (final ExtendedDataEntity data : getDataEntities()) {
            final DynamicObject bill = data.getDataEntity();
            final boolean includeTax = bill.getBoolean("isincludetax");
            final DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");
            for (int i = 0; i < rows.size(); i++) {
                final DynamicObject row = rows.get(i);
                final int seq = row.getInt("seq") > 0 ? row.getInt("seq") : i + 1;
                if (row.getBigDecimal("e_unitprice").signum() < 0 || row.getBigDecimal("e_taxunitprice").signum() < 0) {
                    addErrorMessage(data, ResManager.loadKDString("明细第%s行的单价不能为负数。", "BillPriceValidator_0", "fi-arapcommon", seq));
                    continue;
                }
                final BigDecimal qty = row.getBigDecimal("e_quantity");
                final BigDecimal price = row.getBigDecimal(includeTax ? "e_taxunitprice" : "e_unitprice");
                if (qty.signum() == 0 || price.signum() == 0 || row.getBoolean("e_ispresent")) {
                    continue;
                }
                final BigDecimal amount = includeTax ? row.getBigDecimal("e_amount").add(row.getBigDecimal("e_tax")) : row.getBigDecimal("e_amount");
                final BigDecimal expected = price.multiply(qty).subtract(row.getBigDecimal("e_discountamount"));
                final BigDecimal tolerance = TOLERANCE.add(qty.abs().multiply(new BigDecimal("0.000001")));
                if (expected.subtract(amount).abs().compareTo(tolerance) > 0) {
                    addErrorMessage(data, ResManager.loadKDString("明细第%1$s行的单价%2$s与数量%3$s、金额%4$s不一致，请检查。",
                            "BillPriceValidator_1", "fi-arapcommon", seq, price.stripTrailingZeros().toPlainString(),
                            qty.stripTrailingZeros().toPlainString(), amount.toPlainString()));
                }
            }
        }
    }
}
