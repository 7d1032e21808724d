// Replacement for the shared AR/AP library's local-currency line calculator.
package kd.fi.arapcommon.business.price;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounds a line's figures to the local precision and converts the adjustment to local currency:
 * quotation "1" (indirect) divides by the rate, otherwise it multiplies.
 */
public class FXPriceLocalCalculator {

    private final FxCalculator fx;
    private final BigDecimal exRate;
    private final int precision;
    private final String quotation;
    private BigDecimal tax;
    private BigDecimal amount;
    private BigDecimal pricetaxtotal;
    private BigDecimal adjustamt;
    private BigDecimal adjustamtlocal;

    public FXPriceLocalCalculator(final FxCalculator fx, final BigDecimal exRate, final int precision,
            final String quotation) {
        this.fx = fx;
        this.exRate = FxCalculator.nz(exRate);
        this.precision = precision;
        this.quotation = quotation;
    }

    public void calculate() {
        tax = scale(fx.getTax());
        amount = scale(fx.getAmount());
        pricetaxtotal = scale(fx.getPricetaxtotal());
        adjustamt = scale(fx.getAdjustamt());
        if ("1".equals(quotation)) {
            adjustamtlocal = exRate.signum() == 0 ? BigDecimal.ZERO
                    : adjustamt.divide(exRate, precision, RoundingMode.HALF_UP);
        } else {
            adjustamtlocal = scale(adjustamt.multiply(exRate));
        }
    }

    private BigDecimal scale(final BigDecimal v) {
        return v.setScale(precision, RoundingMode.HALF_UP);
    }

    public BigDecimal getTax() {
        return tax;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getPricetaxtotal() {
        return pricetaxtotal;
    }

    public BigDecimal getAdjustamt() {
        return adjustamt;
    }

    public BigDecimal getAdjustamtlocal() {
        return adjustamtlocal;
    }
}
