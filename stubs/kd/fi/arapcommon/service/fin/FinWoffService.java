// Replacement for the shared AR/AP library's write-off service of finance bills.
package kd.fi.arapcommon.service.fin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.vo.ErrorInfo;

/** Deletes the write-offs of estimated bills made by finance bills. */
public class FinWoffService {

    private final boolean isAr;

    public FinWoffService(final boolean isAr) {
        this.isAr = isAr;
    }

    /** Deletes the write-off bills of these finance bills, giving the estimated rows back; one error per failed bill. */
    public List<ErrorInfo> delWoffBill(final DynamicObject[] finBills) {
        final List<Long> ids = new ArrayList<>(finBills.length);
        for (final DynamicObject bill : finBills) {
            ids.add(bill.getLong("id"));
        }
        final List<ErrorInfo> errors = new ArrayList<>();
        BusWoffHelper.unWoff(isAr, ids, null, null, errors);
        return errors;
    }
}
