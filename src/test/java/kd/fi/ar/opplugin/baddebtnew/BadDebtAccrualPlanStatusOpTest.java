/*
 * Runs enable and then disable on one saved plan and checks that the stored status goes from A to
 * C and back to A; disable gets a reloaded copy so it starts from the persisted status.
 */
package kd.fi.ar.opplugin.baddebtnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.ar.OpTestSupport;

public class BadDebtAccrualPlanStatusOpTest extends OpTestSupport {

    @Test
    public void enableStoresStatusCAndDisableStoresStatusA() {
        final DynamicObject plan = saved("ar_baddebtaccrualplan", "number", "P1", "status", "A");
        assertTrue(run("enable", "ar_baddebtaccrualplan", plan).isSuccess());
        assertEquals("C", reload(plan).getString("status"));
        assertTrue(run("disable", "ar_baddebtaccrualplan", reload(plan)).isSuccess());
        assertEquals("A", reload(plan).getString("status"));
    }
}
