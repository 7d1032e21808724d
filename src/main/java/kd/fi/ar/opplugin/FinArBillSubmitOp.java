/*
 * Runs the submit operation for finance receivable bills (ar_finarbill). onPreparePropertys lists
 * the fields loaded onto the bills, and onAddValidators registers the checks.
 * beforeExecuteOperationTransaction and beginOperationTransaction then rewrite the bills in
 * memory: plan and pre-receipt rows, invoiced amounts, book date, adjust type, account-age date,
 * source type, payer, local amounts and base-unit quantities. endOperationTransaction creates
 * bad-debt loss and reserve bills and auto-settles against receipts and pre-receipts when the
 * organization's ar_016 parameter is on. It then throws if upstream business bills are exceeded.
 * afterExecuteOperationTransaction hands reserve-bill disposal to a thread pool task, records a
 * tax log and clears a row cache for very large bills.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.consts.BillTypeConsts;
import kd.fi.ar.enums.BillStatusEnum;
import kd.fi.ar.helper.FinArBillHelper;
import kd.fi.ar.mservice.ArReceiveAutoSettleService;
import kd.fi.ar.mservice.ArReceiveSettleService;
import kd.fi.ar.mservice.SettleServiceHelper;
import kd.fi.ar.validator.FinArAdjustValidator;
import kd.fi.ar.validator.FinArBillInvApplyValidator;
import kd.fi.ar.validator.FinArBillSubmitAmountValidator;
import kd.fi.ar.validator.FinArBillSubmitValidator;
import kd.fi.ar.validator.FinArSubmitPremiumValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.BillAppStatusValidator;
import kd.fi.arapcommon.opplugin.FinBillCheckAmtValidator;
import kd.fi.arapcommon.opplugin.FinBillPreInfoValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;
import kd.fi.arapcommon.service.plan.split.entity.DimensionMapping;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitMappingServiceHelper;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.FinArExitPremiumWBServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.MtoValidator;
import kd.fi.arapcommon.validator.paysecurity.AbstractBusBillPaySecurityValidator;
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;
import kd.fi.arapcommon.validator.paysecurity.FinArExcessBusValidator;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收单提交操作插件
 */
public class FinArBillSubmitOp extends ArapBaseOp {

    /**
     * Writes the start and end markers around each step of endOperationTransaction, so a slow or
     * failing step can be placed from the log.
     */
    private static final Log logger = LogFactory.getLog(FinArBillSubmitOp.class);

    /**
     * Detail-row threshold read only by removeCache: a bill with 2001 or more entry rows has its
     * appendentryrows cache entry removed after submit, while a bill with exactly 2000 rows keeps
     * it.
     */
    private static final int rowCountOneBatch = 2000;

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base class's validators are added first; the ones below are appended after them.
        super.onAddValidators(e);

        e.addValidator(new FinArBillSubmitValidator());
        e.addValidator(new BillAppStatusValidator());
        e.addValidator(new MustInputValidator());
        e.addValidator(new FinBillCheckAmtValidator(true));
        // FinArBillSubmitAmountValidator is added only while this system parameter is on.
        // onPreparePropertys adds that validator's required fields under the same check, so the
        // two conditions must change together or the validator may read fields that were never
        // loaded.
        if(SystemParameterHelper.isForceValidateAmt()){
            e.addValidator(new FinArBillSubmitAmountValidator());
        }

