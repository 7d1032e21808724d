// Replacement for the shared AR/AP library's AR settle status codes.
package kd.fi.arapcommon.enums;

public enum ARSettleStatusEnum {
    UNSETTLE("unsettle"),
    PARTSETTLE("partsettle"),
    SETTLED("settled");

    private final String value;

    ARSettleStatusEnum(final String value) {
        this.value = value;
    }

    /** The code stored in the bills' field. */
    public String getValue() {
        return value;
    }
}
