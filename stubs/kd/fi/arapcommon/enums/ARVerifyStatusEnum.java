// Replacement for the shared AR/AP library's AR verify status codes.
package kd.fi.arapcommon.enums;

public enum ARVerifyStatusEnum {
    UNVERIFY("unverify"),
    PARTVERIFY("partverify"),
    VERIFIED("verified");

    private final String value;

    ARVerifyStatusEnum(final String value) {
        this.value = value;
    }

    /** The code stored in the bills' field. */
    public String getValue() {
        return value;
    }
}
