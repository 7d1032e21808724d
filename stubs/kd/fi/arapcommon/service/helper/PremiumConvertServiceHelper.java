// Replacement for the shared AR/AP library's push of premium (retention) bills.
package kd.fi.arapcommon.service.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;

/**
 * Each source bill's premium amount becomes a premium bill of the same entity (ispremium, sourcebilltype /
 * sourcebillid = the source, rows e_srcid / e_srcentryid = the source rows, the premium spread over the
 * source rows by their receivable amounts, one plan row), saved through the save operation; its bill and row links
 * to the source are recorded.
 */
public final class PremiumConvertServiceHelper {

    private static final String[] HEAD = {"org", "billtype", "asstacttype", "asstact", "currency", "basecurrency", "exchangerate",
        "quotation", "isincludetax", "bizdate", "duedate", "department", "salesorg", "paymode"};
    private static final String[] ROW = {"e_material", "e_expenseitem", "e_measureunit", "e_taxrate"};

    public static void pushAndSave(final Map<Long, DynamicObject> srcBills, final String entity) {
        final List<DynamicObject> premiums = new ArrayList<>(srcBills.size());
        for (final DynamicObject src : srcBills.values()) {
            final DynamicObject prem = BusinessDataServiceHelper.newDynamicObject(entity);
            for (final String f : HEAD) {
                if (src.get(f) != null) {
                    prem.set(f, src.get(f));
                }
            }
            prem.set("ispremium", Boolean.TRUE);
            prem.set("iswrittenoff", Boolean.FALSE);
            prem.set("billstatus", "A");
            prem.set("settlestatus", ARSettleStatusEnum.UNSETTLE.getValue());
            prem.set("sourcebilltype", entity);
            prem.set("sourcebillid", src.getLong("id"));
            final BigDecimal premium = src.getBigDecimal("premiumamt");
            final BigDecimal total = src.getBigDecimal("recamount");
            final DynamicObjectCollection rows = src.getDynamicObjectCollection("entry");
            BigDecimal rest = premium;
            for (int i = 0; i < rows.size() && rest.signum() != 0; i++) {
                final DynamicObject row = rows.get(i);
                final BigDecimal rec = row.getBigDecimal("e_recamount");
                final BigDecimal part = i == rows.size() - 1 || total.signum() == 0 ? rest
                    : premium.multiply(rec).divide(total, 2, RoundingMode.HALF_UP);
                if (part.signum() == 0) {
                    continue;
                }
                final DynamicObject premRow = prem.getDynamicObjectCollection("entry").addNew();
                for (final String f : ROW) {
                    premRow.set(f, row.get(f));
                }
                final BigDecimal amt = rec.signum() == 0 ? part
                    : part.multiply(row.getBigDecimal("e_amount")).divide(rec, 2, RoundingMode.HALF_UP);
                premRow.set("e_recamount", part);
                premRow.set("e_amount", amt);
                premRow.set("e_tax", part.subtract(amt));
                premRow.set("e_srcid", src.getLong("id"));
                premRow.set("e_srcentryid", row.getLong("id"));
                rest = rest.subtract(part);
            }
            final DynamicObject plan = prem.getDynamicObjectCollection("planentity").addNew();
            plan.set("planduedate", src.getDate("duedate"));
            plan.set("planpricetax", premium);
            premiums.add(prem);
        }
        final OperationResult result = OperationServiceHelper.executeOperate("save", entity,
            premiums.toArray(new DynamicObject[0]), OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
        for (final DynamicObject prem : premiums) {
            final long srcId = prem.getLong("sourcebillid");
            BFTrackerServiceHelper.addLink(entity, srcId, 0L, entity, prem.getLong("id"), 0L);
            for (final DynamicObject premRow : prem.getDynamicObjectCollection("entry")) {
                BFTrackerServiceHelper.addLink(entity, srcId, premRow.getLong("e_srcentryid"), entity, prem.getLong("id"),
                    premRow.getLong("id"));
            }
        }
    }
}
