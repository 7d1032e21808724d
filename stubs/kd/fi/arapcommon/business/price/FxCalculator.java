// Replacement for the shared AR/AP library's line amount calculator.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;

/**
 * Holds one line's tax, amount, price-tax total and adjustment amount and works out the line's
 * original-currency figures: with isFx (reverse calculation from the total) or isFxPriceTaxTotal
 * the price-tax total is kept and the amount is total - tax; otherwise total = amount + tax. In
 * adjust mode the whole line is the adjustment.
 */
public class FxCalculator {

    private final BigDecimal tax;
    private final BigDecimal amount;
    private final BigDecimal priceTaxTotal;
    private final BigDecimal adjustAmount;
    private final boolean fx;
    private final boolean fxPriceTaxTotal;
    private final boolean adjust;

    public FxCalculator(final BigDecimal tax, final BigDecimal amount, final BigDecimal priceTaxTotal,
            final BigDecimal adjustAmount, final boolean isFx, final boolean isFxPriceTaxTotal,
            final boolean isDiscount, final boolean isPriceChanged, final boolean isQtyChanged,
            final boolean isAdjust) {
        this.tax = nz(tax);
        this.amount = nz(amount);
        this.priceTaxTotal = nz(priceTaxTotal);
        this.adjustAmount = nz(adjustAmount);
        this.fx = isFx;
        this.fxPriceTaxTotal = isFxPriceTaxTotal;
        this.adjust = isAdjust;
    }

    static BigDecimal nz(final BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getAmount() {
        return fx || fxPriceTaxTotal ? priceTaxTotal.subtract(tax) : amount;
    }

    public BigDecimal getPricetaxtotal() {
        return fx || fxPriceTaxTotal ? priceTaxTotal : amount.add(tax);
    }

    public BigDecimal getAdjustamt() {
        return adjust ? getPricetaxtotal() : adjustAmount;
    }
}
