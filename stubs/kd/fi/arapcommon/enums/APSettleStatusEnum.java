// Replacement for the shared AR/AP library's AP settle status codes.
package kd.fi.arapcommon.enums;

public enum APSettleStatusEnum {
    UNSETTLE("unsettle"),
    PARTSETTLE("partsettle"),
    SETTLED("settled");

    private final String value;

    APSettleStatusEnum(final String value) {
        this.value = value;
    }

    /** The code stored in the bills' field. */
    public String getValue() {
        return value;
    }
}
