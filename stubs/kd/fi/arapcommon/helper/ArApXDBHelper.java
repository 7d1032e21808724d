// Replacement for the shared AR/AP library's verify-record routing filter helper.
package kd.fi.arapcommon.helper;

import kd.bos.orm.query.QFilter;

public final class ArApXDBHelper {

    /**
     * The routing filter for the verify records of the given bills of billEntity: records whose
     * rows (asst) or whose main bill (!asst) is one of them.
     */
    public static QFilter getVerifyRecordXDBFilter(final String billEntity, final Object[] billIds, final boolean asst) {
        return new QFilter(asst ? "entry.e_billid" : "billid", "in", billIds);
    }
}
