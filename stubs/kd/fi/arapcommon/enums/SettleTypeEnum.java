// Replacement for the shared AR/AP library's settle type codes.
package kd.fi.arapcommon.enums;

public enum SettleTypeEnum {
    MANUAL("manual"),
    AUTO("auto");

    private final String value;

    SettleTypeEnum(final String value) {
        this.value = value;
    }

    /** The code stored in the bills' field. */
    public String getValue() {
        return value;
    }
}
