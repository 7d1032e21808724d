// Replacement for the shared AR/AP library's undo of one business write-off route.
package kd.fi.arapcommon.service.buswoff;

import java.util.Set;

/** Undoes the write-offs of finance bills written off by core bill. */
public class BusCoreBillWoffFromFinar {

    public BusWoffResult busUnWoffBills(final Set<Long> finBillIds) {
        return new BusWoffResult(BusWoffHelper.unWoff(true, finBillIds, BusWoffHelper.COREBILL, null, null));
    }
}
