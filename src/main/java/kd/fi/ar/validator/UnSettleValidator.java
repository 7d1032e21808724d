/*
 * Checks a batch of settlement records before they are reverse-settled, either throwing
 * KDBizException to stop the whole batch or adding error messages to single records. validate runs
 * its checks in a fixed order. First it rejects batches that contain red-reversal records. Next it
 * looks up every main and auxiliary bill by form to find deleted ones. It then loads upstream
 * payable links and refund records for pay-against-receipt records whose main bill is a
 * cas_paybill. Last, a rule chain runs per record, where records flagged iswrittenoff also get
 * status and amount checks against the live bills. setIdMapInfo, getExistIds and the entry/field
 * lookups group ids by form so each form is queried once.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleBillTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.StdConfig;

public class UnSettleValidator extends AbstractValidator {

    /**
     * The steps depend on each other: existIds must be complete before the per-record existence
     * loop, and payBillFinApMap must be filled before getRefundRecordMap and the rule loop read
     * it.
     */
    public void validate() {
        ExtendedDataEntity[] entities = this.getDataEntities();
        // 批量反结算时不能包含红冲生成的结算记录
        if (entities.length > 1) {
            // Only batches of two or more are checked here, so a single red-reversal record passes
            // this step and later meets the status and amount checks for iswrittenoff records.
            for (ExtendedDataEntity entity : entities) {
                DynamicObject settleRecord = entity.getDataEntity();
                if (settleRecord.getBoolean("iswrittenoff")) {
                    // Throwing rather than marking the record rejects the whole batch at the first
                    // red-reversal record found.
                    throw new KDBizException(ResManager.loadKDString("红冲生成的结算记录不允许批量反结算。",
                            "UnSettleValidator_0", "fi-ar-opplugin", new Object[0]));
                }
            }
        }

        // 校验主辅方单据是否存在
        Map<String/*单据标识*/, Set<Long>/*单据ID*/> billIdInfoMap = new HashMap<>(3);
        // Each record adds its main bill under billentity and each entry row's bill under
        // e_billentity, so ids are grouped by form and duplicates across records collapse into one
        // set.
        for (ExtendedDataEntity entity : entities) {
            DynamicObject settleRecord = entity.getDataEntity();
            setIdMapInfo(billIdInfoMap, settleRecord.getString("billentity"), settleRecord.getLong("mainbillid"));
            // 辅方单据收集
            for (DynamicObject row : settleRecord.getDynamicObjectCollection("entry")) {
                setIdMapInfo(billIdInfoMap, row.getString("e_billentity"), row.getLong("billid"));
            }
        }
        // 获取系统实际存在的单据id集合
        Set<Long> existIds = getExistIds(billIdInfoMap);
        // The batch is rejected outright only when no bill at all survived. Example: if two
        // records reference three bills and one still exists, there is no throw and each missing
        // id gets its own per-record message below.
        if (ObjectUtils.isEmpty(existIds)) {
            throw new KDBizException(ResManager.loadKDString("所选结算记录的主辅方单据均被删除，不允许反结算。",
                    "UnSettleValidator_1", "fi-ar-opplugin", new Object[0]));
        }
        // Messages here mark the record but do not stop the loop, so one record can collect a
        // message for its main bill and for several auxiliary rows.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject settleRecord = dataEntity.getDataEntity();
            // 存在判断
            // 主方
            if (!existIds.contains(settleRecord.getLong("mainbillid"))) {
                String billNo = settleRecord.getString("billno");
                String message = String.format(ResManager.loadKDString("单据编号为%s的单据已删除，不允许反结算相关结算记录。",
                        "UnSettleValidator_2", "fi-ar-opplugin", new Object[0]), billNo);
                this.addErrorMessage(dataEntity, message);
            }
            // 辅方
            DynamicObjectCollection entry = settleRecord.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                if (!existIds.contains(row.getLong("billid"))) {
                    // Auxiliary rows report their own billnum, while the main bill is reported by
                    // the record's billno.
                    String billNo = row.getString("billnum");
                    String message = String.format(ResManager.loadKDString("单据编号为%s的单据已删除，不允许反结算相关结算记录。",
                            "UnSettleValidator_2", "fi-ar-opplugin", new Object[0]), billNo);
                    this.addErrorMessage(dataEntity, message);
                }
            }
        }

        // These two sets hold the main bill ids and main entry ids of pay-against-receipt records
        // whose main bill is a cas_paybill; they drive the upstream lookup below.
        Set<Long> billIdSet = new HashSet<>(8);
        Set<Long> billEntryIdSet = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject entity = dataEntity.getDataEntity();
            // 收集主方为付款单的付款冲收款结算记录
            if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(entity.getString("settlerelation"))
                    && "cas_paybill".equals(entity.getString("billentity"))) {
                billIdSet.add(entity.getLong("mainbillid"));
                billEntryIdSet.add(entity.getLong("mainbillentryid"));
            }
        }

        // 获取上游应付关系，判断是否是退款退票
        Map<Long, List<Long>> payBillFinApMap = new HashMap<>(8);
        // With no such record the query is skipped and the map stays empty, so later get calls
        // return null and the upstream check passes.
        if (billIdSet.size() > 0) {
            // The result is read later by main bill id; a non-empty list means the payment bill
            // has an upstream ap_finapbill.
            payBillFinApMap = BOTPHelper.loadNearUpBillIds("cas_paybill", "entry", billIdSet.toArray(new Long[0]), billEntryIdSet.toArray(new Long[0]),
                    "ap_finapbill");
        }

        // Built after payBillFinApMap because refund records are only looked up for records with
        // no upstream payable.
        Map<Long, DynamicObject> refundRecordMap = getRefundRecordMap(payBillFinApMap);
        for (ExtendedDataEntity entity : entities) {
            DynamicObject object = entity.getDataEntity();
            // EAS records get a message and skip every remaining rule.
            if ("fromeas".equals(object.getString("settletype"))) {
                this.addMessage(entity, ResManager.loadKDString("结算记录为EAS集成的数据，为保证数据一致性，不允许反结算。", "UnSettleValidator_23",
                        "fi-ar-opplugin", new Object[0]));
                continue;
            }

            DynamicObjectCollection entry = object.getDynamicObjectCollection("entry");
            String settlerelation = object.getString("settlerelation");
            String autoSettleType = object.getString("autosettletype");
            // 未开启允许关联反结算时，关联生成的结算记录不可直接反结算
            if (!"true".equals(StdConfig.get("allowBotpUsettle")) && "1".equals(autoSettleType)) {
                if (SettleRelationEnum.RECSETTLE.getValue().equals(settlerelation)) {
                    this.addErrorMessage(entity, ResManager.loadKDString("结算关系为“应收收款”并且主辅方单据存在关联关系的结算记录，只能通过对收款单取消收款进行反结算。",
                            "UnSettleValidator_16", "fi-ar-opplugin", new Object[0]));
                    continue;
                } else if (SettleRelationEnum.ARPAYSETTLE.getValue().equals(settlerelation)) {
                    this.addErrorMessage(entity, ResManager.loadKDString("结算关系为“应收退款”并且主辅方单据存在关联关系的结算记录，只能通过对付款单取消付款进行反结算。",
                            "UnSettleValidator_17", "fi-ar-opplugin", new Object[0]));
                    continue;
                }
            }

            // autoSettleType "5" gets this single error, and the else branch keeps every other
            // rule from running for it.
            if ("5".equals(autoSettleType)) {
                this.addErrorMessage(entity, ResManager.loadKDString("结算关系为“应收收款”且辅方单据经收款认领按核心单据自动结算的结算记录，只能通过对收款单取消收款进行反结算。",
                        "UnSettleValidator_20", "fi-ar-opplugin", new Object[0]));
            } else {
                if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settlerelation)) {
                    Long mainBillId = object.getLong("mainbillid");
                    // A null or empty list means no upstream payable bill was found for this main
                    // bill.
                    List<Long> finApBillIds = payBillFinApMap.get(mainBillId);
                    if (finApBillIds != null && finApBillIds.size() > 0) {
                        this.addErrorMessage(entity, ResManager.loadKDString("结算关系为“付款冲收款”并且付款单上游存在财务应付单的退款退票业务，不允许反结算。",
                                "UnSettleValidator_19", "fi-ar-opplugin", new Object[0]));
                        continue;
                    }
                    // Any auxiliary bill with a refund record blocks the record. The refund map
                    // holds only bills of records that have no upstream payable, because records
                    // that have one already stopped at the check above.
                    boolean hasRefundRecord = false;
                    for (DynamicObject asstEntry : entry) {
                        if (!ObjectUtils.isEmpty(refundRecordMap.get(asstEntry.getLong("billid")))) {
                            hasRefundRecord = true;
                            break;
                        }
                    }
                    String settleType = object.getString("settletype");
                    // A settletype of "auto" is rejected the same way as a found refund record.
                    if (hasRefundRecord || "auto".equals(settleType)) {
                        this.addErrorMessage(entity, ResManager.loadKDString("结算关系为“付款冲收款”并且结算记录为退款退票业务生成的，不允许反结算。",
                                "UnSettleValidator_22", "fi-ap-opplugin", new Object[0]));
                        continue;
                    }
                }
                // The write-off, bad-debt and transfer checks add errors without continue, so such
                // a record still runs through the checks below and may collect more messages.
                if (!ObjectUtils.isEmpty(object) && Objects.equals(object.getString("settlerelation"), SettleRelationEnum.ARWRITEOFF.getValue())) {
                    this.addErrorMessage(entity, ResManager.loadKDString("结算关系为“应收红蓝冲销”的结算记录，只能通过反审核辅方单据反结算。",
                            "UnSettleValidator_6", "fi-ar-opplugin", new Object[0]));
                }
                if (Objects.equals(object.getString("settlerelation"), SettleRelationEnum.BADDEBTLOSS.getValue())) {
                    this.addErrorMessage(entity, ResManager.loadKDString("结算关系为“坏账损失”的结算记录，只能通过反审核辅方单据反结算。",
                            "UnSettleValidator_7", "fi-ar-opplugin", new Object[0]));
                }
                if (!ObjectUtils.isEmpty(object) && Objects.equals(object.getString("settlerelation"), SettleRelationEnum.ARTRANSFER.getValue())) {
                    this.addErrorMessage(entity, ResManager.loadKDString("结算关系为“债权转移”的结算记录，只能通过反审核辅方单据反结算。",
                            "UnSettleValidator_8", "fi-ar-opplugin", new Object[0]));
                }
                // Every relation except ARPREMSETTLE goes through the liquidation, status, amount
                // and red-reversal checks; ARPREMSETTLE only gets the error in the else branch at
                // the end.
                if (!Objects.equals(object.getString("settlerelation"), SettleRelationEnum.ARPREMSETTLE.getValue())) {
                    for (DynamicObject row : entry) {
                        String billType = row.getString("billtype");
                        // The break limits this to one liquidation message per record, however
                        // many rows come from a liquidation bill.
                        if (SettleBillTypeEnum.LIQUIDATION.getValue().equals(billType)) {
                            this.addErrorMessage(entity, ResManager.loadKDString("“未清项清理单”生成的结算记录只能通过“反审核”来反结算。",
                                    "UnSettleValidator_15", "fi-ar-opplugin", new Object[0]));
                            break;
                        }
                    }
                    // 单据状态校验
                    if (object.getBoolean("iswrittenoff")) {
                        // 主方
                        long mainBillId = object.getLong("mainbillid");
                        String mainBillEntity = object.getString("billentity");
                        QFilter mainIdFilter = new QFilter("id", "=", mainBillId);
                        // The status is read by id from the main bill's own form.
                        DynamicObject mainBillStatus = QueryServiceHelper.queryOne(mainBillEntity, "billstatus", new QFilter[]{mainIdFilter});
                        // If the main bill is not found, continue skips the rest of this record's
                        // checks, including the hadwrittenoff checks further down.
                        if (ObjectUtils.isEmpty(mainBillStatus)) {
                            continue;
                        }
                        // The status rule depends on the form: cas_recbill and cas_paybill must be
                        // "D", and any other form must be "C". Each failure throws and stops the
                        // whole batch.
                        if (!"C".equals(mainBillStatus.getString("billstatus")) && !"cas_paybill".equals(mainBillEntity) && !"cas_recbill".equals(mainBillEntity)) {
                            throw new KDBizException(ResManager.loadKDString("主方单据状态不等于已审核，不允许反结算。",
                                    "UnSettleValidator_3", "fi-ar-opplugin", new Object[0]));
                        }
                        if (!"D".equals(mainBillStatus.getString("billstatus")) && "cas_recbill".equals(mainBillEntity)) {
                            throw new KDBizException(ResManager.loadKDString("主方单据状态不等于已收款，不允许反结算。",
                                    "UnSettleValidator_13", "fi-ar-opplugin", new Object[0]));
                        }
                        if (!"D".equals(mainBillStatus.getString("billstatus")) && "cas_paybill".equals(mainBillEntity)) {
                            throw new KDBizException(ResManager.loadKDString("主方单据状态不等于已付款，不允许反结算。",
                                    "UnSettleValidator_14", "fi-ar-opplugin", new Object[0]));
                        }
                        // 辅方
                        Map<String, Set<Long>> entryIdMap = new HashMap<>(entry.size());
                        for (DynamicObject row : entry) {
                            String billEntity = row.getString("e_billentity");
                            long billId = row.getLong("billid");
                            setIdMapInfo(entryIdMap, billEntity, billId);
                        }
                        Set<Map.Entry<String, Set<Long>>> entryIdEntries = entryIdMap.entrySet();
                        for (Map.Entry<String, Set<Long>> entryIdEntry : entryIdEntries) {
                            String key = entryIdEntry.getKey();
                            Set<Long> value = entryIdEntry.getValue();
                            QFilter idFilter = new QFilter("id", "in", value);
                            DynamicObjectCollection billStatusList = getBillFields(key, "billstatus", idFilter);
                            for (DynamicObject billStatus : billStatusList) {
                                if (!"C".equals(billStatus.getString("billstatus")) && !"cas_paybill".equals(key) && !"cas_recbill".equals(key)) {
                                    throw new KDBizException(ResManager.loadKDString("辅方单据状态不等于已审核，不允许反结算。",
                                            "UnSettleValidator_4", "fi-ar-opplugin", new Object[0]));
                                }
                                if (!"D".equals(billStatus.getString("billstatus")) && "cas_recbill".equals(key)) {
                                    throw new KDBizException(ResManager.loadKDString("辅方单据状态不等于已收款，不允许反结算。",
                                            "UnSettleValidator_9", "fi-ar-opplugin", new Object[0]));
                                }
                                if (!"D".equals(billStatus.getString("billstatus")) && "cas_paybill".equals(key)) {
                                    throw new KDBizException(ResManager.loadKDString("辅方单据状态不等于已付款，不允许反结算。",
                                            "UnSettleValidator_10", "fi-ar-opplugin", new Object[0]));
                                }
                            }
                        }

                        // 金额校验
                        // 主方
                        String mainSettleEntry = object.getString("settleentry");
                        long mainBillEntryId = object.getLong("mainbillentryid");
                        String mainEntryEntityKey = getEntryEntityKey(mainBillEntity, mainSettleEntry);
                        String mainEntryAmountField = getEntryAmountField(mainBillEntity, mainSettleEntry);
                        QFilter mainEntryFilter = new QFilter(mainEntryEntityKey + ".id", "=", mainBillEntryId);
                        // The selected path "entry.field" is read back with the same string on the
                        // returned row.
                        DynamicObject mainBill = QueryServiceHelper.queryOne(mainBillEntity, mainEntryEntityKey + "." + mainEntryAmountField, new QFilter[]{mainEntryFilter});
                        // If no entry row is found, continue skips the rest of this record's
                        // checks, as with a missing main bill.
                        if (ObjectUtils.isEmpty(mainBill)) {
                            continue;
                        }
                        BigDecimal mainAmount = object.getBigDecimal("mainpayableamt");
                        BigDecimal mainBillUnamount = mainBill.getBigDecimal(mainEntryEntityKey + "." + mainEntryAmountField);
                        // totalsettleamt is negated before the check, so a positive settled amount
                        // raises the value that is compared.
                        BigDecimal mainTotalSettleAmt = object.getBigDecimal("totalsettleamt").negate();
                        // Fails when mainAmount and (mainBillUnamount - mainTotalSettleAmt) have
                        // opposite signs. Example: mainAmount 100, unlocked 30, settled 50 gives
                        // 30 - (-50) = 80 and passes; with mainAmount -100 the same numbers fail.
                        if (isOverQuota(mainAmount, mainBillUnamount, mainTotalSettleAmt)) {
                            throw new KDBizException(ResManager.loadKDString("主方单据已结算金额需小于等于单据应收金额，请检查数据后操作。",
                                    "UnSettleValidator_11", "fi-ap-opplugin", new Object[0]));
                        }

                        // 辅方
                        Map<String, Set<Long>> billEntryIdMap = new HashMap<>(entry.size());
                        // settleMap keeps the e_settleentry of the last row seen for each form, so
                        // all rows of one form resolve their entry and field from that value.
                        Map<String, String> settleMap = new HashMap<>(2);
                        for (DynamicObject row : entry) {
                            String billEntity = row.getString("e_billentity");
                            long billEntryId = row.getLong("billentryid");
                            setIdMapInfo(billEntryIdMap, billEntity, billEntryId);
                            settleMap.put(billEntity, row.getString("e_settleentry"));
                        }
                        Set<Map.Entry<String, Set<Long>>> billEntryIdEntries = billEntryIdMap.entrySet();
                        for (Map.Entry<String, Set<Long>> billEntryIdEntry : billEntryIdEntries) {
                            String key = billEntryIdEntry.getKey();
                            Set<Long> value = billEntryIdEntry.getValue();
                            String settleEntry = settleMap.get(key);
                            String entryEntityKey = getEntryEntityKey(key, settleEntry);
                            String entryAmountField = getEntryAmountField(key, settleEntry);
                            QFilter entryFilter = new QFilter(entryEntityKey + ".id", "in", value);
                            // The entry id is selected next to the amount so that each returned
                            // row can be paired with its settlement row.
                            DynamicObjectCollection bills = getBillFields(key, entryEntityKey + ".id," + entryEntityKey + "." + entryAmountField, entryFilter);
                            for (DynamicObject bill : bills) {
                                // 金额校验
                                for (DynamicObject row : entry) {
                                    BigDecimal amount = row.getBigDecimal("payableamt");
                                    BigDecimal billUnamount = bill.getBigDecimal(entryEntityKey + "." + entryAmountField);
                                    BigDecimal totalSettleAmt = row.getBigDecimal("settleamt").negate();
                                    if (bill.getLong(entryEntityKey + ".id") == row.getLong("billentryid") && isOverQuota(amount, billUnamount, totalSettleAmt)) {
                                        throw new KDBizException(ResManager.loadKDString("辅方单据已结算金额需小于等于单据应收金额，请检查数据后操作。",
                                                "UnSettleValidator_12", "fi-ar-opplugin", new Object[0]));
                                    }
                                }
                            }
                        }
                    }
                    // This runs for every record that reaches this branch, whether or not it went
                    // through the iswrittenoff checks.
                    if (object.getBoolean("hadwrittenoff")) {
                        this.addErrorMessage(entity, ResManager.loadKDString("结算记录已被红冲，无法反结算。",
                                "UnSettleValidator_5", "fi-ar-opplugin", new Object[0]));
                    } else {
                        boolean result = false;
                        // The per-row flag is only checked when the record has more than one
                        // auxiliary row, so a single-row record is never rejected by
                        // e_hadwrittenoff here.
                        if (entry.size() > 1) {
                            for (DynamicObject entryRow : entry) {
                                boolean hadWriteOff = entryRow.getBoolean("e_hadwrittenoff");
                                if (hadWriteOff) {
                                    result = true;
                                    break;
                                }
                            }
                            if (result) {
                                this.addErrorMessage(entity, ResManager.loadKDString("结算记录的辅方存在被红冲和需要反结算的数据，不允许结算记录反结算，请反操作需要反结算的辅方单据。",
                                        "UnSettleValidator_18", "fi-ar-opplugin", new Object[0]));
                            }
                        }
                    }
                } else {
                    this.addErrorMessage(entity, ResManager.loadKDString("结算关系为“转出质保金”的结算记录，只能通过反审核辅方单据反结算。",
                            "UnSettleValidator_21", "fi-ap-opplugin", new Object[0]));
                }
            }
        }

    }

    /**
     * 根据上游应付信息，获取退款退票单记录
     */
    private Map<Long, DynamicObject> getRefundRecordMap(Map<Long, List<Long>> payBillFinApMap) {
        // Auxiliary bill ids are collected only from pay-against-receipt records whose main bill
        // has no upstream payable, meaning the list is null or empty.
        Set<Long> recBillIds = new HashSet<>(8);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
            Long mainBillId = bill.getLong("mainbillid");
            String settlerelation = bill.getString("settlerelation");
            if (SettleRelationEnum.PAYRECSETTLE.getValue().equals(settlerelation) && ObjectUtils.isEmpty(payBillFinApMap.get(mainBillId))) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (DynamicObject asstEntry : entry) {
                    recBillIds.add(asstEntry.getLong("billid"));
                }
            }
        }
        Map<Long, DynamicObject> refundRecordMap = new HashMap<>(8);
        // With no ids, no query runs and an empty map is returned.
        if (!recBillIds.isEmpty()) {
            DynamicObject[] refundRecords = BusinessDataServiceHelper.load("ap_refundrenote_record",
                    "id,recbillid", new QFilter[]{new QFilter("recbillid", "in", recBillIds)});
            for (DynamicObject refundRecord : refundRecords) {
                // The map is keyed by recbillid; when one bill has several refund records, the
                // last one loaded wins, which is enough because callers only test for presence.
                refundRecordMap.put(refundRecord.getLong("recbillid"), refundRecord);
            }
        }
        return refundRecordMap;
    }

    /**
     * 是否超过金额限制
     *
     * @param priceandTaxTotal 单据总金额
     * @param billUnamount     单据未结算金额
     * @param totalSettleAmt  结算金额
     */
    private boolean isOverQuota(BigDecimal priceandTaxTotal, BigDecimal billUnamount, BigDecimal totalSettleAmt) {
        // 单据应收*（未结算金额-结算金额）<0
        return priceandTaxTotal.multiply(billUnamount.subtract(totalSettleAmt)).compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * Runs one id "in" query per form and returns the union of ids that were found; ids absent
     * from their form are simply missing from the result.
     */
    private Set<Long> getExistIds(Map<String, Set<Long>/*单据ID*/> map) {
        Set<Long> existIds = new HashSet<>(10);
        Set<Map.Entry<String, Set<Long>>> entries = map.entrySet();
        for (Map.Entry<String, Set<Long>> entry : entries) {
            String key = entry.getKey();
            Set<Long> value = entry.getValue();
            QFilter idFilter = new QFilter("id", "in", value);
            DynamicObjectCollection bills = QueryServiceHelper.query(key, "id", new QFilter[]{idFilter});
            if (bills.isEmpty()) {
                continue;
            }
            for (DynamicObject bill : bills) {
                existIds.add(bill.getLong("id"));
            }
        }
        return existIds;
    }


    /**
     * Creates the form's id set on first use, so callers never pre-populate the map, and repeated
     * ids collapse inside the set.
     */
    private void setIdMapInfo(Map<String, Set<Long>> map, String entity, long id) {
        Set<Long> ids = map.get(entity);
        if (ids != null) {
            ids.add(id);
        } else {
            Set<Long> idSet = new HashSet<>(10);
            idSet.add(id);
            map.put(entity, idSet);
        }
    }

    // 根据结算入口和单据标识来获取单据明细实体名称
    private String getEntryEntityKey(String entity, String settleEntry) {
        // 明细分录
        if ("1".equals(settleEntry)) {
            // With settleEntry "1", the detail entry is used: ar_finarbill, the cash and
            // receipt/payment bills and ar_baddebtlossbill use "entry", ap_finapbill uses
            // "detailentry", and ar_liquidation uses "entryentity".
            if ("ar_finarbill".equals(entity)) {
                return "entry";
            }
            if ("ap_finapbill".equals(entity)) {
                return "detailentry";
            }
            if ("cas_recbill".equals(entity) || "cas_paybill".equals(entity) || "ar_receivedbill".equals(entity) || "ap_paidbill".equals(entity)) {
                return "entry";
            }
            if ("ar_baddebtlossbill".equals(entity)) {
                return "entry";
            }
            if ("ar_liquidation".equals(entity)) {
                return "entryentity";
            }
        } else {
            // For other settleEntry values, only the two finance bills and ar_baddebtlossbill have
            // a plan entry; any other form, or an unlisted form under "1", gets "".
            if ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity) || "ar_baddebtlossbill".equals(entity)) {
                return "ar_baddebtlossbill".equals(entity) ? "planentry" : "planentity";
            }
        }
        return "";
    }

    // 根据结算入口和单据标识来获取锁定金额字段名称
    private String getEntryAmountField(String entity, String settleEntry) {
        // 明细分录
        if ("1".equals(settleEntry)) {
            // Must stay paired with getEntryEntityKey, because callers join both results into
            // "entry.field" paths. For example, ap_finapbill under "1" gives
            // "detailentry.unlockamt".
            if ("ar_finarbill".equals(entity)) {
                return "e_unlockamt";
            }
            if ("ap_finapbill".equals(entity)) {
                return "unlockamt";
            }
            if ("cas_recbill".equals(entity) || "cas_paybill".equals(entity) || "ar_receivedbill".equals(entity) || "ap_paidbill".equals(entity)) {
                return "e_unsettledamt";
            }
            if ("ar_baddebtlossbill".equals(entity)) {
                return "e_unlockamt";
            }
            if ("ar_liquidation".equals(entity)) {
                return "unsettleamt";
            }
        } else {
            // Plan-entry amounts use "unplanlockamt" for the finance bills and "p_unlockamt" for
            // bad-debt bills; any combination not listed returns "".
            if ("ap_finapbill".equals(entity) || "ar_finarbill".equals(entity)) {
                return "unplanlockamt";
            }
            if ("ar_baddebtlossbill".equals(entity)) {
                return "p_unlockamt";
            }
        }
        return "";
    }

    // 按条件查询单据字段
    private DynamicObjectCollection getBillFields(String entity, String selectedFields, QFilter filter) {
        // Wraps a single-filter query so the status and amount checks build their field lists and
        // filters in one place.
        return QueryServiceHelper.query(entity, selectedFields, new QFilter[]{filter});
    }

}
