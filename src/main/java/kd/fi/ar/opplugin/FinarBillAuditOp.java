/*
 * Audit plugin for financial receivable bills (ar_finarbill). It adds the audit validators. At the
 * start of the transaction it stamps book dates and rebuilds the plan rows of adjustment bills
 * whose source is another financial receivable bill. At the end of the transaction it runs, in
 * this order, auto settlement, supply-chain write-back, premium bill push, coordination,
 * estimated-receivable write-off and revenue confirmation bill generation. The plan rebuild must
 * run its steps in order: copy dimension ids, regroup plan rows, match them to source plan rows,
 * then renumber dimensions. On rollback it deletes the revenue confirmation bills generated from
 * these bills. Most state is held in method-local maps that are passed between autoSettle,
 * doSettleByPreEntry and the two counterpart validation methods.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.servicehelper.RevCfmBillSerivceHelper;
import kd.fi.ar.mservice.ArAdjustAutoSettleService;
import kd.fi.ar.mservice.ArFinTransferAutoSettleService;
import kd.fi.ar.mservice.ArPremAutoSettleService;
import kd.fi.ar.mservice.ArReceiveAutoSettleService;
import kd.fi.ar.mservice.ArReceiveSettleService;
import kd.fi.ar.mservice.SettleServiceHelper;
import kd.fi.ar.validator.FinArBillPremAuditValidator;
import kd.fi.ar.validator.FinArToBusQtyAndAmtToleranceValidator;
import kd.fi.ar.validator.FinarBillAudValidator;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.factory.FinBillFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.opplugin.ArApSuiteValidator;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.FinBillPreInfoValidator;
import kd.fi.arapcommon.service.IAutoSettleService;
import kd.fi.arapcommon.service.bus.ArWoffService;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.fin.FinCoordinationService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.PremiumConvertServiceHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.service.helper.SettleRecordOpHelper;
import kd.fi.arapcommon.service.helper.TxSettleServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitService;
import kd.fi.arapcommon.service.plan.split.entity.DetailGroupData;
import kd.fi.arapcommon.service.plan.split.entity.PlanRowData;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.writeback.helper.FinArExitPremiumWBServiceHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.PeriodAuditOrUnauditValidator;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 财务应收单  审核 操作插件
 */
public class FinarBillAuditOp extends ArapBaseOp {
	
	/**
	 * Shared logger; each stage of the two transaction hooks writes start and end markers around
	 * its step, so the log shows which step was running when an audit stalled or failed.
	 */
	private static final Log logger = LogFactory.getLog(FinarBillAuditOp.class);

