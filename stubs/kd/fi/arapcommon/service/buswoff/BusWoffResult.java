// Replacement for the shared AR/AP library's result of a business write-off handler.
package kd.fi.arapcommon.service.buswoff;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class BusWoffResult {

    private final Set<Long> finBillIds = new LinkedHashSet<>();

    public BusWoffResult(final Collection<Long> finBillIds) {
        this.finBillIds.addAll(finBillIds);
    }

    /** The finance bills whose write-offs this handler undid. */
    public Collection<Long> getFinBillIds() {
        return finBillIds;
    }
}
