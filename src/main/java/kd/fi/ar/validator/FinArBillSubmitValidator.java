/*
 * Runs submit-time checks on receivable finance bills, adding one error message to a bill for each
 * rule it breaks rather than stopping at the first. validate first gathers every bill and, for
 * those sourced from an ap_finapbill, loads each source's pay-property amount-basis flag in one
 * query; it also asks ArApDataRepairHelper once whether the batch is in base data. It then walks
 * the bills again, checking bad debt, plan due dates and premium amount and direction. It also
 * calls checkEntry, checkConfirmFields, checkCoordinationPayProperty and premiumValidator, the
 * first two only when their flag holds.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 提交校验
 *
 */
public class FinArBillSubmitValidator extends AbstractValidator {

    /**
     * Two passes over the same entities: the first only collects data for batched lookups and the
     * second does all checks, so the source-bill query runs once per submit rather than once per
     * bill.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        Map<Long, Boolean> srcIsBasedonAmtMap = new HashMap<>(8);
        List<DynamicObject> finArBills = new ArrayList<>(datas.length);
        List<Long> srcFinIds = new ArrayList<>(8);
        // 支付类型对应是否金额基准一致校验
        for (ExtendedDataEntity data : datas) {
            DynamicObject finArBill = data.getDataEntity();
            finArBills.add(finArBill);
            if ("ap_finapbill".equals(finArBill.getString("sourcebilltype"))) {
                // Only bills generated from a payable finance bill are collected; the id is read
                // as a string and parsed, so it must hold a decimal long, and duplicate ids just
                // overwrite the same map key later.
                srcFinIds.add(Long.valueOf(finArBill.getString("sourcebillid")));
            }
        }
        // Skips the query when no bill comes from ap_finapbill, leaving the map empty so
        // checkCoordinationPayProperty finds nothing to compare.
        if (!ObjectUtils.isEmpty(srcFinIds)) {
            QFilter idFilter = new QFilter("id", "in", srcFinIds);
            DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,payproperty.isbasedonamt",
                new QFilter[] { idFilter });
            for (DynamicObject finApBill : finApBills) {
                srcIsBasedonAmtMap.put(finApBill.getLong("id"), finApBill.getBoolean("payproperty.isbasedonamt"));
            }
        }

        // Evaluated once for the whole batch, so checkEntry runs either for every bill or for
        // none.
        boolean isInDataBase = ArApDataRepairHelper.isInBaseData(finArBills.toArray(new DynamicObject[0]));
        for (ExtendedDataEntity data : datas) {
            DynamicObject finArBill = data.getDataEntity();
            // 坏账金额不能超过应收金额
            if (finArBill.getBoolean("isbaddebt") && finArBill.getBigDecimal("baddebtamt")
                .compareTo(finArBill.getBigDecimal("recamount")) > 0) {
                // Reached only for bad-debt bills whose bad debt exceeds the receivable, e.g. 120
                // against 100; equal amounts pass.
                this.addErrorMessage(data, ResManager.loadKDString("坏账金额不能超过应收金额。",
                    "FinArBillSubmitValidator_0", "fi-ar-opplugin"));
            }
            // 计划行到期日应小于等于表头到期日
            Date duedate = finArBill.getDate("duedate");
            if (duedate != null) {
                // The header due date is normalized with DateUtils.getDataFormat before comparing,
                // while each plan date is passed to DateUtils.compareTo as stored.
                duedate = DateUtils.getDataFormat(duedate, false);
                DynamicObjectCollection planEntry = finArBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planRow : planEntry) {
                    Date planDuedate = planRow.getDate("planduedate");
                    // Plan rows without a date are skipped; only a plan date later than the header
                    // date fails.
                    if (planDuedate != null && DateUtils.compareTo(planDuedate, duedate) > 0) {
                        this.addErrorMessage(data, ResManager.loadKDString("计划行到期日应小于等于表头到期日。",
                            "FinArBillSubmitValidator_3", "fi-ar-opplugin"));
                        // Stops at the first late plan row so a bill gets this message at most
                        // once.
                        break;
                    }
                }
            }

            // 数据在基础资料中时校验分录金额、数量的一致性
            if (isInDataBase) {
                checkEntry(data);
            }
            // 期初单据校验已确认金额、已确认数量
            boolean isPeriod = finArBill.getBoolean("isperiod");
            if (isPeriod) {
                checkConfirmFields(data);
            }
            // Runs for every bill; the method itself ignores bills not sourced from ap_finapbill.
            this.checkCoordinationPayProperty(data, srcIsBasedonAmtMap);

            // 调整质保金金额，校验方向与应收金额方向一致
            BigDecimal pricetaxtotal = finArBill.getBigDecimal("recamount");
            BigDecimal premiumamt = finArBill.getBigDecimal("premiumamt");
            // The product is zero or positive when both amounts share a sign or either is zero,
            // e.g. recamount 100 with premium -10 gives -1000 and fails the direction check.
            if (premiumamt.multiply(pricetaxtotal).compareTo(BigDecimal.ZERO) >= 0) {
                // 应收金额为0而质保金金额非0时不做大小校验
                if (pricetaxtotal.compareTo(BigDecimal.ZERO) != 0 || premiumamt.compareTo(BigDecimal.ZERO) == 0) {
                    // Compares magnitudes so negative bills are handled alike: recamount -100 with
                    // premium -30 passes, premium -150 fails.
                    if (pricetaxtotal.abs().compareTo(premiumamt.abs()) < 0) {
                        this.addErrorMessage(data, ResManager.loadKDString("质保金金额需小于等于应收金额，请修改后提交。",
                            "FinArBillSubmitValidator_12", "fi-ar-opplugin"));
                    }
                }
            } else {
                this.addErrorMessage(data, ResManager.loadKDString("质保金金额方向与应收金额方向不一致，请检查。",
                    "FinArBillSubmitValidator_11", "fi-ar-opplugin"));
            }
            // 有正负分录行的财务应收单不允许录入质保金
            premiumValidator(data);
        }

    }

    /**
     * 期初：已确认金额|已确认数量到底填什么
     *
     * @param data
     */
    private void checkConfirmFields(ExtendedDataEntity data) {
        // Only called for opening (isperiod) bills.
        DynamicObject bill = data.getDataEntity();
        // 基准字段必填项支付类型必录
        DynamicObject payproperty = bill.getDynamicObject("payproperty");
        if (ObjectUtils.isEmpty(payproperty)) {
            this.addErrorMessage(data, String.format(ResManager.loadKDString("\"%1$s\"：款型性质为空，请补充。",
                "FinArBillSubmitValidator_13", "fi-ar-opplugin"), bill.getString("billno")));
            // Without a pay property the amount-basis rule cannot be chosen, so all row checks are
            // skipped and only this message is added.
            return;
        }

        boolean isBasedOnAmt = payproperty.getBoolean("isbasedonamt");

        // 明细行
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            BigDecimal confirmAmt = entry.getBigDecimal("e_confirmedamt");
            BigDecimal amount = entry.getBigDecimal("e_amount");
            BigDecimal confirmQty = entry.getBigDecimal("e_confirmedqty");
            BigDecimal quantity = entry.getBigDecimal("e_quantity");
            // 已确认金额与金额方向一致且不能超过金额
            if (confirmAmt.multiply(amount).compareTo(BigDecimal.ZERO) < 0
                || confirmAmt.abs().compareTo(amount.abs()) > 0) {
                // A negative product means opposite signs; with amount 0 any nonzero confirmed
                // amount fails the magnitude test, e.g. confirmed 5 on amount 0.
                this.addErrorMessage(data, String.format(
                    ResManager.loadKDString("明细行第%s行已确认金额须与金额方向一致且不能超过金额，请修改后提交。",
                        "FinArBillSubmitValidator_14", "fi-ar-opplugin"),
                    entry.getString("seq")));
            }
            // 已确认数量与数量方向一致且不能超过数量
            if (confirmQty.multiply(quantity).compareTo(BigDecimal.ZERO) < 0
                || confirmQty.abs().compareTo(quantity.abs()) > 0) {
                // Same rule for quantities: confirmed -2 on quantity 10 fails by sign, 12 on 10 by
                // size.
                this.addErrorMessage(data, String.format(
                    ResManager.loadKDString("明细行第%s行已确认数量须与数量方向一致且不能超过数量，请修改后提交。",
                        "FinArBillSubmitValidator_15", "fi-ar-opplugin"),
                    entry.getString("seq")));
            }

            // 金额基准业务，部分金额确认收入时，已确认数量需等于0
            // 数量基准业务，按数量全额确认收入时，已确认金额需等于金额
            if (isBasedOnAmt) {
                // Amount basis: a partially confirmed amount such as 40 of 100 requires confirmed
                // quantity 0, while a fully confirmed amount allows any quantity here.
                if (confirmAmt.compareTo(amount) != 0 && confirmQty.compareTo(BigDecimal.ZERO) != 0) {
                    this.addErrorMessage(data, String.format(
                        ResManager.loadKDString("明细行第%s行金额基准业务，部分金额确认收入时，已确认数量须等于0，请修改后提交。",
                            "FinArBillSubmitValidator_16", "fi-ar-opplugin"),
                        entry.getString("seq")));
                }
            } else {
                // Quantity basis: when the whole quantity is confirmed the amount must be fully
                // confirmed too; with quantity 0 and confirmed quantity 0 this still applies.
                if ((confirmQty.compareTo(quantity) == 0) && (confirmAmt.compareTo(amount) != 0)) {
                    this.addErrorMessage(data, String.format(
                        ResManager.loadKDString("明细行第%s行数量基准业务，按数量全额确认收入时，已确认金额须等于金额，请修改后提交。",
                            "FinArBillSubmitValidator_17", "fi-ar-opplugin"),
                        entry.getString("seq")));
                }
            }
            // 金额非0且已确认金额等于金额时，已确认数量须等于数量
            if (amount.compareTo(BigDecimal.ZERO) != 0) {
                // Applies for either basis: a fully confirmed nonzero amount, e.g. 100 of 100,
                // requires confirmed quantity to equal quantity; zero amounts are exempt.
                if (confirmAmt.compareTo(amount) == 0) {
                    if (confirmQty.compareTo(quantity) != 0) {
                        this.addErrorMessage(data, String.format(
                            ResManager.loadKDString("明细行第%s行已确认金额等于金额，已确认数量须等于数量，请修改后提交。",
                                "FinArBillSubmitValidator_18", "fi-ar-opplugin"),
                            entry.getString("seq")));
                    }
                }
            }
        }
    }

    // 校验明细行金额、数量与开票、确认字段的一致性
    private void checkEntry(ExtendedDataEntity data) {
        // Each row must split exactly into invoiced and uninvoiced parts and into confirmed and
        // unconfirmed parts; compareTo is used so scale differences like 10.00 versus 10 do not
        // count as mismatches.
        DynamicObject bill = data.getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entries) {
            // 单据金额一致
            BigDecimal recAmount = entry.getBigDecimal("e_recamount");
            BigDecimal invoicedAmt = entry.getBigDecimal("e_invoicedamt");
            BigDecimal unInvoicedAmt = entry.getBigDecimal("e_uninvoicedamt");
            BigDecimal quantity = entry.getBigDecimal("e_quantity");
            BigDecimal invoicedQty = entry.getBigDecimal("e_invoicedqty");
            BigDecimal unInvoicedQty = entry.getBigDecimal("e_uninvoicedqty");
            // E.g. invoiced 30 plus uninvoiced 60 against e_recamount 100 fails; the invoiced
            // split is checked against e_recamount, while the confirmed split below uses e_amount.
            if (invoicedAmt.add(unInvoicedAmt).compareTo(recAmount) != 0) {
                this.addErrorMessage(data, ResManager.loadKDString("明细行第%s行未关联开票金额+关联开票金额需等于应收金额，请修改后提交。",
                    "FinArBillSubmitValidator_4", "fi-ar-opplugin", entry.getString("seq")));
            }
            if (invoicedQty.add(unInvoicedQty).compareTo(quantity) != 0) {
                this.addErrorMessage(data, ResManager.loadKDString("明细行第%s行未关联开票数量+关联开票数量需等于数量，请修改后提交。",
                    "FinArBillSubmitValidator_5", "fi-ar-opplugin", entry.getString("seq")));
            }
            // 确认数量
            BigDecimal confirmedQty = entry.getBigDecimal("e_confirmedqty");
            BigDecimal unConfirmQty = entry.getBigDecimal("e_unconfirmqty");
            if (unConfirmQty.add(confirmedQty).compareTo(quantity) != 0) {
                this.addErrorMessage(data, ResManager.loadKDString("明细行第%s行未确认数量+已确认数量需等于数量，请修改后提交。",
                    "FinArBillSubmitValidator_6", "fi-ar-opplugin", entry.getString("seq")));
            }
            // 确认金额
            BigDecimal amount = entry.getBigDecimal("e_amount");
            BigDecimal confirmedAmt = entry.getBigDecimal("e_confirmedamt");
            BigDecimal unConfirmAmt = entry.getBigDecimal("e_unconfirmamt");
            if (confirmedAmt.add(unConfirmAmt).compareTo(amount) != 0) {
                this.addErrorMessage(data, ResManager.loadKDString("明细行第%s行未确认金额+已确认金额需等于金额，请修改后提交。",
                    "FinArBillSubmitValidator_7", "fi-ar-opplugin", entry.getString("seq")));
            }
            // 确认基本数量
            BigDecimal confirmBaseQty = entry.getBigDecimal("e_confirmedbaseqty");
            BigDecimal unConfirmBaseQty = entry.getBigDecimal("e_unconfirmbaseqty");
            BigDecimal baseQty = entry.getBigDecimal("e_baseunitqty");
            // Base-unit quantities are checked separately from e_quantity because each has its own
            // confirmed and unconfirmed fields.
            if (confirmBaseQty.add(unConfirmBaseQty).compareTo(baseQty) != 0) {
                this.addErrorMessage(data, String.format(
                    ResManager.loadKDString("明细行第%s行未确认基本数量+已确认基本数量需等于基本数量，请修改后提交。",
                        "FinArBillSubmitValidator_19", "fi-ar-opplugin"),
                    entry.getString("seq")));
            }
        }
    }

    /**
     * Flags bills with a premium whose nonzero detail rows, or failing that whose nonzero plan
     * rows, mix positive and negative values.
     */
    private void premiumValidator(ExtendedDataEntity data) {
        DynamicObject finArBill = data.getDataEntity();
        DynamicObjectCollection detailEntry = finArBill.getDynamicObjectCollection("entry");
        DynamicObjectCollection planEntry = finArBill.getDynamicObjectCollection("planentity");
        // Because && binds before ||, the checks are skipped when both collections have at most
        // one row, or whenever premiumamt is zero.
        if (detailEntry.size() <= 1 && planEntry.size() <= 1
            || BigDecimal.ZERO.compareTo(finArBill.getBigDecimal("premiumamt")) == 0) {
            return;
        }
        long noZeroCount = 0;
        long count = 0;
        // count tallies positive rows and noZeroCount all nonzero rows; zero rows are ignored, so
        // rows 100, -20, 0 give count 1 of 2 and fail.
        for (DynamicObject detail : detailEntry) {
            if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_recamount")) == 0) {
                continue;
            }
            if (BigDecimal.ZERO.compareTo(detail.getBigDecimal("e_recamount")) < 0) {
                count += 1;
            }
            noZeroCount += 1;
        }
        // Mixed signs means at least one positive and one negative row; all positive (count equals
        // noZeroCount) or all negative (count 0) pass.
        if (count > 0 && count < noZeroCount) {
            this.addErrorMessage(data, ResManager.loadKDString(
                "存在正负分录行的财务应收单不允许录入质保金，请修改。", "FinArBillSubmitValidator_10", "fi-ar-opplugin"));
            // Returns so a bill failing on detail rows does not get the same message again from
            // its plan rows.
            return;
        }

        // Counters are reset and the same sign test repeats on plan rows using planpricetax.
        noZeroCount = 0;
        count = 0;
        for (DynamicObject plan : planEntry) {
            if (BigDecimal.ZERO.compareTo(plan.getBigDecimal("planpricetax")) == 0) {
                continue;
            }
            if (BigDecimal.ZERO.compareTo(plan.getBigDecimal("planpricetax")) < 0) {
                count += 1;
            }
            noZeroCount += 1;
        }
        if (count > 0 && count < noZeroCount) {
            this.addErrorMessage(data, ResManager.loadKDString(
                "存在正负分录行的财务应收单不允许录入质保金，请修改。", "FinArBillSubmitValidator_10", "fi-ar-opplugin"));
        }
    }

    /**
     * 协同应收财务应付:协同付款信息.是否金额基准校验
     *
     * @param data 数据包
     * @param srcIsBasedonAmtMap 财务应付是否金额基准map
     */
    private void checkCoordinationPayProperty(ExtendedDataEntity data, Map<Long, Boolean> srcIsBasedonAmtMap) {
        // Compares the bill's own pay-property flag with the value preloaded by validate, so it
        // never queries by itself.
        DynamicObject finArBill = data.getDataEntity();
        if ("ap_finapbill".equals(finArBill.getString("sourcebilltype"))) {
            // srcIsBasedonAmtMap only holds source bills the query actually found, so a missing or deleted
            // source yields null and the check is skipped.
            Boolean srcIsBasedonAmt = srcIsBasedonAmtMap.get(finArBill.getLong("sourcebillid"));
            if (srcIsBasedonAmt == null) {
                return;
            }
            // The Boolean from the map is unboxed for the comparison; it is non-null here because
            // of the guard above.
            if (finArBill.getBoolean("payproperty.isbasedonamt") != srcIsBasedonAmt) {
                this.addErrorMessage(data, ResManager.loadKDString("款项性质“是否金额基准”与源单不一致，请修改。",
                    "FinArBillSubmitValidator_2", "fi-ar-opplugin"));
            }
        }

    }

}
