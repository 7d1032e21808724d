// Replacement for the shared AR/AP library's settle record bill types.
package kd.fi.arapcommon.enums;

public enum SettleBillTypeEnum {
    LIQUIDATION("ar_liquidation");

    private final String value;

    SettleBillTypeEnum(final String value) {
        this.value = value;
    }

    /** The code stored in the bills' field. */
    public String getValue() {
        return value;
    }
}
