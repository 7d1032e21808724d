// Replacement for the shared AR/AP library's amount comparison strategies.
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * How a source value is compared with the sum of its target values (0 when there are no targets).
 */
public enum AmountValidator {
    /** src = sum of targets. */
    AMOUNT_EQUALS {
        @Override
        public boolean isValid(final DynamicObject bill, final BigDecimal src, final BigDecimal tar) {
            return src.compareTo(tar) == 0;
        }
    },
    /** src = sum of targets, not checked on a transferred bill (istransfer). */
    NOTTRANSFER_AND_AMOUNT_EQUALS {
        @Override
        public boolean isValid(final DynamicObject bill, final BigDecimal src, final BigDecimal tar) {
            return bill.getBoolean("istransfer") || src.compareTo(tar) == 0;
        }
    },
    /** src and the sum of targets do not have opposite signs. */
    AMOUNT_SAME_DIRECTION {
        @Override
        public boolean isValid(final DynamicObject bill, final BigDecimal src, final BigDecimal tar) {
            return src.signum() * tar.signum() >= 0;
        }
    },
    /** |src| &lt;= |sum of targets|. */
    AMOUNT_ABS_LESS_THAN_EQUALS {
        @Override
        public boolean isValid(final DynamicObject bill, final BigDecimal src, final BigDecimal tar) {
            return src.abs().compareTo(tar.abs()) <= 0;
        }
    };

    /** Whether the values agree under this strategy; bill is the bill checked. */
    public abstract boolean isValid(DynamicObject bill, BigDecimal src, BigDecimal tar);

    /** The strategy to set on a parameter. */
    public AmountValidator instance() {
        return this;
    }
}
