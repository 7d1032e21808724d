// Replacement for the shared AR/AP library's verification record handling of finance receivables.
package kd.fi.arapcommon.service.verify;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;

/**
 * ar_verifyrecord: header billtype / billid / billno (main bill), verifyrelation, iswrittenoff, hadwrittenoff;
 * rows e_billtype / e_billid / e_billentryid (assistant bill row), e_mainbillentryid, e_verifyqty, e_verifyamt,
 * e_iswrittenoff, e_hadwrittenoff. Finance bill rows carry e_verifiedqty / e_unverifyqty / e_verifiedamt /
 * e_unverifyamt; the header verifystatus and unverifyamount follow them.
 */
final class FinVerifyHelper {

    static final String RECORD = "ar_verifyrecord";
    static final String FIN = "ar_finarbill";

    static DynamicObject[] records(final QFilter... filters) {
        return BusinessDataServiceHelper.load(RECORD, "id,billtype,billid,billno,org,verifyrelation,writeofftypeid,"
            + "iswrittenoff,hadwrittenoff,entry.e_billtype,entry.e_billid,entry.e_billentryid,entry.e_mainbillentryid,"
            + "entry.e_verifyqty,entry.e_verifyamt,entry.e_iswrittenoff,entry.e_hadwrittenoff", filters, "id");
    }

    /** A red (iswrittenoff) record on the main bill. */
    static DynamicObject newRecord(final String mainEntity, final long mainId, final String billno, final Object org,
        final String relation) {
        final DynamicObject record = BusinessDataServiceHelper.newDynamicObject(RECORD);
        record.set("billtype", mainEntity);
        record.set("billid", mainId);
        record.set("billno", billno);
        record.set("org", org);
        record.set("verifyrelation", relation);
        record.set("billstatus", "C");
        record.set("iswrittenoff", Boolean.TRUE);
        return record;
    }

    static void addRow(final DynamicObject record, final long billId, final long billRowId, final long mainRowId,
        final BigDecimal qty, final BigDecimal amt) {
        final DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("e_billtype", FIN);
        row.set("e_billid", billId);
        row.set("e_billentryid", billRowId);
        row.set("e_mainbillentryid", mainRowId);
        row.set("e_verifyqty", qty);
        row.set("e_verifyamt", amt);
        row.set("e_iswrittenoff", Boolean.TRUE);
    }

    /** Pairs of (reversal row, source row): by the reversal row's e_srcentryid, else by position. */
    static List<DynamicObject[]> pairs(final DynamicObject writeOff, final DynamicObject src) {
        final List<DynamicObject[]> pairs = new ArrayList<>();
        final List<DynamicObject> srcRows = src.getDynamicObjectCollection("entry");
        final List<DynamicObject> rows = writeOff.getDynamicObjectCollection("entry");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject srcRow = row(src, rows.get(i).getLong("e_srcentryid"));
            if (srcRow == null && i < srcRows.size()) {
                srcRow = srcRows.get(i);
            }
            if (srcRow != null) {
                pairs.add(new DynamicObject[] {rows.get(i), srcRow});
            }
        }
        return pairs;
    }

    static DynamicObject row(final DynamicObject bill, final long rowId) {
        for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            if (rowId != 0L && row.getLong("id") == rowId) {
                return row;
            }
        }
        return null;
    }

    /** Verifies (negative: un-verifies) up to what is open on the row; returns what moved {qty, amt}. */
    static BigDecimal[] verify(final DynamicObject row, final BigDecimal qty, final BigDecimal amt) {
        final BigDecimal q = fit(qty, row.getBigDecimal("e_unverifyqty"), row.getBigDecimal("e_verifiedqty"));
        final BigDecimal a = fit(amt, row.getBigDecimal("e_unverifyamt"), row.getBigDecimal("e_verifiedamt"));
        row.set("e_verifiedqty", row.getBigDecimal("e_verifiedqty").add(q));
        row.set("e_unverifyqty", row.getBigDecimal("e_unverifyqty").subtract(q));
        row.set("e_verifiedamt", row.getBigDecimal("e_verifiedamt").add(a));
        row.set("e_unverifyamt", row.getBigDecimal("e_unverifyamt").subtract(a));
        return new BigDecimal[] {q, a};
    }

    private static BigDecimal fit(final BigDecimal want, final BigDecimal open, final BigDecimal done) {
        final BigDecimal limit = want.signum() * (open.signum() == 0 ? done.signum() : open.signum()) >= 0 ? open : done.negate();
        if (want.signum() * limit.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        return want.abs().compareTo(limit.abs()) <= 0 ? want : limit;
    }

    static void refresh(final DynamicObject bill) {
        BigDecimal unverify = BigDecimal.ZERO;
        boolean all = true;
        boolean any = false;
        for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            unverify = unverify.add(row.getBigDecimal("e_unverifyamt"));
            all &= row.getBigDecimal("e_unverifyqty").signum() == 0 && row.getBigDecimal("e_unverifyamt").signum() == 0;
            any |= row.getBigDecimal("e_verifiedqty").signum() != 0 || row.getBigDecimal("e_verifiedamt").signum() != 0;
        }
        bill.set("unverifyamount", unverify);
        bill.set("verifystatus", (all ? ARVerifyStatusEnum.VERIFIED : any ? ARVerifyStatusEnum.PARTVERIFY
            : ARVerifyStatusEnum.UNVERIFY).getValue());
    }

    static void delete(final List<DynamicObject> records) {
        final List<Object> pks = new ArrayList<>();
        for (final DynamicObject record : records) {
            pks.add(record.getPkValue());
        }
        if (!pks.isEmpty()) {
            DeleteServiceHelper.delete(RECORD, new QFilter[] {new QFilter("id", "in", pks)});
        }
    }
}
