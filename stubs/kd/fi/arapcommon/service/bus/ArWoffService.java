// Replacement for the shared AR/AP library's write-off service for estimated receivables.
package kd.fi.arapcommon.service.bus;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.vo.ErrorInfo;

/** Two steps so the caller can lock the business bills between them (see BusWoffHelper for the records). */
public class ArWoffService {

    private List<BusWoffHelper.WoffLine> lines = new ArrayList<>();

    /** Works out which business rows the finance bills write off; returns those business bill ids. */
    public Set<Long> initWoffDetailInfo(final DynamicObject[] finBills) {
        lines = BusWoffHelper.matchWoff(true, finBills);
        final Set<Long> busIds = new LinkedHashSet<>();
        for (final BusWoffHelper.WoffLine line : lines) {
            busIds.add(line.busId);
        }
        return busIds;
    }

    public void genWoffBill() {
        BusWoffHelper.genWoffBills(true, lines);
    }

    /** The business bills written off by these finance bills. */
    public Set<Long> initUnWoffDetailInfo(final DynamicObject[] finBills) {
        final Set<Long> busIds = new LinkedHashSet<>();
        for (final DynamicObject woff : BusWoffHelper.loadWoffBills(true, ids(finBills), null, null)) {
            busIds.add(woff.getLong("sourcebillid"));
        }
        return busIds;
    }

    /** Deletes the write-offs on those business bills; null when no bill failed. */
    public List<ErrorInfo> delWoffBill(final DynamicObject[] finBills, final Set<Long> srcBusIds) {
        if (srcBusIds == null || srcBusIds.isEmpty()) {
            return null;
        }
        final List<ErrorInfo> errors = new ArrayList<>();
        BusWoffHelper.unWoff(true, ids(finBills), null, srcBusIds, errors);
        return errors.isEmpty() ? null : errors;
    }

    private static List<Long> ids(final DynamicObject[] bills) {
        final List<Long> ids = new ArrayList<>(bills.length);
        for (final DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        return ids;
    }
}
