// Replacement for the shared AR/AP library's result of an excess check on one bill row.
package kd.fi.arapcommon.validator.paysecurity;

public class BusValidatorResult {

    private final Long billId;
    private final Long entryId;
    private final String message;

    public BusValidatorResult(final Long billId, final Long entryId, final String message) {
        this.billId = billId;
        this.entryId = entryId;
        this.message = message;
    }

    /** The row of the checked bill that exceeds its source. */
    public Long getEntryId() {
        return entryId;
    }

    public String getMessage() {
        return message;
    }
}
