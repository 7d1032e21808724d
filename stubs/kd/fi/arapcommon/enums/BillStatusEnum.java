// Replacement for the shared AR/AP library's bill status codes.
package kd.fi.arapcommon.enums;

public enum BillStatusEnum {
    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(final String value) {
        this.value = value;
    }

    /** The code stored in the bills' field. */
    public String getValue() {
        return value;
    }
}
