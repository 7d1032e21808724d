/*
 * Static helpers for the validator tests: amounts, dates, setting and saving fields, and
 * assertions on an operation result.
 */
package kd.fi.ar.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

/**
 * Shared bits of the tests of the validators the registry puts on operations.
 */
abstract class ValidatorTestSupport extends OpTestSupport {

    static BigDecimal d(final int value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * Gives 10:00 of that day, so "2024-01-01" becomes 2024-01-01 10:00:00; text not in yyyy-mm-dd
     * form makes Timestamp.valueOf throw IllegalArgumentException.
     */
    static Date day(final String yyyyMmDd) {
        return Timestamp.valueOf(yyyyMmDd + " 10:00:00");
    }

    static DynamicObject save(final DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * An odd count of arguments throws ArrayIndexOutOfBoundsException at the last name.
     */
    static DynamicObject with(final DynamicObject obj, final Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    /** passed bills went through; the messages, in order, contain the fragments. */
    static void expect(final OperationResult result, final int passed, final String... fragments) {
        final List<String> messages = messages(result);
        // Messages must match the fragments one for one by containment, so an extra or missing
        // message fails; each failure shows the full list.
        assertEquals(messages.toString(), passed, result.getSuccessPkIds().size());
        assertEquals(messages.toString(), fragments.length, messages.size());
        for (int i = 0; i < fragments.length; i++) {
            assertTrue(messages.toString(), messages.get(i).contains(fragments[i]));
        }
    }
}
