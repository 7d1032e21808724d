/*
 * Shared base for the operation tests. It clears the in-memory store before each test and offers
 * helpers to build, save, reload and run operations on DynamicObjects, plus checks on amounts and
 * messages. Subclasses build their fixtures in their own @Before, which JUnit 4 runs after this
 * superclass's @Before, so each fixture lands in a freshly reset store.
 */
package kd.fi.ar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Base of the job tests: a fresh store per test, and the host's way of running an operation.
 */
public abstract class OpTestSupport {

    @Before
    public void resetStore() {
        MemoryStore.reset();
    }

    /**
     * Field values come as alternating name and value pairs, so ("number", "C1", "name", "Cust1")
     * sets two fields. An odd count fails with ArrayIndexOutOfBoundsException on the last read,
     * and a name that is not a String fails the cast.
     */
    protected static DynamicObject newObj(final String entity, final Object... fieldValues) {
        final DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return obj;
    }

    protected static DynamicObject saved(final String entity, final Object... fieldValues) {
        final DynamicObject obj = newObj(entity, fieldValues);
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj;
    }

    /**
     * Appends a new row to the bill's named entry collection using the same pair convention; it
     * does not save the bill.
     */
    protected static DynamicObject addRow(final DynamicObject bill, final String entryKey, final Object... fieldValues) {
        final DynamicObject row = bill.getDynamicObjectCollection(entryKey).addNew();
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    /**
     * Uses default options; a test that needs option variables calls executeOperate itself.
     */
    protected static OperationResult run(final String opKey, final String entity, final DynamicObject... bills) {
        return OperationServiceHelper.executeOperate(opKey, entity, bills, OperateOption.create());
    }

    /**
     * Reads a fresh copy by primary key and entity name, so assertions see what was persisted
     * rather than the in-memory object.
     */
    protected static DynamicObject reload(final DynamicObject obj) {
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), obj.getDataEntityType().getName());
    }

    /** Compares an amount by value (scale ignored); expected is a number or its text. */
    protected static void assertAmt(final Object expected, final java.math.BigDecimal actual) {
        // Goes through toString so that an Integer 226 and the text "226.00" both become a
        // BigDecimal; compareTo then treats 226 and 226.00 as equal.
        org.junit.Assert.assertEquals(expected + " vs " + actual, 0, new java.math.BigDecimal(expected.toString()).compareTo(actual));
    }

    protected static List<String> messages(final OperationResult result) {
        final List<String> messages = new ArrayList<>();
        for (final IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            messages.add(info.getMessage());
        }
        // The overall message is added only when the operation failed with no per-item info, so a
        // successful result always yields an empty list.
        if (messages.isEmpty() && result.getMessage() != null && !result.isSuccess()) {
            messages.add(result.getMessage());
        }
        return messages;
    }
}
