// Replacement for the shared AR/AP library's business (estimated) bill service helper.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;

public final class BusBillServiceHelper {

    private static final BusBillServiceHelper INSTANCE = new BusBillServiceHelper();

    private BusBillServiceHelper() {
    }

    public static BusBillServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Gives back what these red business bills wrote off on their source business bill (rows
     * e_srcentryid): the source rows' unwritten-off quantity and amounts grow by them again, and the
     * red bills are marked hadwrittenoff so the write-off is not given back twice.
     */
    public void antiWriteOff(final DynamicObject[] bills, final boolean isAr) {
        final String entity = isAr ? "ar_busbill" : "ap_busbill";
        final List<Object> ids = new ArrayList<>(bills.length);
        for (final DynamicObject bill : bills) {
            ids.add(bill.getPkValue());
        }
        final List<DynamicObject> woffs = new ArrayList<>();
        for (final DynamicObject bill : BusinessDataServiceHelper.load(entity,
                "id,billno,sourcebilltype,sourcebillid,isadjust,srcfinbillid,hadwrittenoff,entry.e_srcbillid,entry.e_srcentryid,"
                    + "entry.e_quantity,entry.e_recamount,entry.e_reclocalamt", new QFilter[] {new QFilter("id", "in", ids)})) {
            if (entity.equals(bill.getString("sourcebilltype")) && bill.getLong("sourcebillid") != 0L
                && (bill.getBoolean("isadjust") || bill.getLong("srcfinbillid") != 0L) && !bill.getBoolean("hadwrittenoff")) {
                woffs.add(bill);
            }
        }
        if (woffs.isEmpty()) {
            return;
        }
        BusWoffHelper.move(isAr, woffs, -1, true);
        for (final DynamicObject woff : woffs) {
            woff.set("hadwrittenoff", Boolean.TRUE);
        }
        SaveServiceHelper.save(woffs.toArray(new DynamicObject[0]));
    }
}
