/*
 * Checks each revenue confirmation bill's detail-row inventory cost against the actual cost that
 * inventory costing reports, and adds one error per mismatched row. validate first screens every
 * bill: reversal bills, bills already reversed and bills not fully verified each get an error and
 * are excluded from the cost check. getActualCost loads the verify records linked to the remaining
 * bills and asks VerifyServiceHelper for each record's actual cost. It then sums those costs per
 * bill entry id. sameInventoryCost compares that sum with the row's e_inventorycost, and the error
 * text depends on whether the bill already has a voucher.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;

/**
 * 校验存货成本是否与存货核算实际成本一致
 *
 */
public class RevInventoryCostCheckValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        List<ExtendedDataEntity> checkCostEntities = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject entity = dataEntity.getDataEntity();
            boolean hadWrittenOff = entity.getBoolean("hadwrittenoff");
            boolean isWrittenOff = entity.getBoolean("iswrittenoff");
            String verifyStatus = entity.getString("verifystatus");

            // The checks run in a fixed order: iswrittenoff, then hadwrittenoff, then
            // verifystatus. A bill gets at most one of these three messages, and only a bill that
            // passes all three reaches the cost comparison.
            if (isWrittenOff) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("冲销的收入确认单无需检查存货成本。","RevInventoryCostCheckValidator_0",
                        "fi-ar-opplugin",new Object[0]));
            } else {
                if (hadWrittenOff) {
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("已被冲销的收入确认单无需检查存货成本。","RevInventoryCostCheckValidator_1",
                            "fi-ar-opplugin",new Object[0]));
                } else {
                    if (!"verified".equals(verifyStatus)) {
                        this.addErrorMessage(dataEntity,ResManager.loadKDString("未全部核销的收入确认单无需检查存货成本。","RevInventoryCostCheckValidator_2",
                                "fi-ar-opplugin",new Object[0]));
                    } else {
                        checkCostEntities.add(dataEntity);
                    }
                }
            }
        }

        // When every bill was screened out there is nothing to compare, and no verify-record query
        // runs with an empty id list.
        if (ObjectUtils.isEmpty(checkCostEntities)){
            return;
        }
        List<Long> revCfmIds = checkCostEntities.stream().map(ExtendedDataEntity::getDataEntity).map(entity -> entity.getLong("id"))
                .collect(Collectors.toList());
        // Keys are bill entry ids, not bill ids, so each detail row below is looked up by its own
        // id.
        Map<Long, BigDecimal> actualCostforRow = getActualCost(revCfmIds);
        // An empty map means no row could be found unequal, because a missing cost counts as a
        // match, so the row loop is skipped.
        if (ObjectUtils.isEmpty(actualCostforRow)){
            return;
        }

        for (ExtendedDataEntity checkCostEntity : checkCostEntities) {
            DynamicObject entity = checkCostEntity.getDataEntity();
            boolean voucher = entity.getBoolean("isvoucher");

            DynamicObjectCollection entry = entity.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                int seq = row.getInt("seq");
                // Each mismatched row gives its own error, and seq is the row number shown in the
                // message.
                if(!sameInventoryCost(row, actualCostforRow)) {
                    // With isvoucher set, the message tells the user to delete the voucher before
                    // fetching cost again, or to ignore the difference.
                    if (!voucher) {
                        this.addErrorMessage(checkCostEntity,ResManager.loadKDString("明细第%s行，存货成本与存货核算的实际成本不等，请重新获取成本。","RevInventoryCostCheckValidator_3",
                                "fi-ar-opplugin",new Object[]{seq}));
                    } else {
                        this.addErrorMessage(checkCostEntity,ResManager.loadKDString("明细第%s行，存货成本与存货核算的实际成本不等，且单据已生成凭证，1）如需重新获取，请删除凭证。" +
                                "2）若无需重新获取，请忽略。","RevInventoryCostCheckValidator_4",
                                "fi-ar-opplugin",new Object[]{seq}));
                    }
                }
            }

        }


    }


    /**
     *
     * 判断存货成本是否相等
     *
     * @param row 收入确认单明细行
     * @param actualCostforRow  收入确认单明细行实际成本
     * @return boolean true，相等；false，不相等
     */
    private boolean sameInventoryCost(DynamicObject row, Map<Long, BigDecimal> actualCostforRow) {
        /* 默认相等 */
        boolean same = true;
        // The row id is the key that getActualCost built from the verify records' e_billentryid
        // values.
        long id = row.getLong("id");
        /* 收入确认单存货成本 */
        BigDecimal rowInventoryCost = row.getBigDecimal("e_inventorycost");
        /* 存货核算实际成本 */
        BigDecimal actualCost = actualCostforRow.get(id);
        // A row with no summed cost from inventory costing is reported as equal, not as a
        // mismatch.
        if (actualCost == null){
            return same;
        }

        /* 比较同收入确认单行存货成本与存货核算实际成本，比较结果不相等 */
        if ( actualCost.compareTo(rowInventoryCost) != 0){
            same = false;
        }
        return same;
    }

    /**
     * 存货核算获取实际成本
     *
     * @param revCfmIds  收入确认单主键
     * @return Map<Long,BigDecimal> 收入确认单分录存货成本
     */
    private Map<Long, BigDecimal> getActualCost(List<Long> revCfmIds) {
        QFilter revCfmIdFilter = new QFilter("entry.e_billid", "in", revCfmIds);
        QFilter billTypeFilter = new QFilter("entry.e_billtype", "=", "ar_revcfmbill");
        // All three filters are passed to load together, so a verify record must match every one
        // of them.
        QFilter commonFilter =  ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revCfmIds.toArray(new Long[0]),true);
        DynamicObject[] verifyRecords = BusinessDataServiceHelper.load("ar_verifyrecord",
                "id,billid,entry.e_billentryid", new QFilter[]{revCfmIdFilter, billTypeFilter,commonFilter});

        // verifyRecordIds and mainBillIds are filled in step, one entry per loaded verify record,
        // and are handed together to the costing call.
        List<Long> verifyRecordIds = new ArrayList<>(10);
        /* 核销记录与收入确认单分录关系，存货核算获取实际成本后，需赋值到收入确认单分录*/
        Map<Long,List<Long>> revCfmEntryMap = new HashMap<>(8);
        List<Long> mainBillIds = new ArrayList<>(8);
        for (DynamicObject verifyRecord : verifyRecords) {
            mainBillIds.add(verifyRecord.getLong("billid"));
            long id = verifyRecord.getLong("id");
            verifyRecordIds.add(id);
            DynamicObjectCollection entry = verifyRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                // A verify record whose entry lists several rows maps to all of their entry ids.
                List<Long> entryIds = revCfmEntryMap.get(id);
                if (entryIds==null){
                    entryIds= new ArrayList<>(2);
                }
                entryIds.add(row.getLong("e_billentryid"));
                revCfmEntryMap.put(id,entryIds);
            }
        }

        /* 调用存货核算接口获取实际成本*/
        Map<Long, Map<String, BigDecimal>> verifyRecordActualCost = VerifyServiceHelper
                .getCostRecordActualCost(verifyRecordIds, mainBillIds);

        Map<Long,BigDecimal> revCfmEntryCostMap = new HashMap<>(8);
        // Each costed record adds its whole actualCost to every entry it lists; for example,
        // record A costing 30 and record B costing 20, both listing entry 7, give 7 → 50.
        for (Long verifyRecordId : verifyRecordIds) {
            Map<String, BigDecimal> costMap = verifyRecordActualCost.get(verifyRecordId);
            // A record the costing service returned nothing for is skipped, so entries reached
            // only through it are absent from the result.
            if (costMap == null){
                continue;
            }
            BigDecimal actualCost = costMap.get("actualCost");
            List<Long> entryIds = revCfmEntryMap.get(verifyRecordId);
            for (Long entryId : entryIds) {
                BigDecimal summedCost = revCfmEntryCostMap.get(entryId);
                if (summedCost == null){
                    summedCost = BigDecimal.ZERO;
                }
                revCfmEntryCostMap.put(entryId,actualCost.add(summedCost));
            }
        }
        return revCfmEntryCostMap;
    }
}
