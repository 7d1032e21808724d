/*
 * Decides whether revenue confirmation bills may have their cost fetched. Unless config
 * "inventoryCostWeakCheck" is "true", revInventoryCostResult queries cal_salwfrecord for
 * sale-outbound verify records tied to the bills. It asks VerifyServiceHelper for each record's
 * base unit actual cost, and containsVerifyCost grades each bill NONE, PART or COMPLETE. validate
 * then applies status checks in a fixed order, and reports a NONE or PART grade only for a fully
 * verified bill with no earlier error.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;

/**
 * 获取成本
 */
public class RevInventoryCostValidator extends AbstractValidator {

     /**
     * 标记核销记录均无核算成本
     */
    private static final String NONE = "none";
    /**
     * 标记部分核销记录有核算成本
     */
    private static final String PART = "part";
    /**
     * 标记核销记录均有核算成本
     */
    private static final String COMPLETE = "complete";


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntityArr = this.dataEntities;
        // Ids are taken from every bill, including ones later rejected for status, so a single
        // costing query covers the whole batch.
        List<Long> revcfmIds = Arrays.asList(dataEntityArr).stream().map(ExtendedDataEntity::getDataEntity)
                .map(entity -> entity.getLong("id")).collect(Collectors.toList());
        // 是否配置出库核算前也可获取成本
        String inventoryCostWeakCheck = StdConfig.get("inventoryCostWeakCheck");
        Map<Long,String>  inventoryResult = new HashMap<>(16);
        // With the weak check on, inventoryResult stays empty and the costing query is skipped
        // entirely.
        if (!"true".equals(inventoryCostWeakCheck)){
            inventoryResult = revInventoryCostResult(revcfmIds);
        }

