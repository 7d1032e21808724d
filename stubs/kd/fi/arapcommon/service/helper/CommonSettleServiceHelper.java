// Replacement for the shared AR/AP library's common settlement helper.
package kd.fi.arapcommon.service.helper;

import java.util.Set;

import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;

public final class CommonSettleServiceHelper {

    /** Takes the settle lock on the bills for this transaction; another holder fails. */
    public static void settleAddMutexCtrlInTX(final Set<Long> ids, final String entity, final boolean isAsst) {
        ConcurrencyCtrlUtil.addCtrlInTX(entity, ConcuCtrlBizEnum.SETTLE.getValue(), ids, isAsst);
    }

    /** The fields of a settle record (header and entry). */
    public static String getSettleRecordSelector() {
        return "id,billno,org,currency,settlerelation,settletype,autosettletype,settledate,billstatus,iswrittenoff,"
            + "hadwrittenoff,srcrecordid,billentity,mainbillid,mainbillnum,mainbillentryid,settleentry,mainpayableamt,"
            + "totalsettleamt,entry.e_billentity,entry.billid,entry.billnum,entry.billentryid,entry.e_settleentry,"
            + "entry.payableamt,entry.settleamt,entry.e_hadwrittenoff";
    }
}
