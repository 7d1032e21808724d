/*
 * At the end of the operation transaction, finds the payable bills tied to the receivable lines
 * being processed and pushes an invoice-detail adjustment payable bill from each one. Each
 * adjustment bill carries the receivables' amounts and taxes. getNeedAdjustFinApParams maps each
 * receivable line's amounts onto payable line ids. It reaches payables either as a receivable's
 * own source or as payables generated from a receivable in the counterpart's internal company.
 * pushAndSaveAdjustBill recalculates every pushed line, totals the header, splits plan lines, sets
 * the due date and saves. executeAutoAudit then submits the saved ids and audits them, depending
 * on the coordinationApAdjustBillStatus setting.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.validator.CoordinationApAdjustValidator;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.business.price.FxCalculator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.util.StdConfig;

public class CoordinationApAdjustOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(CoordinationApAdjustOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CoordinationApAdjustValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        logger.info("CoordinationApAdjustOp endOperationTransaction begin.");
        // A null tuple means none of the source receivables could be loaded. Empty id lists or
        // maps are handled inside the push step instead, which then returns no ids, so the
        // auto-audit step does nothing.
        Tuple<List<Long>, Map<Long, Map<String, BigDecimal>>> tuple = getNeedAdjustFinApParams(e.getDataEntities());
        if (tuple == null) {
            return;
        }
        List<Long> needAdjustApBillIds = tuple.item1;
        Map<Long, Map<String, BigDecimal>> srcAp4ApAmountMap = tuple.item2;

        // 调整应付单发票明细
        List<Object> adjustBillIds = pushAndSaveAdjustBill(needAdjustApBillIds, srcAp4ApAmountMap);
        // 执行自动审核
        executeAutoAudit(adjustBillIds);
        logger.info("CoordinationApAdjustOp endOperationTransaction end.");
    }


    private void executeAutoAudit(List<Object> adjustBillIds) {
        logger.info("CoordinationApAdjustOp executeAutoAudit begin.");

        // The setting is read once per call, and the same value drives both the submit branch and
        // the audit branch below.
        String coordinationApAdjustBillStatus = StdConfig.get("coordinationApAdjustBillStatus");
        logger.info("CoordinationApAdjustOp executeAutoAudit coordinationApAdjustBillStatus is : " + coordinationApAdjustBillStatus);
        if (ObjectUtils.isEmpty(adjustBillIds)) {
            return;
        }

        // 规则设置=空或审核(C)时，执行提交和审核
        // 规则设置=提交(B)时，只执行提交
        // 其他设置不执行任何操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_ignoremodify", "false");
        // Starts empty, so with a setting other than blank, B or C no submit runs and the audit
        // check below also fails.
        List<Object> successPkIds = new ArrayList<Object>(2);
        // 自动执行提交、审核操作
        if (ObjectUtils.isEmpty(coordinationApAdjustBillStatus)
                || "B".equals(coordinationApAdjustBillStatus)
                || "C".equals(coordinationApAdjustBillStatus)) {
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "ap_finapbill", adjustBillIds.toArray(new Object[0]), option);
            logger.info("CoordinationApAdjustOp executeAutoAudit submitResult errormessage is :" + submitResult.getMessage());
            // Only the ids that submit reports as successful are passed on to audit, so a bill
            // that fails to submit is never audited.
            successPkIds = submitResult.getSuccessPkIds();
        }

        if (!ObjectUtils.isEmpty(successPkIds)
                && (ObjectUtils.isEmpty(coordinationApAdjustBillStatus) || "C".equals(coordinationApAdjustBillStatus))) {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "ap_finapbill", successPkIds.toArray(new Object[0]), option);
            logger.info("CoordinationApAdjustOp executeAutoAudit auditResult errormessage is :" + auditResult.getMessage());
        }

        logger.info("CoordinationApAdjustOp executeAutoAudit end.");
    }

    /**
     * Returns the ids the save reports as successful. It returns an empty list when there are no
     * bill ids, no amounts or no pushed bills. A conversion result present in the push output
     * raises a KDBizException instead.
     */
    private List<Object> pushAndSaveAdjustBill(List<Long> needAdjustApBillIds, Map<Long, Map<String, BigDecimal>> srcAp4ApAmountMap) {
        if (ObjectUtils.isEmpty(needAdjustApBillIds) || ObjectUtils.isEmpty(srcAp4ApAmountMap)) {
            return new ArrayList<Object>(2);
        }
        logger.info("CoordinationApAdjustOp pushAndSaveAdjustBill begin.");

        //设置下推参数
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("adjusttype", "adjustinv");
        //执行下推
        Map<String, Object> resultMap = BOTPHelper.push4Result("ap_finapbill", "ap_finapbill", "646082310541694976", needAdjustApBillIds, paramMap);
        Object convertResult = resultMap.get("convertResult");
        List<DynamicObject> adjustApBills = new ArrayList<DynamicObject>(2);
        // Any convertResult in the push output counts as failure: its message goes into the error
        // text and the whole operation stops with a KDBizException.
        if (convertResult != null) {
            ConvertOperationResult result = (ConvertOperationResult) convertResult;
            ErrorCode ec = new ErrorCode("botp", String.format(
                    ResManager.loadKDString("财务应付单发票明细调整失败 : %s",
                            "CoordinationApAdjustOp_0", "fi-ar-opplugin"),
                    result.getMessage()));
            throw new KDBizException(ec, new Object[0]);
        }
        // The pushed bills are still unsaved at this point; every amount below is set on them
        // before the single save at the end.
        adjustApBills = (List<DynamicObject>) resultMap.get("trgBills");
        logger.info("CoordinationApAdjustOp pushAndSaveAdjustBill adjustApBills size is  : " + adjustApBills.size());
        if (ObjectUtils.isEmpty(adjustApBills)) {
            return new ArrayList<Object>(2);
        }

        //处理金额和汇率精度
        Map<Long, Boolean> relationPayMap = new HashMap<>(8);
        for (DynamicObject adjustApBill : adjustApBills) {
            // Defaults to 2 decimals when the bill has no base currency.
            int localCurrencyPrecision = 2;
            DynamicObject baseCurrency = adjustApBill.getDynamicObject("basecurrency");
            if (!ObjectUtils.isEmpty(baseCurrency)) {
                localCurrencyPrecision = baseCurrency.getInt("amtprecision");
            }
            BigDecimal exchangeRate = adjustApBill.getBigDecimal("exchangerate");
            String quotation = adjustApBill.getString("quotation");
            if ("1".equals(quotation) && exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
                //间接报价且汇率为0时按直接报价计算
                quotation = "0";
            }
            boolean isfx = adjustApBill.getBoolean("isfx");
            boolean isfxpricetaxtotal = adjustApBill.getBoolean("isfxpricetaxtotal");
            DynamicObjectCollection detailEntry = adjustApBill.getDynamicObjectCollection("detailentry");
            BigDecimal tax = BigDecimal.ZERO;
            BigDecimal taxLocAmt = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal amountBase = BigDecimal.ZERO;
            BigDecimal priceTaxTotal = BigDecimal.ZERO;
            BigDecimal priceTaxTotalLocal = BigDecimal.ZERO;
            BigDecimal adjustAmount = BigDecimal.ZERO;
            BigDecimal adjustLocalAmount = BigDecimal.ZERO;
            // Uses an explicit iterator so that lines can be removed while the loop runs.
            Iterator<DynamicObject> iterator = detailEntry.iterator();
            while (iterator.hasNext()) {
                //处理明细
                DynamicObject detail = iterator.next();
                // The pushed line's source entry id is the payable line id used as the key in
                // srcAp4ApAmountMap; the field must hold a numeric string or parseLong throws.
                long eSrcEntryId = Long.parseLong(detail.getString("e_sourcebillentryid"));
                Map<String, BigDecimal> amountAndTaxMap = srcAp4ApAmountMap.get(eSrcEntryId);
                // A pushed line with no receivable amounts is dropped from the new bill, so the
                // bill and its totals cover only matched lines.
                if (ObjectUtils.isEmpty(amountAndTaxMap)) {
                    iterator.remove();
                    continue;
                }
                //本位币金额和税额直接取源单明细的值
                BigDecimal e_tax = amountAndTaxMap.get(E_TAX);
                BigDecimal e_taxlocalamt = amountAndTaxMap.get(E_TAXLOCALAMT);
                BigDecimal e_amount = amountAndTaxMap.get(E_AMOUNT);
                BigDecimal e_amountbase = amountAndTaxMap.get(E_LOCALAMT);
                // Totals are tax plus amount, e.g. tax 13 and amount 100 give 113; the local total
                // is built the same way from the local tax and amount.
                BigDecimal e_priceTaxTotal = e_tax.add(e_amount);
                BigDecimal e_pricetaxtotalbase = e_taxlocalamt.add(e_amountbase);
                //调整金额
                BigDecimal e_adjustamount = detail.getBigDecimal("e_adjustamount");

                // The receivable's tax, amount and total go to the calculator together with the
                // line's own adjust amount. Combined with the bill's rate, quotation and local
                // precision, the calculator yields the tax, amount, total and adjust amounts set
                // below.
                FxCalculator fxCalculator = new FxCalculator(e_tax, e_amount, e_priceTaxTotal, e_adjustamount, isfx, isfxpricetaxtotal, false, false, false, true);
                FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(fxCalculator, exchangeRate, localCurrencyPrecision, quotation);
                calculator.calculate();
                detail.set("e_tax", calculator.getTax());
                // Local tax, local amount and local total come straight from the receivable and
                // are not recomputed from the exchange rate.
                detail.set("e_taxlocalamt", e_taxlocalamt);
                detail.set("e_adjustlocalamt", calculator.getAdjustamtlocal());
                detail.set("e_amount", calculator.getAmount());
                // The open balances (unverified, unlocked, unsettled, uninvoiced) are set equal to
                // the newly calculated amount or total.
                detail.set("e_unverifyamount", calculator.getAmount());
                detail.set("e_amountbase", e_amountbase);
                detail.set("e_pricetaxtotal", calculator.getPricetaxtotal());
                detail.set("unlockamt", calculator.getPricetaxtotal());
                detail.set("unsettleamt", calculator.getPricetaxtotal());
                detail.set("e_uninvoicedamt", calculator.getPricetaxtotal());
                detail.set("e_pricetaxtotalbase", e_pricetaxtotalbase);
                detail.set("unsettleamtbase", e_pricetaxtotalbase);

                // The header totals add up only the lines kept, so lines removed above count for
                // nothing.
                tax = tax.add(calculator.getTax());
                taxLocAmt = taxLocAmt.add(e_taxlocalamt);
                amount = amount.add(calculator.getAmount());
                amountBase = amountBase.add(e_amountbase);
                priceTaxTotal = priceTaxTotal.add(calculator.getPricetaxtotal());
                priceTaxTotalLocal = priceTaxTotalLocal.add(e_pricetaxtotalbase);
                adjustAmount = adjustAmount.add(calculator.getAdjustamt());
                adjustLocalAmount = adjustLocalAmount.add(calculator.getAdjustamtlocal());

            }

            //处理单头
            adjustApBill.set("tax", tax);
            adjustApBill.set("taxlocamt", taxLocAmt);
            adjustApBill.set("amount", amount);
            adjustApBill.set("unverifyamount", amount);
            adjustApBill.set("amountbase", amountBase);
            adjustApBill.set("pricetaxtotal", priceTaxTotal);
            adjustApBill.set("unsettleamount", priceTaxTotal);
            adjustApBill.set("uninvoicedamt", priceTaxTotal);
            adjustApBill.set("pricetaxtotalbase", priceTaxTotalLocal);
            adjustApBill.set("unsettleamountbase", priceTaxTotalLocal);
            adjustApBill.set("adjustamount", adjustAmount);
            adjustApBill.set("adjustlocalamt", adjustLocalAmount);
            adjustApBill.set("billsrctype", BillSrcTypeEnum.COORDINATEADJUST.getValue());
            String asstactType = adjustApBill.getString("asstacttype");
            DynamicObject asstact = adjustApBill.getDynamicObject("asstact");
            // relationpay is set only for supplier or customer counterparts. It is true when the
            // counterpart record has an internal company, and false when it has none or cannot be
            // loaded.
            if (("bd_supplier".equals(asstactType) || "bd_customer".equals(asstactType)) && asstact != null) {
                Boolean relationPay = relationPayMap.get(asstact.getLong("id"));
                if (relationPay == null) {
                    //加载供应商客户信息，确认是否为关联交易
                    DynamicObject asstactInfo = BusinessDataServiceHelper.loadSingleFromCache(asstactType, "id,internal_company", new QFilter[]{new QFilter("id", "=", asstact.getLong("id"))});
                    if (asstactInfo != null && asstactInfo.getDynamicObject("internal_company") != null) {
                        relationPay = Boolean.TRUE;
                    } else {
                        relationPay = Boolean.FALSE;
                    }
                    relationPayMap.put(asstact.getLong("id"), relationPay);
                }
                adjustApBill.set("relationpay", relationPay);
            }
        }

        //调用分单接口
        PlanSplitAndBuilder.splitAndBuild(adjustApBills.toArray(new DynamicObject[0]));
        // 按计划行设置单头到期日
        setHeadDueDate(adjustApBills);

        //执行保存操作
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        // Runs after splitAndBuild and setHeadDueDate, so the saved bills already hold their plan
        // lines and header due date along with the amounts.
        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ap_finapbill", adjustApBills.toArray(new DynamicObject[0]), option);
        OperationHelper.assertResult(saveResult);

        logger.info("CoordinationApAdjustOp pushAndSaveAdjustBill end.");
        // These ids are the ones executeAutoAudit submits.
        return saveResult.getSuccessPkIds();
    }

    /**
     * 设置单头到期日为计划行中最晚的到期日
     */
    private void setHeadDueDate(List<DynamicObject> bills) {
        // Each bill takes the latest date found among its own plan lines.
        for (DynamicObject bill : bills) {
            Date planMaxDuedate = null;

            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
            for (DynamicObject planEntry : planEntries) {
                Date planEntryDueDate = planEntry.getDate("planduedate");
                // A null running maximum takes the current date even when that date is null, so a
                // blank first plan date is replaced by the next one; e.g. null, then the 3rd, then
                // the 1st ends at the 3rd.
                if (planMaxDuedate == null) {
                    planMaxDuedate = planEntryDueDate;
                    continue;
                }
                if (planEntryDueDate != null) {
                    planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
                }
            }

            // A bill with no plan lines, or with only blank plan dates, keeps the due date it got
            // from the push.
            if (planMaxDuedate != null) {
                bill.set("duedate", planMaxDuedate);
            }
        }
    }

    /**
     * Returns null only when none of the source receivables load. Otherwise it returns the payable
     * bill ids to push, plus amount maps keyed by payable line id; either part may be empty.
     */
    private Tuple<List<Long>, Map<Long, Map<String, BigDecimal>>> getNeedAdjustFinApParams(DynamicObject[] dataEntities) {
        logger.info("CoordinationApAdjustOp getNeedAdjustFinApParams begin.");
        // Keyed by each current line's e_srcentryid, which is matched below against receivable
        // line ids; a repeated key keeps the amounts of the last line.
        Map<Long, Map<String, BigDecimal>> srcAr4ArAmountMap = new HashMap<>(8);
        List<Long> sourceBillIds = new ArrayList<>(8);
        // 获取源单 id 以及相应单据调整金额
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection entry = data.getDynamicObjectCollection("entry");
            for (DynamicObject detail : entry) {
                // key :e_amount e_localamt e_tax e_taxlocalamt
                Map<String, BigDecimal> detailAmtMap = new HashMap<>(2);
                detailAmtMap.put(E_AMOUNT, detail.getBigDecimal("e_amount"));
                detailAmtMap.put(E_LOCALAMT, detail.getBigDecimal("e_localamt"));
                detailAmtMap.put(E_TAX, detail.getBigDecimal("e_tax"));
                detailAmtMap.put(E_TAXLOCALAMT, detail.getBigDecimal("e_taxlocalamt"));
                srcAr4ArAmountMap.put(detail.getLong("e_srcentryid"), detailAmtMap);
            }
            // sourcebillid must hold a numeric string for parseLong to succeed.
            sourceBillIds.add(Long.parseLong(data.getString("sourcebillid")));
        }

        // 根据源单 id 查询 对应源单
        DynamicObject[] finArBills = BusinessDataServiceHelper.load("ar_finarbill",//单据标识
                "id,sourcebilltype,entry.e_srcentryid,entry.e_srcid,asstacttype,asstact",//字段列表
                new QFilter[]{new QFilter("id", "in", sourceBillIds)});//过滤条件
        if (ObjectUtils.isEmpty(finArBills)) {
            return null;
        }

        List<Long> arCoorApBillIds = new ArrayList<>(8);
        List<Long> needAdjustApBillIds = new ArrayList<>(8);
        Map<Long, Map<String, BigDecimal>> srcAp4ApAmountMap = new HashMap<>(8);
        Map<Long, Long> asstact4InternalMap = new HashMap<>(8);
        // Each receivable reaches its payables in one of two ways: through its own source payable
        // lines, or through payables that were generated from it.
        for (DynamicObject finArBill : finArBills) {
            if ("ap_finapbill".equals(finArBill.getString("sourcebilltype"))) {
                DynamicObjectCollection entry = finArBill.getDynamicObjectCollection("entry");
                for (DynamicObject detail : entry) {
                    // 获取到需要调整的应付单及应付单明细
                    long entryId = detail.getLong("id");
                    long apBillId = detail.getLong("e_srcid");
                    long apEntryId = detail.getLong("e_srcentryid");

                    //根据应收单明细获取调整金额
                    Map<String, BigDecimal> arAdjustAmountMap = srcAr4ArAmountMap.get(entryId);
                    if (ObjectUtils.isEmpty(arAdjustAmountMap)) {
                        continue;
                    }
                    // The payable id is added once per matched line, so the same bill id can
                    // appear more than once in the list.
                    needAdjustApBillIds.add(apBillId);
                    srcAp4ApAmountMap.put(apEntryId, arAdjustAmountMap);

                }
            } else {
                //源单不是应付单的应收单，稍后查询由其生成的应付单
                arCoorApBillIds.add(finArBill.getLong("id"));
                //建立往来户id和内部公司id的关联
                String asstactType = finArBill.getString("asstacttype");
                // Counterparts of other types get no internal company, and so add no org to the
                // payable filter below.
                if ("bd_supplier".equals(asstactType) || "bd_customer".equals(asstactType)) {
                    long asstactId = finArBill.getLong("asstact.id");
                    // The map is checked first so each counterpart is loaded once; a counterpart
                    // without an internal company is never stored, so it is loaded again if it
                    // repeats.
                    Long internalId = asstact4InternalMap.get(asstactId);
                    if (internalId == null) {
                        DynamicObject asstact = BusinessDataServiceHelper.loadSingle(asstactId, asstactType, "id,internal_company");
                        if (asstact != null) {
                            DynamicObject interCompany = asstact.getDynamicObject("internal_company");
                            if (interCompany != null) {
                                asstact4InternalMap.put(asstactId, interCompany.getLong("id"));
                            }
                        }
                    }
                }

            }
        }


        //如果需要，去获取由应收单生成的内部公司应付单
        if (!arCoorApBillIds.isEmpty()) {
            // Selects payables generated from these receivables whose org is one of the
            // counterparts' internal companies.
            QFilter filter = new QFilter("sourcebilltype", "=", "ar_finarbill");
            filter.and(new QFilter("sourcebillid", "in", arCoorApBillIds));
            filter.and(new QFilter("org", "in", asstact4InternalMap.values()));
            DynamicObject[] finApBills = BusinessDataServiceHelper.load("ap_finapbill",//单据标识
                    "id,detailentry.id,detailentry.e_sourcebillentryid,detailentry.e_sourcebillid",//字段列表
                    new QFilter[]{filter});//过滤条件

            for (DynamicObject finApBill : finApBills) {
                // Every matching payable is added, but only lines whose source receivable line has
                // amounts get a map entry; the unmatched lines are later removed from the pushed
                // bill.
                needAdjustApBillIds.add(finApBill.getLong("id"));
                DynamicObjectCollection detailEntry = finApBill.getDynamicObjectCollection("detailentry");
                for (DynamicObject detail : detailEntry) {
                    // Here the payable line's own id becomes the key, because the pushed bill's
                    // e_sourcebillentryid points back to this line.
                    long finArEntryId = Long.parseLong(detail.getString("e_sourcebillentryid"));
                    Map<String, BigDecimal> arAdjustAmountMap = srcAr4ArAmountMap.get(finArEntryId);
                    if (ObjectUtils.isEmpty(arAdjustAmountMap)) {
                        continue;
                    }
                    srcAp4ApAmountMap.put(detail.getLong("id"), arAdjustAmountMap);
                }
            }
        }
        logger.info("CoordinationApAdjustOp getNeedAdjustFinApParams needAdjustApBillIds is : " + needAdjustApBillIds);
        logger.info("CoordinationApAdjustOp getNeedAdjustFinApParams srcAp4ApAmountMap is : " + srcAp4ApAmountMap);
        logger.info("CoordinationApAdjustOp getNeedAdjustFinApParams end.");
        return Tuple.create(needAdjustApBillIds, srcAp4ApAmountMap);
    }

    /**
     * Keys of the per-line amount maps. They equal the entry field names, so they also serve as
     * field keys in onPreparePropertys.
     */
    private static final String E_AMOUNT = "e_amount";
    private static final String E_LOCALAMT = "e_localamt";
    private static final String E_TAX = "e_tax";
    private static final String E_TAXLOCALAMT = "e_taxlocalamt";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 添加操作需要的字段
        super.onPreparePropertys(e);
        // Loads the header and entry fields read in getNeedAdjustFinApParams so that they are
        // present on the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("asstact");
        fieldKeys.add("asstacttype");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("billsrctype");
        fieldKeys.add("billstatus");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("e_srcid");
        fieldKeys.add("e_srcentryid");
        fieldKeys.add(E_TAX);
        fieldKeys.add(E_AMOUNT);
        fieldKeys.add(E_LOCALAMT);
        fieldKeys.add(E_TAXLOCALAMT);
    }
}
