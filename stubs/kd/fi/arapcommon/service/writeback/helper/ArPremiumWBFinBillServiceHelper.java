// Replacement for the shared AR/AP library's premium bill write-back to its source finance receivable.
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public final class ArPremiumWBFinBillServiceHelper {

    /**
     * A new premium bill locks its amount on the source bill: each premium row on the source row it names
     * (e_srcentryid), the rest spread from the source's last row backwards; the plan rows lock the whole amount.
     * The source is not saved here.
     */
    public static void saveWriteBack(final DynamicObject srcFinBill, final DynamicObject premiumBill) {
        writeBack(srcFinBill, premiumBill, BigDecimal.ONE);
    }

    /** A deleted premium bill gives back the lock its save placed on the source. The source is not saved here. */
    public static void deleteWriteBack(final DynamicObject srcFinBill, final DynamicObject premiumBill) {
        writeBack(srcFinBill, premiumBill, BigDecimal.ONE.negate());
    }

    private static void writeBack(final DynamicObject srcFinBill, final DynamicObject premiumBill, final BigDecimal sign) {
        BigDecimal spread = BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        for (final DynamicObject premRow : premiumBill.getDynamicObjectCollection("entry")) {
            final BigDecimal amt = premRow.getBigDecimal("e_recamount").multiply(sign);
            total = total.add(amt);
            DynamicObject srcRow = null;
            for (final DynamicObject row : srcFinBill.getDynamicObjectCollection("entry")) {
                if (premRow.getLong("e_srcentryid") != 0L && row.getLong("id") == premRow.getLong("e_srcentryid")) {
                    srcRow = row;
                }
            }
            if (srcRow == null) {
                spread = spread.add(amt);
            } else {
                FinArExitPremiumWBServiceHelper.moveLock(FinArExitPremiumWBServiceHelper.one(srcRow), "e_recamount",
                    "e_lockedamt", "e_unlockamt", amt);
            }
        }
        if (total.signum() == 0) {
            total = premiumBill.getBigDecimal("recamount").multiply(sign);
            spread = total;
        }
        FinArExitPremiumWBServiceHelper.moveLock(srcFinBill.getDynamicObjectCollection("entry"), "e_recamount",
            "e_lockedamt", "e_unlockamt", spread);
        FinArExitPremiumWBServiceHelper.moveLock(srcFinBill.getDynamicObjectCollection("planentity"), "planpricetax",
            "planlockedamt", "unplanlockamt", total);
    }
}
