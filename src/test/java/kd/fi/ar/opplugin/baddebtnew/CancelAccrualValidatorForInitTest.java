/*
 * Checks the validator of anticloseinit on ar_init. Un-initializing is refused while the org has a
 * record for a non-opening period or a vouchered opening prepare bill, and both reasons appear
 * together under the opening prefix. Once both are deleted, un-initializing succeeds. In a two-org
 * batch each org gets its own message.
 */
package kd.fi.ar.opplugin.baddebtnew;

import static kd.fi.ar.opplugin.baddebtnew.BadDebtAccrualOpTest.day;
import static kd.fi.ar.opplugin.baddebtnew.BadDebtAccrualOpTest.period;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ar.OpTestSupport;

public class CancelAccrualValidatorForInitTest extends OpTestSupport {

    @Test
    public void unInitIsRefusedWhileLaterAccrualsOrVoucheredOpeningPrepareBillsExist() {
        final DynamicObject org = saved("bos_org", "number", "O1", "name", "Org1");
        final DynamicObject p6 = period(6);
        final DynamicObject p7 = period(7);
        // The init is finished, with period 6 as both its start and its current period.
        final DynamicObject init = saved("ar_init", "org", org, "startperiod", p6, "curperiod", p6, "startdate", day(6, 1),
                "isfinishinit", Boolean.TRUE);
        // An accrued opening record and an unvouchered opening prepare bill do not block on their
        // own, as the second run shows.
        saved("ar_baddebtaccrue", "org", org, "isperiod", Boolean.TRUE, "accrualstatus", "1");
        saved("ar_baddebtpreparebill", "org", org, "period", 0L, "isvoucher", Boolean.FALSE);
        // A record for a later period blocks even though it is not accrued (status "0").
        final DynamicObject later = saved("ar_baddebtaccrue", "org", org, "period", p7, "preperiod", p6, "accrualstatus", "0");
        saved("ar_baddebtpreparebill", "org", org, "period", 0L, "isvoucher", Boolean.TRUE);

        OperationResult result = run("anticloseinit", "ar_init", reload(init));
        assertFalse(result.isSuccess());
        assertEquals("[组织：Org1，期间：期初。其他期间存在坏账准备单，无法反初始化。存在已生成凭证的坏账准备单，请删除后重试。]",
                messages(result).toString());

        // Only opening accruals left and no vouchered opening prepare bill: un-initialization goes through.
        DeleteServiceHelper.delete("ar_baddebtaccrue", new QFilter[] {new QFilter("id", "=", later.getPkValue())});
        // Deletes every vouchered prepare bill, so only the unvouchered opening bill is left.
        DeleteServiceHelper.delete("ar_baddebtpreparebill", new QFilter[] {new QFilter("isvoucher", "=", Boolean.TRUE)});
        result = run("anticloseinit", "ar_init", reload(init));
        assertTrue(messages(result).toString(), result.isSuccess());
    }

    @Test
    public void everyOrgOfOneCallIsRefusedForItsOwnLaterAccrual() {
        final DynamicObject p6 = period(6);
        final DynamicObject p7 = period(7);
        final DynamicObject[] inits = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            final DynamicObject org = saved("bos_org", "number", "O" + i, "name", "Org" + i);
            inits[i] = saved("ar_init", "org", org, "startperiod", p6, "curperiod", p6, "isfinishinit", Boolean.TRUE);
            saved("ar_baddebtaccrue", "org", org, "period", p7, "preperiod", p6, "accrualstatus", "0");
        }
        // Two messages, one per org, because each org has its own period 7 record.
        assertEquals(2, messages(run("anticloseinit", "ar_init", reload(inits[0]), reload(inits[1]))).size());
    }
}
