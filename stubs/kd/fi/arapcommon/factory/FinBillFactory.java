// Replacement for the shared AR/AP library's finance bill service factory.
package kd.fi.arapcommon.factory;

import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.fin.FinWoffService;

/** The finance-bill services of the AR (isAr) or AP side. */
public final class FinBillFactory {

    /** Coordination exists for receivables only (the AR side). */
    public static FinCoordinationService getCoordinationService(final boolean isAr) {
        return new FinCoordinationService();
    }

    public static FinWoffService getWoffService(final boolean isAr) {
        return new FinWoffService(isAr);
    }
}
