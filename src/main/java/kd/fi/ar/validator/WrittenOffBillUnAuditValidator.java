/*
 * Stops reversal (written-off) receivable bills from being un-audited when that would break links
 * to their upstream bills. validate keeps only entities flagged iswrittenoff and keys them by the
 * numeric sourcebillid. It then runs three checks in turn, each adding errors to the matching
 * entity: the quantity re-occupation check in BusWrittenOffWoffFromFinar, arRevUnVerifyValidator
 * over revenue verification records, and a query chain from ar_revcfmbill to ar_verifyrecord. All
 * state is held in local maps built inside validate and passed down; the class keeps no fields.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.validator.validatorService.ArValidatorService;
import kd.fi.arapcommon.service.buswoff.BusWrittenOffWoffFromFinar;
import kd.fi.arapcommon.util.StdConfig;

public class WrittenOffBillUnAuditValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = getDataEntities();
        Map<Long, ExtendedDataEntity> srcBillIdMap = new HashMap<>(8);
        Map<Long, Long> srcFinIdToWrittenOff = new HashMap<>(2);
        List<ExtendedDataEntity> writtenOffDatas = new ArrayList<>(datas.length);
        Set<Long> orgIds = new HashSet<>(2);
        for (ExtendedDataEntity data : datas) {
            DynamicObject finArBill = data.getDataEntity();
            /*剔除非冲销单核销生成的冲销单*/
            if (finArBill.getBoolean("iswrittenoff")) {
                writtenOffDatas.add(data);
                orgIds.add(finArBill.getLong("org.id"));
                String srcBillId = finArBill.getString("sourcebillid");
                // sourcebillid is stored as a string, so a blank or non-numeric value makes
                // Long.parseLong throw. If two reversal bills share one source id, the later one
                // replaces the earlier in both maps.
                long srcFinArBillId = Long.parseLong(srcBillId);
                srcBillIdMap.put(srcFinArBillId, data);
                srcFinIdToWrittenOff.put(srcFinArBillId, finArBill.getLong("id"));
            }
        }
        // With no reversal bills in the batch, none of the later queries run.
        if (ObjectUtils.isEmpty(srcBillIdMap)) {
            return;
        }
        Set<Long> finArBillids = srcBillIdMap.keySet();
        BusWrittenOffWoffFromFinar writtenOffWoff = new BusWrittenOffWoffFromFinar();
        /*校验上游反审核重新占用冲销数时是否出现冲销合计明细超出单据明细的未冲销数量与可核销数量*/
        Map<Long, Set<String>> overfullSrcFinBillnoMap = writtenOffWoff.unAuditValidate(srcFinIdToWrittenOff);
        for (Map.Entry<Long, Set<String>> overfullSrcFinBillnoEntry : overfullSrcFinBillnoMap.entrySet()) {
            addErrorMessage(srcBillIdMap.get(overfullSrcFinBillnoEntry.getKey()),
                    String.format(ResManager.loadKDString("反审核会重新占用暂估应收单“%1$s”的未冲回数量与金额、未确认应收数量与金额，额度不足，反审核失败。", "WrittenOffBillUnAuditValidator_3", "fi-ar-opplugin", new Object[0]), String.join(",", overfullSrcFinBillnoEntry.getValue())));

        }
        /*校验是否存在应收收入核销单生成的冲销单被核销情况*/
        arRevUnVerifyValidator(writtenOffDatas, finArBillids);
        /*校验是否存在收入确认单冲销单生成的冲销单被核销情况*/
        QFilter revcfmFilter = new QFilter("org", "in", orgIds);
        revcfmFilter.and(new QFilter("sourcebillid", "in", finArBillids));
        DynamicObjectCollection revcfmBills = QueryServiceHelper.query("ar_revcfmbill", "id,sourcebillid", revcfmFilter.toArray());
        // With no such bills this last check has nothing to inspect.
        if (ObjectUtils.isEmpty(revcfmBills)) {
            return;
        }
        Map<Long, Long> revcfmIdMap = new HashMap<>();
        /*收入确认单id集合*/
        Set<Long> revcfmBillIds = new HashSet<>(revcfmBills.size());
        for (DynamicObject revcfmBill : revcfmBills) {
            // Maps upstream id to confirmation id; if several confirmation bills come from one
            // upstream bill, the last row read wins.
            revcfmIdMap.put(revcfmBill.getLong("sourcebillid"), revcfmBill.getLong("id"));
            revcfmBillIds.add(revcfmBill.getLong("id"));
        }
        QFilter filterByMain = new QFilter("org", "in", orgIds);
        filterByMain.and(new QFilter("billid", "in", revcfmBillIds));
        // A confirmation bill can appear in a verify record either as the main bill (billid) or in
        // an entry (entry.e_billid), so both are queried.
        DynamicObjectCollection verifyRecordsByMain = QueryServiceHelper.query("ar_verifyrecord", "verifyrelation,billid", filterByMain.toArray());
        QFilter filterByAsst = new QFilter("org", "in", orgIds);
        filterByAsst.and(new QFilter("entry.e_billid", "in", revcfmBillIds));
        DynamicObjectCollection verifyRecordsByAsst = QueryServiceHelper.query("ar_verifyrecord", "verifyrelation,entry.e_billid", filterByAsst.toArray());
        Map<Long, Set<String>> verifyRelationMap = new HashMap<>();
        // Both lists empty means no confirmation bill was verified, so nothing can fail.
        if (ObjectUtils.isEmpty(verifyRecordsByMain) && ObjectUtils.isEmpty(verifyRecordsByAsst)) {
            return;
        }
        // Collects the distinct verifyrelation values per confirmation id from both queries into
        // one set, so repeated rows for the same relation count once.
        for (DynamicObject verifyRecord : verifyRecordsByMain) {
            long billId = verifyRecord.getLong("billid");
            Set<String> verifyRelations = verifyRelationMap.get(billId);
            if (ObjectUtils.isEmpty(verifyRelations)) {
                verifyRelations = new HashSet<>();
            }
            verifyRelations.add(verifyRecord.getString("verifyrelation"));
            verifyRelationMap.put(billId, verifyRelations);
        }
        for (DynamicObject verifyRecord : verifyRecordsByAsst) {
            long billId = verifyRecord.getLong("entry.e_billid");
            Set<String> verifyRelations = verifyRelationMap.get(billId);
            if (ObjectUtils.isEmpty(verifyRelations)) {
                verifyRelations = new HashSet<>();
            }
            verifyRelations.add(verifyRecord.getString("verifyrelation"));
            verifyRelationMap.put(billId, verifyRelations);
        }

        for (ExtendedDataEntity writtenOffData : writtenOffDatas) {
            DynamicObject bill = writtenOffData.getDataEntity();
            String srcBillId = bill.getString("sourcebillid");
            // When an upstream id has no confirmation bill, revcfmIdMap returns null and
            // HashMap.get(null) finds nothing, so that bill passes.
            Set<String> verifyRelation = verifyRelationMap.get(revcfmIdMap.get(Long.parseLong(srcBillId)));
            // Only more than one distinct relation blocks: {"r1"} passes, {"r1","r2"} adds the
            // error.
            if (!ObjectUtils.isEmpty(verifyRelation) && verifyRelation.size() > 1) {
                addErrorMessage(writtenOffData, ResManager.loadKDString("参与核销单据的冲销单不允许反审核。", "WrittenOffBillUnAuditValidator_0", "fi-ar-opplugin", bill.getString("billno")));
            }
        }
    }


    /**
     * Loads revenue verification records whose entries point at the upstream ids and are flagged
     * e_iswrittenoff. The flag allowArRevWrittenoffUnAudit from StdConfig picks how strict the
     * check is.
     */
    private void arRevUnVerifyValidator(List<ExtendedDataEntity> datas, Set<Long> billPks) {
        ArValidatorService vService = new ArValidatorService();
        DynamicObject[] records = BusinessDataServiceHelper.load("ar_revcrm_verifyrecord", "id,isvoucher,entry.billid,entry.assbillid,entry.revbillid,entry.e_hadwrittenoff,entry.e_iswrittenoff", new QFilter[]{
                new QFilter("entry.billid", "in", billPks),
                new QFilter("entry.e_iswrittenoff", "=", Boolean.TRUE)
        });
        // Unless the flag is exactly "true", any such record blocks the reversal bill of a
        // matching upstream id.
        if (!"true".equals(StdConfig.get("allowArRevWrittenoffUnAudit"))) {
            Set<Long> arRevVerifiedBillIds = Arrays.stream(records).map(record -> record.getDynamicObjectCollection("entry")).flatMap(Collection::stream).map(entry -> entry.getLong("billid")).collect(Collectors.toSet());
            for (ExtendedDataEntity data : datas) {
                DynamicObject bill = data.getDataEntity();
                // Here sourcebillid is read as a long, while validate parses it from a string;
                // both compare against the same ids.
                long srcBillId = bill.getLong("sourcebillid");
                if (arRevVerifiedBillIds.contains(srcBillId)) {
                    addErrorMessage(data, ResManager.loadKDString("参与应收收入核销单据的冲销单不允许反审核。", "WrittenOffBillUnAuditValidator_2", "fi-ar-opplugin"));
                }
            }
        } else {
            // In the lenient branch, a record with isvoucher set fails all of its entries straight
            // away.
            Set<Long> errBillIds = new HashSet<>(8);
            for (DynamicObject record : records) {
                if (record.getBoolean("isvoucher")) {
                    DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        errBillIds.add(entry.getLong("billid"));
                    }
                }
            }
            // Zero in revbillid means the entry has no linked adjustment bill, so it is left out
            // of the query.
            Set<Long> revAdjustBillIds = Arrays.stream(records).map(record -> record.getDynamicObjectCollection("entry")).flatMap(Collection::stream).filter(entry -> entry.getLong("revbillid") != 0).map(entry -> entry.getLong("revbillid")).collect(Collectors.toSet());

            DynamicObjectCollection revAdjustBills = QueryServiceHelper.query("ar_revcfmbill", "id,bookdate,org.id,isvoucher", new QFilter[]{
                    new QFilter("id", "in", revAdjustBillIds)
            });
            Set<Long> errRevAdjustBillIds = new HashSet<>(8);
            for (DynamicObject revAdjustBill : revAdjustBills) {
                // A non-empty message from the period-close check, or a voucher on the adjustment
                // bill, marks that bill as failing.
                String errorMessage = vService.closeAccountValidate(revAdjustBill, "ar_revcfmbill", "bookdate");
                if (revAdjustBill.getBoolean("isvoucher") || !"".equals(errorMessage)) {
                    errRevAdjustBillIds.add(revAdjustBill.getLong("id"));
                }
            }

            Set<Long> errAsstBillIds = new HashSet<>(8);
            // Linked confirmation bills (assbillid, zero excluded) fail when they are already
            // marked hadwrittenoff.
            Set<Long> asstBillIds = Arrays.stream(records).map(record -> record.getDynamicObjectCollection("entry")).flatMap(Collection::stream).filter(entry -> entry.getLong("assbillid") != 0).map(entry -> entry.getLong("assbillid")).collect(Collectors.toSet());
            DynamicObjectCollection assBills = QueryServiceHelper.query("ar_revcfmbill", "id,hadwrittenoff", new QFilter[]{
                    new QFilter("id", "in", asstBillIds)
            });
            for (DynamicObject assBill : assBills) {
                if (assBill.getBoolean("hadwrittenoff")) {
                    errAsstBillIds.add(assBill.getLong("id"));
                }
            }

            // Maps failing adjustment and linked bills back to the upstream id of each entry. For
            // example, if entry billid 1001 has revbillid 55 and bill 55 failed, 1001 joins
            // errBillIds.
            for (DynamicObject record : records) {
                DynamicObjectCollection entrys = record.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    if (errRevAdjustBillIds.contains(entry.getLong("revbillid"))) {
                        errBillIds.add(entry.getLong("billid"));
                    }
                    if (errAsstBillIds.contains(entry.getLong("assbillid"))) {
                        errBillIds.add(entry.getLong("billid"));
                    }
                }
            }
            if (errBillIds.size() > 0) {
                // One shared message lists all four conditions, since this branch does not record
                // which one caused each failure.
                String errMessage = ResManager.loadKDString("反审核失败，请检查以下内容：1.冲销单上游单据所关联的应收收入核销记录所对应的冲销的核销记录未生成凭证；2.冲销的核销记录生成的收入确认调整单的冲销单未生成凭证；3.冲销的核销记录生成的收入确认调整单的冲销单的记账日期所在期间未关账。4.冲销单上游单据所关联的应收收入核销记录所对应的收入确认单不为已被冲销状态。", "WrittenOffBillUnAuditValidator_1", "fi-ar-opplugin");
                for (ExtendedDataEntity data : datas) {
                    DynamicObject bill = data.getDataEntity();
                    String srcBillId = bill.getString("sourcebillid");
                    // Any reversal bill whose upstream id is in errBillIds gets the message.
                    if (errBillIds.contains(Long.parseLong(srcBillId))) {
                        addErrorMessage(data, errMessage);
                    }
                }
            }


        }
    }


}
