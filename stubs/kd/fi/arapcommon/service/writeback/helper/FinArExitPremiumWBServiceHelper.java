// Replacement for the shared AR/AP library's premium (retention money) lock on a finance receivable.
package kd.fi.arapcommon.service.writeback.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Locks the premium amount on a bill's rows so a settlement leaves it open: entry e_lockedamt / e_unlockamt and
 * plan planlockedamt / unplanlockamt move, from the last row backwards (the premium falls due last).
 */
public final class FinArExitPremiumWBServiceHelper {

    public static void occupy(final DynamicObject finArBill, final BigDecimal amount) {
        lock(finArBill, amount);
    }

    public static void release(final DynamicObject finArBill, final BigDecimal amount) {
        lock(finArBill, amount.negate());
    }

    /** Locks amount (a negative amount unlocks) on the entry and on the plan rows. */
    static void lock(final DynamicObject bill, final BigDecimal amount) {
        moveLock(bill.getDynamicObjectCollection("entry"), "e_recamount", "e_lockedamt", "e_unlockamt", amount);
        moveLock(bill.getDynamicObjectCollection("planentity"), "planpricetax", "planlockedamt", "unplanlockamt", amount);
    }

    /**
     * Locks (or, negative, unlocks) amount from the last row backwards, each row up to its open (locked) part; the
     * first row takes what is left. The unlocked field becomes total minus locked.
     */
    static void moveLock(final List<DynamicObject> rows, final String total, final String locked, final String unlocked,
        final BigDecimal amount) {
        BigDecimal left = amount;
        for (int i = rows.size() - 1; i >= 0 && left.signum() != 0; i--) {
            final DynamicObject row = rows.get(i);
            final BigDecimal room = left.signum() * row.getBigDecimal(total).signum() >= 0
                ? row.getBigDecimal(total).subtract(row.getBigDecimal(locked)) : row.getBigDecimal(locked).negate();
            BigDecimal take = left.signum() * room.signum() <= 0 ? BigDecimal.ZERO
                : left.abs().compareTo(room.abs()) <= 0 ? left : room;
            if (i == 0) {
                take = left;
            }
            row.set(locked, row.getBigDecimal(locked).add(take));
            row.set(unlocked, row.getBigDecimal(total).subtract(row.getBigDecimal(locked)));
            left = left.subtract(take);
        }
    }

    static List<DynamicObject> one(final DynamicObject row) {
        return Collections.singletonList(row);
    }
}
