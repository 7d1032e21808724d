/*
 * Blocks the un-audit of receivable write-off bills by adding an error to each entity that fails
 * one of four checks. It first collects the source receivable ids and org ids of entities flagged
 * iswrittenoff, then reads those source bills once to pick out the ones that came from
 * sim_original_bill and to group the coordinate-adjust ones by their upstream bill. Separate
 * queries then look for open adjust-invoice receivables and for written-off entries in the
 * sales-out and invoicing write-off records. Each check is independent, so one entity can collect
 * several messages.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;

public class FinArWriteOffUnAuditValidator extends AbstractValidator {

    public void validate() {

        ExtendedDataEntity[] datas = getDataEntities();

        // Filled only from written-off entities, yet it filters every later query, so unflagged
        // entities can only be matched through these ids.
        Set<Long> srcFinArBillIds = new HashSet<>(8);
        Set<Long> finArOrgIds = new HashSet<>(8);
        List<ExtendedDataEntity> writtenOffList = new ArrayList<>(2);
        for (ExtendedDataEntity data : datas) {
            DynamicObject info = data.getDataEntity();
            if (info.getBoolean("iswrittenoff")){
                srcFinArBillIds.add(info.getLong("sourcebillid"));
                finArOrgIds.add(info.getLong("org.id"));
                writtenOffList.add(data);
            }
        }
        // With no written-off entity, no query runs and nothing is flagged.
        if (srcFinArBillIds.isEmpty()){
            return;
        }
        DynamicObjectCollection srcFinarBillCol = QueryServiceHelper.query("ar_finarbill", "id,sourcebilltype,billsrctype,sourcebillid", new QFilter[]{
                new QFilter("id", QCP.in, srcFinArBillIds)
        });
        List<DynamicObject> srcInfoList = new ArrayList<>(2);
        // Keys are upstream bill ids as strings and values are the coordinate-adjust source
        // receivables under them, e.g. source bills 11 and 12 both pointing to upstream 500 give
        // "500" -> {11, 12}.
        Map<String, Set<Long>> srcBillId2AdjBillIdsMap = new HashMap<>(2);
        for (DynamicObject srcFinarBill : srcFinarBillCol) {
            if ("sim_original_bill".equals(srcFinarBill.getString("sourcebilltype"))){
                srcInfoList.add(srcFinarBill);
            }
            // A source bill can land in both srcInfoList and the map, since the two conditions are
            // tested separately.
            if (BillSrcTypeEnum.COORDINATEADJUST.getValue().equals(srcFinarBill.getString("billsrctype"))){
                Set<Long> adjBillIds = srcBillId2AdjBillIdsMap.computeIfAbsent(srcFinarBill.getString("sourcebillid"), key -> new HashSet<>(2));
                adjBillIds.add(srcFinarBill.getLong("id"));
            }
        }
        if (srcInfoList.size()>0){
            // 源应收单来自sim_original_bill时不允许反冲销
            for (ExtendedDataEntity data : datas) {
                DynamicObject dataEntity = data.getDataEntity();
                Long sourceBillId = dataEntity.getLong("sourcebillid");
                for (DynamicObject srcFinArInfo : srcInfoList) {
                    Long finArBillId = srcFinArInfo.getLong("id");
                    if (sourceBillId.equals(finArBillId)){
                        this.addErrorMessage(data, ResManager.loadKDString("发票作废或红冲发起的财务应收单冲销，不允许反冲销。", "FinArWriteOffUnAuditValidator_0", "fi-ar-opplugin"));
                    }
                }
            }
        }
        // 协同调整生成的应收单对应的源单下，存在未冲销的调整发票类应收单时不允许反审核
        DynamicObjectCollection adjustBillColl = QueryServiceHelper.query("ar_finarbill", "sourcebillid,entry.e_srcid,entry.e_srcentryid", new QFilter[]{
                new QFilter("org.id", QCP.in, finArOrgIds),
                new QFilter("sourcebillid", QCP.in, srcBillId2AdjBillIdsMap.keySet()),
                new QFilter("billsrctype", QCP.equals, BillSrcTypeEnum.COORDINATEADJUST.getValue()),
                new QFilter("billtype.number", QCP.equals, "arfin_borrowar_BT_S"),
                new QFilter("adjusttype", QCP.equals, "adjustinv"),
                new QFilter("hadwrittenoff", QCP.equals, Boolean.FALSE),
        });
        // Holds source receivable ids, not upstream ids, so it can be matched directly against
        // each written-off entity's sourcebillid.
        Set<Long> errIds = new HashSet<>(8);
        for (DynamicObject adjustBill : adjustBillColl) {
            String sourcebillid = adjustBill.getString("sourcebillid");
            // An upstream id with any open adjust-invoice bill marks every adjust source
            // receivable grouped under it, e.g. upstream "500" marks both 11 and 12.
            Set<Long> adjBillIds = srcBillId2AdjBillIdsMap.getOrDefault(sourcebillid, new HashSet<>(1));
            errIds.addAll(adjBillIds);
        }
        if (errIds.size() > 0){
            for (ExtendedDataEntity data : writtenOffList) {
                DynamicObject finAr = data.getDataEntity();
                long srcFinArId = finAr.getLong("sourcebillid");
                if (errIds.contains(srcFinArId)){
                    this.addErrorMessage(data, ResManager.loadKDString("反审核冲销单将导致应收与发票产生差异，不允许反审核。","FinArWriteOffUnAuditValidator_3", "fi-ar-opplugin"));
                }
            }
        }
        // 上游应收单存在红冲的应收出库核销记录时不允许反审核
        DynamicObjectCollection srcFinarBillWfRecord = QueryServiceHelper.query("ar_saloutwfrecord", "id,entry.billid,entry.e_hadwrittenoff,entry.e_iswrittenoff", new QFilter[]{
                new QFilter("entry.billid", QCP.in, srcFinArBillIds),
                new QFilter("entry.e_iswrittenoff", QCP.equals, "1")
        });
        // Rows are kept only when the entry is flagged as written off, so a source id in this set
        // has at least one such entry in the sales-out write-off record.
        Set<Long> existArSaloutIdSet = srcFinarBillWfRecord.stream().map(billRecord -> billRecord.getLong("entry.billid")).collect(Collectors.toSet());
        if (existArSaloutIdSet.size()>0){
            // As in the invoicing check below, all entities are scanned, so any entity whose
            // sourcebillid is in the set gets the message.
            for (ExtendedDataEntity data : datas) {
                DynamicObject finAr = data.getDataEntity();
                long srcFinArId = finAr.getLong("sourcebillid");
                if (existArSaloutIdSet.contains(srcFinArId)){
                    this.addErrorMessage(data,ResManager.loadKDString("冲销单上游单据存在红冲的应收出库核销记录，不允许反审核。","FinArWriteOffUnAuditValidator_1", "fi-ar-opplugin"));
                }
            }
        }
        // 上游应收单存在红冲的应收开票核销记录时不允许反审核
        DynamicObjectCollection arOriginalWfRecord = QueryServiceHelper.query("ar_originalwfrecord", "id,isvoucher,entry.billid,entry.e_hadwrittenoff,entry.e_iswrittenoff", new QFilter[]{
                new QFilter("entry.billid", QCP.in, srcFinArBillIds),
                new QFilter("entry.e_iswrittenoff", QCP.equals, "1")
        });
        // Same lookup as the sales-out check, against the invoicing write-off record instead.
        Set<Long> existArOriginalIdSet = arOriginalWfRecord.stream().map(billRecord -> billRecord.getLong("entry.billid")).collect(Collectors.toSet());

        if (existArOriginalIdSet.size()>0){
            for (ExtendedDataEntity data : datas) {
                DynamicObject finAr = data.getDataEntity();
                long srcFinArId = finAr.getLong("sourcebillid");
                if (existArOriginalIdSet.contains(srcFinArId)){
                    this.addErrorMessage(data,ResManager.loadKDString("冲销单上游单据存在红冲的应收开票核销记录，不允许反审核。","FinArWriteOffUnAuditValidator_2", "fi-ar-opplugin"));
                }
            }
        }
    }
}
