/*
 * Before a delete of receivable bills commits, clears the ar_push app-cache entries recorded for
 * the outbound bills they were pushed from. delArClearKey builds one cache key per source outbound
 * bill id and collects, under each key, the ids of the bills being deleted. removeCache then drops
 * a key only when its cached bill id is one of those ids.
 */
package kd.fi.ar.opplugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * 删除由出库单下推生成的应收单时，清除下推缓存中对应的记录
 */
public final class DeletePushArClearOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entry.e_srcbillid");
        e.getFieldKeys().add("sourcebilltype");
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        try (final TraceSpan ignored = Tracer.create("DeletePushArClearOp",
                "beginOperationTransaction")) {
            delArClearKey(e);
        }
    }

    /**
     * 根据操作删除缓存中以 srcbillid 开头的重复 key
     */
    private void delArClearKey(final BeginOperationTransactionArgs e) {
        final DynamicObject[] arBills = e.getDataEntities();
        if (arBills == null || arBills.length == 0) {
            return;
        }
        // Maps each cache key to the string ids of the deleting bills that reference it.
        final Map<String, Set<String>> cacheMap = new HashMap<>(arBills.length);
        for (final DynamicObject bill : arBills) {
            // 判断是否为出库单下推
            if (!"im_saloutbill".equals(bill.getString("sourcebilltype"))) {
                continue;
            }
            final DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
            final Object pkValue = bill.getPkValue();
            for (final DynamicObject entry : entrys) {
                final Long srcId = entry.getLong("e_srcbillid");
                // Lines with no source bill id, and bills with no saved id (null or 0), add
                // nothing; e.g. source 1001 and bill 55 give the key srcbillid_1001 holding 55.
                if (srcId != 0 && (pkValue != null && !pkValue.equals(0L))) {
                    final String cacheKey = String.join("_", "srcbillid", srcId.toString());
                    // When several bills reference the same outbound bill, any of their ids can
                    // clear the key.
                    cacheMap.computeIfAbsent(cacheKey, k -> new HashSet<>()).add(pkValue.toString());
                }
            }
        }
        // 根据缓存中的 key 删除缓存
        final IAppCache iAppCache = AppCache.get("ar_push");
        removeCache(iAppCache, cacheMap);
    }

    private void removeCache(final IAppCache iAppCache, final Map<String, Set<String>> cacheMap) {
        for (final Map.Entry<String, Set<String>> entry : cacheMap.entrySet()) {
            final String cacheKey = entry.getKey();
            final Set<String> pkValues = entry.getValue();
            // A key whose cached id belongs to another bill is left in place; a null lookup
            // matches nothing, since only non-null strings were added to the set.
            final String cacheBillId = iAppCache.get(cacheKey, String.class);
            // 如果缓存的单据id和当前删除的单据id相等时，删除缓存
            if (pkValues.contains(cacheBillId)) {
                iAppCache.remove(cacheKey);
            }
        }
    }
}
