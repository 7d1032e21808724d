// Replacement for the shared AR/AP library's settle relation codes.
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {
    RECSETTLE("recsettle"),
    PAYRECSETTLE("payrecsettle"),
    ARPAYSETTLE("arpaysettle"),
    ARWRITEOFF("arwriteoff"),
    ARTRANSWAR("artranswar"),
    BADDEBTLOSS("baddebtloss"),
    ARTRANSFER("artransfer"),
    ARPREMSETTLE("arpremsettle");

    private final String value;

    SettleRelationEnum(final String value) {
        this.value = value;
    }

    /** The code stored in the bills' field. */
    public String getValue() {
        return value;
    }
}
