// Replacement for the shared AR/AP library's check of receipts' unfinished transactions.
package kd.fi.arapcommon.service.helper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

public final class TxSettleServiceHelper {

    /** Fails when a receipt is still held by another running transaction (any business lock). */
    public static void validateRecBillIsExistUnfinishedTx(final List<String> recIds) {
        for (final String id : recIds) {
            if (ConcurrencyCtrlUtil.isHeldByOther("cas_recbill", null, id)) {
                throw new KDBizException(String.format(ResManager.loadKDString("收款单（内码%s）存在未完成的事务，请稍后再试。",
                    "TxSettleServiceHelper_0", "fi-arapcommon"), id));
            }
        }
    }
}
