/*
 * Decides, for each financial receivable bill, whether an invoice result may adjust it, and
 * returns a localized reason keyed by id for each bill that may not.
 */
package kd.fi.ar.mservice.invoice;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 开票回写服务：判断财务应收单能否按开票结果调差
 */
public class FinArBillIssueCallbackService {

    /**
     * 筛选需要调差的财务应收单，不能调差的单据返回提示
     *
     * @param finArBills    已审核的财务应收单
     * @param invoicedAmts  单据已开票金额（为空时取单据上的已开票金额）
     * @param adjustingIds  正在调差中的单据（为空表示没有）
     * @return 不能调差的单据及原因
     */
    public Map<Long, String> filterNeedRepairFinAr(final DynamicObject[] finArBills, final Map<Long, BigDecimal> invoicedAmts,
            final Collection<Long> adjustingIds) {
        final Map<Long, String> msgMap = new HashMap<>(8);
        final Set<Long> ids = new HashSet<>(8);
        for (DynamicObject bill : finArBills) {
            ids.add(bill.getLong("id"));
        }
        // Empty input returns an empty map before any query.
        if (ids.isEmpty()) {
            return msgMap;
        }
        // Values are re-read by id, so a bill that is not found gets no message; the passed
        // objects only supply ids.
        for (DynamicObject bill : QueryServiceHelper.query("ar_finarbill", "id,billno,recamount,invoicedamt,hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            final long id = bill.getLong("id");
            final String billno = bill.getString("billno");
            // A caller amount wins whenever its id is present, even when mapped to null; a null
            // amount then falls into the not-invoiced check.
            final BigDecimal invoiced = invoicedAmts != null && invoicedAmts.containsKey(id) ? invoicedAmts.get(id)
                    : bill.getBigDecimal("invoicedamt");
            String msg = null;
            // Checks run in a fixed order and the first match wins: written off, already
            // adjusting, not invoiced, invoiced equal to receivable. Bills passing all four are
            // absent from the map.
            if (bill.getBoolean("hadwrittenoff")) {
                msg = ResManager.loadKDString("财务应收单%s已被冲销，不能调差。", "FinArBillIssueCallbackService_0", "fi-ar-mservice");
            } else if (adjustingIds != null && adjustingIds.contains(id)) {
                msg = ResManager.loadKDString("财务应收单%s正在调差，不能重复调差。", "FinArBillIssueCallbackService_1", "fi-ar-mservice");
            } else if (invoiced == null || invoiced.signum() == 0) {
                msg = ResManager.loadKDString("财务应收单%s尚未开票，不能调差。", "FinArBillIssueCallbackService_2", "fi-ar-mservice");
            } else if (invoiced.compareTo(bill.getBigDecimal("recamount")) == 0) {
                msg = ResManager.loadKDString("财务应收单%s开票金额与应收金额一致，无需调差。", "FinArBillIssueCallbackService_3",
                        "fi-ar-mservice");
            }
            if (msg != null) {
                // The bill number fills the %s placeholder of the localized text.
                msgMap.put(id, String.format(msg, billno));
            }
        }
        return msgMap;
    }
}
