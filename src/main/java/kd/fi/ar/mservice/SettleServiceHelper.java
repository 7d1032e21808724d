/*
 * Finds receipt bills that share a core bill number with the given finance receivable bills,
 * grouped by each bill's org settlement mode. Both public methods call byCoreBill and differ only
 * in the entity and the accepted statuses.
 */
package kd.fi.ar.mservice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收结算辅助：按核心单据查找可与财务应收单结算的收款单据
 */
public class SettleServiceHelper {

    /**
     * 按核心单据匹配的预收款单（ar_receivedbill，已审核、有未结算金额、往来户相同），按组织结算模式（ar_003）分组
     *
     * @param finBills        财务应收单
     * @param appParametersMap 组织 -> 应收参数
     */
    public static Map<String, Set<Long>> getRecedBillIdsByCoreBill(final List<DynamicObject> finBills,
            final Map<Long, Map<String, Object>> appParametersMap) {
        return byCoreBill(finBills, appParametersMap, "ar_receivedbill", Arrays.asList("C"));
    }

    /**
     * 按核心单据匹配的收款单（cas_recbill，已审核或已收款、有未结算金额、往来户相同），按组织结算模式（ar_003）分组
     */
    public static Map<String, Set<Long>> getRecBillIdsByCoreBill(final List<DynamicObject> finBills,
            final Map<Long, Map<String, Object>> appParametersMap) {
        return byCoreBill(finBills, appParametersMap, "cas_recbill", Arrays.asList("C", "D"));
    }

    private static Map<String, Set<Long>> byCoreBill(final List<DynamicObject> finBills,
            final Map<Long, Map<String, Object>> params, final String entity, final List<String> statuses) {
        final Map<String, Set<String>> coreNos = new HashMap<>(4);
        final Map<String, Set<Long>> partners = new HashMap<>(4);
        for (DynamicObject bill : finBills) {
            // The mode key is null when the parameter map is null, when the org has no entry, or
            // when ar_003 is unset; null is kept as a group of its own.
            final Map<String, Object> orgParams = params == null ? null : params.get(bill.getLong("org.id"));
            final String model = orgParams == null || orgParams.get("ar_003") == null ? null : orgParams.get("ar_003").toString();
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                final String no = row.getString("e_corebillno");
                // Only entries with a core number count, and a bill adds its partner to a group
                // only through such entries.
                if (!no.isEmpty()) {
                    coreNos.computeIfAbsent(model, k -> new HashSet<>(8)).add(no);
                    partners.computeIfAbsent(model, k -> new HashSet<>(4)).add(bill.getLong("asstact.id"));
                }
            }
        }
        final Map<String, Set<Long>> result = new HashMap<>(4);
        // One query runs per mode group. For example, a bill from an org with mode m1 and a bill
        // from an org without parameters give two queries, keyed m1 and null.
        for (Map.Entry<String, Set<String>> entry : coreNos.entrySet()) {
            final Set<Long> partnerIds = partners.get(entry.getKey());
            final Set<Long> ids = new HashSet<>(8);
            // Core numbers and partners are matched as separate sets, so a receipt qualifies when
            // its number and its partner each occur somewhere in the group, not necessarily on the
            // same finance bill.
            for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[]{
                new QFilter("entry.e_corebillno", "in", entry.getValue()), new QFilter("billstatus", "in", statuses),
                new QFilter("entry.e_unsettledamt", "!=", 0),
                new QFilter("asstact.id", "in", partnerIds).or(new QFilter("payer.id", "in", partnerIds))})) {
                ids.add(row.getLong("id"));
            }
            // Every group gets a key; when its query finds nothing, the set stored under that key
            // is empty.
            result.put(entry.getKey(), ids);
        }
        return result;
    }
}
