// Stand-in for the host platform's receivable plan calculation.
package kd.bos.ext.fi.plugin.ArApConvert.Plan;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FinPlanRowService {

    /** One row per plan entry (planduedate, planpricetax); a bill without plan rows gets one row: duedate, recamount. */
    public List<PlanRow> calculatePlanRows(final DynamicObject bill) {
        final List<PlanRow> rows = new ArrayList<>();
        for (final DynamicObject plan : bill.getDynamicObjectCollection("planentity")) {
            rows.add(new PlanRow(plan.getDate("planduedate"), plan.getBigDecimal("planpricetax")));
        }
        if (rows.isEmpty()) {
            rows.add(new PlanRow(bill.getDate("duedate"), bill.getBigDecimal("recamount")));
        }
        return rows;
    }
}
