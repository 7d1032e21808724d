// Replacement for the shared AR/AP library's AR/AP journal service.
package kd.fi.arapcommon.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;

/**
 * Writes one journal row per bill (ar_journal for AR bills, ap_journal for AP bills) with the
 * bill's keys and amounts: an estimated (business) bill books estimatedamt, a finance bill
 * receivableamt/payableamt, a received/paid bill receivedamt/paidamt; the other two are 0.
 */
public class JournalService {

    public void pushAndSaveJournals(final DynamicObject[] bills) {
        final List<DynamicObject> journals = new ArrayList<>(bills.length);
        for (final DynamicObject bill : bills) {
            journals.add(buildJournal(bill));
        }
        SaveServiceHelper.save(journals.toArray(new DynamicObject[0]));
    }

    public DynamicObject buildJournal(final DynamicObject bill) {
        final String entity = bill.getDataEntityType().getName();
        final boolean isAr = !entity.startsWith("ap_");
        final DynamicObject journal = BusinessDataServiceHelper.newDynamicObject(isAr ? "ar_journal" : "ap_journal");
        for (final String field : new String[] {"org", "billno", "bizdate", "bookdate", "asstacttype", "asstact",
            "currency", "basecurrency", "exchangerate", "billtype", "iswrittenoff"}) {
            if (bill.get(field) != null) {
                journal.set(field, bill.get(field));
            }
        }
        journal.set("sourcebilltype", entity);
        journal.set("sourcebillid", bill.getLong("id"));
        final String kind = entity.endsWith("busbill") ? "estimated"
                : entity.endsWith("receivedbill") || entity.endsWith("recbill") ? "received"
                : entity.endsWith("paidbill") || entity.endsWith("paybill") ? "paid" : isAr ? "receivable" : "payable";
        final String[] kinds = isAr ? new String[] {"estimated", "receivable", "received"}
            : new String[] {"estimated", "payable", "paid"};
        for (final String k : kinds) {
            final boolean mine = k.equals(kind);
            journal.set(k + "amt", mine ? amount(bill, false) : BigDecimal.ZERO);
            journal.set("local" + k + "amt", mine ? amount(bill, true) : BigDecimal.ZERO);
        }
        return journal;
    }

    /** The bill's total: recamount (or pricetaxtotal, or amount); local ones, or the total converted. */
    private static BigDecimal amount(final DynamicObject bill, final boolean local) {
        final String[] fields = local ? new String[] {"reclocalamt", "pricetaxtotalbase", "localamt"}
            : new String[] {"recamount", "pricetaxtotal", "amount"};
        for (final String f : fields) {
            if (bill.getBigDecimal(f).signum() != 0) {
                return bill.getBigDecimal(f);
            }
        }
        return local ? ArApDataRepairHelper.toLocal(bill, amount(bill, false)) : BigDecimal.ZERO;
    }
}
