// Replacement for the shared AR/AP library's common verification helper.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

public final class CommonVerifyServiceHelper {

    /** The bills that take part in automatic verification: all but write-off (red) bills, which are red-verified. */
    public static List<DynamicObject> filterVerifyEntity(final DynamicObject[] bills) {
        final List<DynamicObject> result = new ArrayList<>(bills.length);
        for (final DynamicObject bill : bills) {
            if (!bill.getBoolean("iswrittenoff")) {
                result.add(bill);
            }
        }
        return result;
    }

    /** Takes the verify lock on both sides for this transaction; another holder fails. */
    public static void verifyAddMutexCtrlInTX(final Set<Long> mainIds, final String mainEntity, final Set<Long> asstIds,
            final String asstEntity, final boolean isAsst) {
        ConcurrencyCtrlUtil.addCtrlInTX(mainEntity, ConcuCtrlBizEnum.VERIFY.getValue(), mainIds, false);
        ConcurrencyCtrlUtil.addCtrlInTX(asstEntity, ConcuCtrlBizEnum.VERIFY.getValue(), asstIds, isAsst);
    }
}