	/**
	 * Keeps the base plugin's validators and adds the period, audit, pre-info, suite, premium and
	 * quantity/amount tolerance checks; FinBillPreInfoValidator is built with true as its only
	 * argument.
	 */
	@Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PeriodAuditOrUnauditValidator());
        e.addValidator(new FinarBillAudValidator());
		e.addValidator(new FinBillPreInfoValidator(true));
        e.addValidator(new ArApSuiteValidator());
        // 校验质保金
        e.addValidator(new FinArBillPremAuditValidator());
        // 数量或金额容差校验
        e.addValidator(new FinArToBusQtyAndAmtToleranceValidator());
    }

    /**
     * Works on the entities being audited before any post-audit step runs. Book dates are set
     * first, then adjustment bills sourced from a financial receivable bill get rebuilt plan rows.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] finBills = e.getDataEntities();
        logger.info("FinarBillAuditOp.beginOperationTransaction start");
        logger.info("FinarBillAuditOp.beginOperationTransaction setBookDate start");
        BookDateHelper.setBookDate(finBills, true);
        logger.info("FinarBillAuditOp.beginOperationTransaction setBookDate end");
        logger.info("FinarBillAuditOp.beginOperationTransaction setSrcIdAndEntryIdForAdjustBill start");
        // Calls no save service itself; the regrouped plan rows and renumbered dimension ids are
        // written onto the entities passed in by the operation.
        setSrcIdAndEntryIdForAdjustBill(finBills);
        logger.info("FinarBillAuditOp.beginOperationTransaction setSrcIdAndEntryIdForAdjustBill end");
        logger.info("FinarBillAuditOp.beginOperationTransaction end");
    }

    /**
     * Runs the follow-up steps strictly one after another. A KDBizException thrown by any step
     * propagates out and the later steps do not run; autoWoff, autoPushPremium and genRevCfmBill
     * rethrow with a localized prefix plus the original message.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinarBillAuditOp.endOperationTransaction start");
        logger.info("FinarBillAuditOp.endOperationTransaction autosettle start");
        this.autoSettle(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction autosettle end");
        logger.info("FinarBillAuditOp.endOperationTransaction writeBackToScm start");
        this.writeBackToScm(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction writeBackToScm end");
        logger.info("FinarBillAuditOp.endOperationTransaction autoPushPrem start");
        this.autoPushPremium(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction autoPushPrem end");
        logger.info("FinarBillAuditOp.endOperationTransaction coordination start");
        // The factory supplies the coordination service (requested with true), and
        // kdtxCoordination receives every audited entity at once.
        FinCoordinationService coordinationService = FinBillFactory.getCoordinationService(true);
        coordinationService.kdtxCoordination(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction coordination end");
        logger.info("FinarBillAuditOp.endOperationTransaction autoWoff start");
        this.autoWoff(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction autoWoff end");
        logger.info("FinarBillAuditOp.endOperationTransaction genRevCfmBill start");
        // Runs last; rollbackOperation deletes the revenue confirmation bills it creates by
        // looking them up through their sourcebillid.
        this.genRevCfmBill(entities);
        logger.info("FinarBillAuditOp.endOperationTransaction genRevCfmBill end");
        logger.info("FinarBillAuditOp.endOperationTransaction end");
    }
    
    /**
     * Undoes genRevCfmBill for the audited bills. Every ar_revcfmbill whose sourcebillid is one of
     * the audited ids is deleted through the nocheckdel operation. The operation result is only
     * logged, not inspected.
     */
    public void rollbackOperation(RollbackOperationArgs e) {
    	logger.info("FinarBillAuditOp rollbackOperation begin");
    	DynamicObject[] dataEntitys = e.getDataEntitys();
    	// Ids are collected as Long so the "in" filter on sourcebillid matches the stored bill
    	// ids.
    	List<Long> finArBillIds = Arrays.stream(dataEntitys).map(bill -> {
    		return bill.getLong("id");
    	}).collect(Collectors.toList());
    	// 删除由本单生成的收入确认单
    	List<Object> revcfmBillIds = QueryServiceHelper.queryPrimaryKeys("ar_revcfmbill", new QFilter[] {new QFilter("sourcebillid", "in", finArBillIds)}, "", -1);
    	// No revenue confirmation bill references these bills, so no delete operation is issued.
    	if (ObjectUtils.isEmpty(revcfmBillIds)) {
    		return;
    	}
    	OperationResult operationResult = OperationServiceHelper.executeOperate("nocheckdel", "ar_revcfmbill", revcfmBillIds.toArray(new Object[0]), OperateOption.create());
    	logger.info("FinarBillAuditOp rollbackOperation operationResult message: " + operationResult.getMessage());
    }

    /**
     * Reverses estimated receivables tied to the audited bills. The flag from
     * BusWoffHelper.woffServiceV2 picks between the ArWoffService path and the BusWoffHelper path.
     * A KDBizException from either path is rethrown with a localized reversal-failed prefix.
     */
    private void autoWoff(DynamicObject[] entities) {
        try {
            Boolean woffServiceV2 = BusWoffHelper.woffServiceV2();
            logger.info("audit.woff.woffServiceV2:" + woffServiceV2);
            // The Boolean from woffServiceV2 is auto-unboxed here.
            if (woffServiceV2) {
                ArWoffService woffService = new ArWoffService();
                // initWoffDetailInfo returns the ids of source business bills to write off; an
                // empty or null set means no bill in this batch needs reversal, so genWoffBill is
                // not called.
                Set<Long> srcBusIds = woffService.initWoffDetailInfo(entities);
                if (ObjectUtils.isEmpty(srcBusIds)) {
                    return;
                }
                // Adds "woff" concurrency control on those ar_busbill ids inside the transaction
                // before genWoffBill runs.
                ConcurrencyCtrlUtil.addCtrlInTX("ar_busbill", "woff", srcBusIds);
                woffService.genWoffBill();
            } else {
                BusWoffHelper.doBusWoffFromFinAr(entities);
            }
        } catch (KDBizException e) {
            throw new KDBizException(
                String.format(ResManager.loadKDString("暂估应收冲回失败 : %s", "FinArBillAuditOp_3", "fi-ar-opplugin"), e.getMessage()));
        }
    }

    /**
     * Pushes a premium bill for each audited bill that has a nonzero premiumamt, is not itself a
     * premium bill, and has no premium bill yet. Example: bill A with premiumamt 100 and no
     * existing premium bill is pushed. Bill B with premiumamt 100, where an ar_finarbill with
     * ispremium true and sourcebillid = B already exists, is skipped, so re-auditing does not push
     * a second one.
     */
    private void autoPushPremium(DynamicObject[] entities) {
        // Ids are passed as strings to the "in" filter on sourcebillid.
        List<String> sourceBillIds = Arrays.stream(entities).map(v -> v.getString("id")).collect(Collectors.toList());
        DynamicObjectCollection premBills = QueryServiceHelper.query("ar_finarbill", "id,sourcebillid",
            new QFilter[] {new QFilter("sourcebillid", "in", sourceBillIds), new QFilter("ispremium", "=", true)});
        Set<Long> hasPremBillIds = new HashSet<>();
        for (DynamicObject premBill : premBills) {
            // sourcebillid is parsed to Long so the contains check below can compare it with
            // getLong("id").
            hasPremBillIds.add(Long.valueOf(premBill.getString("sourcebillid")));
        }

        Map<Long, DynamicObject> canPushPremBillsMap = new HashMap<>();
        for (DynamicObject data : entities) {
            boolean isPremium = data.getBoolean("ispremium");
            BigDecimal premiumAmt = data.getBigDecimal("premiumamt");
            // A negative premium amount also qualifies, since only equality with zero is tested.
            if (premiumAmt.compareTo(BigDecimal.ZERO) != 0 && !isPremium
                && !hasPremBillIds.contains(data.getLong("id"))) {
                // Keyed by bill id, so a bill appearing twice in the batch is pushed once.
                canPushPremBillsMap.put(data.getLong("id"), data);
            }
        }
        if (!ObjectUtils.isEmpty(canPushPremBillsMap)) {
            try {
                // pushAndSave receives the map and the entity name; a KDBizException from it is
                // rethrown with the localized premium-push-failed prefix.
                PremiumConvertServiceHelper.pushAndSave(canPushPremBillsMap, "ar_finarbill");
            } catch (KDBizException e) {
                String message = e.getMessage();
                throw new KDBizException(
                    String.format(ResManager.loadKDString("财务应收单质保金下推失败 : %s", "FinarBillAuditOp_5", "fi-ar-opplugin"), message));
            }
        }
    }

    /**
     * 应收单自动结算
     */
    private void autoSettle(DynamicObject[] entities) {
        // 应收单过滤出需要开启自动结算的单据
        List<DynamicObject> needArRecSettleBills = new ArrayList<>(entities.length);
        // 需要调用暂估应收自动结算功能的单据
        List<DynamicObject> needArAdjustSettleBills = new ArrayList<>(1);
        // Lists are not exclusive. For example, a non-adjustment bill with istransfer set goes to
        // both the receivable list and the transfer list, and a premium bill also enters the
        // receivable list unless it is an adjustment bill.
        List<DynamicObject> needArTransferSettleBills = new ArrayList<>(1);
        // Holds bills with zero recamount that checkAmt4Settled accepts; they skip every settle
        // service below and are only marked settled.
        List<DynamicObject> needUpdateSettleStatusZeroBills = new ArrayList<>(entities.length);
        // Holds bills with ispremium set; they are settled in one batch call by
        // ArPremAutoSettleService.
        List<DynamicObject> needArPremSettleBills = new ArrayList<>(1);

        // <单据组织ID, 应收结算方案>
        Map<Long, Integer> orgMap = new HashMap<>(4);
        // Classifies each audited bill once. Modify bills (ar_finarmodifybill) are skipped
        // entirely. orgMap caches each org's settle parameter across calls to checkAmt4Settled, so
        // each org is looked up at most once per batch.
        for (DynamicObject entity : entities) {
            // 应收修改单不进行自动结算
            if ("ar_finarmodifybill".equals(entity.getDataEntityType().getName())) {
                continue;
            }
            // A bill type equal to ARFIN_BORROW marks an adjustment bill; such bills never enter
            // the receivable settle list and go to the adjust list instead.
            boolean isAdjust = BillTypeConsts.ARFIN_BORROW.equals(entity.getLong("billtype.id"));
            // 金额为0的单据直接置为已结算
            if (this.checkAmt4Settled(entity, orgMap)) {
                needUpdateSettleStatusZeroBills.add(entity);
            } else {
                if (!isAdjust) {
                    needArRecSettleBills.add(entity);
                }
                if (entity.getBoolean("istransfer")) {
                    needArTransferSettleBills.add(entity);
                }
                // 暂估应收结算
                if (isAdjust) {
                    needArAdjustSettleBills.add(entity);
                }
                // 质保金单自动结算
                if (entity.getBoolean("ispremium")) {
                    needArPremSettleBills.add(entity);
                }
            }
        }

        // 处理结算状态
        if (!needUpdateSettleStatusZeroBills.isEmpty()) {
            // Reloads the zero-amount bills with only the settle status and plan-row amount
            // fields, then saves those loaded copies rather than the entities in hand.
            List<Long> zeroArBillIds = needUpdateSettleStatusZeroBills.stream()
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());
            DynamicObject[] needSaveZeroBills = BusinessDataServiceHelper
                .load("ar_finarbill",
                    "settlestatus,planpricetax,planpricetaxloc,unplanlockamt,planlockedamt,unplansettleamt,unplansettlelocamt,plansettledamt,plansettledlocamt",
                    new QFilter[] {new QFilter("id", "in", zeroArBillIds)});
            for (DynamicObject zeroBill : needSaveZeroBills) {
                // The header becomes settled. Each plan row copies its plan amount into the locked
                // and settled fields and zeroes the unlocked and unsettled fields, so the row
                // amounts agree with the settled status.
                zeroBill.set("settlestatus", ARSettleStatusEnum.SETTLED.getValue());
                DynamicObjectCollection planEntries = zeroBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal planPricetax = planEntry.getBigDecimal("planpricetax");
                    BigDecimal planPricetaxLoc = planEntry.getBigDecimal("planpricetaxloc");
                    planEntry.set("unplanlockamt", BigDecimal.ZERO);
                    planEntry.set("planlockedamt", planPricetax);
                    planEntry.set("unplansettleamt", BigDecimal.ZERO);
                    planEntry.set("plansettledamt", planPricetax);
                    planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
                    planEntry.set("plansettledlocamt", planPricetaxLoc);
                }
            }
            SaveServiceHelper.save(needSaveZeroBills);
        }

        // Only adjustment bills whose sourcebilltype is ar_finarbill are settled here. The settle
        // runs only if the source's recamount covers its summed detail e_lockedamt plus the
        // adjustment's absolute recamount. Example: source 1000 with 700 locked. An adjustment of
        // -200 gives 1000 >= 900 and is settled; an adjustment of -400 gives 1000 < 1100 and is
        // skipped without error.
        if (needArAdjustSettleBills.size() > 0) {
            ArAdjustAutoSettleService settleService = new ArAdjustAutoSettleService();
            for (DynamicObject adjustBill : needArAdjustSettleBills) {
                String sourceBilltype = adjustBill.getString("sourcebilltype");
                if (StringUtils.isNotEmpty(sourceBilltype) && sourceBilltype.equals("ar_finarbill")) {
                    long sourcebillid = adjustBill.getLong("sourcebillid");
                    // 给源头单据加锁
                    Set<Long> needAddCtrlIds = new HashSet<>(1);
                    needAddCtrlIds.add(sourcebillid);
                    // The source bill is put under settle mutex control before its locked amount
                    // is read, so the check below and the settle that follows work on the same
                    // figures.
                    CommonSettleServiceHelper.settleAddMutexCtrlInTX(needAddCtrlIds, "ar_finarbill", false);
                    // 可占用金额判断
                    DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle(sourcebillid, "ar_finarbill",
                        "recamount, e_lockedamt");
                    BigDecimal sourceBillAmount = sourceBill.getBigDecimal("recamount");
                    DynamicObjectCollection detailEntries = sourceBill.getDynamicObjectCollection("entry");
                    BigDecimal lockedamt = BigDecimal.ZERO;
                    for (DynamicObject detailEntry : detailEntries) {
                        lockedamt = lockedamt.add(detailEntry.getBigDecimal("e_lockedamt"));
                    }
                    BigDecimal adjustAmount = adjustBill.getBigDecimal("recamount").abs();
                    if (sourceBillAmount.compareTo(lockedamt.add(adjustAmount)) >= 0) {
                        settleService.autoSettle(adjustBill, false);
                    }
                }
            }
        }

        // Transfer bills are settled one at a time through ArFinTransferAutoSettleService, each
        // with false as the second argument.
        if (needArTransferSettleBills.size() > 0) {
            ArFinTransferAutoSettleService settleService = new ArFinTransferAutoSettleService();
            for (DynamicObject transferBill : needArTransferSettleBills) {
                settleService.autoSettle(transferBill, false);
            }
        }

        // 质保金单自动结算
        if (needArPremSettleBills.size() > 0) {
            // All premium bills go to batchAutoSettle in a single call.
            ArPremAutoSettleService premAutoSettleService = new ArPremAutoSettleService();
            premAutoSettleService.batchAutoSettle(needArPremSettleBills.toArray(new DynamicObject[0]), false);
        }

        // For receivable bills whose stored status is no longer "unsettle", receipt settle records
        // under the RECSETTLE relation that are still in billstatus B are audited. The status is
        // read fresh from the database, not from the entities passed in.
        if (needArRecSettleBills.size() > 0) {
            // 已结算的单据：审核其提交状态的收款结算记录
            Set<Long> submitSettleFinIds =
                needArRecSettleBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());

            DynamicObject[] submitSettleFinBills = BusinessDataServiceHelper.load("ar_finarbill",
                "settlestatus",
                new QFilter[] {new QFilter("id", "in", submitSettleFinIds)});

            List<DynamicObject> settledBills =
                Arrays.stream(submitSettleFinBills).filter(bill -> !"unsettle".equals(bill.getString("settlestatus")))
                    .collect(Collectors.toList());

            if (settledBills.size() > 0) {
                List<Long> entityIds = settledBills.stream().map(bill -> bill.getLong("id"))
                    .collect(Collectors.toList());

                QFilter filter = new QFilter("settlerelation", "=", SettleRelationEnum.RECSETTLE.getValue());
                filter.and("mainbillid", "in", entityIds);
                filter.and("billstatus", "=", "B");

                // Primary keys are queried first, then full records are loaded with the
                // ar_settlerecord type, so the audit helper receives complete objects.
                List<Object> submitSettleRecordIds =
                    QueryServiceHelper.queryPrimaryKeys("ar_settlerecord", filter.toArray(), "", -1);
                DynamicObject[] submitSettleRecords =
                    BusinessDataServiceHelper.load(submitSettleRecordIds.toArray(new Object[0]),
                        EntityMetadataCache.getDataEntityType("ar_settlerecord"));
                if (submitSettleRecords.length > 0) {
                    SettleRecordOpHelper.sumbitStatusSettleRecordAudit(Arrays.asList(submitSettleRecords),
                        "ar_settlerecord");
                }
            }

        }

        // From here on, only bills whose in-memory settlestatus is "unsettle" continue to
        // receipt-based settlement. This filter reads the entities passed in, not the copies
        // reloaded above. If no receivable bill was collected, the method ends here.
        if (needArRecSettleBills.size() > 0) {
            needArRecSettleBills =
                needArRecSettleBills.stream().filter(bill -> "unsettle".equals(bill.getString("settlestatus")))
                    .collect(Collectors.toList());
        } else {
            return;
        }

        if (needArRecSettleBills.size() > 0) {
            // 过滤出实际需要结算的单据
            List<DynamicObject> needSettleBillList = new ArrayList<>(1);
            // 启用预收款结算单核销的单据
            List<DynamicObject> settleByPreEntryBillList = new ArrayList<>(needArRecSettleBills.size());
            // 按核心单据结算的单据
            List<DynamicObject> settleByCoreBillBillList = new ArrayList<>(needArRecSettleBills.size());

            // 按组织获取参数
            List<Long> orgIds = needArRecSettleBills.stream().map(bill -> bill.getLong("org.id")).distinct()
                .collect(Collectors.toList());
            // 参数:是否启用预收款结算单结算,结算类型
            Map<Long, Map<String, Object>> appParametersMap =
                SystemParameterHelper.batchGetAppParameters(Boolean.TRUE, orgIds, new String[] {"ar_013", "ar_003"});
            // A bill goes to the pre-entry list when it has any preentry rows. It goes to the
            // core-bill list when a detail row has a core bill number, the bill is not a period
            // bill, and its org has ar_013 on. It may be in both lists. needSettleBillList holds
            // each bill that is in at least one list, once.
            for (DynamicObject arRecSettleBill : needArRecSettleBills) {
                long orgId = arRecSettleBill.getLong("org.id");
                Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                boolean isPeriod = arRecSettleBill.getBoolean("isperiod");
                // 单据头是不是需要结算
                boolean isNeedSettle = false;
                // 找出通过收款单直接核销的单据（按收款单核销）
                DynamicObjectCollection preEntries = arRecSettleBill.getDynamicObjectCollection("preentry");
                if (!ObjectUtils.isEmpty(preEntries)) {
                    settleByPreEntryBillList.add(arRecSettleBill);
                    isNeedSettle = true;
                }
                // 找出按照核心单据分组-子流程设置-预收款结算单核销-结算规则自动结算
                DynamicObjectCollection detailEntries = arRecSettleBill.getDynamicObjectCollection("entry");
                for (DynamicObject detailEntry : detailEntries) {
                    String corebillno = detailEntry.getString("e_corebillno");
                    if (StringUtils.isNotEmpty(corebillno) && !isPeriod && orgParametersMap != null
                        && (Boolean)orgParametersMap.get("ar_013")) {
                        settleByCoreBillBillList.add(arRecSettleBill);
                        isNeedSettle = true;
                        // One qualifying detail row is enough; breaking also keeps the bill from
                        // being added to the core-bill list more than once.
                        break;
                    }
                }
                if (isNeedSettle) {
                    needSettleBillList.add(arRecSettleBill);
                }
            }

            // 结算前预占用质保金
            if (!needSettleBillList.isEmpty()) {
                // The premium amount of each bill being settled is occupied before both settle
                // runs and released in the mirror block after them. Bills with zero premiumamt are
                // left out of both blocks.
                List<Long> existHasPremiumBillIds = new ArrayList<>(8);
                for (DynamicObject finArBill : needSettleBillList) {
                    BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                    if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                        existHasPremiumBillIds.add(finArBill.getLong("id"));
                    }
                }
                // 有质保金的单据
                if (existHasPremiumBillIds.size() > 0) {
                    // Reloads the bills with the lock write-back selector fields, occupies
                    // premiumamt on each, and saves them before any settlement starts.
                    DynamicObject[] existHasPremiumBills =
                        BusinessDataServiceHelper.load("ar_finarbill",
                            String.join(",", FinArBillHandleHelper.getLockWBSelector()),
                            new QFilter[] {new QFilter("id", "in", existHasPremiumBillIds)});

                    for (DynamicObject finArBill : existHasPremiumBills) {
                        BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                        FinArExitPremiumWBServiceHelper.occupy(finArBill, disposeAmount);
                    }
                    SaveServiceHelper.save(existHasPremiumBills);
                }
            }

            // Pre-entry settlement runs before core-bill settlement, so any counterpart amounts it
            // consumes are already taken when the core-bill runs collect their counterpart bills.
            if (!ObjectUtils.isEmpty(settleByPreEntryBillList)) {
                // 按照收款单核销
                this.doSettleByPreEntry(settleByPreEntryBillList);
            }

            // 按照核心单据分组-子流程设置-预收款结算单核销-结算规则自动结算
            if (!settleByCoreBillBillList.isEmpty()) {
                // 按各组织的结算类型分组
                Map<String, List<DynamicObject>> needCoreSettleByModelMap = new HashMap<>(8);
                // Groups the core-bill list by each org's ar_003 settle type; bills whose org has
                // no parameters are skipped. getOrDefault followed by put stores a new list the
                // first time a type is met.
                for (DynamicObject finArBill : settleByCoreBillBillList) {
                    long orgId = finArBill.getLong("org.id");
                    Map<String, Object> orgParametersMap = appParametersMap.get(orgId);
                    if (ObjectUtils.isEmpty(orgParametersMap)) {
                        continue;
                    }
                    String settleModel = (String)orgParametersMap.get("ar_003");
                    List<DynamicObject> modelFinArBills =
                        needCoreSettleByModelMap.getOrDefault(settleModel, new ArrayList<>(64));
                    modelFinArBills.add(finArBill);
                    needCoreSettleByModelMap.put(settleModel, modelFinArBills);
                }
                // 同一结算类型一起进行有效收款单据获取
                Map<String, Set<Long>> recedBillIdsMap = SettleServiceHelper.getRecedBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);
                // Like recedBillIdsMap, this map is read by settle type below; one holds
                // ar_receivedbill ids and the other cas_recbill ids, gathered for the core bills
                // of each type.
                Map<String, Set<Long>> recBillIdsMap = SettleServiceHelper.getRecBillIdsByCoreBill(settleByCoreBillBillList, appParametersMap);
                // 遍历每个结算类型
                for (Map.Entry<String, List<DynamicObject>> entrySet : needCoreSettleByModelMap.entrySet()) {
                    // A new service instance is used per settle type. Within a type, advance
                    // received bills are settled first and receipt bills second. Each run first
                    // adds mutex control on the counterpart ids, and receipt bills are also
                    // checked for unfinished transactions. Both runs use a scheme restricted to
                    // matching by core bill.
                    IAutoSettleService service = new ArReceiveAutoSettleService();
                    String settleModel = entrySet.getKey();
                    List<DynamicObject> finArBills = entrySet.getValue();
                    Set<Long> arBillIds = finArBills.stream().map(arBill -> arBill.getLong("id")).collect(Collectors.toSet());
                    Set<Long> recedBillIds = recedBillIdsMap.get(settleModel);
                    Set<Long> recBillIds = recBillIdsMap.get(settleModel);
                    if (!ObjectUtils.isEmpty(recedBillIds)) {
                        CommonSettleServiceHelper.settleAddMutexCtrlInTX(recedBillIds, "ar_receivedbill", true);
                        SettleSchemeVO scheme = new SettleSchemeVO();
                        scheme.setOnlyByCoreBill(true);
                        service.batchAutoSettle(arBillIds, "ar_receivedbill", recedBillIds, scheme);
                    }
                    if (!ObjectUtils.isEmpty(recBillIds)) {
                        CommonSettleServiceHelper.settleAddMutexCtrlInTX(recBillIds, "cas_recbill", true);
                        TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(recBillIds.stream().map(String::valueOf).collect(Collectors.toList()));
                        SettleSchemeVO scheme = new SettleSchemeVO();
                        scheme.setOnlyByCoreBill(true);
                        service.batchAutoSettle(arBillIds, "cas_recbill", recBillIds, scheme);
                    }
                }
            }

            // 结算后释放预占用的质保金
            if (!needSettleBillList.isEmpty()) {
                // Mirrors the occupy block: the same nonzero-premium bills are reloaded after
                // settlement, the premium is released, and they are saved again.
                List<Long> existHasPremiumBillIds = new ArrayList<>(8);
                for (DynamicObject finArBill : needSettleBillList) {
                    BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                    if (disposeAmount.compareTo(BigDecimal.ZERO) != 0) {
                        existHasPremiumBillIds.add(finArBill.getLong("id"));
                    }
                }
                // 有需要解锁质保金的单据
                if (existHasPremiumBillIds.size() > 0) {
                    DynamicObject[] existHasPremiumBills =
                        BusinessDataServiceHelper.load("ar_finarbill",
                            String.join(",", FinArBillHandleHelper.getLockWBSelector()),
                            new QFilter[] {new QFilter("id", "in", existHasPremiumBillIds)});

                    for (DynamicObject finArBill : existHasPremiumBills) {
                        BigDecimal disposeAmount = finArBill.getBigDecimal("premiumamt");
                        FinArExitPremiumWBServiceHelper.release(finArBill, disposeAmount);
                    }
                    SaveServiceHelper.save(existHasPremiumBills);
                }
            }
        }

    }

    // 调用单据收入确认单生成操作
    private void genRevCfmBill(DynamicObject[] entities) {
        // Generates revenue confirmation bills for all audited bills; a KDBizException is rethrown
        // with a localized push-failed prefix.
        try {
            RevCfmBillSerivceHelper.getInstance().genRevCfmBill(entities);
        } catch (KDBizException ex) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("财务应收单自动下推收入确认单失败，失败原因 : %s", "FinArBillAuditOp_2",
                    "fi-ar-opplugin"),
                ex.getMessage()));
        }

    }

    /**
     * 回写到供应链
     */
    private void writeBackToScm(DynamicObject[] entities) {
        // processArToSm fills paramList from the audited bills (called with true). Entries whose
        // wbtype is salorder update sales orders and then sales contracts; entries whose wbtype is
        // salcontract update only contracts. Entries with any other wbtype are not used here.
        List<Map<String, Object>> paramList = new ArrayList<>(1);
        ArApProcessParamsHelper.processArToSm(paramList, entities, true);

        List<Map<String, Object>> salOrderParamList = paramList.stream()
            .filter(map -> "salorder".equals(map.get("wbtype")))
            .collect(Collectors.toList());
        if (salOrderParamList.size() > 0) {
            Settle4ScmcHelper.disposeArToSalOrder(salOrderParamList, true);
            Settle4ScmcHelper.disposeSaleCont(salOrderParamList, true);
        }

        List<Map<String, Object>> salContractParamList = paramList.stream().filter(
            map -> "salcontract".equals(map.get("wbtype")))
            .collect(Collectors.toList());
        if (salContractParamList.size() > 0) {
            Settle4ScmcHelper.disposeSaleCont(salContractParamList, true);
        }
    }

    /**
     * 为来源于财务应收单的暂估调整单重建计划行，设置源单id及源单计划行id，使其与源单计划行正确匹配
     */
    private void setSrcIdAndEntryIdForAdjustBill(DynamicObject[] dataEntities) {
        // 找到所有来源于财务应收单的暂估调整单
        List<DynamicObject> adjustBills = new ArrayList<>(dataEntities.length);
        // Only adjustment bills (type ARFIN_BORROW) whose sourcebilltype is ar_finarbill are
        // reworked; other bills keep their plan rows.
        for (DynamicObject dataEntity : dataEntities) {
            boolean isAdjust = BillTypeConsts.ARFIN_BORROW.equals(dataEntity.getLong("billtype.id"));
            String sourceBillType = dataEntity.getString("sourcebilltype");
            if (isAdjust && "ar_finarbill".equals(sourceBillType)) {
                adjustBills.add(dataEntity);
            }
        }
        if (adjustBills.size() == 0) {
            return;
        }
        // 校验是否新版本
        Set<Long> orgIds = new HashSet<>(1);
        // Source ids come from every detail row's e_srcid, so the load below covers all sources
        // the adjustment rows point at.
        Set<Long> srcIds = new HashSet<>(1);
        for (DynamicObject adjustBill : adjustBills) {
            orgIds.add(adjustBill.getLong("org.id"));
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailEntry : detailEntries) {
                srcIds.add(detailEntry.getLong("e_srcid"));
            }
        }
        // Loads the source bills with their detail and plan split dimensions, locked amounts and
        // settle version. These copies are read for matching and have their unplanlockamt reduced
        // in memory further down.
        DynamicObject[] srcFinBills = BusinessDataServiceHelper.load("ar_finarbill",
            "id,org,recamount,unplanlockamt,planlockedamt,settleversion,e_splitdimensionid,p_splitdimensionid",
            new QFilter[] {new QFilter("id", "in", srcIds)});
        Map<Long, DynamicObject> srcFinBillMap = new HashMap<>(srcFinBills.length);
        for (DynamicObject srcFinBill : srcFinBills) {
            srcFinBillMap.put(srcFinBill.getLong("id"), srcFinBill);
        }
        // No source bill could be loaded, so nothing can be matched.
        if (srcFinBills.length == 0) {
            return;
        }
        // Settle parameters are fetched for all adjustment-bill orgs in one call.
        Map<Long, Integer> settleParamMap = ArApHelper.batchGetArSettleParam(orgIds);
        Iterator<DynamicObject> iterator = adjustBills.iterator();
        while (iterator.hasNext()) {
            DynamicObject adjustBill = iterator.next();
            long orgId = adjustBill.getLong("org.id");
            // 源头信息
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            // The first detail row's e_srcid stands for the whole bill's source.
            long sourceBillId = detailEntries.get(0).getLong("e_srcid");
            // 仅保留：组织结算参数为2 且 源头单据为新版本
            if (settleParamMap.get(orgId) == 2 && !SettleVersionServiceHelper.isOldVersion(srcFinBillMap.get(sourceBillId))) {
                continue;
            }
            iterator.remove();
        }
        if (adjustBills.size() == 0) {
            return;
        }
        // 有效的调整单据：金额不大于0，且调整金额绝对值 + 该源头单据锁定金额 <= 该源头单据金额
        Iterator<DynamicObject> amountIterator = adjustBills.iterator();
        // Drops a bill when its source was not loaded or its recamount is positive, and then when
        // its absolute amount plus the source's summed planlockedamt exceeds the source recamount.
        // Example: source 1000 with 300 locked. An adjustment of -800 gives 1100 > 1000 and is
        // dropped; an adjustment of -600 gives 900 and is kept.
        while (amountIterator.hasNext()) {
            DynamicObject adjustBill = amountIterator.next();
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            long srcBillId = detailEntries.get(0).getLong("e_srcid");
            DynamicObject sourceBill = srcFinBillMap.get(srcBillId);
            BigDecimal adjustPriceTaxTotal = adjustBill.getBigDecimal("recamount");
            if (sourceBill == null || adjustPriceTaxTotal.compareTo(BigDecimal.ZERO) > 0) {
                amountIterator.remove();
                continue;
            }
            BigDecimal sourcePriceTaxTotal = sourceBill.getBigDecimal("recamount");
            DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");
            BigDecimal planLockedAmt = BigDecimal.ZERO;
            for (DynamicObject planEntry : sourcePlanEntries) {
                planLockedAmt = planLockedAmt.add(planEntry.getBigDecimal("planlockedamt"));
            }
            if (adjustPriceTaxTotal.abs().add(planLockedAmt).compareTo(sourcePriceTaxTotal) > 0) {
                amountIterator.remove();
            }
        }
        if (adjustBills.size() == 0) {
            return;
        }
        // 给各个调整单的详细行设置对应源头单详细行的“拆分维度逻辑编号”
        Map<Long, Integer> srcEntryIdToDimensionId = new HashMap<>(8);
        // Maps each source detail row id to its e_splitdimensionid across all loaded source bills.
        for (DynamicObject srcFinBill : srcFinBills) {
            DynamicObjectCollection detailEntries = srcFinBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailEntry : detailEntries) {
                srcEntryIdToDimensionId.put(detailEntry.getLong("id"), detailEntry.getInt("e_splitdimensionid"));
            }
        }
        // Each adjustment detail row takes the dimension of the source row named by its
        // e_srcentryid. A row whose source row was not loaded gets null.
        for (DynamicObject adjustBill : adjustBills) {
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailEntry : detailEntries) {
                long srcEntryId = detailEntry.getLong("e_srcentryid");
                detailEntry.set("e_splitdimensionid", srcEntryIdToDimensionId.get(srcEntryId));
            }
        }

        // 根据计划行的来源单据 + 来源单据对应的拆分维度编号 合并计划行
        splitPlanEntryBySrcIdAndDimensionId(adjustBills);
        // 给调整单计划行设置 源头id + 源头计划行id
        setAdjustBillPlanEntrySrcIdAndEntryId(adjustBills, srcFinBillMap);

        // 对调整单的拆分维度逻辑编号重新赋序号（从0开始，相同的维度序号相同）
        reSetSplitDimensionId(adjustBills);

    }

    /**
     * Replaces each adjustment bill's plan rows with one row per group that PlanSplitService forms
     * over detail rows keyed by e_srcid and e_splitdimensionid. Through dimensionMappings, those
     * two values become p_sourcebillid and p_splitdimensionid on the new row.
     */
    private void splitPlanEntryBySrcIdAndDimensionId(List<DynamicObject> adjustBills) {
        Map<String, String> dimensionMappings = new HashMap<>(2);
        List<String> dimensions = new ArrayList<>(2);
        dimensionMappings.put("e_srcid", "p_sourcebillid");
        dimensionMappings.put("e_splitdimensionid", "p_splitdimensionid");
        dimensions.add("e_srcid");
        dimensions.add("e_splitdimensionid");

        for (DynamicObject adjustBill : adjustBills) {
            PlanSplitService splitService = new PlanSplitService(adjustBill, dimensions);
            // 对计划行按照来源单据 + 来源单据对应的拆分维度编号进行分组，每一组就是新的计划行
            List<PlanRowData> planRowDatas = splitService.execute();
            // 将原有的计划行清空
            DynamicObjectCollection planEntries = adjustBill.getDynamicObjectCollection("planentity");
            // The old rows are cleared before rebuilding; the row type for new entries is still
            // taken from this collection.
            planEntries.clear();
            DynamicObject settlementType = adjustBill.getDynamicObject("settlementtype");
            // 每组生成一条计划行
            for (int i = 0; i < planRowDatas.size(); i++) {
                PlanRowData planRowData = planRowDatas.get(i);
                DetailGroupData groupData = planRowData.getGroupData();
                Map<String, Object> dimensionMap = groupData.getDimensionMap();
                DynamicObject planEntry = new DynamicObject(planEntries.getDynamicObjectType());
                // Rows are numbered from 1 in the order PlanSplitService returns the groups.
                planEntry.set("seq", i + 1);
                for (Map.Entry<String, String> dimensionMapping : dimensionMappings.entrySet()) {
                    String detailKey = dimensionMapping.getKey();
                    String planKey = dimensionMapping.getValue();
                    Object dimensionValue = dimensionMap.get(detailKey);
                    planEntry.set(planKey, dimensionValue);
                }
                // The group's tax-inclusive total fills the plan, unlocked and unsettled amounts;
                // the local total fills the local plan and unsettled fields. Due date and rate
                // come from the computed plan row.
                BigDecimal priceTaxTotal = groupData.getPriceTaxTotal();
                planEntry.set("planpricetax", priceTaxTotal);
                planEntry.set("unplanlockamt", priceTaxTotal);
                planEntry.set("unplansettleamt", priceTaxTotal);
                BigDecimal priceTaxTotalLocal = groupData.getPriceTaxTotalLocal();
                planEntry.set("planpricetaxloc", priceTaxTotalLocal);
                planEntry.set("unplansettlelocamt", priceTaxTotalLocal);
                planEntry.set("planduedate", planRowData.getDueDate());
                planEntry.set("plansettletype", settlementType);
                planEntry.set("p_recrate", planRowData.getRate());
                planEntries.add(planEntry);
            }
        }
    }

    /**
     * Splits each grouped plan row across the source bill's plan rows that share its
     * p_splitdimensionid, consuming their unplanlockamt in order, so each resulting row points at
     * one source plan row through p_sourcebillentryid. Rows with zero plan amount are dropped, and
     * the bill's plan rows are replaced by the split rows.
     */
    private void setAdjustBillPlanEntrySrcIdAndEntryId(List<DynamicObject> adjustBills,
        Map<Long, DynamicObject> srcFinBillMap) {
        for (DynamicObject adjustBill : adjustBills) {
            int basePrecision = adjustBill.getInt("basecurrency.amtprecision");
            String quotation = adjustBill.getString("quotation");
            BigDecimal exchange = adjustBill.getBigDecimal("exchangerate");
            DynamicObjectCollection adjustPlanEntries = adjustBill.getDynamicObjectCollection("planentity");
            List<DynamicObject> newPlanEntries = new ArrayList<>(1);
            int seqCount = 0;
            CloneUtils clone = new CloneUtils(true, true);
            for (DynamicObject adjustPlanEntry : adjustPlanEntries) {
                BigDecimal planEntryPriceTaxTotal = adjustPlanEntry.getBigDecimal("planpricetax");
                if (planEntryPriceTaxTotal.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                BigDecimal planEntryPriceTaxLocalTotal = adjustPlanEntry.getBigDecimal("planpricetaxloc");
                BigDecimal planRecRate = adjustPlanEntry.getBigDecimal("p_recrate");
                BigDecimal remainAmt = planEntryPriceTaxTotal;
                // Local amount already assigned to earlier split rows. The final split row takes
                // the plan's local total minus this, so rounding in getLocalAmt never leaves a
                // gap.
                BigDecimal remainLocalAmt = BigDecimal.ZERO;
                BigDecimal remainRate = BigDecimal.ZERO;

                long srcBillId = adjustPlanEntry.getLong("p_sourcebillid");
                DynamicObject sourceBill = srcFinBillMap.get(srcBillId);
                DynamicObjectCollection sourcePlanEntries = sourceBill.getDynamicObjectCollection("planentity");
                // The sign of the plan amount; every split row carries this sign whatever the sign
                // of the source row's unlocked amount.
                BigDecimal amtDirection = new BigDecimal(planEntryPriceTaxTotal.signum());
                for (DynamicObject sourcePlanEntry : sourcePlanEntries) {
                    // 两个计划行的拆分维度都不一样，肯定不能匹配
                    int srcPlanSplitDimensionId = sourcePlanEntry.getInt("p_splitdimensionid");
                    int transferPlanSplitDimensionId = adjustPlanEntry.getInt("p_splitdimensionid");
                    if (srcPlanSplitDimensionId != transferPlanSplitDimensionId) {
                        continue;
                    }
                    // 源头单的计划行未锁定金额
                    BigDecimal planUnLockAmt = sourcePlanEntry.getBigDecimal("unplanlockamt");
                    // The source row's own sign, used to reduce its unlocked amount toward zero.
                    BigDecimal sourceUnLockAmtDirection = new BigDecimal(planUnLockAmt.signum());
                    if (planUnLockAmt.compareTo(BigDecimal.ZERO) != 0) {
                        // A deep clone keeps the adjustment plan row's other fields on each split
                        // row.
                        DynamicObject planEntry = (DynamicObject)clone.clone(adjustPlanEntry);
                        // Takes the smaller of what is left and what the source row has unlocked.
                        // Example: a plan row of -500 against source rows with 300 and 400
                        // unlocked gives -300, then -200.
                        BigDecimal curEntryAmt = amtDirection.multiply(remainAmt.abs().compareTo(planUnLockAmt.abs()) > 0 ? planUnLockAmt.abs() : remainAmt.abs());
                        BigDecimal curEntryLocalAmt = getLocalAmt(curEntryAmt, quotation, exchange, basePrecision);
                        seqCount = seqCount + 1;
                        planEntry.set("seq", seqCount);
                        planEntry.set("planpricetax", curEntryAmt);
                        planEntry.set("planpricetaxloc", curEntryLocalAmt);
                        planEntry.set("unplansettleamt", curEntryAmt);
                        planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                        planEntry.set("unplanlockamt", curEntryAmt);
                        planEntry.set("planduedate", adjustPlanEntry.get("planduedate"));
                        planEntry.set("plansettletype", adjustBill.get("settlementtype"));
                        // 根据金额计算本次匹配到的计划行收款比例
                        BigDecimal recRate =
                            curEntryAmt.divide(planEntryPriceTaxTotal, 2, RoundingMode.DOWN).multiply(planRecRate).setScale(2, RoundingMode.DOWN);
                        // Rate of this split row: the amount ratio is truncated to two places and
                        // multiplied by the plan rate, then truncated again. Example: -300 / -500
                        // = 0.60, times 100 gives 60.00. The last row takes the remaining rate
                        // instead, here 100 - 60 = 40.
                        planEntry.set("p_recrate", recRate);
                        planEntry.set("p_sourcebillid", srcBillId);
                        planEntry.set("p_sourcebillentryid", sourcePlanEntry.getLong("id"));
                        if (curEntryAmt.signum() != 0) {
                            newPlanEntries.add(planEntry);
                        }
                        remainAmt = remainAmt.subtract(curEntryAmt);
                        // Reduces the shared source row in srcFinBillMap. A later plan row or
                        // adjustment bill with the same source then sees only what remains. In the
                        // example, the rows go 300 to 0 and 400 to 200. Nothing here saves the
                        // source bill.
                        sourcePlanEntry.set("unplanlockamt", planUnLockAmt.subtract(curEntryAmt.abs().multiply(sourceUnLockAmtDirection)));
                        // The plan amount is fully placed. This row's local amount becomes the
                        // local total minus what earlier rows took, and matching stops.
                        if (remainAmt.compareTo(BigDecimal.ZERO) == 0) {
                            curEntryLocalAmt = planEntryPriceTaxLocalTotal.subtract(remainLocalAmt);
                            planEntry.set("planpricetaxloc", curEntryLocalAmt);
                            planEntry.set("unplansettlelocamt", curEntryLocalAmt);
                            // 最后一行收款比例取剩余比例
                            planEntry.set("p_recrate", planRecRate.subtract(remainRate));
                            break;
                        }
                        remainLocalAmt = remainLocalAmt.add(curEntryLocalAmt);
                        remainRate = remainRate.add(recRate);
                    }
                }
            }
            // Plan rows are replaced even when no split row was produced, which leaves the bill
            // with no plan rows.
            adjustPlanEntries.clear();
            adjustPlanEntries.addAll(newPlanEntries);
        }
    }

    /**
     * Renumbers p_splitdimensionid from 0 in plan-row order, giving one number to all rows sharing
     * source bill id and old dimension, then maps detail rows through the same key. Example: plan
     * rows (S1,3), (S1,3), (S2,3) become 0, 0, 1. A detail row with e_srcid S1 and dimension 3
     * gets 0. A detail row whose key no plan row has gets null.
     */
    private void reSetSplitDimensionId(List<DynamicObject> adjustBills) {
        for (DynamicObject adjustBill : adjustBills) {
            DynamicObjectCollection detailEntries = adjustBill.getDynamicObjectCollection("entry");
            DynamicObjectCollection planEntries = adjustBill.getDynamicObjectCollection("planentity");
            int splitDimensionIdIndex = 0;
            Map<String, Integer> planSrcIdToSplitDimensionId = new HashMap<>(8);
            for (DynamicObject planEntry : planEntries) {
                long srcBillId = planEntry.getLong("p_sourcebillid");
                int planSplitDimensionId = planEntry.getInt("p_splitdimensionid");
                String key = srcBillId + "_" + planSplitDimensionId;
                Integer newSplitDimensionId = planSrcIdToSplitDimensionId.get(key);
                if (newSplitDimensionId == null) {
                    planSrcIdToSplitDimensionId.put(key, splitDimensionIdIndex);
                    planEntry.set("p_splitdimensionid", splitDimensionIdIndex);
                    splitDimensionIdIndex = splitDimensionIdIndex + 1;
                } else {
                    planEntry.set("p_splitdimensionid", newSplitDimensionId);
                }
            }

            for (DynamicObject detailEntry : detailEntries) {
                long srcBillId = detailEntry.getLong("e_srcid");
                int detailOldSplitDimensionId = detailEntry.getInt("e_splitdimensionid");
                String key = srcBillId + "_" + detailOldSplitDimensionId;
                detailEntry.set("e_splitdimensionid", planSrcIdToSplitDimensionId.get(key));
            }
        }
    }

    /**
     * Converts an amount to local currency at the given precision with half-up rounding. When
     * quotation is "1" it divides by the rate, otherwise it multiplies. Example: 100 at rate 2 and
     * precision 2 gives 50.00 or 200.00 respectively.
     */
    private BigDecimal getLocalAmt(BigDecimal amount, String quotation, BigDecimal exchange, int precision) {
        if ("1".equals(quotation)) {
            return amount.divide(exchange, precision, RoundingMode.HALF_UP);
        } else {
            return amount.multiply(exchange).setScale(precision, RoundingMode.HALF_UP);
        }
    }

    /**
     * 判断价税合计为0的单据是否可直接视为已结算
     */
    private boolean checkAmt4Settled(DynamicObject entity, Map<Long, Integer> orgMap) {
        // 检查应收单价税合计
        if (BigDecimal.ZERO.compareTo(entity.getBigDecimal("recamount")) != 0) {
            // A nonzero tax-inclusive total means the bill cannot be treated as settled without
            // settlement.
            return false;
        }

        // Starts as settled, and is cleared only by a nonzero line or plan amount found below.
        boolean isSettled = true;
        // The org's settle parameter is looked up once and cached in the caller's orgMap; a
        // missing entry triggers the lookup.
        Long orgPk = entity.getDynamicObject("org").getLong("id");
        Integer param = orgMap.get(orgPk);
        if (ObjectUtils.isEmpty(param)) {
            param = ArApHelper.getArSettleParam(orgPk);
            orgMap.put(orgPk, param);
        }

        // 结算方式
        if (1 == param) {
            // With parameter 1, the bill counts as settled only if every detail row's e_recamount
            // is zero.
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                // 检查单据行金额
                if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_recamount")) != 0) {
                    isSettled = false;
                    break;
                }
            }
            return isSettled;
        }

        // 检查单据计划行
        boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(entity);
        // For other parameters, a new-version bill also needs every plan row's planpricetax to be
        // zero; an old-version bill is judged by its header total alone.
        if (!isOldVersion) {
            DynamicObjectCollection planEntries = entity.getDynamicObjectCollection("planentity");
            for (DynamicObject planEntry : planEntries) {
                if (BigDecimal.ZERO.compareTo(planEntry.getBigDecimal("planpricetax")) != 0) {
                    isSettled = false;
                }
            }
        }
        return isSettled;
    }

    /**
     * 开启预收款结算单核销，按照收款单核销的单据进行结算
     */
    private void doSettleByPreEntry(List<DynamicObject> settleByPreEntryBillList) {
        // 缓存收款单可用结算金额(key:收款单id;value:分录id -> 未结算金额)
        Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap = new HashMap<>(2);
        // 缓存收款单的组织及其对应的可用结算金额
        Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap = new HashMap<>(2);
        // 获取到所有的结算记录并进行分类
        Map<String, Set<Long>> preInfoMap = new HashMap<>(settleByPreEntryBillList.size());
        // Collects counterpart ids by y_billtype, ignoring preentry rows with zero settle amount;
        // the two bill types are read out just below.
        for (DynamicObject bill : settleByPreEntryBillList) {
            DynamicObjectCollection preEntry = bill.getDynamicObjectCollection("preentry");
            for (DynamicObject row : preEntry) {
                long preBillId = row.getLong("y_billid");
                String preBillType = row.getString("y_billtype");
                BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                Set<Long> ids = preInfoMap.get(preBillType);
                if (ids == null) {
                    ids = new HashSet<>(2);
                }
                ids.add(preBillId);
                preInfoMap.put(preBillType, ids);
            }
        }

        Set<Long> recIds = preInfoMap.get("cas_recbill");// 收款单
        Set<Long> receivedIds = preInfoMap.get("ar_receivedbill");// 预收款单
        // Each call locks its counterparts, loads them, fills both caches and throws if a
        // referenced bill was not loaded. It returns null when there are no ids of its type.
        DynamicObject[] recArr = this.recValidateBeforeSettle(recIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);
        DynamicObject[] receivedArr = this.receivedValidateBeforeSettle(receivedIds, asstUnsettleAmtMap, asstOrgAmtMap, settleByPreEntryBillList);
        DynamicObject[] recMergeArr = ArrayUtils.addAll(recArr, receivedArr);
        if (ObjectUtils.isEmpty(recMergeArr)) {
            return;
        }
        // One template VO per counterpart entry, grouped by entry id. Each settle row below clones
        // the first VO of its entry and overrides only the amount and extension fields.
        List<BillSettleVO> tempVOs = RecBillHandlerHelper.getAsstListVO(recMergeArr);
        Map<Long, List<BillSettleVO>> entryIdVOMap = tempVOs.stream().collect(Collectors.groupingBy(BillSettleVO::getEntryId));
        // Neither counterpart type produced a cache entry, so there is nothing to settle against.
        if (ObjectUtils.isEmpty(asstUnsettleAmtMap)) {
            return;
        }

        Map<Long, List<DynamicObject>> collect = settleByPreEntryBillList.stream().collect(Collectors.groupingBy(finBill -> finBill.getLong("org.id")));
        // Settle parameters are fetched for all orgs at once; each org below gets its own scheme
        // and settle run.
        Map<Long, Integer> orgSettleEntry = ArApHelper.batchGetArSettleParam(collect.keySet());
        // One settle run per org of the bills, using that org's settle parameter.
        for (Map.Entry<Long, List<DynamicObject>> entry : collect.entrySet()) {
            Long orgId = entry.getKey();
            int settleEntry = orgSettleEntry.get(orgId);
            SettleSchemeVO scheme = new SettleSchemeVO();
            scheme.setSettle(true);
            scheme.setSettleEntryParam(settleEntry);// 结算类型
            scheme.setMatchServiceClass("kd.fi.arapcommon.service.match.PreEntrySettleMatchService");// 使用新的取数方式
            List<BillSettleVO> asstListVO = new ArrayList<>(1);
            for (DynamicObject finBill : entry.getValue()) {
                long id = finBill.getLong("id");
                String mainBillno = finBill.getString("billno");
                int rowIndex = 1;
                // The first preentry row decides the mode for the whole bill. A nonzero
                // y_billentryid means rows name a specific counterpart entry; otherwise each row's
                // amount is spread over the counterpart's entries.
                boolean isMergeRows = finBill.getDynamicObjectCollection("preentry").get(0).getLong("y_billentryid") != 0;
                if (isMergeRows) {
                    // 指定了收款单分录时按分录匹配
                    for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                        long asstId = row.getLong("y_billid");
                        long asstEntryId = row.getLong("y_billentryid");
                        String asstBillno = row.getString("y_billno");
                        BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                        if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        // Per-entry check against the cached remaining amount. Example: the entry
                        // has 500 left and a row asks 300, giving a VO of 300 and leaving 200. A
                        // second row asking 300 from the same entry fails with the
                        // insufficient-amount message.
                        BigDecimal canSettleAmt = asstUnsettleAmtMap.get(asstId).get(asstEntryId);
                        if (canSettleAmt.abs().compareTo(settleAmt.abs()) < 0) {
                            throw new KDBizException(
                                String.format(ResManager.loadKDString(
                                    "财务应收单%1$s第%2$s行关联的预收款单%3$s未结算金额不足，请修改。", "FinArBillAuditOp_4",
                                    "fi-ar-opplugin"), mainBillno, rowIndex, asstBillno));
                        }
                        BillSettleVO tempVO = entryIdVOMap.get(asstEntryId).get(0);
                        BillSettleVO newVO = (BillSettleVO)tempVO.clone();
                        newVO.setEntryUnSettleAmt(settleAmt);
                        Map<String, Object> resultExtMap = new HashMap<>(1);
                        resultExtMap.put("billId", id);
                        resultExtMap.putAll(tempVO.getExtFields());
                        newVO.setExtFields(resultExtMap);
                        asstListVO.add(newVO);
                        rowIndex++;
                        // 更新已经核销的金额
                        canSettleAmt = canSettleAmt.subtract(settleAmt);
                        // Both caches are reduced, the entry amount and the org total for this
                        // counterpart, so later rows and later bills in the same org see what
                        // remains.
                        asstUnsettleAmtMap.get(asstId).put(asstEntryId, canSettleAmt);
                        Map<Long, BigDecimal> orgIdAmtMap = asstOrgAmtMap.get(asstId);
                        BigDecimal billCanSettleAmt = orgIdAmtMap.get(orgId);
                        orgIdAmtMap.put(orgId, billCanSettleAmt.subtract(settleAmt));
                        asstOrgAmtMap.put(asstId, orgIdAmtMap);
                    }
                } else {
                    // 未指定分录时按单据匹配
                    for (DynamicObject row : finBill.getDynamicObjectCollection("preentry")) {
                        long asstId = row.getLong("y_billid");
                        String asstBillno = row.getString("y_billno");
                        BigDecimal settleAmt = row.getBigDecimal("y_settleamt");
                        if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                            continue;
                        }
                        Map<Long, BigDecimal> entryIdAmtMap = asstUnsettleAmtMap.get(asstId);
                        Map<Long, BigDecimal> orgIdAmtMap = asstOrgAmtMap.get(asstId);
                        // 可用总额
                        BigDecimal canSettleAmt = orgIdAmtMap.get(orgId);
                        if (canSettleAmt.abs().compareTo(settleAmt.abs()) < 0) {
                            throw new KDBizException(
                                String.format(ResManager.loadKDString(
                                    "财务应收单%1$s第%2$s行关联的预收款单%3$s未结算金额不足，请修改。", "FinArBillAuditOp_4",
                                    "fi-ar-opplugin"), mainBillno, rowIndex, asstBillno));
                        }
                        // Entries are walked in load order, skipping other-org and exhausted
                        // entries. Example: same-org entries with 200 and 500 left and a row
                        // asking 300 give VOs of 200 (entry goes to 0) and 100 (entry goes to
                        // 400); the org total drops from 700 to 400.
                        for (Map.Entry<Long, BigDecimal> entryIdAmt : entryIdAmtMap.entrySet()) {
                            if (settleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                break;
                            }
                            long entryId = entryIdAmt.getKey();
                            BillSettleVO tempVO = entryIdVOMap.get(entryId).get(0);
                            long entryOrgId = tempVO.getOrgId();
                            if (entryOrgId != orgId) {
                                continue;
                            }
                            // 单行剩余可用
                            BigDecimal entryCanSettleAmt = entryIdAmt.getValue();
                            if (entryCanSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            if (settleAmt.abs().compareTo(entryCanSettleAmt.abs()) <= 0) {
                                // 单行可用金额足够
                                BillSettleVO newVO = (BillSettleVO)tempVO.clone();
                                newVO.setEntryUnSettleAmt(settleAmt);
                                Map<String, Object> resultExtMap = new HashMap<>(1);
                                resultExtMap.put("billId", id);
                                resultExtMap.putAll(tempVO.getExtFields());
                                newVO.setExtFields(resultExtMap);
                                asstListVO.add(newVO);
                                rowIndex++;
                                // 更新缓存金额
                                orgIdAmtMap.put(orgId, orgIdAmtMap.get(orgId).subtract(settleAmt));
                                // 更新结算金额
                                entryCanSettleAmt = entryCanSettleAmt.subtract(settleAmt);
                                settleAmt = BigDecimal.ZERO;
                                // Writes through the map entry, so the cache in asstUnsettleAmtMap
                                // is updated in place.
                                entryIdAmt.setValue(entryCanSettleAmt);
                            } else {
                                // 单行可用金额不足
                                BillSettleVO newVO = (BillSettleVO)tempVO.clone();
                                newVO.setEntryUnSettleAmt(entryCanSettleAmt);
                                Map<String, Object> resultExtMap = new HashMap<>(1);
                                resultExtMap.put("billId", id);
                                resultExtMap.putAll(tempVO.getExtFields());
                                newVO.setExtFields(resultExtMap);
                                asstListVO.add(newVO);
                                rowIndex++;
                                // 更新缓存
                                orgIdAmtMap.put(orgId, orgIdAmtMap.get(orgId).subtract(entryCanSettleAmt));
                                // 更新结算金额
                                settleAmt = settleAmt.subtract(entryIdAmt.getValue());
                                // 更新缓存
                                entryIdAmt.setValue(BigDecimal.ZERO);
                            }
                        }
                        asstOrgAmtMap.put(asstId, orgIdAmtMap);
                    }
                }
            }
            if (!ObjectUtils.isEmpty(asstListVO)) {
                // 处理财务应收单
                Set<Long> mainBillIds = entry.getValue().stream().map(t -> t.getLong("id")).collect(Collectors.toSet());
                // Reloads the org's receivable bills and sets settled amounts to the locked ones
                // and unsettled amounts to the unlocked ones, on both detail and plan rows, before
                // building the main VOs.
                DynamicObject[] mainArr = FinArBillHandleHelper.load(new QFilter[] {new QFilter("id", "in", mainBillIds)});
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

                // 转换为VO对象并设置扩展属性
                List<BillSettleVO> mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
                for (BillSettleVO settleVO : mainListVO) {
                    Map<String, Object> extFields = settleVO.getExtFields();
                    // Main VOs get billId from their own id; each counterpart VO was tagged with
                    // the id of the receivable bill it was taken for, under the same key.
                    extFields.put("billId", settleVO.getId());
                    settleVO.setExtFields(extFields);
                }
                // 走收款结算服务进行结算
                ArReceiveSettleService service = new ArReceiveSettleService();
                // One AUTO settle run per org, pairing that org's receivable bills with the
                // counterpart rows built above.
                service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.AUTO.getValue());
            }
        }
    }

    /**
     * Locks the receipt bills, rejects any with unfinished transactions, loads them, and fills the
     * caches per bill: entry id to e_unsettledamt, and settle org to the summed amount. Only
     * entries with a receiving type that has ispartreceivable set and biztype "101", and with a
     * nonzero unsettled amount, are counted.
     */
    private DynamicObject[] recValidateBeforeSettle(Set<Long> recIds,
        Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap, Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap,
        List<DynamicObject> settleByPreEntryBillList) {
        if (ObjectUtils.isEmpty(recIds)) {
            return null;
        }
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(recIds, "cas_recbill", true);
        TxSettleServiceHelper.validateRecBillIsExistUnfinishedTx(recIds.stream().map(String::valueOf).collect(Collectors.toList()));
        DynamicObject[] assts = RecBillHandlerHelper.loadRec(new QFilter[] {new QFilter("id", "in", recIds)});
        Set<Long> asstIds = new HashSet<>(recIds.size());
        for (DynamicObject asst : assts) {
            long id = asst.getLong("id");
            // 缓存每个组织的可用核销金额
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            // LinkedHashMap keeps entry load order, which decides which entries the bill-level
            // mode consumes first.
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);

            for (DynamicObject row : entry) {
                DynamicObject receivingType = row.getDynamicObject("e_receivingtype");
                long entryOrgId = row.getLong("e_settleorg.id");// 核销组织
                if (ObjectUtils.isEmpty(receivingType) || !receivingType.getBoolean("ispartreceivable")
                    || !"101".equals(receivingType.getString("biztype"))) {
                    continue;
                }
                long entryId = row.getLong("id");
                BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // 缓存收款单每行的可核销金额
                entryIdAmtMap.put(entryId, unSettleAmt);
                // 累加每个组织对应的可核销金额
                BigDecimal orgUnSettleAmt = orgUnSettleAmtMap.get(entryOrgId);
                if (orgUnSettleAmt == null) {
                    orgUnSettleAmt = BigDecimal.ZERO;
                }
                orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
                orgUnSettleAmtMap.put(entryOrgId, orgUnSettleAmt);
            }
            asstUnsettleAmtMap.put(id, entryIdAmtMap);
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            asstIds.add(id);
        }
        // 有找不到的收款单
        if (ObjectUtils.isEmpty(assts) || recIds.size() != assts.length) {
            for (DynamicObject finBill : settleByPreEntryBillList) {
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    if (!asstIds.contains(preBillId) && "cas_recbill".equals(preBillType)) {
                        throw new KDBizException(
                            String.format(ResManager.loadKDString("财务应收单%1$s没有可参与结算的预收款单%2$s，请检查。",
                                "FinArBillAuditOp_0", "fi-ar-opplugin"), finBill.getString("billno"),
                                row.getString("y_billno")));
                    }
                }
            }
        }
        return assts;
    }

    /**
     * Same flow for advance received bills, without the unfinished-transaction check. Every entry
     * with a nonzero unsettled amount counts, and the whole total is recorded under the bill's own
     * org.
     */
    private DynamicObject[] receivedValidateBeforeSettle(Set<Long> receivedIds,
        Map<Long, Map<Long, BigDecimal>> asstUnsettleAmtMap, Map<Long, Map<Long, BigDecimal>> asstOrgAmtMap,
        List<DynamicObject> settleByPreEntryBillList) {
        if (ObjectUtils.isEmpty(receivedIds)) {
            return null;
        }
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(receivedIds, "ar_receivedbill", true);
        DynamicObject[] assts =
            RecBillHandlerHelper.loadReced(new QFilter[] {new QFilter("id", "in", receivedIds)});
        Set<Long> asstIds = new HashSet<>(receivedIds.size());
        for (DynamicObject asst : assts) {
            long id = asst.getLong("id");
            DynamicObjectCollection entry = asst.getDynamicObjectCollection("entry");
            Map<Long, BigDecimal> entryIdAmtMap = new LinkedHashMap<>(1);
            // 缓存每个组织的可用核销金额
            Map<Long, BigDecimal> orgUnSettleAmtMap = new HashMap<>(2);
            // 缓存每个组织的可用核销总金额
            BigDecimal orgUnSettleAmt = BigDecimal.ZERO;

            for (DynamicObject row : entry) {
                long entryId = row.getLong("id");
                BigDecimal unSettleAmt = row.getBigDecimal("e_unsettledamt");
                if (unSettleAmt.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                // 缓存预收款单每行的可核销金额
                entryIdAmtMap.put(entryId, unSettleAmt);
                // 累加每个组织对应的可核销金额
                orgUnSettleAmt = orgUnSettleAmt.add(unSettleAmt);
            }
            // All entries are summed under the header org, so the org total is one figure per
            // received bill.
            orgUnSettleAmtMap.put(asst.getLong("org.id"), orgUnSettleAmt);
            asstOrgAmtMap.put(id, orgUnSettleAmtMap);
            asstUnsettleAmtMap.put(id, entryIdAmtMap);
            asstIds.add(id);
        }
        // 有找不到的预收款单
        if (ObjectUtils.isEmpty(assts) || receivedIds.size() != assts.length) {
            for (DynamicObject finBill : settleByPreEntryBillList) {
                DynamicObjectCollection preEntry = finBill.getDynamicObjectCollection("preentry");
                for (DynamicObject row : preEntry) {
                    long preBillId = row.getLong("y_billid");
                    String preBillType = row.getString("y_billtype");
                    if (!asstIds.contains(preBillId) && "ar_receivedbill".equals(preBillType)) {
                        throw new KDBizException(
                            String.format(ResManager.loadKDString("财务应收单%1$s没有可参与结算的预收款单%2$s，请检查。",
                                "FinArBillAuditOp_0", "fi-ar-opplugin"), finBill.getString("billno"),
                                row.getString("y_billno")));
                    }
                }
            }
        }
        return assts;
    }

    /**
     * Declares the fields loaded with the audited entities. Every field the steps above read from
     * them must be listed here, such as the preentry y_ fields used in doSettleByPreEntry and the
     * split dimension and plan-row fields used when rebuilding adjustment plan rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        List<String> fieldKeys = e.getFieldKeys();
        // A set, so a key listed twice or also returned by FinArBillHandleHelper.getSelector is
        // added once.
        Set<String> lst = new HashSet<>(50);
        lst.add("org");// 结算业务组织
        lst.add("billno"); // 单据号
        lst.add("bizdate");
        lst.add("duedate");
        lst.add("asstacttype");
        lst.add("asstact");
        lst.add("billtype");
        lst.add("amount");
        lst.add("recamount");
        lst.add("currency");
        lst.add("quotation");
        lst.add("exchangerate");
        lst.add("settlestatus");
        lst.add("e_amount");
        lst.add("e_localamt");
        lst.add("e_tax");// 税额
        lst.add("e_recamount");
        lst.add("e_reclocalamt");
        lst.add("e_material");
        lst.add("e_unsettleamt");
        lst.add("e_settledamt");
        lst.add("e_corebillno");
        lst.add("e_corebillentryseq");
        lst.add("groupnumber");
        lst.add("groupseq");
        lst.add("verifystatus");
        lst.add("e_expenseitem");
        lst.add("e_measureunit");
        lst.add("e_verifiedamt");
        lst.add("e_unverifyamt");
        lst.add("e_quantity");
        lst.add("e_verifiedqty");
        lst.add("e_unverifyqty");
        lst.add("e_ispresent");
        lst.add("e_baseunit");
        lst.add("e_baseunitqty");
        lst.add("e_unitcoefficient");
        // Some keys are given with their entry prefix and others without; both forms are passed to
        // the framework as they are.
        lst.add("entry.e_srcid");
        lst.add("entry.e_srcentryid");
        lst.add("e_isallverify");
        lst.add("corebillid");
        lst.add("corebillentryid");
        lst.add("billsrctype");
        lst.add("sourcebillid");
        lst.add("sourcebilltype");
        lst.add("istransfer");
        lst.add("iswrittenoff");
        lst.add("e_srcentryid");
        lst.add("entry.e_unsettleamt");
        lst.add("isperiod");
        lst.add("basecurrency");
        lst.add("unsettleamount");
        lst.add("unsettlelocalamt");
        // 计划行
        lst.add("planentity.planduedate");
        lst.add("planpricetax");
        lst.add("plansettledamt");
        lst.add("unplansettleamt");
        lst.add("payproperty");
        lst.add("payproperty.isbasedonamt");
        lst.add("bookdate");
        // 核销关联对账单
        lst.add("e_conbillentity");
        lst.add("e_conbillid");
        lst.add("e_conbillentryid");
        lst.add("e_corebilltype");
        // The preentry fields drive both the pre-entry settle mode choice and the per-row settle
        // amounts.
        lst.add("y_billid");
        lst.add("y_billtype");
        lst.add("y_settleamt");
        lst.add("y_billno");
        lst.add("preentry.seq");
        lst.add("entry.seq");
        lst.add("e_srcid");
        lst.add("y_billentryid");
        lst.add("entry.linetype");
        // 支持质保金
        lst.add("premiumamt");
        lst.add("ispremium");
        // Needed on the audited adjustment bills, whose detail rows are given source dimension ids
        // before the plan rows are regrouped.
        lst.add("e_splitdimensionid");
        lst.add("paycond");
        lst.add("settlementtype");
        lst.add("planentity.seq");
        lst.add("planentity.p_splitdimensionid");
        lst.add("planentity.planpricetaxloc");
        lst.add("planentity.unplansettlelocamt");
        lst.add("planentity.p_recrate");
        // Adds the fields FinArBillHandleHelper needs.
        lst.addAll(FinArBillHandleHelper.getSelector());
        fieldKeys.addAll(lst);

    }
}
