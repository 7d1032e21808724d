/*
 * Helpers for premium receivable bills generated from a source finance bill. gettargetFinPrem
 * queries the keys of qualifying premium bills and loads those bills in full. writeOff loads the
 * premium settlement records of the given source bills and recomputes their written-off flags from
 * the current state of the premium bills they point to.
 */
package kd.fi.ar.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 质保金应收单辅助方法
 */
public class FinarPremHelper {

    /**
     * 源应收单下推生成、已审核且未冲销的质保金应收单
     *
     * @param srcBill 源财务应收单
     * @return 质保金应收单（完整数据）
     */
    public static List<DynamicObject> gettargetFinPrem(final DynamicObject srcBill) {
        final QFilter filter = new QFilter("sourcebilltype", "=", "ar_finarbill");
        filter.and("sourcebillid", "=", srcBill.getLong("id"));
        filter.and("ispremium", "=", Boolean.TRUE);
        filter.and("iswrittenoff", "=", Boolean.FALSE);
        filter.and("hadwrittenoff", "=", Boolean.FALSE);
        filter.and("billstatus", "=", "C");
        final List<Object> ids = QueryServiceHelper.queryPrimaryKeys("ar_finarbill", filter.toArray(), "id", -1);
        // An empty result returns a new empty list without calling load.
        if (ids.isEmpty()) {
            return new ArrayList<>(0);
        }
        return new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("ar_finarbill"))));
    }

    /**
     * 重新标记源应收单质保金结算记录的冲销标志：质保金单已被冲销的分录保留标志，其余清除；
     * 分录全部冲销时表头才标记为已冲销
     *
     * @param srcBillIds 源应收单
     */
    public static void writeOff(final List<Long> srcBillIds) {
        if (srcBillIds == null || srcBillIds.isEmpty()) {
            return;
        }
        final QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.ARPREMSETTLE.getValue());
        filter.and("mainbillid", "in", srcBillIds);
        filter.and("iswrittenoff", "=", Boolean.FALSE);
        final DynamicObject[] records = BusinessDataServiceHelper.load("ar_settlerecord",
                "id,hadwrittenoff,entry.billid,entry.e_hadwrittenoff", filter.toArray());
        if (records.length == 0) {
            return;
        }
        // The first pass gathers the premium bill ids referenced by every record entry, so a
        // single query can find which of them are written off.
        final Set<Long> premIds = new HashSet<>(8);
        for (DynamicObject record : records) {
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                premIds.add(row.getLong("billid"));
            }
        }
        final Set<Long> writtenOffPremIds = new HashSet<>(8);
        for (DynamicObject prem : QueryServiceHelper.query("ar_finarbill", "id", new QFilter[]{
                new QFilter("id", "in", premIds), new QFilter("hadwrittenoff", "=", Boolean.TRUE)})) {
            writtenOffPremIds.add(prem.getLong("id"));
        }
        // The second pass sets each entry's flag from that set, and the header is true only when
        // every entry is true. For example, entries for a written-off A and an open B give true
        // and false, and the header is false.
        for (DynamicObject record : records) {
            boolean all = true;
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                final boolean flag = writtenOffPremIds.contains(row.getLong("billid"));
                row.set("e_hadwrittenoff", flag);
                all &= flag;
            }
            // The emptiness check keeps a record without entries from being marked, since all
            // stays true when no entry is visited.
            record.set("hadwrittenoff", all && !record.getDynamicObjectCollection("entry").isEmpty());
        }
        // All loaded records are saved, including those whose flags did not change.
        SaveServiceHelper.save(records);
    }
}
