// Replacement for the shared AR/AP library's undo of one business write-off route.
package kd.fi.arapcommon.service.buswoff;

import java.util.Set;

/** Undoes the write-offs of finance bills written off by group. */
public class BusGroupWoffFromFinar {

    public BusWoffResult busUnWoffBills(final Set<Long> finBillIds) {
        return new BusWoffResult(BusWoffHelper.unWoff(true, finBillIds, BusWoffHelper.GROUP, null, null));
    }
}