        for (ExtendedDataEntity dataEntity : dataEntityArr) {
            DynamicObject entity = dataEntity.getDataEntity();
            boolean voucher = entity.getBoolean("isvoucher");
            boolean hadWrittenOff = entity.getBoolean("hadwrittenoff");
            boolean isWrittenOff = entity.getBoolean("iswrittenoff");
            String verifyStatus = entity.getString("verifystatus");
            long id = entity.getLong("id");

            // The else-if chain stops at the first failing condition, so each bill gets at most
            // one status message.
            if (hadWrittenOff) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("已冲销的收入确认单不允许获取成本。","RevInventoryCostValidator_4",
                        "fi-ar-opplugin",new Object[0]));
            }else if (isWrittenOff){
                this.addErrorMessage(dataEntity,ResManager.loadKDString("冲销的收入确认单不允许获取成本。","RevInventoryCostValidator_5",
                        "fi-ar-opplugin",new Object[0]));
            } else if (voucher) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("已生成凭证的收入确认单无法获取成本。","RevInventoryCostValidator_0",
                        "fi-ar-opplugin",new Object[0]));
            } else if ("unverify".equals(verifyStatus)) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("不存在核销记录，无法获取成本。","RevInventoryCostValidator_1",
                        "fi-ar-opplugin",new Object[0]));
            } else if (!"verified".equals(verifyStatus)) {
                this.addErrorMessage(dataEntity,ResManager.loadKDString("收入确认单核销状态未完全核销，无法获取成本。","RevInventoryCostValidator_2",
                        "fi-ar-opplugin",new Object[0]));
            }else if (!"true".equals(inventoryCostWeakCheck)) {
                // revInventoryCostResult puts a grade for every requested id, so a verified bill
                // without records is graded NONE, not left out.
                if ("none".equals(inventoryResult.get(id))) {
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("请进行出库核算后再尝试获取成本。","RevInventoryCostValidator_3",
                            "fi-ar-opplugin",new Object[0]));
                }
                // PART means some of the bill's verify records already have a cost and others do
                // not yet.
                if ("part".equals(inventoryResult.get(id))) {
                    this.addErrorMessage(dataEntity,ResManager.loadKDString("核算成本记录核销拆单未完成，获取成本失败，请稍后重试。","RevInventoryCostValidator_6",
                            "fi-ar-opplugin",new Object[0]));
                }
            }
        }
    }

    /**
     * Builds a grade per bill id from the verify records found for it and the unit costs returned
     * for those records.
     */
    private Map<Long,String> revInventoryCostResult(List<Long> revcfmIds){
        QFilter filter = new QFilter("entry.e_billid", "in", revcfmIds);
		filter.and(new QFilter("entry.e_billtype", "=", "ar_revcfmbill"));
        // Only records whose billtype is im_saloutbill and whose producttype is not kitparent are
        // counted.
        filter.and(new QFilter("billtype", "=", "im_saloutbill"));
        filter.and(new QFilter("producttype", "!=", "kitparent"));
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", revcfmIds.toArray(),true);
		filter.and(commonFilter);
		DynamicObjectCollection dataList = QueryServiceHelper.query("cal_salwfrecord",
                "id as verifyId,billdate,entry.e_billid as revcfmId,billid as mainBillId", new QFilter[] {filter});

        //收入确认单id - 核销记录id关系map
        Map<Long, Set<Long>> revcfmToVerifyMap = new HashMap<>(16);
        // Groups verify record ids by main bill for the batch cost call; mainBizDateMap keeps one
        // billdate per main bill, and the last row read wins.
        Map<Long,List<Long>> mainId2VrIdMap = new HashMap<>(16);
        Map<Long,Date> mainBizDateMap = new HashMap<>(16);

        for (DynamicObject entity : dataList) {
            long verifyId = entity.getLong("verifyId");
            long revcfmId = entity.getLong("revcfmId");
            Long mainBillId = entity.getLong("mainBillId");
            mainBizDateMap.put(mainBillId,entity.getDate("billdate"));

            List<Long> verifyRds = mainId2VrIdMap.get(mainBillId);
            if (verifyRds == null){
                verifyRds = new ArrayList<>(16);
                verifyRds.add(verifyId);
                mainId2VrIdMap.put(mainBillId,verifyRds);
            }else {
                verifyRds.add(verifyId);
            }

            // The query yields one row per entry, so a verify record can repeat; the Set keeps
            // each record once per bill, which keeps the later size comparison correct.
            Set<Long> verifyIdSet = revcfmToVerifyMap.get(revcfmId);
            if (EmptyUtils.isEmpty(verifyIdSet)){
                verifyIdSet = new HashSet<>(16);
            }
            verifyIdSet.add(verifyId);
            revcfmToVerifyMap.put(revcfmId,verifyIdSet);
        }

        // 获取核销记录id实际单位成本
        Map<Long, BigDecimal> verifyBaseUnitCost = VerifyServiceHelper.getBaseUnitActualCostByBatch(mainId2VrIdMap,mainBizDateMap);

        Map<Long,String> costResult= new HashMap<>(16);
        // Every requested id gets a grade, including ids with no records, which containsVerifyCost
        // grades NONE.
        for (Long revcfmId : revcfmIds) {
            Set<Long> verifyIds = revcfmToVerifyMap.get(revcfmId);
            String containsCost = containsVerifyCost(verifyIds,verifyBaseUnitCost);
            costResult.put(revcfmId,containsCost);
        }
        return costResult;
    }

    /**
     * Counts the bill's verify records that have a non-null cost: for example, 0 of 3 gives NONE,
     * 2 of 3 gives PART, and 3 of 3 gives COMPLETE. A null or empty set also gives NONE.
     */
    private String containsVerifyCost(Set<Long> verifyIds,Map<Long, BigDecimal> verifyCostMap){
        if (EmptyUtils.isEmpty(verifyIds)){
            return NONE;
        }
        Set<Long> hadCost = new HashSet<>(16);

        for (Long verifyId : verifyIds) {
            BigDecimal inventoryCost = verifyCostMap.get(verifyId);
            if (inventoryCost != null){
                hadCost.add(verifyId);
            }
        }
        if (hadCost.size() == 0){
            return NONE;
        }
        if (hadCost.size() < verifyIds.size()){
            return PART;
        }
        return COMPLETE;

    }

}
