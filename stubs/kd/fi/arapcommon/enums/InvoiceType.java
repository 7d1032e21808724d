// Replacement for the shared AR/AP library's invoice type codes.
package kd.fi.arapcommon.enums;

/** Invoice type: the text value an invoice holds in invoicetype and the number of its base data. */
public enum InvoiceType {
    SP("SP", "01"),
    PP("PP", "04"),
    ESP("ESP", "08"),
    EP("EP", "10"),
    OTHER("OTHER", "99");

    private final String value;
    private final String typeNo;

    InvoiceType(final String value, final String typeNo) {
        this.value = value;
        this.typeNo = typeNo;
    }

    /** The type number of a text value, or null. */
    public static String getTypeNo(final String value) {
        for (final InvoiceType t : values()) {
            if (t.value.equals(value)) {
                return t.typeNo;
            }
        }
        return null;
    }

    /** The text value of a type number, or null. */
    public static String getValue(final String typeNo) {
        for (final InvoiceType t : values()) {
            if (t.typeNo.equals(typeNo)) {
                return t.value;
            }
        }
        return null;
    }
}
