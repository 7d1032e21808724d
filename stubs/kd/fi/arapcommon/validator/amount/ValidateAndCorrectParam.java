// Replacement for the shared AR/AP library's amount rule (source key, target keys, strategy, message).
package kd.fi.arapcommon.validator.amount;

/**
 * One amount rule: the value of srcKey compared, by the strategy (equality by default), with the sum
 * of the tarKeys values (0 without targets). With correctFlag a header/entry-sum mismatch is corrected
 * instead of reported.
 */
public class ValidateAndCorrectParam {

    private String srcKey;
    private String[] tarKeys = new String[0];
    private boolean correctFlag;
    private String validateInfo;
    private AmountValidator validateStrategy = AmountValidator.AMOUNT_EQUALS;

    public static ValidateAndCorrectParam New() {
        return new ValidateAndCorrectParam();
    }

    public static ValidateAndCorrectParam New(final AmountValidator strategy) {
        return new ValidateAndCorrectParam().setValidateStrategy(strategy);
    }

    public ValidateAndCorrectParam setSrcKey(final String srcKey) {
        this.srcKey = srcKey;
        return this;
    }

    public ValidateAndCorrectParam setTarKeys(final String... tarKeys) {
        this.tarKeys = tarKeys == null ? new String[0] : tarKeys;
        return this;
    }

    public ValidateAndCorrectParam setCorrectFlag(final boolean correctFlag) {
        this.correctFlag = correctFlag;
        return this;
    }

    public ValidateAndCorrectParam setValidateInfo(final String validateInfo) {
        this.validateInfo = validateInfo;
        return this;
    }

    public ValidateAndCorrectParam setValidateStrategy(final AmountValidator strategy) {
        this.validateStrategy = strategy == null ? AmountValidator.AMOUNT_EQUALS : strategy;
        return this;
    }

    public String getSrcKey() {
        return srcKey;
    }

    public String[] getTarKeys() {
        return tarKeys;
    }

    public boolean isCorrectFlag() {
        return correctFlag;
    }

    public String getValidateInfo() {
        return validateInfo;
    }

    public AmountValidator getValidateStrategy() {
        return validateStrategy;
    }
}
