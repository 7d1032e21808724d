/*
 * Reverses the audit of receivable financial bills ("ar_finarbill") as an operation plugin built
 * on ArapBaseOp. Validators are registered first. The side effects of the audit are then undone in
 * two transaction hooks. beginOperationTransaction reverses the business write-off writeback,
 * rolls back the amounts written back to sales orders and contracts, deletes premium bills derived
 * from these bills, and runs two unverify services. endOperationTransaction locks and checks
 * write-off state, deletes confirmation bills, cancels settlement by bill kind, deletes
 * coordinated payables and auto-pushed receipts, reverses business write-offs, revalidates source
 * bills and deletes the write-off bills. Every field these steps read from the data entities is
 * requested in onPreparePropertys.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.ar.business.servicehelper.RevCfmBillSerivceHelper;
import kd.fi.ar.helper.FinarPremHelper;
import kd.fi.ar.mservice.ArAdjustAutoSettleService;
import kd.fi.ar.mservice.ArFinTransferAutoSettleService;
import kd.fi.ar.mservice.ArPremAutoSettleService;
import kd.fi.ar.mservice.ArReceiveAutoSettleService;
import kd.fi.ar.mservice.SettleServiceFactory;
import kd.fi.ar.validator.FinArBillUnAuditPushValidator;
import kd.fi.ar.validator.FinArWriteOffUnAuditValidator;
import kd.fi.ar.validator.FinarBillUnaudValidator;
import kd.fi.ar.validator.WrittenOffBillUnAuditValidator;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.APSettleStatusEnum;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.factory.FinBillFactory;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.bus.ArWoffService;
import kd.fi.arapcommon.service.buswoff.BusBotpWoffFromFinar;
import kd.fi.arapcommon.service.buswoff.BusCoreBillWoffFromFinar;
import kd.fi.arapcommon.service.buswoff.BusGroupWoffFromFinar;
import kd.fi.arapcommon.service.buswoff.BusPrepaidWoffFromFinAr;
import kd.fi.arapcommon.service.buswoff.BusSameSourceWoffFromFinar;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.buswoff.BusWoffResult;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.fin.FinWoffService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;
import kd.fi.arapcommon.service.verify.ArOriginalUnWriteOffService;
import kd.fi.arapcommon.service.verify.ArRevWrittenOffVerifyService;
import kd.fi.arapcommon.service.verify.ArSaloutUnWriteOffService;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.validator.PayBillStatusValidator;
import kd.fi.arapcommon.validator.PeriodAuditOrUnauditValidator;
import kd.fi.arapcommon.validator.VerifyECUnFinishValidator;
import kd.fi.arapcommon.vo.ErrorInfo;

/**
 * 应收单反审核
 */
public class FinarBillUnauditOp extends ArapBaseOp {

    /**
     * Shared logger that records a start and end line around each reversal step, so a slow or
     * failing step can be found in the log.
     */
    private static final Log logger = LogFactory.getLog(FinarBillUnauditOp.class);

