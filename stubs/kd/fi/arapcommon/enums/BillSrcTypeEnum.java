// Replacement for the shared AR/AP library's bill source type codes.
package kd.fi.arapcommon.enums;

public enum BillSrcTypeEnum {
    IMPORT("1"),
    AUTO("2"),
    GLIMPT("3"),
    COORDINATEADJUST("4");

    private final String value;

    BillSrcTypeEnum(final String value) {
        this.value = value;
    }

    /** The code stored in the bills' field. */
    public String getValue() {
        return value;
    }
}
