/*
 * Drives the ar_accrualscheme save and reads its validation messages to pin down which rows may
 * not share source types, aging intervals or mapped customer values. scheme gives each bill one
 * policy row, and row adds a scheme row with its source types as sub-rows. save returns an empty
 * list on success, so each expected message list can be compared as text. Two source types, TypeA
 * and TypeB, are saved before each test, and their names appear in the messages.
 */
package kd.fi.ar.validator;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ar.OpTestSupport;

public class AccrualSchemeUniqueValidatorTest extends OpTestSupport {

    private DynamicObject typeA;
    private DynamicObject typeB;

    @Before
    public void setUp() {
        typeA = saved("ar_sourcetype", "number", "A", "name", "TypeA");
        typeB = saved("ar_sourcetype", "number", "B", "name", "TypeB");
    }

    /**
     * The policy row is added so that the required-policy check does not contribute its own
     * message.
     */
    private static DynamicObject scheme(final String method) {
        final DynamicObject scheme = newObj("ar_accrualscheme", "number", "S1", "accrualmethod", method);
        addRow(scheme, "policyentry", "policy", "P");
        return scheme;
    }

    /** A scheme row: seq, range, aging days (end -1 = open), source types. */
    private static DynamicObject row(final DynamicObject scheme, final int seq, final String range, final int days,
            final int enddays, final DynamicObject... types) {
        // A negative enddays marks an open-ended interval: enddays is stored as 0 and isabove as
        // true. For example, days 91 with enddays −1 means 91 days and above.
        final DynamicObject row = addRow(scheme, "entryentity", "seq", seq, "range", range, "days", days,
                "enddays", Math.max(enddays, 0), "isabove", enddays < 0);
        for (final DynamicObject type : types) {
            // Each source type becomes one sub-row holding only its primary key. A row given no
            // types has a blank source type.
            addRow(row, "mulbdfactor2", "fbasedataid_id", type.getPkValue());
        }
        return row;
    }

    private static List<String> save(final DynamicObject scheme) {
        final OperationResult result = run("save", "ar_accrualscheme", scheme);
        // Turning success into an empty list lets callers assert the whole outcome with a single
        // equals.
        return result.isSuccess() ? Collections.<String>emptyList() : messages(result);
    }

    @Test
    public void sameRangeRowsMustNotShareSourceTypes() {
        final DynamicObject ok = scheme("balancePercent");
        row(ok, 1, "whole", 0, 0, typeA);
        row(ok, 2, "whole", 0, 0, typeB);
        assertEquals(Collections.emptyList(), save(ok));

        final DynamicObject dup = scheme("balancePercent");
        row(dup, 1, "whole", 0, 0, typeA);
        // Row 2 repeats TypeA from row 1; TypeB appears only once, so only TypeA is named.
        row(dup, 2, "whole", 0, 0, typeA, typeB);
        assertEquals("[“区间”值为“全部”的来源类型值重复：第1行和第2行，重复值是：TypeA。]", save(dup).toString());
        // A blank source type clashes with every type; a whole-range row also clashes with a single other range.
        final DynamicObject blank = scheme("balancePercent");
        row(blank, 1, "whole", 0, 0);
        // Row 1 is whole-range with no type, and row 2 is range r1 with TypeB. The message is
        // reported under r1 and names TypeB.
        row(blank, 2, "r1", 0, 0, typeB);
        assertEquals("[“区间”值为“r1”的来源类型值重复：第1行和第2行，重复值是：TypeB。]", save(blank).toString());
    }

