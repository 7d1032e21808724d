/*
 * Checks that deleting a business receivable clears its entry in the "ar_push" app cache only when
 * the bill came from im_saloutbill. Each entry's key is "srcbillid_" plus the row's e_srcbillid,
 * and its value is the bill's key. After both deletes, the sales-out entry is gone and the
 * sales-order entry stays.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;

public class DeletePushArClearOpTest extends OpTestSupport {

    @Test
    public void deletingBillPushedFromSalesOutClearsOnlyItsOwnPushKey() {
        final DynamicObject pushed = newObj("ar_busbill", "billno", "B1", "sourcebilltype", "im_saloutbill");
        addRow(pushed, "entry", "e_srcbillid", 501L);
        final DynamicObject other = newObj("ar_busbill", "billno", "B2", "sourcebilltype", "sm_salorder");
        addRow(other, "entry", "e_srcbillid", 502L);
        SaveServiceHelper.save(new DynamicObject[] {pushed, other});
        final IAppCache cache = AppCache.get("ar_push");
        cache.put("srcbillid_501", pushed.getPkValue().toString());
        cache.put("srcbillid_502", other.getPkValue().toString());

        run("delete", "ar_busbill", reload(pushed));
        // Deleting the second bill as well shows that its entry is kept because of its source
        // type, not because the bill still exists.
        run("delete", "ar_busbill", reload(other));

        assertNull(cache.get("srcbillid_501", String.class));
        assertEquals(other.getPkValue().toString(), cache.get("srcbillid_502", String.class));
    }
}