    /**
     * Adds seven validators on top of those already registered by ArapBaseOp; the super call keeps
     * the base-class validators in place.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new PeriodAuditOrUnauditValidator());
        e.addValidator(new FinArWriteOffUnAuditValidator());
        // 校验有下推单据的应收单
        e.addValidator(new FinArBillUnAuditPushValidator());
        e.addValidator(new FinarBillUnaudValidator());
        e.addValidator(new PayBillStatusValidator());
        e.addValidator(new VerifyECUnFinishValidator());
        e.addValidator(new WrittenOffBillUnAuditValidator());
    }

    /**
     * 事务开始时
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The base-class transaction logic runs before any of the reversal steps below.
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinarBillUnauditOp.beginOperationTransaction start");
        logger.info("FinarBillUnauditOp.beginOperationTransaction writeoffbus start");
        // A KDBizException from the write-off writeback is rethrown with a localized prefix that
        // names this step, and only the original message is kept.
        try {
            BusWoffHelper.finWriteOffWriteBackBusForUnAudit(true, e.getDataEntities());
        } catch (KDBizException ex) {
            throw new KDBizException(String.format(ResManager.loadKDString("财务应收单冲销冲回失败，失败原因: %s",
                "FinarBillUnauditOp_0", "fi-ar-opplugin", new Object[0]), ex.getMessage()));
        }
        logger.info("FinarBillUnauditOp.beginOperationTransaction writeoffbus end");
        logger.info("FinarBillUnauditOp.beginOperationTransaction writeBackToScm start");
        // processArToSm fills paramList from the entities. This false flag and the audit=false
        // passed to writeBackToScm both select the reversing direction.
        List<Map<String, Object>> paramList = new ArrayList<>();
        ArApProcessParamsHelper.processArToSm(paramList, entities, false);
        // 回写销售单/销售合同
        writeBackToScm(paramList, false);
        logger.info("FinarBillUnauditOp.beginOperationTransaction writeBackToScm end");
        logger.info("FinarBillUnauditOp.beginOperationTransaction deletePremiumBill start");
        // 删除提收款单
        deletePremiumBill(entities);
        logger.info("FinarBillUnauditOp.beginOperationTransaction deletePremiumBill end");
        logger.info("FinarBillUnauditOp.beginOperationTransaction disposeUnVerify start");
        // Each unverify service receives the full entity array. They run after the writebacks and
        // after premium-bill deletion.
        ArSaloutUnWriteOffService arSaloutUnWriteOffService = new ArSaloutUnWriteOffService();
        arSaloutUnWriteOffService.disposeUnVerify(e.getDataEntities());
        logger.info("FinarBillUnauditOp.beginOperationTransaction disposeUnVerify end");

        logger.info("FinarBillUnauditOp.beginOperationTransaction ArOriginalUnWriteOffService start");
        ArOriginalUnWriteOffService arOriginalUnWriteOffService = new ArOriginalUnWriteOffService();
        arOriginalUnWriteOffService.disposeUnVerify(e.getDataEntities());
        logger.info("FinarBillUnauditOp.beginOperationTransaction ArOriginalUnWriteOffService end");
        logger.info("FinarBillUnauditOp.beginOperationTransaction end");
    }

    /**
     * 事务结束时
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The order of steps matters. addWriteOffCtrl runs first, so a bill already written off
        // aborts the whole transaction before anything is deleted or unsettled.
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinarBillUnauditOp.endOperationTransaction start");
        // Takes the write-off mutex and rejects already written-off bills before any other
        // end-of-transaction work.
        addWriteOffCtrl(entities);
        logger.info("FinarBillUnauditOp.endOperationTransaction delRedRevcfmBill start");
        // 删除红字确认单
        RevCfmBillSerivceHelper.getInstance().delRedRevcfmBill(e.getDataEntities());
        logger.info("FinarBillUnauditOp.endOperationTransaction delRedRevcfmBill end");
        logger.info("FinarBillUnauditOp.endOperationTransaction executeUnSettle start");
        // 取消核销
        executeUnSettle(entities);
        logger.info("FinarBillUnauditOp.endOperationTransaction executeUnSettle end");
        logger.info("FinarBillUnauditOp.endOperationTransaction delCoordintionBill start");
        delCoordinationBill(entities);
        logger.info("FinarBillUnauditOp.endOperationTransaction delCoordintionBill end");
        logger.info("FinarBillUnauditOp.endOperationTransaction unAuditDeleteAutoRecBill start");
        unAuditDeleteAutoRecBill(entities);
        logger.info("FinarBillUnauditOp.endOperationTransaction unAuditDeleteAutoRecBill end");
        logger.info("FinarBillUnauditOp.endOperationTransaction executeUnWoff start");
        executeUnWoff(entities);
        logger.info("FinarBillUnauditOp.endOperationTransaction executeUnWoff end");
        logger.info("FinarBillUnauditOp.endOperationTransaction delRevCfmBill start");
        // 删除应收确认单据
        RevCfmBillSerivceHelper.getInstance().delRevCfmBill(e.getDataEntities());
        logger.info("FinarBillUnauditOp.endOperationTransaction delRevCfmBill end");
        logger.info("FinarBillUnauditOp.endOperationTransaction delArRevWrittenOffVerifyRecords start");
        // 应收核销确认单验证记录
        delArRevWrittenOffVerifyRecords(entities);
        logger.info("FinarBillUnauditOp.endOperationTransaction delArRevWrittenOffVerifyRecords end");
        logger.info("FinarBillUnauditOp.endOperationTransaction validBill start");
        // 冲销单的源单执行生效
        validBill(entities);
        logger.info("FinarBillUnauditOp.endOperationTransaction validBill end");
        // 删除应收单冲销单
        logger.info("FinarBillUnauditOp.endOperationTransaction writeOffBillsDelete start");
        writeOffBillsDelete(entities);
        logger.info("FinarBillUnauditOp.endOperationTransaction writeOffBillsDelete end");
        logger.info("FinarBillUnauditOp.endOperationTransaction end");
    }

    /**
     * 增加业务操作互斥
     *
     * @param entities
     */
    private void addWriteOffCtrl(DynamicObject[] entities) {
        // Ids go into a Set, so duplicates collapse before locking. The WRITEOFF mutex is taken on
        // ar_finarbill inside the current transaction.
        Set<Long> billIds = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        ConcurrencyCtrlUtil.addCtrlInTX("ar_finarbill", ConcuCtrlBizEnum.WRITEOFF.getValue(), billIds, false);
        // 单据已被冲销时不允许反审核
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("ar_finarbill",
                "id,hadwrittenoff",
                new QFilter[]{new QFilter("id", "in", billIds)});
        // hadwrittenoff is reloaded from the database rather than taken from the in-memory entity,
        // so the check sees the stored flag after the lock is taken. The first flagged bill throws
        // and aborts the whole batch, not only that bill.
        for (DynamicObject srcBill : srcBills) {
            if (srcBill.getBoolean("hadwrittenoff")) {
                throw new KDBizException(ResManager.loadKDString("源单已经被冲销，请检查。",
                        "FinArSaveOp_4", "fi-ar-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 执行取消核销
     *
     * @param entities
     */
    private void executeUnSettle(DynamicObject[] entities) {
        // 单据主键集合
        Set<Long> idSet = Arrays.stream(entities).map(entity -> entity.getLong("id")).collect(Collectors.toSet());
        // 增加互斥锁
        CommonSettleServiceHelper.settleAddMutexCtrlInTX(idSet, billEntityType.getName(), false);
        // Each bill lands in exactly one bucket, tested in this order: iswrittenoff, ispremium,
        // istransfer, billtype ARFIN_BORROW, then ordinary receivables. For example, a bill
        // flagged both iswrittenoff and ispremium goes only to the write-off bucket.
        List<DynamicObject> needArWriteOffUnSettleBills = new ArrayList<>(1);
        List<DynamicObject> needArAdjustUnSettleBills = new ArrayList<>(1);
        List<DynamicObject> needArTransferUnSettleBills = new ArrayList<>(1);
        List<DynamicObject> needArRecUnSettleBills = new ArrayList<>(1);
        // 取消核销的提收款单
        List<DynamicObject> needArPremUnSettleBills = new ArrayList<>(1);
        boolean isAdjust;
        // Every bucket is handled by a different settle service, so a bill's classification
        // decides which unsettle logic it gets.
        for (DynamicObject entity : entities) {
            // 是否应收单冲销单
            if (entity.getBoolean("iswrittenoff")) {
                needArWriteOffUnSettleBills.add(entity);
            } else if (entity.getBoolean("ispremium")) {
                //应收提收款单反审核取消核销
                needArPremUnSettleBills.add(entity);
            } else if (entity.getBoolean("istransfer")) {
                //应收财务调账单取消核销
                needArTransferUnSettleBills.add(entity);
            } else {
                //应收单类型是调账单
                isAdjust = BillTypeConsts.ARFIN_BORROW.equals(entity.getLong("billtype.id"));
                // billtype.id is compared as a Long with BillTypeConsts.ARFIN_BORROW; matching
                // bills go to the adjust service whatever their settle status.
                if (isAdjust) {
                    needArAdjustUnSettleBills.add(entity);
                } else {
                    // 非未结算的单据才需要取消核销
                    if (!ARSettleStatusEnum.UNSETTLE.getValue().equals(entity.getString("settlestatus"))) {
                        // An ordinary receivable whose settlestatus already equals the UNSETTLE
                        // value is skipped, because it has nothing to unsettle.
                        needArRecUnSettleBills.add(entity);
                    }
                }
            }
        }
        // 应收单冲销单取消核销
        if (needArWriteOffUnSettleBills.size() > 0) {
            // Each write-off bill is reversed against its own source through
            // writeOff(sourcebillid, id). All source ids are then passed together to
            // FinarPremHelper.writeOff. If two write-off bills share a source, that id appears
            // twice in the list.
            List<Long> srcBillIds = new ArrayList<>(needArWriteOffUnSettleBills.size());
            for (DynamicObject writeOffBill : needArWriteOffUnSettleBills) {
                long billId = writeOffBill.getLong("id");
                long srcBillId = writeOffBill.getLong("sourcebillid");
                // 删除冲销结算单，并维护应收单冲销信息
                writeOff(srcBillId, billId);
                srcBillIds.add(srcBillId);
            }
            // 重新标记应收单的部分冲销标志位
            FinarPremHelper.writeOff(srcBillIds);
        }
        // 应收提收款单取消核销
        if(needArPremUnSettleBills.size() > 0){
            // Premium bills are unsettled only through ArPremAutoSettleService.
            ArPremAutoSettleService  premAutoSettleService=new ArPremAutoSettleService();
            premAutoSettleService.unAutoSettle(needArPremUnSettleBills.toArray(new DynamicObject[0]));
        }
        //应收财务调账单取消核销
        if(needArTransferUnSettleBills.size() > 0){
            // Transfer bills are unsettled through ArFinTransferAutoSettleService.
            ArFinTransferAutoSettleService settleService = new ArFinTransferAutoSettleService();
            settleService.unAutoSettle(needArTransferUnSettleBills.toArray(new DynamicObject[0]));
        }
        //应收调账单取消核销
        if(needArAdjustUnSettleBills.size() > 0){
            // Adjust bills are handled through the AbsAutoSettleService contract, implemented by
            // ArAdjustAutoSettleService.
            AbsAutoSettleService settleService = new ArAdjustAutoSettleService();
            settleService.unAutoSettle(needArAdjustUnSettleBills.toArray(new DynamicObject[0]));
        }
        // 应收单取消核销
        if (needArRecUnSettleBills.size() > 0) {
            // After unAutoSettle, settlestatus and recamount are read from these same in-memory
            // objects to find bills that still show as settled.
            ArReceiveAutoSettleService settleService = new ArReceiveAutoSettleService();
            settleService.unAutoSettle(needArRecUnSettleBills.toArray(new DynamicObject[0]));
            List<DynamicObject> zeroArBills=new ArrayList<DynamicObject>(1);
            for (DynamicObject arBill : needArRecUnSettleBills) {
                //取消核销后结算状态仍为已结算且金额为0的单据，单独处理
                boolean isZeroSettle = APSettleStatusEnum.SETTLED.getValue().equals(arBill.getString("settlestatus"))
                        && BigDecimal.ZERO.compareTo(arBill.getBigDecimal("recamount")) == 0;
                if (isZeroSettle) {
                    zeroArBills.add(arBill);
                }
            }
            List<Long> zeroArBillIds = zeroArBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
            // The zero-amount bills are reloaded with only the status and plan-entry amount
            // fields, so the save below writes back just those values.
            DynamicObject[] needSaveZeroBills = BusinessDataServiceHelper.load("ar_finarbill",
                    "settlestatus,planpricetax,planpricetaxloc,unplanlockamt,planlockedamt,unplansettleamt,unplansettlelocamt,plansettledamt,plansettledlocamt"
                    , new QFilter[]{new QFilter("id", "in", zeroArBillIds)});
            // Each reset bill becomes UNSETTLE, and every plan entry is treated as fully open
            // again. For example, planpricetax 100 and planpricetaxloc 700 give unplanlockamt 100,
            // unplansettleamt 100, unplansettlelocamt 700, and 0 for the locked and settled
            // amounts.
            for (DynamicObject zeroBill : needSaveZeroBills) {
                zeroBill.set("settlestatus", ARSettleStatusEnum.UNSETTLE.getValue());
                DynamicObjectCollection planEntries = zeroBill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal planPricetax = planEntry.getBigDecimal("planpricetax");
                    BigDecimal planPricetaxLoc = planEntry.getBigDecimal("planpricetaxloc");
                    planEntry.set("unplanlockamt", planPricetax);
                    planEntry.set("planlockedamt", BigDecimal.ZERO);
                    planEntry.set("unplansettleamt", planPricetax);
                    planEntry.set("plansettledamt", BigDecimal.ZERO);
                    planEntry.set("unplansettlelocamt", planPricetaxLoc);
                    planEntry.set("plansettledlocamt", BigDecimal.ZERO);
                }
            }
            // The reloaded zero-amount bills are saved in one call.
            SaveServiceHelper.save(needSaveZeroBills);
        }
    }

    /**
     * 核销逆向
     *
     * @param entities
     */
    private void executeUnWoff(DynamicObject[] entities) {
        // errList stays null unless a delWoffBill call below assigns it. While it is null, the
        // error reporting at the end is skipped and operationResult is left untouched.
        List<ErrorInfo> errList = null;
        //根据业务系统核销信息生成模式取反审核删除逻辑
        Boolean woffServiceV2 = BusWoffHelper.woffServiceV2();
        logger.info("audit.woff.woffServiceV2:" + woffServiceV2);
        // In V2 mode all entities go straight to ArWoffService and the legacy handler chain is
        // skipped.
        if (woffServiceV2) {
            ArWoffService woffService = new ArWoffService();
            // 初始化反审逻辑操作对象
            Set<Long> srcBusIds = woffService.initUnWoffDetailInfo(entities);
            // 如果取反审核的业务单据ID ，增加业务操作互斥锁
            if (!ObjectUtils.isEmpty(srcBusIds)) {
                // The ar_busbill woff mutex is taken only when initUnWoffDetailInfo returned
                // business ids; an empty set takes no lock.
                ConcurrencyCtrlUtil.addCtrlInTX("ar_busbill", "woff", srcBusIds);
            }
            // 删除核销单据以及相关数据
            errList = woffService.delWoffBill(entities, srcBusIds);
        } else {
            // Legacy chain: billMap holds the bills not yet handled. Each handler receives the
            // remaining ids, and the ids it reports through getFinBillIds are removed. Example:
            // with bills 1, 2 and 3, if prepaid handles 1 and BOTP handles 2, only 3 reaches the
            // same-source, group, core-bill and history steps.
            Map<Long, DynamicObject> billMap = new HashMap<>(2);
            for (DynamicObject entity : entities) {
                billMap.put(entity.getLong("id"), entity);
            }

            BusPrepaidWoffFromFinAr prepaid = new BusPrepaidWoffFromFinAr();
            // The prepaid and BOTP steps run without an emptiness check. The later steps run only
            // while bills remain in billMap.
            BusWoffResult result = prepaid.busUnWoffBills(billMap.keySet());
            // 删除已处理核销业务的单据
            for (Long doneBillId : result.getFinBillIds()) {
                billMap.remove(doneBillId);
            }
            //走BOTP逆向
            BusBotpWoffFromFinar busBotpWoff = new BusBotpWoffFromFinar();
            result = busBotpWoff.busUnWoffBills(billMap.keySet());
            // 删除已处理核销业务的单据
            for (Long doneBillId : result.getFinBillIds()) {
                billMap.remove(doneBillId);
            }
            // 走来源单据逆向
            if (!ObjectUtils.isEmpty(billMap)) {
                BusSameSourceWoffFromFinar busSameSourceWoff = new BusSameSourceWoffFromFinar();
                result = busSameSourceWoff.busUnWoffBills(billMap.keySet());
                // 删除已处理核销业务的单据
                for (Long doneBillId : result.getFinBillIds()) {
                    billMap.remove(doneBillId);
                }
            }
            // 走分组单据逆向
            if (!ObjectUtils.isEmpty(billMap)) {
                BusGroupWoffFromFinar busGroupWoff = new BusGroupWoffFromFinar();
                result = busGroupWoff.busUnWoffBills(billMap.keySet());
                // 删除已处理核销业务的单据
                for (Long doneBillId : result.getFinBillIds()) {
                    billMap.remove(doneBillId);
                }
            }
            // 走核心业务单据逆向
            if (!ObjectUtils.isEmpty(billMap)) {
                BusCoreBillWoffFromFinar busCoreBillWoff = new BusCoreBillWoffFromFinar();
                result = busCoreBillWoff.busUnWoffBills(billMap.keySet());
                // 删除已处理核销业务的单据
                for (Long doneBillId : result.getFinBillIds()) {
                    billMap.remove(doneBillId);
                }
            }
            // 历史核销模式的处理
            if (!ObjectUtils.isEmpty(billMap)) {
                // Bills that no business handler claimed fall back to the historical ArWoffService
                // path. In the legacy chain, only this step can set errList.
                DynamicObject[] historyEntities = billMap.values().toArray(new DynamicObject[0]);
                ArWoffService woffService = new ArWoffService();
                // 初始化反审逻辑操作对象
                Set<Long> srcBusIds = woffService.initUnWoffDetailInfo(historyEntities);
                // 如果取反审核的业务单据ID ，增加业务操作互斥锁
                if (!ObjectUtils.isEmpty(srcBusIds)) {
                    ConcurrencyCtrlUtil.addCtrlInTX("ar_busbill", "woff", srcBusIds);
                }
                // Errors returned here drive the per-bill reporting below.
                errList = woffService.delWoffBill(historyEntities, srcBusIds);
            }
        }

        //返回错误信息处理
        if (errList != null) {
            // Once errList is non-null, even if empty, the operation is marked failed. Bills with
            // no matching ErrorInfo are listed as success pks.
            List<Object> successPkIds = new ArrayList<>();
            for (DynamicObject entity : entities) {
                boolean error = false;
                Object pk = entity.getPkValue();
                // break inner stops at the first ErrorInfo whose pk matches, so each bill adds at
                // most one error entry.
                inner:
                for (ErrorInfo err : errList) {
                    if (pk.equals(err.getPk())) {
                        OperateErrorInfo errorinfo = new OperateErrorInfo();
                        errorinfo.setPkValue(err.getPk());
                        errorinfo.setMessage(err.getMsg());
                        // Errors are recorded at Error level with the bill's own pk, so the result
                        // ties each message to its bill.
                        errorinfo.setErrorLevel(ErrorLevel.Error.name());
                        operationResult.addErrorInfo(errorinfo);
                        error = true;
                        break inner;
                    }
                }
                if (!error) {
                    successPkIds.add(pk);
                }
            }
            operationResult.setSuccess(false);
            operationResult.setSuccessPkIds(successPkIds);
        }
    }

    /**
     * Collects the non-empty primary keys and passes them to delBadDebtReserveBill only when at
     * least one exists.
     */
    private void executeBaddebt(DynamicObject[] entities) {
        List<Object> pks = new ArrayList<>(entities.length);
        for (DynamicObject entity : entities) {
            if (EmptyUtils.isNotEmpty(entity.getPkValue())) {
                pks.add(entity.getPkValue());
            }
        }
        if (!pks.isEmpty()) {
            delBadDebtReserveBill(pks);
        }
    }

    /**
     * 应收单冲销单的源单取消核销确认
     *
     * @param finArBills
     */
    private void delArRevWrittenOffVerifyRecords(DynamicObject[] finArBills) {
        // Only write-off bills contribute their source bill ids, and the Set removes duplicate
        // sources. sourcebillid is read as a string and parsed, so a non-numeric value throws
        // NumberFormatException. The verify service is called even when the set is empty.
        Set<Long> srcFinBillIds = new HashSet<Long>(finArBills.length);
        for (DynamicObject finArBill : finArBills) {
            if (finArBill.getBoolean("iswrittenoff")) {
                srcFinBillIds.add(Long.parseLong(finArBill.getString("sourcebillid")));
            }
        }
        ArRevWrittenOffVerifyService arRevWrittenOffVerifyService = new ArRevWrittenOffVerifyService();
        arRevWrittenOffVerifyService.writtenOffUnVerify(srcFinBillIds);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields requested here are loaded into the data entities that the transaction hooks read.
        // A new field read from an entity above must also be added here.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Collecting into a HashSet first removes overlaps between this list and
        // FinArBillHandleHelper's selector before appending to fieldKeys.
        Set<String> props = new HashSet<>(50);
        props.add("org");
        props.add("sourcebilltype");
        props.add("billtype");
        props.add("istransfer");
        props.add("recamount");
        props.add("asstacttype");
        props.add("asstact");
        props.add("currency");
        props.add("iswrittenoff");
        props.add("hadwrittenoff");
        props.add("sourcebillid");
        props.add("settlestatus");
        props.add("verifystatus");
        props.add("entry.e_srcid");
        props.add("entry.e_srcentryid");
        props.add("entry.e_recamount");
        props.add("entry.e_quantity");
        props.add("entry.e_isallverify");
        props.add("entry.corebillid");
        props.add("entry.corebillentryid");
        props.add("entry.e_corebilltype");
        props.add("entry.e_corebillno");
        props.add("entry.e_corebillentryseq");
        props.add("entry.groupnumber");
        props.add("entry.groupseq");
        props.add("entry.e_reclocalamt");
        props.add("paymode");
        props.add("payproperty");
        props.add("payproperty.isbasedonamt");
        props.add("bookdate");
        props.add("bizdate");

        props.add("writebackbill");
        props.add("ispremium");
        props.add("isperiod");
        // 合同
        props.add("e_conbillentity");
        props.add("e_conbillid");
        props.add("e_conbillentryid");
        props.add("e_baseunitqty");
        // 核销金额
        props.add("unverifyamount");
        props.add("amount");
        props.add("e_amount");
        props.add("e_verifiedqty");
        props.add("e_unverifyqty");
        props.add("e_verifiedamt");
        props.add("e_unverifyamt");
        props.add("billsrctype");
        props.add("entry.linetype");
        props.add("entry.e_expenseitem");
        // The helper's selector fields are merged into the same set, so the names listed above and
        // the selector's names are added to fieldKeys only once.
        props.addAll(FinArBillHandleHelper.getSelector());
        fieldKeys.addAll(props);
    }

    private void writeBackToScm(List<Map<String, Object>> paramList, boolean audit) {
        // Parameters are split by wbtype. For example, a map with wbtype salorder updates both the
        // sales order and the sales contract totals; one with salcontract updates only the
        // contract; any other wbtype is ignored.
        List<Map<String, Object>> salOrderParamList = paramList.stream().filter(map -> "salorder".equals(map.get("wbtype")))
                .collect(Collectors.toList());
        if (salOrderParamList.size() > 0) {
            // 销售订单累计开票金额维护
            Settle4ScmcHelper.disposeArToSalOrder(salOrderParamList, audit);
            // 销售合同累计开票金额维护
            Settle4ScmcHelper.disposeSaleCont(salOrderParamList, audit);
        }
        List<Map<String, Object>> salContractParamList = paramList.stream().filter(map -> "salcontract".equals(map.get("wbtype")))
                .collect(Collectors.toList());
        if (salContractParamList.size() > 0) {
            // 销售合同累计开票金额维护
            Settle4ScmcHelper.disposeSaleCont(salContractParamList, audit);
        }
    }

    /**
     * 对未回写的应收单冲销单的源单执行生效操作
     *
     * @param dataEntities
     */
    private void validBill(DynamicObject[] dataEntities) {
        // Only write-off bills whose writebackbill flag is false qualify; their sourcebillid
        // strings are converted with Long.valueOf. For example, a write-off bill with
        // writebackbill true is skipped, and so is its source.
        Object[] pkIds = Arrays.stream(dataEntities).filter(entity -> entity.getBoolean("iswrittenoff"))
                .filter(entity -> !entity.getBoolean("writebackbill"))
                .map(entity -> Long.valueOf(entity.getString("sourcebillid"))).toArray();
        // With no qualifying bill, the method returns before calling the valid operation.
        if (EmptyUtils.isEmpty(pkIds)) {
            return;
        }
        ValidOperationServiceHelper.valid("ar_finarbill", pkIds);
    }

    /**
     * 删除提收款单
     *
     * @param entities 需要反审核的应收单
     */
    private void deletePremiumBill(DynamicObject[] entities) {
        // Ids are taken as strings and matched against sourcebillid. The query selects only
        // ar_finarbill rows that are flagged ispremium and sourced from an ar_finarbill.
        Set<String> pks = Arrays.stream(entities).map(entity -> entity.getString("id")).collect(Collectors.toSet());
        QFilter qf = new QFilter("sourcebilltype", "=", "ar_finarbill");
        qf.and(new QFilter("sourcebillid", "in", pks));
        qf.and(new QFilter("ispremium", "=", Boolean.TRUE));
        DynamicObjectCollection finarColl = QueryServiceHelper.query("ar_finarbill", "id", new QFilter[]{qf});
        if (!ObjectUtils.isEmpty(finarColl)) {
            List<Long> finarPks = ArApHelper.getPks(finarColl);
            OperateOption option = OperateOption.create();
            // isStrict is set to false for the noprotocoldelete operation. The premium bills are
            // deleted in the begin phase, before the unverify services run.
            option.setVariableValue("isStrict", "false");
            OperationServiceHelper.executeOperate("noprotocoldelete", "ar_finarbill", finarPks.toArray(), option);
        }
    }

    private void unAuditDeleteAutoRecBill(DynamicObject[] entities) {
        // Only bills with paymode CASH are considered. Grouping by org.id means parameter ar_011
        // is read once per organization, not once per bill.
        Map<Long, List<DynamicObject>> cashBillMap = Stream.of(entities)
                .filter(finBill -> "CASH".equals(finBill.getString("paymode")))
                .collect(Collectors.groupingBy(finBill -> finBill.getLong("org.id")));
        List<DynamicObject> cashFinBills = new ArrayList<>(entities.length);
        for (Map.Entry<Long, List<DynamicObject>> entry : cashBillMap.entrySet()) {
            Long orgId = entry.getKey();
            // Example: if the parameter is true for org 1 and false for org 2, only org 1's cash
            // bills go on to the receipt lookup.
            if (SystemParameterHelper.getARBooleanParam(orgId, "ar_011")) {
                cashFinBills.addAll(cashBillMap.get(orgId));
            }
        }
        Long[] cashFinBillIds = cashFinBills.stream().map(bill -> bill.getLong("id"))
                .toArray(Long[]::new);
        // BOTP lookup of bills pushed from these receivables; only the cas_recbill targets are
        // used, and the method returns when there are none.
        Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills("ar_finarbill", cashFinBillIds);
        HashSet<Long> recBillIds = targetBills.get("cas_recbill");
        if (EmptyUtils.isEmpty(recBillIds)) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", recBillIds);
        DynamicObjectCollection autoPushRecBills = QueryServiceHelper.query("cas_recbill",
                "id,billstatus", new QFilter[]{idFilter});
        // Of the pushed receipts, only those whose billstatus equals "A" are deleted; receipts in
        // any other status are kept.
        Long[] autoPushRecBillIds = autoPushRecBills.stream()
                .filter(recBill -> "A".equals(recBill.getString("billstatus")))
                .map(recBill -> recBill.getLong("id")).toArray(Long[]::new);
        if (EmptyUtils.isNotEmpty(autoPushRecBillIds)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("isStrict", "false");
            // The delete result is passed to OperationHelper.assertResult instead of being
            // ignored.
            OperationResult deleteResult = OperationServiceHelper.executeOperate("delete",
                    "cas_recbill", autoPushRecBillIds, option);
            OperationHelper.assertResult(deleteResult);
        }

    }

    /**
     * 删除核销单及应收确认单据
     *
     * @param entities
     * @return errList 错误信息
     */
    public List<ErrorInfo> delWoffAndRevBillHandle(DynamicObject[] entities) {
        // Unsettles the given bills through FinBillFactory.getWoffService(true) and then deletes
        // their confirmation bills, logging each step's time in milliseconds. It returns the error
        // list from delWoffBill.
        long start = System.currentTimeMillis();
        // 取消核销
        FinWoffService woffService = FinBillFactory.getWoffService(true);
        List<ErrorInfo> errList = woffService.delWoffBill(entities);
        logger.info("---unaudit.delWoffBill---" + (System.currentTimeMillis() - start) + "ms");
        start = System.currentTimeMillis();
        // 删除应收确认单据
        RevCfmBillSerivceHelper.getInstance().delRevCfmBill(entities);
        logger.info("---unaudit.delRevCfmBill---" + (System.currentTimeMillis() - start) + "ms");
        return errList;
    }

    private void delBadDebtReserveBill(List<Object> pks) {
    }

    private void delCoordinationBill(DynamicObject[] entities) {
        // Entities with an empty pk are skipped. The lookup and delete run only when at least one
        // pk remains.
        List<Object> pks = new ArrayList<>(entities.length);
        for (DynamicObject entity : entities) {
            if (EmptyUtils.isNotEmpty(entity.getPkValue())) {
                pks.add(entity.getPkValue());
            }
        }
        if (!pks.isEmpty()) {
            // The query and delete are handed to ThreadPools under the task name
            // "delete.coordintion", carrying the request context. The lambda captures the pks list
            // built above.
            ThreadPools.executeOnceIncludeRequestContext("delete.coordintion", () -> {
                QFilter qFilter = new QFilter("sourcebilltype", "=", "ar_finarbill");
                qFilter.and(new QFilter("sourcebillid", "in", pks));
                // Payable bills whose source is one of these receivables are removed with
                // noprotocoldelete and isStrict false.
                DynamicObjectCollection finapColl = QueryServiceHelper.query("ap_finapbill", "id", new QFilter[]{qFilter});
                if (!ObjectUtils.isEmpty(finapColl)) {
                    List<Long> finapPks = ArApHelper.getPks(finapColl);
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isStrict", "false");
                    OperationServiceHelper.executeOperate("noprotocoldelete", "ap_finapbill", finapPks.toArray(), option);
                }
            });
        }
    }

    /**
     * 应收单取消冲销结算单
     *
     * @param mainBillID 应收单
     * @param asstBillID 应收单冲销
     */
    private void writeOff(long mainBillID, long asstBillID) {
        // Reverses one write-off pair, in four steps. It unsettles the settle records between the
        // source bill and this write-off bill. It clears hadwrittenoff on the source bill. It
        // unsettles the source bill's written-off artranswar records. It resets the write-off
        // flags on its artranswar records.
        AbstractSettleTemplate service = SettleServiceFactory.getService("arwriteoff");
        // 获取应收冲销结算单
        DynamicObject[] records = getSettleRecord(mainBillID, asstBillID);
        // The "arwriteoff" unSettle runs only when getSettleRecord found records, but the source
        // bill's flag below is cleared either way.
        if (records != null && records.length > 0) {
            // 删除应收冲销结算单
            service.unSettle(records, false);
        }
        // 维护源应收单
        DynamicObject hadWrittenOffBill = BusinessDataServiceHelper.loadSingle("ar_finarbill", "id,hadwrittenoff",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(mainBillID))});
        // hadwrittenoff is loaded on its own and cleared, so a later check in addWriteOffCtrl or
        // elsewhere no longer sees this source as written off.
        hadWrittenOffBill.set("hadwrittenoff", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{hadWrittenOffBill});

        // 获得应收转应收冲销结算单
        QFilter filter = new QFilter("mainbillid", "=", mainBillID);
        filter.and(new QFilter("iswrittenoff", "=", Boolean.TRUE));
        filter.and(new QFilter("settlerelation", "=", "artranswar"));
        records = BusinessDataServiceHelper.load("ar_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(),
                new QFilter[]{filter});
        if (records != null && records.length > 0) {
            // 删除应收转应收冲销结算单
            SettleServiceFactory.getService("artranswar").unSettle(records, true);
        }


        // This filter has no iswrittenoff condition, so every artranswar record of the source bill
        // has its header and entry write-off flags set to 0.
        QFilter sourceFilter = new QFilter("mainbillid", "=", mainBillID);
        sourceFilter.and(new QFilter("settlerelation", "=", "artranswar"));
        DynamicObject[] sourceRecords = BusinessDataServiceHelper.load("ar_settlerecord", CommonSettleServiceHelper.getSettleRecordSelector(),
                new QFilter[]{sourceFilter});
        // 重新标记源单据的部分冲销标志位
        for (DynamicObject sourceRecord : sourceRecords) {
            sourceRecord.set("hadwrittenoff", 0);
            DynamicObjectCollection entries = sourceRecord.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                entry.set("e_hadwrittenoff", 0);
            }
        }
        // The records are saved only when the query returned at least one.
        if (sourceRecords.length > 0) {
            SaveServiceHelper.save(sourceRecords);
        }

    }

    /**
     * 删除应收单冲销单
     *
     * @param entities
     */
    private void writeOffBillsDelete(DynamicObject[] entities) {
        // Only bills flagged iswrittenoff are deleted, and the method returns early when there are
        // none.
        List<Long> writeOffBillIds = Stream.of(entities).filter(entity -> entity.getBoolean("iswrittenoff"))
                .map(e -> e.getLong("id")).collect(Collectors.toList());
        if (writeOffBillIds.size() == 0) {
            return;
        }
        OperateOption option = OperateOption.create();
        // 删除操作跳过校验权限功能
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        //删除冲销单
        OperationResult result = OperationServiceHelper.executeOperate("nocheckdelete", "ar_finarbill",
                writeOffBillIds.toArray(new Long[0]), option);
        // A failed delete is passed to OperationHelper.assertResult before the voucher step runs.
        OperationHelper.assertResult(result);

        // 凭证删除白名单
        Boolean isSuccess = DapBuildVoucherCommonUtil.executeWriteBillDBOperation("ar_finarbill", "nocheckdelete", writeOffBillIds, DapBuildVoucherCommonUtil.executeType.DELETEWRITE);
        logger.info("Voucher Delete White List result: " + isSuccess);
    }

    private DynamicObject[] getSettleRecord(long mainBillID, long asstBillID) {
        // 过滤条件 mainbillid = 应收单id AND iswrittenoff = 否 AND hadwrittenoff = 否 AND entry.billid = 冲销单id
        QFilter filter = new QFilter("mainbillid", "=", mainBillID);
        // The filter keeps only the bill's plain settle records with this write-off bill that are not yet written off.
        filter.and("iswrittenoff", "=", Boolean.FALSE).and("hadwrittenoff", "=", Boolean.FALSE).and("entry.billid", "=", asstBillID);
        // Loads with the common settle-record selector; writeOff checks the returned array for
        // null and length before unsettling.
        return BusinessDataServiceHelper.load("ar_settlerecord",
                CommonSettleServiceHelper.getSettleRecordSelector(), new QFilter[]{filter});
    }
}
