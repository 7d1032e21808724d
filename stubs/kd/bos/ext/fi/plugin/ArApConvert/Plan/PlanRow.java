// Stand-in for the host platform's receivable plan row.
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.math.BigDecimal;
import java.util.Date;

public class PlanRow {

    private final Date dueDate;
    private final BigDecimal planAmt;

    public PlanRow(final Date dueDate, final BigDecimal planAmt) {
        this.dueDate = dueDate;
        this.planAmt = planAmt;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public BigDecimal getPlanAmt() {
        return planAmt;
    }
}
