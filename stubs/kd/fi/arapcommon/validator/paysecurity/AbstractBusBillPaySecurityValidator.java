// Replacement for the shared AR/AP library's check of bills against their source business bills.
package kd.fi.arapcommon.validator.paysecurity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Rows of the checked bills that come from a business receivable (sourcebilltype ar_busbill, source row
 * in entry.e_srcentryid) are compared with that source row: the quantities (e_quantity) and amounts
 * (e_recamount) of all saved rows of {@link #getEntityKey()} drawn from the same source row must not
 * exceed, in absolute value, the source row's (a bill reversed by a write-off bill no longer draws). One result per
 * exceeding row.
 */
public abstract class AbstractBusBillPaySecurityValidator {

    protected static final String BUS_BILL = "ar_busbill";

    /** Entity of the checked bills. */
    protected abstract String getEntityKey();

    /** Name of the checked bills in messages. */
    protected abstract String getBillName();

    /** Checks the saved bills of these ids; operateKey names the operation running the check. */
    public List<BusValidatorResult> validate(final List<Long> billIds, final String operateKey) {
        final List<BusValidatorResult> results = new ArrayList<>(8);
        if (billIds == null || billIds.isEmpty()) {
            return results;
        }
        final DynamicObject[] bills = BusinessDataServiceHelper.load(getEntityKey(),
                "id,billno,sourcebilltype,entry.id,entry.seq,entry.e_srcentryid,entry.e_quantity,entry.e_recamount",
                new QFilter[] {new QFilter("id", "in", billIds)});
        final Set<Long> srcEntryIds = new HashSet<>(16);
        for (final DynamicObject bill : bills) {
            if (BUS_BILL.equals(bill.getString("sourcebilltype"))) {
                for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                    if (row.getLong("e_srcentryid") != 0L) {
                        srcEntryIds.add(row.getLong("e_srcentryid"));
                    }
                }
            }
        }
        if (srcEntryIds.isEmpty()) {
            return results;
        }
        final Map<Long, DynamicObject> srcRows = new HashMap<>(srcEntryIds.size());
        for (final DynamicObject r : QueryServiceHelper.query(BUS_BILL,
                "billno,entry.id eid,entry.e_quantity qty,entry.e_recamount amt",
                new QFilter[] {new QFilter("entry.id", "in", srcEntryIds)})) {
            if (srcEntryIds.contains(r.getLong("eid"))) {
                srcRows.put(r.getLong("eid"), r);
            }
        }
        final Map<Long, BigDecimal[]> used = new HashMap<>(srcEntryIds.size());
        for (final DynamicObject r : QueryServiceHelper.query(getEntityKey(),
                "hadwrittenoff,entry.e_srcentryid src,entry.e_quantity qty,entry.e_recamount amt",
                new QFilter[] {new QFilter("sourcebilltype", "=", BUS_BILL), new QFilter("entry.e_srcentryid", "in", srcEntryIds)})) {
            final long src = r.getLong("src");
            if (srcEntryIds.contains(src) && !r.getBoolean("hadwrittenoff")) {
                BigDecimal[] total = used.get(src);
                if (total == null) {
                    total = new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO};
                    used.put(src, total);
                }
                total[0] = total[0].add(r.getBigDecimal("qty"));
                total[1] = total[1].add(r.getBigDecimal("amt"));
            }
        }
        for (final DynamicObject bill : bills) {
            if (!BUS_BILL.equals(bill.getString("sourcebilltype"))) {
                continue;
            }
            int index = 0;
            for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                index++;
                final DynamicObject src = srcRows.get(row.getLong("e_srcentryid"));
                final BigDecimal[] total = used.get(row.getLong("e_srcentryid"));
                if (src == null || total == null) {
                    continue;
                }
                final List<String> parts = new ArrayList<>(2);
                if (total[0].abs().compareTo(src.getBigDecimal("qty").abs()) > 0) {
                    parts.add(ResManager.loadKDString("数量累计%1$s超过源单数量%2$s", "AbstractBusBillPaySecurityValidator_1",
                            "fi-arapcommon", total[0].stripTrailingZeros().toPlainString(), src.getBigDecimal("qty").stripTrailingZeros().toPlainString()));
                }
                if (total[1].abs().compareTo(src.getBigDecimal("amt").abs()) > 0) {
                    parts.add(ResManager.loadKDString("金额累计%1$s超过源单金额%2$s", "AbstractBusBillPaySecurityValidator_2",
                            "fi-arapcommon", total[1].stripTrailingZeros().toPlainString(), src.getBigDecimal("amt").stripTrailingZeros().toPlainString()));
                }
                if (!parts.isEmpty()) {
                    results.add(new BusValidatorResult(bill.getLong("id"), row.getLong("id"), ResManager.loadKDString(
                            "%1$s%2$s第%3$s行超出来源暂估应收单%4$s：%5$s。", "AbstractBusBillPaySecurityValidator_0", "fi-arapcommon",
                            getBillName(), bill.getString("billno"), row.getInt("seq") > 0 ? row.getInt("seq") : index, src.getString("billno"),
                            String.join("，", parts))));
                }
            }
        }
        return results;
    }
}
