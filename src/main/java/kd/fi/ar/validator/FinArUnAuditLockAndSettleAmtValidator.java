/*
 * Blocks un-auditing of financial receivable bills whose settlement state forbids it. A first pass
 * collects the ids of bills in partsettle or settled status. It then queries, in one call, the
 * ar_settlerecord records whose mainbillid is among those ids and whose autosettletype is 5. A
 * second pass rejects the bills that have such records outright. For the remaining non-CASH bills,
 * it compares locked amounts against settled amounts, allowing the premium amount as a gap where
 * the bill has one.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.excecontrol.AbstractExecControlValidator;
import kd.fi.arapcommon.helper.SettleRecordQueryHelper;

public class FinArUnAuditLockAndSettleAmtValidator extends AbstractExecControlValidator {
    @Override
    public Set<String> preparePropertys() {
        // Lists the bill fields that the amount and status checks in validate read.
        Set<String> lst = new HashSet<>(8);
        lst.add("paymode");
        lst.add("premiumamt");
        lst.add("e_lockedamt");
        lst.add("e_settledamt");
        lst.add("planlockedamt");
        lst.add("plansettledamt");
        lst.add("settlestatus");
        lst.add("ispremium");
        return lst;
    }

    /**
     * 反审核校验：已结算或部分结算且存在收款认领自动结算记录的单据不允许反审核；
     * 非 CASH 单据的已锁定金额（扣除质保金）须与已结算金额一致。
     */
    @Override
    public void validate() {
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> hadReceiptSrdFinArBillIds = new HashSet<>(16);
        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String settleStatus = bill.getString("settlestatus");
            // Bills in any other settle status never enter the record lookup, so the settle-record
            // rejection applies only to these two statuses.
            if("partsettle".equals(settleStatus) || "settled".equals(settleStatus)) {
                billIds.add(bill.getLong("id"));
            }
        }

        // When no bill qualifies, the query is skipped and the rejection set stays empty.
        if(billIds.size() > 0) {
            QFilter filter = new QFilter("mainbillid", "in", billIds)
                    .and(new QFilter("autosettletype", "=", "5"));
            DynamicObject[] receiptSrds = SettleRecordQueryHelper.getSettleRecords("ar_settlerecord", "mainbillid",
                    "ar_finarbill", billIds.toArray(new Long[0]), filter);
            for(DynamicObject record : receiptSrds) {
                // Several records for the same bill collapse into one id in the set.
                hadReceiptSrdFinArBillIds.add(record.getLong("mainbillid"));
            }
        }

        for(ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            Long id = bill.getLong("id");
            String billNo = bill.getString("billno");
            // 存在结算记录为应收收款的 不允许反审核
            if (hadReceiptSrdFinArBillIds.contains(id)) {
                String message = String.format(ResManager.loadKDString(
                        "财务应收单%s存在结算关系为“应收收款”且辅方单据经收款认领按核心单据自动结算的结算记录，不允许反审核。",
                        "FinArUnAuditLockAndSettleAmtValidator_1", "fi-ar-opplugin"), billNo);
                addMessage(dataEntity, message);
                // continue skips the amount checks, so a bill rejected here gets only this one
                // message.
                continue;
            }

            String payMode = bill.getString("paymode");
            BigDecimal premiumAmt = bill.getBigDecimal("premiumamt");
            boolean ispremium = bill.getBoolean("ispremium");

            // 付款方式为 CASH 的单据不做校验
            if("CASH".equals(payMode)) {
                continue;
            }

            // 校验是否有在途冲销的单据
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            // Bills with no premium amount, or that are premium bills themselves, are checked row
            // by row with no premium allowance.
            if(premiumAmt.compareTo(BigDecimal.ZERO) == 0 || ispremium) {
                boolean hadInTransitBill = false;
                for(DynamicObject row : entry) {
                    // The loop stops at the first row whose locked amount differs from its settled
                    // amount. The plan check is then skipped for this bill.
                    if(row.getBigDecimal("e_lockedamt").compareTo(row.getBigDecimal("e_settledamt")) != 0) {
                        hadInTransitBill = true;
                        String message = ResManager.loadKDString(
                                "单据编号%s：已锁定金额与已结算金额不一致，请检查。",
                                "FinArUnAuditLockAndSettleAmtValidator_0", "fi-ar-opplugin",
                                    billNo);
                        addMessage(dataEntity, message);
                        break;
                    }
                }

                if(hadInTransitBill) {
                    continue;
                }

                DynamicObjectCollection planEntry = bill.getDynamicObjectCollection("planentity");
                // Plan rows get the same row-by-row comparison, and the first mismatch adds one
                // message.
                for(DynamicObject planRow : planEntry) {
                    if(planRow.getBigDecimal("planlockedamt").compareTo(planRow.getBigDecimal("plansettledamt")) !=0 ) {
                        String message = ResManager.loadKDString(
                                "单据编号%s：已锁定金额与已结算金额不一致，请检查。",
                                "FinArUnAuditLockAndSettleAmtValidator_0", "fi-ar-opplugin",
                                billNo);
                        addMessage(dataEntity, message);
                        break;
                    }
                }
            } else {
                // Otherwise the entry totals are compared, and the locked total may exceed the
                // settled total by exactly the premium amount.
                BigDecimal e_lockedAmt = BigDecimal.ZERO;
                BigDecimal e_settledAmt = BigDecimal.ZERO;
                for(DynamicObject row : entry) {
                    e_lockedAmt = e_lockedAmt.add(row.getBigDecimal("e_lockedamt"));
                    e_settledAmt = e_settledAmt.add(row.getBigDecimal("e_settledamt"));
                }

                // When the entry totals already match, the plan rows are not checked at all.
                if(e_lockedAmt.compareTo(e_settledAmt) != 0) {
                    // Example: locked 1000, settled 900 and premium 100 give 1000 - 100 = 900,
                    // which matches and moves on to the plan check. A settled total of 850 fails
                    // here.
                    if(e_lockedAmt.subtract(premiumAmt).compareTo(e_settledAmt) != 0) {
                        String message = ResManager.loadKDString(
                                "单据编号%s：已锁定金额与已结算金额不一致，请检查。",
                                "FinArUnAuditLockAndSettleAmtValidator_0", "fi-ar-opplugin",
                                billNo);
                        addMessage(dataEntity, message);
                        continue;
                    } else {
                        DynamicObjectCollection planEntry = bill.getDynamicObjectCollection("planentity");
                        BigDecimal p_lockedAmt = BigDecimal.ZERO;
                        BigDecimal p_settledAmt = BigDecimal.ZERO;
                        for(DynamicObject planRow : planEntry) {
                            p_lockedAmt = p_lockedAmt.add(planRow.getBigDecimal("planlockedamt"));
                            p_settledAmt = p_settledAmt.add(planRow.getBigDecimal("plansettledamt"));
                        }

                        // The plan totals must show the same premium gap. For example, plan locked
                        // 1000 against plan settled 900 with premium 100 passes, while plan totals
                        // that are equal fail.
                        if(p_lockedAmt.subtract(premiumAmt).compareTo(p_settledAmt) != 0) {
                            String message = ResManager.loadKDString(
                                    "单据编号%s：已锁定金额与已结算金额不一致，请检查。",
                                    "FinArUnAuditLockAndSettleAmtValidator_0", "fi-ar-opplugin",
                                    billNo);
                            addMessage(dataEntity, message);
                            continue;
                        }
                    }
                }
            }
        }
    }
}
