// Replacement for the shared AR/AP library's plan row built from a group of detail rows.
package kd.fi.arapcommon.service.plan.split.entity;

import java.math.BigDecimal;
import java.util.Date;

public class PlanRowData {

    private final DetailGroupData groupData;
    private final Date dueDate;
    private final BigDecimal rate;

    public PlanRowData(final DetailGroupData groupData, final Date dueDate, final BigDecimal rate) {
        this.groupData = groupData;
        this.dueDate = dueDate;
        this.rate = rate;
    }

    public DetailGroupData getGroupData() {
        return groupData;
    }

    public Date getDueDate() {
        return dueDate;
    }

    /** The group's share of the bill, in percent. */
    public BigDecimal getRate() {
        return rate;
    }
}