    @Test
    public void requiredEntriesAndAgingIntervals() {
        // The scheme has neither a policy row nor a scheme row, so both required-entry messages
        // come back, policy first.
        final DynamicObject empty = newObj("ar_accrualscheme", "number", "S0", "accrualmethod", "acctAgeAnalysis");
        assertEquals("[请填写单据体“适用应收政策”。, 请填写单据体“计提方案”。]", save(empty).toString());

        final DynamicObject zero = scheme("acctAgeAnalysis");
        // A start of 30 with an end of 30 is expected to be refused on row 1's start-day field.
        row(zero, 1, "whole", 30, 30, typeA);
        assertEquals("[请填写单据体第1行“起始天数”字段。]", save(zero).toString());

        // Overlapping intervals with a common source type are reported on the shared interval.
        final DynamicObject overlap = scheme("acctAgeAnalysis");
        // Rows 1 and 2 share TypeA and overlap on 30 to 60. Rows 2 and 3 share TypeB, but 90 and
        // 91 do not meet, so only one message results.
        row(overlap, 1, "whole", 0, 60, typeA);
        row(overlap, 2, "whole", 30, 90, typeA, typeB);
        row(overlap, 3, "whole", 91, -1, typeB);
        assertEquals("[“区间”值为“30-60天”的来源类型值重复：第1行和第2行，重复值是：TypeA。]", save(overlap).toString());
        // A scheme refused before it in the same call does not spare it.
        final DynamicObject noPolicy = newObj("ar_accrualscheme", "number", "S2", "accrualmethod", "acctAgeAnalysis");
        row(noPolicy, 1, "whole", 0, 30, typeA);
        // noPolicy comes first in the call. Both its own policy message and overlap's interval
        // message appear, in that order.
        assertEquals("[请填写单据体“适用应收政策”。, “区间”值为“30-60天”的来源类型值重复：第1行和第2行，重复值是：TypeA。]",
                messages(run("save", "ar_accrualscheme", noPolicy, overlap)).toString());

        // Touching bounds with a common type: one boundary message replaces the others.
        final DynamicObject touching = scheme("acctAgeAnalysis");
        row(touching, 1, "whole", 0, 30, typeA);
        // Both rows hold 30 as a bound and share TypeA.
        row(touching, 2, "whole", 30, 60, typeA);
        assertEquals("[“区间”边界值重复：第1行和第2行，重复值是：30]", save(touching).toString());
        // Disjoint source types: touching bounds are allowed.
        final DynamicObject disjoint = scheme("acctAgeAnalysis");
        row(disjoint, 1, "whole", 0, 30, typeA);
        row(disjoint, 2, "whole", 30, 60, typeB);
        // The bounds are the same as in touching, but the rows share no type, so nothing is
        // reported.
        assertEquals(Collections.emptyList(), save(disjoint));
    }

    @Test
    public void mappedCustomerFieldsMustNotOverlapUnderTheSameSourceType() {
        final DynamicObject c1 = saved("bd_customer", "number", "C1", "name", "Cust1");
        final DynamicObject c2 = saved("bd_customer", "number", "C2", "name", "Cust2");
        final DynamicObject dup = scheme("balancePercent");
        // Maps customer base data to the mulcustomer field, so each row's mulcustomer sub-rows are
        // compared within the same range and source type.
        addRow(dup, "fieldmapentry", "entityid", "bd_customer", "fieldkey", "mulcustomer");
        addRow(row(dup, 1, "whole", 0, 0, typeA), "mulcustomer", "fbasedataid_id", c1.getPkValue());
        final DynamicObject second = row(dup, 2, "whole", 0, 0, typeA);
        // second holds Cust1 and Cust2. Only Cust1 is also in row 1, so the message names Cust1
        // alone.
        addRow(second, "mulcustomer", "fbasedataid_id", c1.getPkValue());
        addRow(second, "mulcustomer", "fbasedataid_id", c2.getPkValue());
        assertEquals("[“区间”值为“全部”且“来源类型”为“TypeA”的客户值重复：第1行和第2行，重复值是：Cust1。]",
                save(dup).toString());

        final DynamicObject ok = scheme("balancePercent");
        addRow(ok, "fieldmapentry", "entityid", "bd_customer", "fieldkey", "mulcustomer");
        addRow(row(ok, 1, "whole", 0, 0, typeA), "mulcustomer", "fbasedataid_id", c1.getPkValue());
        addRow(row(ok, 2, "whole", 0, 0, typeA), "mulcustomer", "fbasedataid_id", c2.getPkValue());
        assertEquals(Collections.emptyList(), save(ok));
    }
}
