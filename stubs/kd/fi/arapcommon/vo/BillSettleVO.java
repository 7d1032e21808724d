// Replacement for the shared AR/AP library's settlement row value object.
package kd.fi.arapcommon.vo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** One settleable row (detail or plan row) of a bill. */
public class BillSettleVO implements Cloneable {

    private Object id;
    private String entityKey;
    private String billNo;
    private long orgId;
    private long asstActId;
    private long currencyId;
    private Long entryId;
    private String coreBillNo;
    private BigDecimal entryUnSettleAmt = BigDecimal.ZERO;
    private BigDecimal entryUnSettleLocalAmt = BigDecimal.ZERO;
    private Map<String, Object> extFields = new HashMap<>();

    public Object getId() {
        return id;
    }

    public void setId(final Object id) {
        this.id = id;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(final String entityKey) {
        this.entityKey = entityKey;
    }

    public void setBillNo(final String billNo) {
        this.billNo = billNo;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(final long orgId) {
        this.orgId = orgId;
    }

    public void setAsstActId(final long asstActId) {
        this.asstActId = asstActId;
    }

    public void setCurrencyId(final long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(final Long entryId) {
        this.entryId = entryId;
    }

    public void setCoreBillNo(final String coreBillNo) {
        this.coreBillNo = coreBillNo;
    }

    public BigDecimal getEntryUnSettleAmt() {
        return entryUnSettleAmt;
    }

    public void setEntryUnSettleAmt(final BigDecimal entryUnSettleAmt) {
        this.entryUnSettleAmt = entryUnSettleAmt;
    }

    public void setEntryUnSettleLocalAmt(final BigDecimal entryUnSettleLocalAmt) {
        this.entryUnSettleLocalAmt = entryUnSettleLocalAmt;
    }

    public Map<String, Object> getExtFields() {
        return extFields;
    }

    public void setExtFields(final Map<String, Object> extFields) {
        this.extFields = extFields;
    }

    /** A copy with its own ext-field map. */
    @Override
    public Object clone() {
        try {
            final BillSettleVO copy = (BillSettleVO) super.clone();
            copy.extFields = new HashMap<>(extFields);
            return copy;
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