        e.addValidator(new BillPriceValidator());
        e.addValidator(new MtoValidator());
        e.addValidator(new FinArAdjustValidator());
        e.addValidator(new FinBillPreInfoValidator(true));
        e.addValidator(new BaseDataEnableValidator()); //增加基础资料状态校验
        e.addValidator(new FinArBillInvApplyValidator());
        e.addValidator(new FinArSubmitPremiumValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Everything below changes the submitted bills in memory, in a fixed order, and nothing is
        // saved here. Later steps and the persisted bill see the values these steps write.
        super.beforeExecuteOperationTransaction(e);
        // A single map is shared by every setAcctAgeCalcDate call in the loop below, so whatever
        // that helper stores per organization is reused across all bills of one submit.
        Map<Long, Boolean> orgMap = new HashMap<>();
        DynamicObject[] entities = e.getDataEntities();
        // Zero-amount plan rows are dropped before the rows are sorted by due date, so the sort
        // only orders rows that will be kept.
        removeEmptyPlanEntry(entities);
        ArApHelper.sortPlanDueDate(entities);
        // Invoiced and uninvoiced amounts are filled before the book date and adjust type are set;
        // see setInvoicedAmt for which bills are touched.
        setInvoicedAmt(entities);
        BookDateHelper.setBookDate(entities, true);
        setAdjustType(entities);
        // Empty pre-receipt rows are removed before sorting. submitAutoSettle later decides by
        // whether preentry is empty at all, so a bill whose pre-receipt rows are all empty is not
        // routed to pre-entry settlement.
        ArApRecOrPayBillHelper.removeEmptyPreEntry(entities);
        ArApRecOrPayBillHelper.sortPreEntryByDate(entities);
        for (DynamicObject bill : entities){
            // Only an empty account-age date is computed; a date already on the bill is kept as it
            // is.
            if(ObjectUtils.isEmpty(bill.getDate("acctagecalcdate"))) {
                FinArBillHelper.setAcctAgeCalcDate(bill, orgMap);
            }
            //单据来源为空且上游类型不为空则为自动生成的应收单，将其单据来源设为自动
            if(StringUtils.isEmpty(bill.getString("billsrctype")) && StringUtils.isNotEmpty(bill.getString("sourcebilltype"))){
                bill.set("billsrctype", BillSrcTypeEnum.AUTO.getValue());
            }
            // The payer is copied only for customer counterparties. When asstacttype is
            // bd_customer and paymentcustomerid is null, the counterparty in asstact becomes the
            // paying customer. Any other counterparty type, or a payer already set, is left
            // untouched.
            String asstactType = bill.getString("asstacttype");
            DynamicObject payAsstact = bill.getDynamicObject("paymentcustomerid");
            if (payAsstact == null && "bd_customer".equals(asstactType)) {
                DynamicObject asstact = bill.getDynamicObject("asstact");
                bill.set("paymentcustomerid", asstact);
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The two repairs below get the same entity array the operation goes on to persist. Their
        // return values are not used, so any correction they make has to land on these objects.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //修复明细行本位币金额
        ArApDataRepairHelper.repaireFinArAmtField(dataEntities);
        // 基本单位数量矫正
        ArApHelper.baseUnitQtyCorrection(dataEntities, "ar_finarbill");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The three steps run in this order: bad-debt bills are written first, then settlement
        // runs, and the excess check comes last. A KDBizException from any of them ends
        // endOperationTransaction without running the later steps.
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinArBillSubmitOp.endOperationTransaction start");

        logger.info("FinArBillSubmitOp.endOperationTransaction executeBaddebt start");
        // Creates or rewrites bad-debt loss bills and reserve bills for the submitted bills; see
        // executeBaddebt for the conditions.
        executeBaddebt(entities);
        logger.info("FinArBillSubmitOp.endOperationTransaction executeBaddebt end");

        logger.info("FinArBillSubmitOp.endOperationTransaction submitAutoSettle start");
        // Settles only bills whose organization has ar_016 switched on; other bills pass through
        // unchanged.
        submitAutoSettle(entities);
        logger.info("FinArBillSubmitOp.endOperationTransaction submitAutoSettle end");

        // Only bills with an upstream source type are checked. All error messages are joined into
        // one exception, so every exceeded business bill is reported together.
        busQtyAndAmtValidator(entities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Reserve-bill disposal is handed to a thread pool task that keeps the request context.
        // The tax log and cache removal below run on this thread, independent of that task.
        super.afterExecuteOperationTransaction(e);
        ThreadPools.executeOnceIncludeRequestContext("submit.disposeReserveBill", () -> {
            // Collects the ids of business receivable bills found upstream of any submitted bill.
            // The list can hold one id several times when a business bill is the source of more
            // than one submitted bill.
            List<Long> srcPks = new ArrayList<>();
            for (DynamicObject finbill : e.getDataEntities()) {
                // Bills without a source type have no upstream bills, so they are never traced.
                if (!ObjectUtils.isEmpty(finbill.getString("sourcebilltype"))) {
                    Map<String, HashSet<Long>> linkBills =
                        BFTrackerServiceHelper.findSourceBills("ar_finarbill", new Long[] { finbill.getLong("id") });
                    //源头单据中存在业务应收单时收集其ID
                    Set<String> key = linkBills.keySet();
                    // Only the ar_busbill key of the trace result is used. For example, a bill
                    // pushed from business bill 5 adds 5, and upstream bills of any other type are
                    // ignored.
                    if (key.contains("ar_busbill")) {
                        List<Long> busPks = new ArrayList<>(linkBills.get("ar_busbill"));
                        if (!busPks.isEmpty()) {
                            srcPks.addAll(busPks);
                        }
                    }
                }
            }
            // Disposal runs once, for all collected ids, and only when at least one business bill
            // was found.
            if (!srcPks.isEmpty()) {
                // 处置坏账准备单
                BaddebtHelper.disposeReserveBill(srcPks);
            }
        });
        // The tax log is recorded for every submitted bill, with the flag set to true.
        TaxHelper.recordTaxLog(e.getDataEntities(), true);
        // Removes the appended-row cache entry only for bills above the row threshold.
        removeCache(e.getDataEntities());
    }

    /**
     * Handles two cases for each bill independently, so one bill can produce both kinds of output.
     * When isbaddebt is set and baddebtamt is positive, any existing loss bill for it is deleted
     * and a new one is pushed. When isperiod is set and recamount is non-zero, one reserve bill is
     * built or rewritten for each matching initial bad-debt record of the bill's organization.
     * Reserve bills are saved directly, while loss bills go through the save operation.
     */
    private void executeBaddebt(DynamicObject[] entities) {
        MainEntityType reserveDT = EntityMetadataCache.getDataEntityType("ar_baddebtreservebill");
        List<DynamicObject> destList = new ArrayList<>(1);
        List<DynamicObject> reserveList = new ArrayList<>(1);
        // Only initial bad-debt records whose initialization is not finished and whose policy is
        // allowance produce reserve bills.
        QFilter fixFilter = new QFilter("isfinishinit", "=", Boolean.FALSE);
        fixFilter.and(new QFilter("baddebtpolicy", "=", "allowance"));
        // Caches the loaded initial records per organization id, so three periodic bills in
        // organization 100 load ar_init once, not three times.
        Map<Long,DynamicObject[]> orgMap = new HashMap<>();
        // The same option, with ishasright set to true, is passed to both the delete4period and
        // the save operation on loss bills.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        for (DynamicObject info : entities) {
            // This filter on sourcebillid ties both the loss-bill lookup and the reserve-bill
            // lookup to the current receivable bill.
            QFilter qFilter = new QFilter("sourcebillid", "=", info.getPkValue());
            if (info.getBoolean("isbaddebt") && info.getBigDecimal("baddebtamt").compareTo(BigDecimal.ZERO)>0) {
                // queryOne fetches one loss bill already built from this receivable bill. It is
                // removed through delete4period before a new one is pushed, so resubmitting
                // rebuilds the loss bill instead of keeping the old one.
                DynamicObject baddebt = QueryServiceHelper.queryOne("ar_baddebtlossbill","id",new QFilter[]{qFilter});
                if(baddebt!=null) {
                    OperationServiceHelper.executeOperate("delete4period", "ar_baddebtlossbill", new Object[]{baddebt.getLong("id")}, option);
                }
                baddebt = buildInitLossBill(info);
                destList.add(baddebt);
            }
            // The periodic branch is independent of the loss-bill branch above, so a loss bill may
            // already be queued when this branch is skipped.
            if (info.getBoolean("isperiod") ){
                //应收金额为0，跳过该单据
                if(BigDecimal.ZERO.compareTo(info.getBigDecimal("recamount"))==0){
                    continue;
                }
                // The org must be set, and its primary key must be a Long, or this line fails.
                long orgPk = (Long) info.getDynamicObject("org").getPkValue();
                QFilter orgFilter = new QFilter("org", "=", orgPk);
                DynamicObject[] inits = null;
                if(!orgMap.containsKey(orgPk)){
                    // Records are ordered by policytype, so reserve bills are added in policy-type
                    // order.
                    inits = BusinessDataServiceHelper.load("ar_init", "id, policytype, startperiod, baddebtpolicy, policyid" , new QFilter[]{orgFilter,fixFilter},"policytype");
                    orgMap.put(orgPk,inits);
                }else{
                    inits = orgMap.get(orgPk);
                }
                // An organization with no matching initial records yields no reserve bills for
                // this bill.
                for(DynamicObject init:inits){
                    QFilter initFilter = new QFilter("initbaddebtid","=",init.getPkValue());
                    // A reserve bill is identified by the pair of source bill and initial record.
                    // When one exists, it is loaded in full and rebuilt, so the same stored bill
                    // is overwritten rather than a second one being added.
                    DynamicObject reserve = QueryServiceHelper.queryOne("ar_baddebtreservebill","id",new QFilter[]{qFilter,initFilter});
                    if(reserve==null) {
                        reserve = buildInitBaddebtReserve(info, init,null);
                    }
                    else{
                        reserve = BusinessDataServiceHelper.loadSingle(reserve.getLong("id"),"ar_baddebtreservebill");
                        reserve = buildInitBaddebtReserve(info, init,reserve);
                    }
                    reserveList.add(reserve);
                }
            }
        }
        //记录坏账准备单
        if(reserveList.size()>0){
            SaveServiceHelper.save(reserveDT,reserveList.toArray());
        }
        //保存坏账损失单
        if (destList.size() > 0) {
            OperationResult opResult = OperationServiceHelper.executeOperate("save",
                    "ar_baddebtlossbill", destList.toArray(new DynamicObject[0]), option);
            // The operation result is checked here, so a loss-bill save that reports failure is
            // surfaced inside this submit.
            OperationHelper.assertResult(opResult);
        }
    }

    /**
     * Fills adjusttype only for bills of type arfin_borrowar_BT_S whose adjusttype is empty,
     * choosing by the sign of recamount. For example, 500 gives overdue, -200 gives buckle and 0
     * gives adjustinv. Every bill must have billtype set, and a value already entered is never
     * replaced.
     */
    private void setAdjustType(DynamicObject[] datas){
        for (DynamicObject data : datas){
            BigDecimal recAmount = data.getBigDecimal("recamount");
            DynamicObject billType = data.getDynamicObject("billtype");
            String adjusttype = data.getString("adjusttype");
            if ("arfin_borrowar_BT_S".equals(billType.getString("number")) && StringUtils.isEmpty(adjusttype)){
                if (recAmount.compareTo(BigDecimal.ZERO) > 0){
                    data.set("adjusttype", "overdue");
                } else if (recAmount.compareTo(BigDecimal.ZERO) < 0){
                    data.set("adjusttype", "buckle");
                } else {
                    // 调价
                    data.set("adjusttype", "adjustinv");
                }
            }
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field read by this class or by the helpers it calls must be listed here, or it is
        // not loaded onto the entities the operation passes in.
        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // A set is used so repeated keys collapse; quotation and e_quantity, for example, are each
        // added twice below.
        Set<String> props = new HashSet<>(50);
        props.add("billtype");
        props.add("org");
        props.add("asstacttype");
        props.add("billstatus");
        props.add("asstact");
        props.add("bizdate");
        props.add("billno");
        props.add("currency");
        props.add("basecurrency");
        props.add("quotation");
        props.add("exchangerate");
        props.add("exratetable");
        props.add("recamount");
        props.add("e_srcid");
        props.add("e_srcentryid");
        props.add("unsettleamount");
        props.add("unsettlelocalamt");
        props.add("isbaddebt");
        props.add("baddebtamt");
        props.add("baddebtcause");
        props.add("planentity.seq");
        props.add("planentity.planduedate");
        props.add("planentity.planpricetax");
        props.add("entry.e_material");
        props.add("entry.e_measureunit");
        props.add("entry.e_expenseitem");
        props.add("sourcebilltype");
        props.add("sourcebillid");
        props.add("isperiod");
        props.add("e_recamount");
        props.add("e_invoicedamt");
        props.add("e_uninvoicedamt");
        props.add("uninvoicedamt");
        props.add("invoicedamt");
        props.add("duedate");
        props.add("acctagecalcdate");
        props.add("imageno");
        props.add("creator");
        props.add("modifier");
        props.add("createtime");
        props.add("modifytime");
        props.add("relationpay");
        props.add("e_taxunitprice");
        props.add("e_unitprice");
        props.add("e_ispresent");
        props.add("billsrctype");
        props.add("isincludetax");
        props.add("e_quantity");
        props.add("e_tax");
        props.add("e_amount");
        props.add("e_discountamount");
        // Same parameter check as in onAddValidators, so the optional amount validator finds its
        // fields loaded.
        if (SystemParameterHelper.isForceValidateAmt()) {
            props.addAll(FinArBillSubmitAmountValidator.getRequiredFields());
        }
        props.add("payproperty");
        props.add("linetype");
        props.add("bookdate");
        props.add("entry.e_invoicedqty");
        props.add("entry.e_uninvoicedqty");
        props.add("entry.seq");
        props.add("configuredcode");
        props.add("tracknumber");
        props.add("e_confirmedqty");
        props.add("e_unconfirmqty");
        props.add("e_confirmedamt");
        props.add("e_unconfirmamt");
        props.add("e_corebillno");
        props.add("e_corebillentryseq");
        props.add("adjusttype");
        props.add("e_corebilltype");//关联核心单据
        props.add("corebillid");
        props.add("corebillentryid");

        //预收分录字段
        props.add("y_billid");
        props.add("y_settleamt");
        props.add("y_billtype");
        props.add("y_amount");
        props.add("y_billno");
        props.add("y_date");
        props.add("y_billentryid");
        props.add("preentry.seq");
        //本位币字段加入批量处理字段集
        props.add("localamt");
        props.add("amount");
        props.add("taxlocamt");
        props.add("tax");
        props.add("reclocalamt");
        props.add("adjustlocalamt");
        props.add("adjustamount");
        props.add("uninvoicedlocalamt");
        props.add("e_taxlocalamt");
        props.add("e_discountlocalamt");
        props.add("e_localamt");
        props.add("e_reclocalamt");
        props.add("e_unsettlelocalamt");
        props.add("e_unsettleamt");
        props.add("e_uninvoicedlocalamt");
        props.add("e_adjustlocalamt");
        props.add("e_adjustamount");
        props.add("planpricetaxloc"); //计划含税本位币
        props.add("unplansettlelocamt"); //计划未结金额本位币
        props.add("unplansettleamt"); //计划未结金额
        props.add("e_unitcoefficient");
        props.add("e_baseunitqty");
        props.add("e_baseunit");
        props.add("e_quantity");
        props.add("project"); //项目
        props.add("e_contract");//合同
        props.add("paycond");
        props.add("splitscheme");
        //核销用字段
        props.add("planmaterial");
        props.add("planexpenseitem");
        props.add("plancorebillno");
        props.add("planproject");
        props.add("plancontract");
        props.add("paymentcustomerid");
        props.add("quotation");
        props.add("istransfer");//是否转入
        props.add("settleamount");
        props.add("settlelocalamt");
        props.add("unverifyamount");
        //计划锁定字段集
        props.add("entry.e_lockedamt");
        props.add("entry.e_settledamt");
        props.add("entry.e_settledlocalamt");
        props.add("entry.e_verifiedqty");
        props.add("entry.e_verifybaseqty");
        props.add("entry.e_verifiedamt");
        props.add("entry.e_unlockamt");
        props.add("entry.e_unverifyqty");
        props.add("entry.e_unverifybaseqty");
        props.add("entry.e_unverifyamt");
        props.add("entry.e_confirmedbaseqty");
        props.add("entry.e_unconfirmbaseqty");
        //拆分维度字段
        props.add("entry.e_splitdimensionid");
        props.add("planentity.planlockedamt");
        props.add("planentity.plansettledamt");
        props.add("planentity.plansettledlocamt");
        props.add("planentity.unplanlockamt");
        props.add("planentity.p_splitdimensionid");
        props.add("planentity.p_recrate");
        // 反写发生变化字段
        props.add("ispremium");
        props.add("premiumamt");
        props.add("iswrittenoff");
        // Each split-dimension mapping contributes both its detail-entry key and its plan-entry
        // key.
        List<DimensionMapping> dimensionMappings = PlanSplitMappingServiceHelper.getDimensionMappings(true);
        for (DimensionMapping dimensionMapping : dimensionMappings) {
            props.add(dimensionMapping.getDetailEntryKey());
            props.add(dimensionMapping.getPlanEntryKey());
        }
        props.addAll(PlanSplitSchemeServiceHelper.getNeedProperties(true));
        props.addAll(FinArBillHandleHelper.getSelector());
        // All collected keys are appended in one call at the end, after the helper-supplied
        // selectors are merged in.
        fieldKeys.addAll(props);
    }

    /**
     * Pushes the receivable bill to a bad-debt loss bill through a conversion rule, then
     * overwrites the header and amounts. Loss amounts come from baddebtamt, and the local amount
     * uses the base currency's precision.
     */
    private DynamicObject buildInitLossBill(DynamicObject srcBill) {
        // 按结算参数选择BOTP规则
        int ar003 = ArApHelper.getArSettleParam(srcBill.getDynamicObject("org").getPkValue());
        // The push rule is chosen only by whether the organization's settle parameter equals 2;
        // any other value uses the first rule id.
        String ruleId = "628174474734245888";
        if (ar003 == 2) {
            ruleId = "742037039666467840";
        }

        // The push is given a localized failure message to use if it does not succeed.
        DynamicObject[] destBills = BOTPHelper.push("ar_finarbill", "ar_baddebtlossbill", ruleId, srcBill, ResManager
            .loadKDString("应收单下推坏账损失单失败。", "FinArBillSubmitOp_2", "fi-ar-opplugin", new Object[0]));
        // Only the first pushed bill is used, so a push that returns several bills still yields
        // one loss bill per receivable bill.
        DynamicObject destBill = destBills[0];
        // 单据类型
        MainEntityType mainType = (MainEntityType)destBill.getDataEntityType();
        BasedataProp basedataProp = (BasedataProp)mainType.findProperty("billtype");
        // Both the billtype object and billtype_id are set to the loss bill-type constant, so they
        // agree whatever the push produced.
        destBill.set("billtype", BusinessDataServiceHelper.loadSingleFromCache(BillTypeConsts.LOSS_HEAD, basedataProp.getComplexType(destBill)));
        destBill.set("billtype_id", BillTypeConsts.LOSS_HEAD);
        // 业务日期
        if (EmptyUtils.isEmpty(destBill.getDate("bizdate"))) {
            destBill.set("bizdate", srcBill.getDate("bizdate"));
        }
        if (EmptyUtils.isEmpty(destBill.getString("settlestatus"))) {
            destBill.set("settlestatus", "unsettle");// 结算状态默认未结算
        }
        // 审核状态：提交
        destBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        // 来源单据类型
        destBill.set("sourcebilltype", srcBill.getDynamicObject("billtype").getPkValue());

        // Worked example with baddebtamt 100, exchangerate 7.2 and precision 2: quotation "1"
        // gives 100 / 7.2 = 13.89 (HALF_UP), and any other quotation gives 100 × 7.2 = 720.00. An
        // exchange rate of zero makes the division throw ArithmeticException.
        int precision = srcBill.getDynamicObject("basecurrency").getInt("amtprecision");
        String quotation = srcBill.getString("quotation");
        BigDecimal baddebtAmt = srcBill.getBigDecimal("baddebtamt");
        BigDecimal exRate = srcBill.getBigDecimal("exchangerate");
        destBill.set("baddebtamt", baddebtAmt);
        destBill.set("baddebtcause", srcBill.getString("baddebtcause"));
        if ("1".equals(quotation)) {
            destBill.set("baddebtlocamt", baddebtAmt.divide(exRate, precision, RoundingMode.HALF_UP));
        } else {
            destBill.set("baddebtlocamt",
                baddebtAmt.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
        }
        // The whole bad-debt amount starts unsettled, in bill currency.
        destBill.set("unsettleamt", baddebtAmt);
        destBill.set("isperiod", Boolean.TRUE);// 是定期的
        // 明细、计划生成数据
        DynamicObjectCollection detailEntries = destBill.getDynamicObjectCollection("entry");
        // Detail rows are filled from the bad-debt amount first; then each row's unlocked amount
        // is set equal to its own e_baddebtamt.
        BaddebtHelper.resolveDetailEntry(baddebtAmt, exRate, quotation, detailEntries, true, precision);
        for (DynamicObject entry : detailEntries) {
            entry.set("e_unlockamt", entry.getBigDecimal("e_baddebtamt"));
        }
        DynamicObjectCollection planEntries = destBill.getDynamicObjectCollection("planentry");
        // Plan rows get the same treatment: after the helper fills them, p_unlockamt starts equal
        // to p_baddebtamt.
        BaddebtHelper.resolvePlanEntry(baddebtAmt, exRate, quotation, planEntries, true, precision);
        for (DynamicObject planEntry : planEntries) {
            planEntry.set("p_unlockamt", planEntry.getBigDecimal("p_baddebtamt"));
        }
        return destBill;
    }

    /**
     * Builds or refreshes one reserve bill. When destBill is null a new object is created, stamped
     * with the current user and time. A loaded bill keeps its creator and create time. The fields
     * set after buildBaseBaddebt override anything that helper wrote under the same keys.
     */
    private DynamicObject buildInitBaddebtReserve(DynamicObject srcBill, DynamicObject init, DynamicObject destBill) {
        if (destBill == null) {
            MainEntityType reserveDT = EntityMetadataCache.getDataEntityType("ar_baddebtreservebill");
            // The current user id is turned into a string here and parsed back to Long for
            // creator.
            String userID = String.valueOf(RequestContext.get().getCurrUserId());

            destBill = new DynamicObject(reserveDT);
            destBill.set("creator", Long.valueOf(userID));
            destBill.set("createtime", new Date());
        }

        // Base fields are copied first so that the specific values below win over them.
        BaddebtHelper.buildBaseBaddebt(srcBill, destBill);
        // Policy type and period come from the initial record, and the period is its start period.
        destBill.set("policytype", init.getDynamicObject("policytype").getPkValue());
        destBill.set("period", init.getDynamicObject("startperiod").getPkValue());
        destBill.set("initbaddebtid", init.getPkValue());
        destBill.set("exchangerate", srcBill.getBigDecimal("exchangerate"));
        destBill.set("basecurrency",srcBill.getDynamicObject("basecurrency").getPkValue());
        // Unsettled amounts are copied from the receivable bill's header, in both bill and local
        // currency.
        destBill.set("unsettleamt", srcBill.getBigDecimal("unsettleamount"));
        destBill.set("unsettlelocalamt", srcBill.getBigDecimal("unsettlelocalamt"));
        destBill.set("billstatus", "B");

        return destBill;
    }

    /**
     * 1、来源为开票单的应收单，全部设为已开票；
     * 2、其他应收单在已开票、未开票金额都为0时，全部设为未开票
     *
     * @param finBills 应收单数组
     */
    private void setInvoicedAmt(DynamicObject[] finBills) {
        // Worked examples. An ar_invoice-sourced bill with rows of 300 and 700 gets invoiced 300
        // and 700, uninvoiced 0, and header invoiced 1000. Any other bill with recamount 1000 and
        // both header amounts 0 gets invoiced 0 and uninvoiced 1000. If its invoicedamt is already
        // 300, nothing is changed.
        for (DynamicObject bill : finBills) {
            String sourceBillType = bill.getString("sourcebilltype");
            if ("ar_invoice".equals(sourceBillType)) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                for (DynamicObject row : entry) {
                    BigDecimal rowRecAmount = row.getBigDecimal("e_recamount");
                    row.set("e_invoicedamt", rowRecAmount);
                    row.set("e_uninvoicedamt", BigDecimal.ZERO);
                }
                BigDecimal recAmount = bill.getBigDecimal("recamount");
                bill.set("invoicedamt", recAmount);
                bill.set("uninvoicedamt", BigDecimal.ZERO);
            } else {
                //先判断是否两个字段都有了数据，如果有数据就不用进行设置
                if (bill.getBigDecimal("invoicedamt").compareTo(BigDecimal.ZERO) == 0
                    && bill.getBigDecimal("uninvoicedamt").compareTo(BigDecimal.ZERO) == 0){
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject row : entry) {
                        BigDecimal rowRecAmount = row.getBigDecimal("e_recamount");
                        BigDecimal rowRecLocalAmt = row.getBigDecimal("e_reclocalamt");
                        row.set("e_invoicedamt", BigDecimal.ZERO);
                        row.set("e_uninvoicedamt", rowRecAmount);
                        row.set("e_uninvoicedlocalamt", rowRecLocalAmt);
                    }
                    BigDecimal recAmount = bill.getBigDecimal("recamount");
                    BigDecimal recLocalAmt = bill.getBigDecimal("reclocalamt");
                    bill.set("invoicedamt", BigDecimal.ZERO);
                    bill.set("uninvoicedamt", recAmount);
                    bill.set("uninvoicedlocalamt", recLocalAmt);
                }
            }
        }
    }


    // 移除缓存标识
    private void removeCache(DynamicObject[] dataEntities) {
        // The cache key is the bill id as a string, and only bills with more than rowCountOneBatch
        // entry rows have an entry removed.
        for (DynamicObject dataEntity : dataEntities){
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("entry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }

    /**
     * 提交后自动结算（参数ar_016）：按预收分录匹配预收、收款单结算；按核心单据（逐笔/逐计划）结算
     */
    private void submitAutoSettle(DynamicObject[] dataEntities) {

        // Bills are grouped by organization so ar_016 is read once per organization. Bills of
        // organizations with it off never enter any settlement list.
        Map<Long, List<DynamicObject>> dataMap = Arrays.stream(dataEntities)
                .collect(Collectors.groupingBy(data -> data.getLong("org.id")));
        List<DynamicObject> submitSettleDatas = null;
        Map<Long, Boolean> paramMap = new HashMap<>(8);
        for (Map.Entry<Long, List<DynamicObject>> entry : dataMap.entrySet()) {
            long orgId = entry.getKey();
            // 提交后自动结算，对应参数ar_016
            boolean submitSettle =
                    paramMap.computeIfAbsent(orgId, e -> SystemParameterHelper.getARBooleanParam(orgId, "ar_016")).booleanValue();
            if (submitSettle) {
                List<DynamicObject> value = entry.getValue();
                // The list stays null when no organization has ar_016 on, and the method then
                // returns without doing anything.
                if (submitSettleDatas == null) {
                    submitSettleDatas = new ArrayList<>(value.size());
                }
                submitSettleDatas.addAll(value);
            }
        }
        if (submitSettleDatas == null || submitSettleDatas.isEmpty()) {
            return;
        }
        //需批量结算的单据集合
        List<DynamicObject> needSettleBillList = new ArrayList<>(1);
        //按单匹配预收/收款单
        List<DynamicObject> settleByPreEntryBillList = new ArrayList<>(submitSettleDatas.size());
        //逐笔或逐计划匹配单据
        List<DynamicObject> settleByCoreBillBillList = new ArrayList<>(submitSettleDatas.size());

        // Parameters ar_013 and ar_003 are fetched in one batch for the distinct organizations
        // that take part.
        List<Long> orgIds = submitSettleDatas.stream().map(bill -> bill.getLong("org.id")).distinct().collect(Collectors.toList());
        // 业务参数 ar_013 开启核心单据结算参数时，根据ar_003结算模式 进行结算（逐笔/逐计划）
        Map<Long, Map<String, Object>> appParametersMap = SystemParameterHelper.batchGetAppParameters(Boolean.TRUE, orgIds, new String[] {"ar_013", "ar_003"});

        for (DynamicObject submitSettleData : submitSettleDatas) {
            long orgId = submitSettleData.getLong("org.id");
            Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
            boolean isPeriod = submitSettleData.getBoolean("isperiod");
            DynamicObjectCollection preEntries = submitSettleData.getDynamicObjectCollection("preentry");
            //按单匹配
            if (!ObjectUtils.isEmpty(preEntries)) {
                settleByPreEntryBillList.add(submitSettleData);
                needSettleBillList.add(submitSettleData);
            }
            //逐笔匹配
            DynamicObjectCollection detailEntries = submitSettleData.getDynamicObjectCollection("entry");
            for (DynamicObject detailEntry : detailEntries) {
                String corebillno = detailEntry.getString("e_corebillno");
                //存在核心单据，且不为定期单据，且开启核心单据（逐笔/逐计划）结算时，需要进行结算的单据
                if (StringUtils.isNotEmpty(corebillno) && !isPeriod && orgParametersMap != null && (Boolean) orgParametersMap.get("ar_013") ) {
                    settleByCoreBillBillList.add(submitSettleData);
                    needSettleBillList.add(submitSettleData);
                    break;
                }
            }
        }
        // 结算前占用
        if (!needSettleBillList.isEmpty()) {
            //需要进行还原或占用发生变化 的单据ID集合
            List<Long> existHasPremiumBillIds = new ArrayList<>(8);
            for (DynamicObject finArBill : needSettleBillList) {
                BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                    existHasPremiumBillIds.add(finArBill.getLong("id"));
                }
            }
            if (existHasPremiumBillIds.size() > 0) {
                //业务数据加载字段
                DynamicObject[] existHasPremiumBills =
                        BusinessDataServiceHelper.load("ar_finarbill", String.join(",", FinArBillHandleHelper.getLockWBSelector()),
                                new QFilter[] {new QFilter("id", "in", existHasPremiumBillIds)});
                for (DynamicObject finArBill : existHasPremiumBills) {
                    BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                    FinArExitPremiumWBServiceHelper.occupy(finArBill, disposeAmount);
                }
                SaveServiceHelper.save(existHasPremiumBills);
            }
        }

        // Pre-receipt matching runs before core-bill settlement, so core-bill settlement sees the
        // balances left after it.
        if (!settleByPreEntryBillList.isEmpty()) {
            doSettleByPreEntry(settleByPreEntryBillList);
        }

        if (!settleByCoreBillBillList.isEmpty()) {
            // Groups the core-bill bills by their organization's ar_003 value, so each settle
            // model is handled in one batch. Bills whose organization has no parameters are
            // skipped.
            Map<String, List<DynamicObject>> needCoreSettleByModelMap = new HashMap<>(8);
            for (DynamicObject finArBill : settleByCoreBillBillList) {
                long orgId = finArBill.getLong("org.id");
                Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                if (ObjectUtils.isEmpty(orgParametersMap)) {
                    continue;
                }
                String settleModel = (String)orgParametersMap.get("ar_003");
                // getOrDefault returns a fresh list for a new model, so the put is what stores it
                // in the map.
                List<DynamicObject> modelFinArBills = needCoreSettleByModelMap.getOrDefault(settleModel, new ArrayList<>(64));
                modelFinArBills.add(finArBill);
                needCoreSettleByModelMap.put(settleModel, modelFinArBills);
            }

            // Candidate pre-receipt and receipt ids are looked up per settle model, and the keys
            // must match the ar_003 values used above.
            Map<String, Set<Long>> recedBillIdsMap = SettleServiceHelper.getRecedBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);
            Map<String, Set<Long>> recBillIdsMap = SettleServiceHelper.getRecBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);
            IAutoSettleService service = new ArReceiveAutoSettleService();
            //逐笔、逐计划分别进行结算
            for (Map.Entry<String, List<DynamicObject>> entrySet : needCoreSettleByModelMap.entrySet()) {
                String settleModel = entrySet.getKey();
                List<DynamicObject> finArBills = entrySet.getValue();
                Set<Long> arBillIds = finArBills.stream().map(arBill -> arBill.getLong("id")).collect(Collectors.toSet());
                Set<Long> recedBillIds = recedBillIdsMap.get(settleModel);
                Set<Long> recBillIds = recBillIdsMap.get(settleModel);

                // For each model, the pre-receipt bills are locked first and then batch-settled
                // against that model's receivable bills. The scheme restricts matching to core
                // bills.
                if (!ObjectUtils.isEmpty(recedBillIds)) {
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(recedBillIds, "ar_receivedbill", true);
                    //定义结算方案，只取核心单据结算
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    scheme.setOnlyByCoreBill(true);
                    service.batchAutoSettle(arBillIds, "ar_receivedbill", recedBillIds, scheme);//按核心单据/计划进行批量结算（预收款）
                }
                // Receipt bills are locked, then checked for unfinished transactions, which may
                // throw, before they are settled under the same scheme.
                if (!ObjectUtils.isEmpty(recBillIds)){
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(recBillIds, "cas_recbill",true);
                    TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(recBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                    //定义结算方案，只取核心单据结算
                    SettleSchemeVO scheme = new SettleSchemeVO();
                    scheme.setOnlyByCoreBill(true);
                    service.batchAutoSettle(arBillIds, "cas_recbill", recBillIds, scheme);//按核心单据/计划进行批量结算（收款单）
                }

            }

        }

        // 结算后释放
        if (!needSettleBillList.isEmpty()) {
            //需要进行还原或占用发生变化 的单据ID集合
            List<Long> existHasPremiumBillIds = new ArrayList<>(8);
            for (DynamicObject finArBill : needSettleBillList) {
                BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                    existHasPremiumBillIds.add(finArBill.getLong("id"));
                }
            }
            if (existHasPremiumBillIds.size() > 0) {
                //业务数据加载字段
                DynamicObject[] existHasPremiumBills =
                        BusinessDataServiceHelper.load("ar_finarbill", String.join(",", FinArBillHandleHelper.getLockWBSelector()),
                                new QFilter[] {new QFilter("id", "in", existHasPremiumBillIds)});
                for (DynamicObject finArBill : existHasPremiumBills) {
                    BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                    FinArExitPremiumWBServiceHelper.release(finArBill, disposeAmount);
                }
                SaveServiceHelper.save(existHasPremiumBills);
            }
        }

    }

    /**
     * 按单匹配预收/收款单提交后自动结算
     * @param settleByPreEntryBillList 需预收收款单的应收单集合
     */
    private void doSettleByPreEntry(List<DynamicObject> settleByPreEntryBillList){
        // 预收/收款单Map<预收/收款单类型, 单据ID集合>
        Map<String, Set<Long>> preInfoMap = new HashMap<>(settleByPreEntryBillList.size());
        // Groups referenced pre-receipt and receipt ids by bill type from all pre-receipt rows.
        // Rows with a zero settle amount are ignored. For example, rows (cas_recbill, 1, 50),
        // (cas_recbill, 1, 30) and (ar_receivedbill, 9, 0) give {cas_recbill: {1}}.
        for (DynamicObject bill: settleByPreEntryBillList) {
            DynamicObjectCollection preEntry = bill.getDynamicObjectCollection("preentry");
            for (DynamicObject row : preEntry) {
                long preBillId = row.getLong("y_billid");
                String preBillType = row.getString("y_billtype");
                BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }
                Set<Long> ids = preInfoMap.get(preBillType);
                if (ids == null){
                    ids = new HashSet<>(2);
                }
                ids.add(preBillId);
                preInfoMap.put(preBillType, ids);
            }
        }

        // 收款单/预收款单 Map<收款单/预收款单 基础标识, Map<收款单/预收款单 分录标识, 可结算金额>>
        Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap = new HashMap<>(2);
        // 预收/收款单所属组织、可结算金额 Map<收款单/预收款单 基础标识, Map<组织标识, 可结算金额>>
        Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap = new HashMap<>(2);

        // 获取收款单明细
        Set<Long> recIds = preInfoMap.get("cas_recbill");
        // 获取预收款单明细
        Set<Long> receivedIds = preInfoMap.get("ar_receivedbill");

        // 参与结算的收款单明细
        DynamicObject[] recArr = recValidateBeforeSettle(recIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);
        // 参与结算的预收单明细
        DynamicObject[] receivedArr =
            receivedValidateBeforeSettle(receivedIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);
        // 参与结算的预收/收款单明细
        DynamicObject[] recMergeArr = ArrayUtils.addAll(recArr, receivedArr);
        // Neither loader returned bills, either because no ids were referenced or because none
        // were loaded, so there is nothing to settle.
        if (ObjectUtils.isEmpty(recMergeArr)) {
            return;
        }
        // 预收/收款单集合转换为VO（即将全部参与结算的预收款单，遍历、循环 转换为虚拟的VO）
        List<BillSettleVO> tempVOs = RecBillHandlerHelper.getAsstListVO(recMergeArr);
        // 基础标识，VO。 按照 分录标识 进行分组
        Map<Long, List<BillSettleVO>> entryIdVOMap = tempVOs.stream().collect(Collectors.groupingBy(BillSettleVO::getEntryId));

        // The balance map is filled by the two loaders, one entry per loaded bill; it is empty
        // only when no pre-receipt or receipt bill was loaded.
        if (!ObjectUtils.isEmpty(asstUnsettleAmtMap)) {
            // 按应收单组织分组
            Map<Long, List<DynamicObject>> collect =
                settleByPreEntryBillList.stream().collect(Collectors.groupingBy(finBill -> finBill.getLong("org.id")));
            // 获取应收结算参数
            Map<Long, Integer> orgSettleEntry = ArApHelper.batchGetArSettleParam(collect.keySet());
            // 结算服务
            ArReceiveSettleService service = new ArReceiveSettleService();
            for (Map.Entry<Long, List<DynamicObject>> entry : collect.entrySet()) {
                Long orgId = entry.getKey();
                // 结算参数
                int settleEntry = orgSettleEntry.get(orgId);
                // 结算方案
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setSettle(true);
                scheme.setSettleEntryParam(settleEntry);
                // The matching service is named by class name; the per-organization scheme is
                // reused for every receivable bill of that organization.
                scheme.setMatchServiceClass("kd.fi.arapcommon.service.match.PreEntrySettleMatchService");
                // 虚拟资产VO
                List<BillSettleVO> asstListVO = new ArrayList<>(1);
                for (DynamicObject finBill : entry.getValue()) {
                    long id = finBill.getLong("id");
                    String mainBillno = finBill.getString("billno");
                    // rowIndex counts VOs created for this receivable bill and is shown as the row
                    // number in the shortage error. In the allocation branch, one pre-receipt row
                    // can create several VOs.
                    int rowIndex = 1;
                    // The mode is decided by the first pre-receipt row only: a non-zero
                    // y_billentryid puts every row of the bill into line-selected mode. get(0)
                    // cannot fail, because only bills with pre-receipt rows were put in this list.
                    boolean isMergeRows = finBill.getDynamicObjectCollection("preentry").get(0)
                        .getLong("y_billentryid") != 0 ? Boolean.TRUE : Boolean.FALSE;
                    // 选择预收/收款单单据行 合并被选择的单据
                    if (isMergeRows) {
                        // 选择预收/收款单单据行时，按照勾选单据行，实现 一一对应的结算
                        for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                            // 预收/收款单基础ID
                            long asstId = row.getLong("y_billid");
                            // 预收/收款单基础ID分录 ID
                            long asstEntryId = row.getLong("y_billentryid");
                            // 预收/收款单编号（报错信息）
                            String asstBillno = row.getString("y_billno");
                            // 应收单结算金额
                            BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                            // Rows with a zero settle amount create no VO and do not advance
                            // rowIndex.
                            if (settleAmt.compareTo(BigDecimal.ZERO) == 0){
                                continue;
                            }
                            // 获取 缓存中 可用于结算的预收/收款单金额
                            BigDecimal canSettleAmt = asstUnsettleAmtMap.get(asstId).get(asstEntryId);
                            // 绝对值比较，可结算的金额 小于 应收单结算金额
                            if (canSettleAmt.abs().compareTo(settleAmt.abs()) < 0){
                                // 添加报错信息：单据编号、行号、预收/收款单编号
                                throw new KDBizException(String.format(ResManager.loadKDString(
                                        "财务应收单%1$s第%2$s行关联的预收款单%3$s未结算金额不足，请修改。",
                                        "FinArBillAuditOp_4",
                                        "fi-ar-opplugin",
                                        new Object[0]),
                                    mainBillno, rowIndex, asstBillno));
                            }
                            // 取分录对应的虚拟单据
                            BillSettleVO tempVO = entryIdVOMap.get(asstEntryId).get(0);
                            // 克隆虚拟单据
                            BillSettleVO newVO = (BillSettleVO)tempVO.clone();
                            // 可结算的金额
                            newVO.setEntryUnSettleAmt(settleAmt);
                            // This bill's id is put first and the template's ext fields are copied
                            // over it, and the result becomes the clone's ext fields.
                            Map<String, Object> resultExtMap = new HashMap<>(1);
                            resultExtMap.put("billId", id);
                            resultExtMap.putAll(tempVO.getExtFields());
                            newVO.setExtFields(resultExtMap);
                            // 虚拟的单据
                            asstListVO.add(newVO);
                            rowIndex++;
                            // 更新 缓存中 可结算金额
                            canSettleAmt = canSettleAmt.subtract(settleAmt);
                            asstUnsettleAmtMap.get(asstId).put(asstEntryId, canSettleAmt);
                            // 更新 缓存中 组织可结算金额（更新原组织金额）
                            Map<Long, BigDecimal> orgIdAmtMap = asstOrgAmtMap.get(asstId);
                            // The pre-receipt or receipt bill must hold an amount under this
                            // receivable bill's organization, keyed by e_settleorg for receipt
                            // bills and by the header org for pre-receipt bills.
                            BigDecimal billCanSettleAmt = orgIdAmtMap.get(orgId);
                            orgIdAmtMap.put(orgId, billCanSettleAmt.subtract(settleAmt));
                            asstOrgAmtMap.put(asstId, orgIdAmtMap);
                        }

                    } else {
                        // 未选择预收/收款单单据行，根据 组织 自动均摊结算
                        for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                            // 预收/收款单基础 ID
                            long asstId = row.getLong("y_billid");
                            // 预收/收款单编号（报错信息）
                            String asstBillno = row.getString("y_billno");
                            // 应收单结算金额
                            BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                            // A zero settle amount skips the row before any balance is read.
                            if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            // 获取 预收/收款单 缓存。其中Map<分录标识，分录可结算金额>
                            Map<Long, BigDecimal> entryIdAmtMap = asstUnsettleAmtMap.get(asstId);
                            // 预收/收款单 各组织可结算金额
                            Map<Long, BigDecimal> orgIdAmtMap = asstOrgAmtMap.get(asstId);
                            // 当前应收单所属组织 可结算金额
                            BigDecimal canSettleAmt = orgIdAmtMap.get(orgId);
                            // 绝对值比较，当前应收单 结算金额 大于 当前应收单所属组织 可结算金额
                            if (canSettleAmt.abs().compareTo(settleAmt.abs()) < 0) {
                                // 添加报错信息：单据编号、行号、预收/收款单编号
                                throw new KDBizException(String.format(ResManager.loadKDString(
                                        "财务应收单%1$s第%2$s行关联的预收款单%3$s未结算金额不足，请修改。",
                                        "FinArBillAuditOp_4",
                                        "fi-ar-opplugin",
                                        new Object[0]),
                                    mainBillno, rowIndex, asstBillno));
                            }
                            // Allocates the row's settle amount across the bill's entries in
                            // loader order (LinkedHashMap), filling whole entries until the amount
                            // reaches zero. Example with entries E1 = 300 and E2 = 500 in this
                            // organization and a settle amount of 600: E1 gives a VO of 300 and
                            // drops to 0, leaving 300 to settle; E2 gives a VO of 300 and drops to
                            // 200; the loop then stops.
                            for (Map.Entry<Long, BigDecimal> entryIdAmt : entryIdAmtMap.entrySet()) {
                                // 应收单结算金额 为 0 时，跳出循环
                                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                    // Stops as soon as the row is fully allocated, so later
                                    // entries keep their balance.
                                    break;
                                }
                                // The entry's organization is read from its template VO, not from
                                // the balance map.
                                long entryId = entryIdAmt.getKey();
                                // 取预收/收款单分录的虚拟单据
                                BillSettleVO tempVO = entryIdVOMap.get(entryId).get(0);
                                // 根据虚拟单据，获取 预收/收款单分录 所属组织Id
                                long entryOrgId = tempVO.getOrgId();
                                // 当前应收单所属组织ID 不等于 预收/收款单分录 所属组织ID
                                if (entryOrgId != orgId) {
                                    // Entries of another settlement organization cannot take this
                                    // bill's amount; this matters for receipt bills, whose entries
                                    // may belong to different organizations.
                                    continue;
                                }
                                // 根据 预收/收款单 分录标识，获取缓存中的 可结算金额
                                BigDecimal entryCanSettleAmt = entryIdAmt.getValue();
                                // 可结算金额 为 0，跳过该分录
                                if (entryCanSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                    // Entries already emptied by earlier rows or bills in this run
                                    // are skipped.
                                    continue;
                                }
                                // 绝对值比较，当前应收单 结算金额 小于等于 分录可结算金额
                                if (settleAmt.abs().compareTo(entryCanSettleAmt.abs()) <= 0) {
                                    // 克隆单据
                                    BillSettleVO newVO = (BillSettleVO) tempVO.clone();
                                    // 记录可结算金额
                                    newVO.setEntryUnSettleAmt(settleAmt);
                                    // The clone takes the whole remaining settle amount; the entry
                                    // keeps the difference.
                                    Map<String, Object> resultExtMap = new HashMap<>(1);
                                    resultExtMap.put("billId", id);
                                    resultExtMap.putAll(tempVO.getExtFields());
                                    newVO.setExtFields(resultExtMap);
                                    // 添加虚拟单据
                                    asstListVO.add(newVO);
                                    rowIndex++;
                                    // 更新 预收/收款单 当前应收单所属组织 可结算金额
                                    orgIdAmtMap.put(orgId, orgIdAmtMap.get(orgId).subtract(settleAmt));
                                    // 将分录可结算金额减去应收单结算金额
                                    entryCanSettleAmt = entryCanSettleAmt.subtract(settleAmt);
                                    // 当前应收单金额 为 0
                                    settleAmt = BigDecimal.ZERO;
                                    // 更新 预收/收款单 分录缓存
                                    entryIdAmt.setValue(entryCanSettleAmt);
                                } else {
                                    // 为了下一笔虚拟单据，生成新虚拟单据
                                    BillSettleVO newVO = (BillSettleVO) tempVO.clone();
                                    // 更新新的单据可结算的金额
                                    newVO.setEntryUnSettleAmt(entryCanSettleAmt);
                                    // The clone takes the entry's whole balance, and the remaining
                                    // settle amount moves on to the next entry.
                                    Map<String, Object> resultExtMap = new HashMap<>(1);
                                    resultExtMap.put("billId", id);
                                    resultExtMap.putAll(tempVO.getExtFields());
                                    newVO.setExtFields(resultExtMap);
                                    asstListVO.add(newVO);
                                    rowIndex++;
                                    // The bill's amount is larger than this entry can take, so
                                    // the whole entry is taken off this organization's remaining
                                    // share of the pre-receipt bill.
                                    orgIdAmtMap.put(orgId, orgIdAmtMap.get(orgId).subtract(entryCanSettleAmt));
                                    // getValue() still returns entryCanSettleAmt here because the
                                    // entry is zeroed only on the next line; swapping the two
                                    // lines would subtract zero and over-allocate.
                                    settleAmt = settleAmt.subtract(entryIdAmt.getValue());
                                    entryIdAmt.setValue(BigDecimal.ZERO);
                                }
                            }
                            // The organization map was changed in place, and this put stores the
                            // same instance back under the bill id.
                            asstOrgAmtMap.put(asstId, orgIdAmtMap);
                        }

                    }
                }
                // 应收单虚拟单据
                if (!ObjectUtils.isEmpty(asstListVO)) {
                    // 实际业务单据
                    Set<Long> mainBillIds = entry.getValue().stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                    // The receivable bills are reloaded through the handler's loader, so the VOs
                    // are built from stored data rather than from the submitted objects.
                    DynamicObject[] mainArr = FinArBillHandleHelper.load(
                            new QFilter[] {new QFilter("id", "in", mainBillIds)});
                    //--------------步骤1：生成VO-------------------
                    // 已锁定金额作为已结算金额
                    for (DynamicObject obj : mainArr) {
                        DynamicObjectCollection detailEntry = obj.getDynamicObjectCollection("entry");
                        for (DynamicObject row : detailEntry) {
                            row.set("e_settledamt", row.get("e_lockedamt"));
                            row.set("e_unsettleamt", row.get("e_unlockamt"));
                        }
                        DynamicObjectCollection planEntry = obj.getDynamicObjectCollection("planentity");
                        for (DynamicObject row : planEntry) {
                            row.set("plansettledamt", row.get("planlockedamt"));
                            row.set("unplansettleamt", row.get("unplanlockamt"));
                        }
                    }

                    // 将实际业务单据生成VO
                    List<BillSettleVO> mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
                    for (BillSettleVO settleVO : mainListVO) {
                        Map<String, Object> extFields = settleVO.getExtFields();
                        // Each main VO gets billId set to its own id, so both sides carry a
                        // billId: the virtual VOs hold the receivable bill they were cut for.
                        extFields.put("billId", settleVO.getId());
                        settleVO.setExtFields(extFields);
                    }
                    //----------------步骤2：结算-----------------------
                    service.settleByVO(mainListVO,asstListVO,scheme,SettleTypeEnum.AUTO.getValue());
                }
            }
        }
    }


    /**
     * 执行结算校验，合并参数
     *
     * @param recIds 收款单集合
     * @param asstUnsettleAmtMap   未结算金额MAP<收款单标识, Map<收款单分录标识, 未结算金额>>
     * @param asstOrgAmtMap   组织未结算金额MAP<单据id, <结算组织, 组织未结算金额>>
     * @return 参与结算的收款单
     */
    private DynamicObject[] recValidateBeforeSettle(Set<Long> recIds, Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap,
        Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap, List<DynamicObject> settleByPreEntryBillList) {
        // No receipt ids means null is returned; doSettleByPreEntry merges this with the
        // pre-receipt result.
        if (ObjectUtils.isEmpty(recIds)) {
            return null;
        }

        // 加锁,加锁需要立即提交,使用事务方式加锁
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(recIds, "cas_recbill", true);
        // Throws when any referenced receipt bill still has an unfinished transaction, before any
        // amount is read.
        TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(recIds.stream().map(String::valueOf).collect(Collectors.toList()));
        // 收款单
        DynamicObject[] assts = RecBillHandlerHelper.loadRec(new QFilter[] {new QFilter("id", "in", recIds)});
        // 参与结算的收款单
        Set<Long> asstIds = new HashSet<>(recIds.size());

        for (DynamicObject asst : assts) {
            long id = asst.getLong("id");
            // Per receipt bill, two maps are built: entry id to unsettled amount, and settlement
            // organization to summed unsettled amount.
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            // Insertion order is kept because the allocation branch of doSettleByPreEntry fills
            // entries in this order.
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);
            for (DynamicObject row : entry) {
                // 收款类型
                DynamicObject receivingType = row.getDynamicObject("e_receivingtype");
                // 结算组织
                long entryOrgId = row.getLong("e_settleorg.id");

                // 可结算过滤：1 收款类型勾选 ispartreceivable；2 收款类型业务类型为101
                if (!ObjectUtils.isEmpty(receivingType) && receivingType.getBoolean("ispartreceivable")
                    && "101".equals(receivingType.getString("biztype"))) {
                    // 1 分录ID
                    long entryId = row.getLong("id");
                    // 1 可结算金额 = 未结算金额
                    BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                    // Zero-balance rows are left out of both maps. A bill with no qualifying rows
                    // is still recorded, with empty maps, and counts as loaded.
                    if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                        continue;
                    }
                    // 1 收集分录ID、分录可结算金额
                    entryIdAmtMap.put(entryId, unSettleAmt);
                    // 2 获取 结算组织 的组织可结算金额
                    BigDecimal orgUnSettleAmt = orgUnSettleAmtMap.get(entryOrgId);
                    // Amounts are summed per settlement organization. For example, rows (org 10,
                    // 300), (org 10, 200) and (org 20, 100) give {10: 500, 20: 100}.
                    if (orgUnSettleAmt == null) {
                        orgUnSettleAmt = BigDecimal.ZERO;
                    }
                    // 2 累加组织可结算金额
                    orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
                    // 2 收集组织，将 组织结算金额 收集到Map中
                    orgUnSettleAmtMap.put(entryOrgId, orgUnSettleAmt);
                }
            }
            // 收集分录可结算金额、组织可结算金额
            asstUnsettleAmtMap.put(id, entryIdAmtMap);
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            // 收集参与结算的单据ID
            asstIds.add(id);

        }

        // 预收分录关联的收款单未能全部加载时报错
        if (ObjectUtils.isEmpty(assts) || recIds.size() != assts.length) {
            for (DynamicObject finBill : settleByPreEntryBillList) {
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    if (!asstIds.contains(preBillId) && "cas_recbill".equals(preBillType)){
                        throw new KDBizException(String.format(ResManager.loadKDString(
                                        "财务应收单%1$s没有可参与结算的预收款单%2$s，请检查。",
                                        "FinArBillSubmitOp_0",
                                        "fi-ar-opplugin",
                                        new Object[0]),
                                finBill.getString("billno"), row.getString("y_billno")));
                    }

                }
            }
        }
        // The loaded receipt bills are returned even when some of their entries did not qualify.
        return assts;
    }

    /**
     * 执行结算校验，合并参数
     *
     * @param receivedIds 预收款单集合
     * @param asstUnsettleAmtMap   未结算金额MAP<预收款单标识, Map<预收款单分录标识, 未结算金额>>
     * @param asstOrgAmtMap   组织未结算金额MAP<单据id, <预收款单组织, 组织未结算金额>>
     * @return 参与结算的预收单
     */
    private DynamicObject[] receivedValidateBeforeSettle(Set<Long> receivedIds,
        Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap, Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap,
        List<DynamicObject> settleByPreEntryBillList) {

        // No pre-receipt ids means null is returned, as in recValidateBeforeSettle.
        if (ObjectUtils.isEmpty(receivedIds)) {
            return null;
        }

        // 加锁
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(receivedIds, "ar_receivedbill", true);
        // 预收款单
        DynamicObject[] assts = RecBillHandlerHelper.loadReced(new QFilter[] {new QFilter("id", "in", receivedIds)});
        // 参与结算的预收款单
        Set<Long> asstIds = new HashSet<>(receivedIds.size());

        for (DynamicObject asst : assts) {
            // 预收单ID
            long id = asst.getLong("id");
            // 收款明细
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            // All non-zero entry amounts go into one total, keyed by the bill's header
            // organization. For example, entries 400 and 600 in a bill of org 10 give {10: 1000}.
            BigDecimal orgUnSettleAmt = BigDecimal.ZERO;
            for (DynamicObject row : entry) {
                // 收款明细分录标识
                long entryId = row.getLong("id");
                BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }

                // Entries keep loader order, which drives the allocation order in
                // doSettleByPreEntry.
                entryIdAmtMap.put(entryId, unSettleAmt);
                orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
            }
            orgUnSettleAmtMap.put(asst.getLong("org.id"), orgUnSettleAmt);
            // 预收单ID：Map<组织，组织可结算金额>
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            // 预收单ID：Map<预收明细分录ID，预收单明细金额>
            asstUnsettleAmtMap.put(id, entryIdAmtMap);
            asstIds.add(id);
        }

        // 预收分录关联的预收款单未能全部加载时报错
        if (ObjectUtils.isEmpty(assts) || receivedIds.size() != assts.length) {
            for (DynamicObject finBill : settleByPreEntryBillList) {
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    if (!asstIds.contains(preBillId) && "ar_receivedbill".equals(preBillType)) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                            "财务应收单%1$s没有可参与结算的预收款单%2$s，请检查。",
                            "FinArBillSubmitOp_0",
                            "fi-ar-opplugin",
                            new Object[0]),
                            finBill.getString("billno"), row.getString("y_billno")));

                    }
                }
            }
        }

        return assts;
    }

    /**
     * 应收计划分录应收金额是0的移除掉。如果计划分录都是0，则保留第一行
     */
    private void removeEmptyPlanEntry(DynamicObject[] bills) {
        // For example, plan rows 0, 50 and 0 keep only the 50 row, while rows 0 and 0 keep the
        // first row. A bill without plan rows is left as it is.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection planEntryCol = bill.getDynamicObjectCollection("planentity");
            if (!ObjectUtils.isEmpty(planEntryCol)) {
                // The first row is captured before removal so that it can be put back when every
                // row is zero.
                DynamicObject planEntry = planEntryCol.get(0);
                planEntryCol.removeIf(row -> row.getBigDecimal("planpricetax").compareTo(BigDecimal.ZERO) == 0);
                if (planEntryCol.size() == 0) {
                    planEntryCol.add(planEntry);
                }
            }
        }
    }

    /**
     * 有上游单据的应收单，校验业务单据的数量、金额是否超额
     */
    private void busQtyAndAmtValidator(DynamicObject[] bills){
        // Only bills with an upstream source type are checked; without any, no validator is
        // created.
        List<Long> billIds = new ArrayList<>(16);
        for (DynamicObject bill : bills){
            String sourceBillType = bill.getString("sourcebilltype");
            if (!StringUtils.isEmpty(sourceBillType)) {
                billIds.add(bill.getLong("id"));
            }
        }
        if (billIds.size() == 0) {
            return;
        }
        AbstractBusBillPaySecurityValidator validator = new FinArExcessBusValidator();
        // The check runs under the submit scenario key, and each result carries one message.
        List<BusValidatorResult> results = validator.validate(billIds, "submit");
        List<String> errMessage = new ArrayList<>(16);
        for (BusValidatorResult result : results) {
            String message = result.getMessage();
            errMessage.add(message);
        }
        if (errMessage.size() > 0) {
            // All messages are joined with line breaks into one exception, which aborts the
            // submit.
            throw new KDBizException(org.apache.commons.lang.StringUtils.join(errMessage, "\n"));
        }
    }

}
