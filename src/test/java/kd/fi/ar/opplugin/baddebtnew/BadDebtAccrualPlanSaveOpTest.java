/*
 * Checks the plan save operation. Each plan saved with enable "0" ends with enable "1" and status
 * C, including both plans of a two-plan batch. A plan saved with enable "1" keeps status A.
 */
package kd.fi.ar.opplugin.baddebtnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ar.OpTestSupport;

public class BadDebtAccrualPlanSaveOpTest extends OpTestSupport {

    @Test
    public void saveEnablesEachPlanWhenStillDisabled() {
        final DynamicObject first = newObj("ar_baddebtaccrualplan", "number", "P1", "status", "A", "enable", "0");
        final DynamicObject second = newObj("ar_baddebtaccrualplan", "number", "P2", "status", "A", "enable", "0");
        // Both plans go in one call, so the enabling covers the whole batch and not only the first
        // plan.
        final OperationResult result = run("save", "ar_baddebtaccrualplan", first, second);
        assertTrue(messages(result).toString(), result.isSuccess());
        assertEquals("1", reload(first).getString("enable"));
        assertEquals("C", reload(first).getString("status"));
        // Every plan of the batch is enabled.
        assertEquals("1", reload(second).getString("enable"));
        assertEquals("C", reload(second).getString("status"));
        // A plan saved as enabled is not run through the enable operation (its status stays).
        final DynamicObject enabled = newObj("ar_baddebtaccrualplan", "number", "P3", "status", "A", "enable", "1");
        assertTrue(run("save", "ar_baddebtaccrualplan", enabled).isSuccess());
        assertEquals("A", reload(enabled).getString("status"));
    }
}
