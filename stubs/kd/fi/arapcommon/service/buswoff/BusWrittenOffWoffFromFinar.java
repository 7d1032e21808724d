// Replacement for the shared AR/AP library's business write-off check for reversal bills.
package kd.fi.arapcommon.service.buswoff;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BusWrittenOffWoffFromFinar {

    /**
     * Un-auditing a reversal makes the write-offs of its source finance bill occupy the business rows again.
     * Returns, per source finance bill id, the business bill numbers that have too little left.
     */
    public Map<Long, Set<String>> unAuditValidate(final Map<Long, Long> srcFinIdToWrittenOffId) {
        final Map<Long, Set<String>> result = new HashMap<>();
        for (final Long srcFinId : srcFinIdToWrittenOffId.keySet()) {
            final Set<String> shortBills = BusWoffHelper.move(true,
                BusWoffHelper.loadWoffBills(true, Collections.singleton(srcFinId), null, Boolean.TRUE), 1, false);
            if (!shortBills.isEmpty()) {
                result.put(srcFinId, shortBills);
            }
        }
        return result;
    }
}
