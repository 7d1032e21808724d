// Stand-in for the host platform's bill-flow row id (entity, bill, entry row).
package kd.bos.entity.botp.runtime;

public class BFRowId {

    private final String entityNumber;
    private final Long billId;
    private final Long entryId;

    public BFRowId(final String entityNumber, final Long billId, final Long entryId) {
        this.entityNumber = entityNumber;
        this.billId = billId;
        this.entryId = entryId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
