// Replacement for the shared AR/AP library's red verification record parameters.
package kd.fi.arapcommon.vo;

import java.util.Date;
import java.util.List;

public class RedVerifyRecordParam {

    private String remark;
    private Long billId;
    private List<Long> orgIds;
    private Long sourcebillId;
    private Date bookDate;
    private Date bizDate;

    public String getRemark() {
        return remark;
    }

    public void setRemark(final String remark) {
        this.remark = remark;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(final Long billId) {
        this.billId = billId;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(final List<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Long getSourcebillId() {
        return sourcebillId;
    }

    public void setSourcebillId(final long sourcebillId) {
        this.sourcebillId = sourcebillId;
    }

    public Date getBookDate() {
        return bookDate;
    }

    public void setBookDate(final Date bookDate) {
        this.bookDate = bookDate;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(final Date bizDate) {
        this.bizDate = bizDate;
    }
}
