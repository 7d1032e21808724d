/*
 * Runs the save of receivable finance bills ("ar_finarbill") through the operation lifecycle
 * hooks. onPreparePropertys lists the fields the hooks read, and onAddValidators registers the
 * validators. beforeExecuteOperationTransaction normalizes plan rows, dates, pre-entries,
 * verification fields, customers and plan splitting in memory. beginOperationTransaction blocks
 * write-off bills during appended saves, marks write-off bills audited and writes premium bills
 * back to their source. endOperationTransaction runs the write-off chain for bills flagged
 * iswrittenoff: lock, settle, verify, revenue confirmation, write-backs and invalidation of the
 * source. Two lists are shared across the hooks: writeOffBillPks, handed to WriteOffBillValidator
 * and used to exclude bills, and failedPks, filled during settling and revenue confirmation and
 * read in afterExecuteOperationTransaction to drop those ids from the success list.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.FinPlanRowService;
import kd.bos.ext.fi.plugin.ArApConvert.Plan.PlanRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.business.servicehelper.RevCfmBillSerivceHelper;
import kd.fi.ar.helper.FinArBillHelper;
import kd.fi.ar.helper.FinarPremHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.ar.mservice.SettleServiceFactory;
import kd.fi.ar.validator.FinArBillImportValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.ARSettleStatusEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApRecOrPayBillHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.journal.JournalService;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.RevCfmChargeAgainstService;
import kd.fi.arapcommon.service.WriteOffUnSettleService;
import kd.fi.arapcommon.service.buswoff.BusWoffHelper;
import kd.fi.arapcommon.service.concurrency.ConcuCtrlBizEnum;
import kd.fi.arapcommon.service.concurrency.ConcurrencyCtrlUtil;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.ValidOperationServiceHelper;
import kd.fi.arapcommon.service.plan.split.PlanSplitAndBuilder;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;
import kd.fi.arapcommon.service.settle.SettleVersionServiceHelper;
import kd.fi.arapcommon.service.verify.ArOriginalUnWriteOffService;
import kd.fi.arapcommon.service.verify.ArRevWrittenOffVerifyService;
import kd.fi.arapcommon.service.verify.ArSaloutUnWriteOffService;
import kd.fi.arapcommon.service.writeback.helper.ArPremiumWBFinBillServiceHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.SupplierandMaterial4VmiValidator;
import kd.fi.arapcommon.validator.WriteOffBillValidator;
import kd.fi.arapcommon.validator.paysecurity.AbstractBusBillPaySecurityValidator;
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;
import kd.fi.arapcommon.validator.paysecurity.FinArExcessBusValidator;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 保存监听
 */
public class FinArSaveOp extends ArapBaseOp {

    private static final Log logger = LogFactory.getLog(FinArSaveOp.class);

    /**
     * 由冲销单校验器记录的单据主键，后续处理时排除
     */
    private final List<Long> writeOffBillPks = new ArrayList<>(1);

    /**
     * 存储冲销处理失败的单据id，用于最后afterExecuteOperationTransaction方法处理错误提示
     */
    private final List<Long> failedPks = new ArrayList<>(1);

    /**
     * Adds this save's validators after the base ones. The import validator is left out only when
     * the option variable bos_save_appendentryrows is exactly "true"; a missing variable or any
     * other value still adds it. WriteOffBillValidator is given the writeOffBillPks field itself.
     * The ids in that list are later filtered out of both the end-of-transaction write-off chain
     * and the after-transaction submit and audit.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        Map<String,String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        // 非追加分录行保存时校验导入数据
        if(!"true".equals(isAppend)){
            e.addValidator(new FinArBillImportValidator());
        }
        e.addValidator(new SupplierandMaterial4VmiValidator());
        e.addValidator(new BillPriceValidator());
        // The list instance passed here is the same one read by endOperationTransaction and
        // afterExecuteOperationTransaction, so whatever ids end up in it during validation decide
        // which bills those hooks skip.
        e.addValidator(new WriteOffBillValidator(writeOffBillPks));
        // 启用/禁用基础资料验证
        e.addValidator(new BaseDataEnableValidator());
    }

    /**
     * Works only on the in-memory bills before the transaction opens, so nothing here is persisted
     * by itself; the save that follows stores the result. The order matters. Empty plan rows are
     * dropped before the due-date sort, so sorting and any later splitting see only rows with a
     * non-zero planpricetax. The appended-save sub-entry clearing, the import customers and both
     * plan-splitting steps come last, after the dates and verification fields have been set.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction start");
        // 清理空的计划行
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction removeEmptyPlanEntry start");
        // Keeps at least one plan row per bill even when every row has a zero planpricetax, so a
        // bill is never left without a plan row (see removeEmptyPlanEntry).
        removeEmptyPlanEntry(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction removeEmptyPlanEntry end");
        // 计划行排序
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction sortPlanDueDate start");
        ArApHelper.sortPlanDueDate(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction sortPlanDueDate end");
        // 日期处理
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction setBookDate start");
        BookDateHelper.billSavesetBookDate(entities, true);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction setBookDate end");

        // 删除空的预收明细行
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction removeEmptyPreEntry start");
        ArApRecOrPayBillHelper.removeEmptyPreEntry(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction removeEmptyPreEntry end");

        logger.info("FinArSaveOp.beforeExecuteOperationTransaction sortPreEntryByDate start");
        ArApRecOrPayBillHelper.sortPreEntryByDate(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction sortPreEntryByDate end");

        // 红字应收单按参数处理核销相关字段
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction writtenOffVerifyDispose start");
        // Only touches bills flagged iswrittenoff; ordinary bills pass through unchanged.
        writtenOffVerifyDispose(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction writtenOffVerifyDispose end");

        // 设置账龄计算日期
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction setAcctAgeCalcDate start");
        setAcctAgeCalcDate(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction setAcctAgeCalcDate end");

        // 追加分录行保存时清空子分录
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction removeSubEntry start");
        // Has an effect only for appended-entry-row saves, where the bos_save_appendentryrows
        // variable is "true".
        removeSubEntry(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction removeSubEntry end");

        // 导入单据的客户
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction setImptCustomers start");
        setImptCustomers(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction setImptCustomers end");

        // 导入单据拆分计划行
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction splitPlanEntryForImport start");
        // Both plan-splitting steps decide from the billsrctype of the first bill alone, so the
        // whole batch is treated as import or as coordinated adjustment together.
        splitPlanEntryForImport(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction splitPlanEntryForImport end");

        // 协同调整单据拆分计划行
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction splitPlanEntry4InvoiceAdjust start");
        splitPlanEntry4InvoiceAdjust(entities);
        logger.info("FinArSaveOp.beforeExecuteOperationTransaction splitPlanEntry4InvoiceAdjust end");

        logger.info("FinArSaveOp.beforeExecuteOperationTransaction end");

    }

    /**
     * Runs inside the transaction. appendAmt comes first because it throws for any write-off bill
     * in an appended save, which stops the operation before audit fields are set or premium
     * write-backs are done. The audit status is set on the in-memory write-off bills, so they are
     * stored already audited by this same save.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinArSaveOp.beginOperationTransaction start");
        logger.info("FinArSaveOp.beginOperationTransaction appendAmt start");
        appendAmt(entities);
        logger.info("FinArSaveOp.beginOperationTransaction appendAmt end");

        // 保存冲销单设置状态为已审核
        logger.info("FinArSaveOp.writeOffBillSetAuditStatus start");
        writeOffBillSetAuditStatus(entities);
        logger.info("FinArSaveOp.writeOffBillSetAuditStatus end");

        logger.info("FinArSaveOp.repaireFinArAmtField start");
        // Passes every bill in the batch to the amount-field repair helper, write-off or not,
        // after the audit fields have been set.
        ArApDataRepairHelper.repaireFinArAmtField(entities);
        logger.info("FinArSaveOp.repaireFinArAmtField end");

        // 质保金单保存和反写处理
        logger.info("FinArBillSaveOp.beginOperationTransaction premiumSaveDispose start");
        // Only premium bills that are not write-off bills get the premium write-back. A premium
        // bill that is itself a write-off is left to the write-off chain in
        // endOperationTransaction.
        DynamicObject[] premiumBills = Stream.of(entities)
                .filter(entity -> entity.getBoolean("ispremium") && !entity.getBoolean("iswrittenoff"))
                .toArray(DynamicObject[]::new);
        premiumSaveDispose(premiumBills);
        logger.info("FinArBillSaveOp.beginOperationTransaction premiumSaveDispose end");

        logger.info("FinArSaveOp.beginOperationTransaction end");
    }

    /**
     * The excess check runs first for every bill and throws on any excess, so no write-off step
     * runs when it fails. The remaining steps act only on write-off bills not listed in
     * writeOffBillPks. Their order is deliberate. Locking and the already-written-off check
     * precede settlement. Settlement precedes verification and the red write-off records. The
     * source's hadwrittenoff flag is written before the source is invalidated. The revenue
     * confirmation charge-against runs last.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        logger.info("FinArSaveOp.endOperationTransaction paysecurityvalidator start");
        busQtyAndAmtValidator(entities);
        logger.info("FinArSaveOp.endOperationTransaction paysecurityvalidator start");
        logger.info("FinArSaveOp.endOperationTransaction start");
        // 获取冲销的数据
        List<DynamicObject> writeOffBills = Stream.of(entities).filter(entity -> entity.getBoolean("iswrittenoff")).collect(Collectors.toList());
        // 排除校验器记录的单据
        writeOffBills = writeOffBills.stream().filter(bill -> !writeOffBillPks.contains(bill.getLong("id"))).collect(Collectors.toList());

        // Returns early when nothing is left after filtering. The excess check above has already
        // run for the whole batch by this point.
        if (writeOffBills.size() == 0) {
            return;
        }
        // 增加锁防止并发问题
        logger.info("FinArSaveOp.endOperationTransaction addWriteOffCtrl start");
        // Throws if any source bill already carries hadwrittenoff, which stops every later step
        // for the whole batch.
        addWriteOffCtrl(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction addWriteOffCtrl end");
        // 冲销结算
        logger.info("FinArSaveOp.endOperationTransaction settle start");
        // An unsettle failure for one bill is recorded in failedPks and operationResult instead of
        // thrown, so the loop still settles that bill and continues with the others.
        executeSettle(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction settle end");

        logger.info("FinArSaveOp.endOperationTransaction ArRevWriteOffVerify start");
        executeArRevWriteOffVerify(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction ArRevWriteOffVerify end");

        logger.info("FinArSaveOp.endOperationTransaction.executeArSaloutUnWriteOff.start");
        executeArSaloutUnWriteOff(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction.executeArSaloutUnWriteOff.end");

        logger.info("FinArSaveOp.endOperationTransaction.updateSettleStatusZeroBills.end");
        // Must follow settlement and verification, because it looks for write-off bills still
        // stored as unsettle whose receivable amounts have reached zero.
        updateSettleStatusZeroBills(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction.updateSettleStatusZeroBills.end");

        // 生成收入确认单
        logger.info("FinArSaveOp.endOperationTransaction genRevCfmBill start");
        // Errors are collected per bill into failedPks, the same way as in executeSettle, so one
        // bill's failure does not stop revenue confirmation for the rest.
        genRevCfmBill(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction genRevCfmBill end");

        logger.info("FinArSaveOp.endOperationTransaction.executeArOriginalUnWriteOff.start");
        ArOriginalUnWriteOffService arOriginalUnWriteOffService = new ArOriginalUnWriteOffService();
        // Generates red write-off records for the original bills from the same filtered write-off
        // list.
        arOriginalUnWriteOffService.generateRedWfRecord(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction.executeArOriginalUnWriteOff.end");

        logger.info("FinArSaveOp.endOperationTransaction writebackbus start");
        // 回写业务单据
        writeBackBusBill(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction writebackbus end");

        logger.info("FinArSaveOp.endOperationTransaction writeBackSrcBillWrittenStatus start");
        // 写回源单已冲销状态
        writeBackSrcBillWrittenStatus(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction writeBackSrcBillWrittenStatus end");

        logger.info("FinArSaveOp.endOperationTransaction invalidBill start");
        // 作废被冲销的源单
        invalidBill(writeOffBills.toArray(new DynamicObject[0]));
        logger.info("FinArSaveOp.endOperationTransaction invalidBill end");
        logger.info("FinArSaveOp.endOperationTransaction writeBackToScm start");
        // 回写销售订单和销售合同
        writeBackToScm(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction writeBackToScm end");

        // 收入确认单冲销
        logger.info("FinArSaveOp.endOperationTransaction executePushRevCfmChargeAgainstBill start");
        // Any KDBizException from the charge-against step is rethrown with a prefixed message.
        executePushRevCfmChargeAgainstBill(writeOffBills);
        logger.info("FinArSaveOp.endOperationTransaction executePushRevCfmChargeAgainstBill end");
        logger.info("FinArSaveOp.endOperationTransaction end");
    }

    /**
     * 有来源业务单据的应收单保存时校验数量金额是否超额
     */
    private void busQtyAndAmtValidator(DynamicObject[] bills) {
        // 配置为使用容差时不在此校验
        if ("true".equals(StdConfig.get("busPaysecurityUseTolerance"))) {
            // When the standard config key busPaysecurityUseTolerance is exactly "true", the
            // excess check is skipped entirely. A null value or any other value runs the check.
            return;
        }
        // Collects only bills that have a non-empty sourcebilltype and are not write-off bills.
        // For example, bill 1 with a source type and bill 2 flagged iswrittenoff give the list
        // [1].
        List<Long> billIds = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            String sourceBillType = bill.getString("sourcebilltype");
            // 来源单据不为空且不是冲销
            if (!StringUtils.isEmpty(sourceBillType) && !bill.getBoolean("iswrittenoff")) {
                billIds.add(bill.getLong("id"));
            }
        }
        // With no qualifying bill, the validator is never built or called.
        if (billIds.size() == 0) {
            return;
        }
        AbstractBusBillPaySecurityValidator validator = new FinArExcessBusValidator();
        // The validator receives only ids plus the operation key "save", not the in-memory bills;
        // each result it returns counts as one error.
        List<BusValidatorResult> results = validator.validate(billIds,"save");
        List<String> errMessage = new ArrayList<>(16);
        for (BusValidatorResult result : results) {
            String message = result.getMessage();
            errMessage.add(message);
        }
        // All messages are joined with newlines into a single KDBizException, so the user sees
        // every offending bill at once rather than only the first.
        if (errMessage.size() > 0) {
            throw new KDBizException(org.apache.commons.lang.StringUtils.join(errMessage, "\n"));
        }
    }

    /**
     * Runs after the transaction. It records the tax log for every bill, then submits and audits
     * the write-off bills not listed in writeOffBillPks. Finally, when failedPks is non-empty, it
     * marks the whole result unsuccessful and removes those ids from the success list, so bills
     * whose settlement unsettle step or revenue confirmation failed are not reported as saved.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] datas = e.getDataEntities();
        logger.info("FinArSaveOp.afterExecuteOperationTransaction start");
        logger.info("FinArSaveOp.afterExecuteOperationTransaction recordTaxLog start");
        // 记录税务日志
        TaxHelper.recordTaxLog(datas, true);
        logger.info("FinArSaveOp.afterExecuteOperationTransaction recordTaxLog end");

        // 排除校验器记录的单据
        DynamicObject[] writeOffBills = Stream.of(datas)
                .filter(data -> !writeOffBillPks.contains(data.getLong("id")))
                .collect(Collectors.toSet()).toArray(new DynamicObject[0]);
        logger.info("FinArSaveOp.afterExecuteOperationTransaction executeWriteOffBillSubmitAndAudit start");
        // Only bills flagged iswrittenoff among these are submitted and audited;
        // executeWriteOffBillSubmitAndAudit does its own filtering.
        executeWriteOffBillSubmitAndAudit(writeOffBills);
        logger.info("FinArSaveOp.afterExecuteOperationTransaction executeWriteOffBillSubmitAndAudit end");

        // 失败的数据去掉
        if (!failedPks.isEmpty()) {
            logger.info("FinArSaveOp.afterExecuteOperationTransaction failedPks.size:" + failedPks.size());
            // The error infos were already added to operationResult where each failure was caught;
            // this only changes the success flag and the success id list.
            operationResult.setSuccess(false);
            operationResult.getSuccessPkIds().removeAll(failedPks);
        }
        logger.info("FinArSaveOp.afterExecuteOperationTransaction start");
    }

    /**
     * 增加冲销锁
     *
     * @param writeOffBills 冲销单
     */
    private void addWriteOffCtrl(List<DynamicObject> writeOffBills) {
        // A Set is used because several write-off bills may share one source. For example, two
        // write-off bills on source 100 give one id, 100, for the control and the query.
        Set<Long> srcBillIds = new HashSet<>(writeOffBills.size());
        for (DynamicObject writeOffBill : writeOffBills) {
            srcBillIds.add(writeOffBill.getLong("sourcebillid"));
        }
        // Registers a write-off concurrency control on the source bill ids within the current
        // transaction, using the WRITEOFF business value.
        ConcurrencyCtrlUtil.addCtrlInTX("ar_finarbill", ConcuCtrlBizEnum.WRITEOFF.getValue(), srcBillIds, false);
        // The hadwrittenoff flag is loaded after the control is registered. If any loaded source
        // has it set, a single exception stops the whole batch.
        DynamicObject[] srcBills = BusinessDataServiceHelper.load("ar_finarbill", "id,hadwrittenoff", new QFilter[]{new QFilter("id", "in", srcBillIds)});
        for (DynamicObject srcBill : srcBills) {
            if (srcBill.getBoolean("hadwrittenoff")) {
                throw new KDBizException(ResManager.loadKDString("源单已经被冲销，请检查。", "FinArSaveOp_4", "fi-ar-opplugin", new Object[0]));
            }
        }
    }

    /**
     * 执行冲销结算
     *
     * @param writeOffBills 冲销单
     */
    private void executeSettle(List<DynamicObject> writeOffBills) {
        // One settle service is obtained for the AR write-off relation and reused for every bill.
        // Each iteration first unsettles the source's existing settlement records at the write-off
        // bill's book date. It then settles the source (main row) against the write-off bill
        // (assistant row), saves the journals, and finally pushes and saves write-offs for the
        // source's premium bills.
        AbstractSettleTemplate service = SettleServiceFactory.getService(SettleRelationEnum.ARWRITEOFF.getValue());
        JournalService journalService = new JournalService();
        for (DynamicObject writeOffBill : writeOffBills) {
            long srcBillID = writeOffBill.getLong("sourcebillid");
            Date bookDate = writeOffBill.getDate("bookdate");
            // 旧版/新版结算记录红冲
            try {
                // The third constructor argument is always true here; srcBillID and bookDate come
                // from the write-off bill being processed.
                WriteOffUnSettleService unSettleService = new WriteOffUnSettleService(srcBillID, bookDate, true);
                unSettleService.unSettle();
            } catch (KDBizException e1) {
                // 操作失败添加到集合中
                failedPks.add(writeOffBill.getLong("id"));
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setPkValue(writeOffBill.getPkValue());
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                errorInfo.setMessage(String.format(ResManager.loadKDString("单据编号为%1$s的应收结算记录红冲失败，失败原因 : %2$s", "FinArSaveOp_2", "fi-ar-opplugin", new Object[0]), writeOffBill.getString("billno"), e1.getMessage()));
                operationResult.addErrorInfo(errorInfo);
            }
            // The source bill is loaded fresh from the database for each write-off bill, after the
            // unsettle step, rather than reusing an earlier copy.
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillID, "ar_finarbill");
            DynamicObject[] mainRows = {srcBill};
            DynamicObject[] asstRows = {writeOffBill};
            SettleSchemeVO scheme = new SettleSchemeVO();
            // The settle parameter is read per source bill's org. A value of 1 restricts matching
            // to conversion-rule relations; any other value leaves the scheme at its defaults.
            int settleParam = ArApHelper.getArSettleParam(srcBill.getLong("org.id"));
            // 仅按转换规则关系结算
            if (settleParam == 1) {
                scheme.setOnlyByBotp(true);
            }
            // Settles automatically, one main row against one assistant row.
            service.settle(mainRows, asstRows, scheme, SettleTypeEnum.AUTO.getValue());
            // 保存结算日志
            journalService.pushAndSaveJournals(new DynamicObject[]{writeOffBill});
            // 源单关联的质保金应收单一并下推冲销并保存
            List<DynamicObject> finPrems = FinarPremHelper.gettargetFinPrem(srcBill);
            // A null or empty premium list skips the push.
            if (finPrems != null && finPrems.size() > 0) {
                for (DynamicObject finPrem : finPrems) {
                    // Pushes each premium bill from ar_finarbill to ar_finarbill with the fixed
                    // rule identifier shown; the localized text is the failure message.
                    DynamicObject[] premWriteOffBills = BOTPHelper.push("ar_finarbill", "ar_finarbill", "516550166468103168", finPrem, ResManager.loadKDString("财务应收单冲销失败", "FinArBillSaveOp_0", "fi-ar-opplugin", new Object[0]));
                    if (premWriteOffBills.length > 0) {
                        // Each pushed batch is saved through a separate save operation;
                        // assertResult throws when that save fails, which stops the current
                        // write-off chain.
                        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ar_finarbill", premWriteOffBills, OperateOption.create());
                        OperationHelper.assertResult(saveResult);
                    }
                }
            }
        }
    }

    /**
     * 执行红字应收冲蓝字应收核销
     *
     * @param writeOffBills 冲销单
     */
    private void executeArRevWriteOffVerify(List<DynamicObject> writeOffBills) {
        // Passes the whole list to the verification service in one call, with no per-bill error
        // handling here.
        ArRevWrittenOffVerifyService arRevWrittenOffVerifyService = new ArRevWrittenOffVerifyService();
        arRevWrittenOffVerifyService.writtenOffVerify(writeOffBills);
    }


    /**
     * Hands every write-off bill to the sales-out red write-off record service in one call. It
     * runs after the red/blue verification and before zero-amount bills are marked settled.
     */
    private void executeArSaloutUnWriteOff(List<DynamicObject> writeOffBills) {
        ArSaloutUnWriteOffService arSaloutUnWriteOffService = new ArSaloutUnWriteOffService();
        arSaloutUnWriteOffService.generateRedWfRecord(writeOffBills);
    }

    /**
     * 生成收入确认单
     *
     * @param writeOffBills 冲销单据
     */
    private void genRevCfmBill(List<DynamicObject> writeOffBills) {
        // Calls the helper with one bill at a time so that a KDBizException can be tied to that
        // bill. For example, if bill B of A, B, C fails, B's id goes into failedPks with an error
        // info, and C is still processed.
        for (DynamicObject writeOffBill : writeOffBills) {
            try {
                RevCfmBillSerivceHelper.getInstance().genRevCfmBill(new DynamicObject[]{writeOffBill});
            } catch (KDBizException e1) {
                // 操作失败添加到集合中
                failedPks.add(writeOffBill.getLong("id"));
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setPkValue(writeOffBill.getPkValue());
                errorInfo.setErrorLevel(ErrorLevel.Error.name());
                errorInfo.setMessage(String.format(ResManager.loadKDString("单据编号为%1$s的财务应收单自动下推收入确认单失败，失败原因 : %2$s", "FinArSaveOp_3", "fi-ar-opplugin", new Object[0]), writeOffBill.getString("billno"), e1.getMessage()));
                operationResult.addErrorInfo(errorInfo);
            }
        }
    }

    /**
     * 冲销后回写业务单据
     *
     * @param writeOffBills 冲销单
     */
    private void writeBackBusBill(List<DynamicObject> writeOffBills) {
        try {
            // The first argument true is passed unchanged to the bus write-back helper together
            // with all write-off bills.
            BusWoffHelper.finWriteOffWriteBackBusForSave(true, writeOffBills);
        } catch (KDBizException e1) {
            throw new KDBizException(String.format(ResManager.loadKDString("暂估应收单冲回失败 : %s", "FinArSaveOp_0", "fi-ar-opplugin", new Object[0]), e1.getMessage()));
        }
    }

    /**
     * 冲销单审核信息
     *
     * @param entities 数据
     */
    private void writeOffBillSetAuditStatus(DynamicObject[] entities) {
        // Loads the current user once, and one Date object is shared by every write-off bill in
        // the batch, so they all get the same auditor and audit time.
        Long curUserPk = RequestContext.get().getCurrUserId();
        DynamicObject curUser = BusinessDataServiceHelper.loadSingleFromCache(curUserPk, "bos_user");
        Date curDate = new Date();

        for (DynamicObject bill : entities) {
            if (bill.getBoolean("iswrittenoff")) {
                // Status "C" is the same value splitPlanEntry treats as audited and skips.
                bill.set("billstatus", "C");
                bill.set("auditor", curUser);
                bill.set("auditdate", curDate);
            }
        }
    }

    /**
     * 冲销单保存时回写销售订单、销售合同
     *
     * @param writeOffBills 冲销单
     */
    private void writeBackToScm(List<DynamicObject> writeOffBills) {
        // processArToSm fills paramList, and each map's "wbtype" chooses the target. Sales-order
        // maps drive both the order write-back and a contract write-back, while sales-contract
        // maps drive only the contract write-back. For example, two salorder maps and one
        // salcontract map lead to disposeArToSalOrder(2), disposeSaleCont(2), then
        // disposeSaleCont(1).
        List<Map<String, Object>> paramList = new ArrayList<>(writeOffBills.size());
        // 参数分组
        ArApProcessParamsHelper.processArToSm(paramList, writeOffBills.toArray(new DynamicObject[0]), true);
        // 反写销售订单
        List<Map<String, Object>> salOrderParamList = paramList.stream().filter(map -> "salorder".equals(map.get("wbtype"))).collect(Collectors.toList());
        if(salOrderParamList.size() > 0) {
            Settle4ScmcHelper.disposeArToSalOrder(salOrderParamList, true);
            Settle4ScmcHelper.disposeSaleCont(salOrderParamList, true);
        }
        // 反写销售合同
        List<Map<String, Object>> salContractParamList = paramList.stream().filter(map -> "salcontract".equals(map.get("wbtype"))).collect(Collectors.toList());
        if(salContractParamList.size() > 0) {
            Settle4ScmcHelper.disposeSaleCont(salContractParamList, true);
        }
    }

    /**
     * Static, so one lock is shared by every instance of this plugin in the same JVM;
     * appendHeadAmt is the method here that takes it.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * 追加分录行保存时不允许保存冲销单
     *
     * @param datas 数据
     */
    private void appendAmt(DynamicObject[] datas) {
        // In an appended-entry-row save, any write-off bill in the batch throws. The message
        // directs large-source cases to a background write-off instead. Bills that are not
        // write-offs pass without change.
        if (isAppendEntryRows()) {
            for (DynamicObject data : datas) {
                if (data.getBoolean("iswrittenoff")) {
                    throw new KDBizException(ResManager.loadKDString("财务应收单冲销的转换规则不允许打开“下推自动保存”按钮。如果源单物料行分录的大小超过平台限制的20000行分录," +
                            "请参考社区文档采用后台冲销的方式处理:https://docs.example/knowledge/specialDetail/223800781941044992?category=433217318319929600&id=464213782940848384&productLineId=2", "FinArSaveOp_5", "fi-ar-opplugin", new Object[0]));
                }
            }
        }
    }

    /**
     * 是否追加分录行保存
     *
     * @return boolean
     */
    private boolean isAppendEntryRows() {
        // Returns true only for the exact string "true"; a missing variable gives false.
        Map<String, String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        return "true".equals(isAppend);
    }

    /**
     * 处理表头金额
     *
     * @param datas 应收单
     */
    @Deprecated
    private void appendHeadAmt(DynamicObject[] datas) {
        // Keeps running header totals across successive appended saves of one bill, in a cache
        // keyed by the bill id. Each call adds the cached amounts to the ten header fields, then
        // stores the new totals. For example, a first save with recamount 100 caches 100; a next
        // chunk with recamount 50 becomes 150, and the cache then holds 150.
        try {
            // Held across the whole read-add-write loop, so threads in this JVM running this
            // method cannot interleave on one bill's cached totals.
            lock.lock();
            for (DynamicObject data : datas) {
                String amtJson = ConfigCache.get("appendentryrows", data.getString("id"), String.class);
                Map<String, BigDecimal> amtMap = new HashMap<>(16);
                // With no cached entry, amtMap stays empty, no fields change, and buildAmtMap
                // seeds the cache from the bill's own amounts.
                if (amtJson != null) {
                    amtMap = SerializationUtils.fromJsonString(amtJson, Map.class);
                    data.set("recamount", data.getBigDecimal("recamount").add(amtMap.getOrDefault("recamount", BigDecimal.ZERO)));
                    data.set("reclocalamt", data.getBigDecimal("reclocalamt").add(amtMap.getOrDefault("reclocalamt", BigDecimal.ZERO)));
                    data.set("amount", data.getBigDecimal("amount").add(amtMap.getOrDefault("amount", BigDecimal.ZERO)));
                    data.set("localamt", data.getBigDecimal("localamt").add(amtMap.getOrDefault("localamt", BigDecimal.ZERO)));
                    data.set("tax", data.getBigDecimal("tax").add(amtMap.getOrDefault("tax", BigDecimal.ZERO)));
                    data.set("unverifyamount", data.getBigDecimal("unverifyamount").add(amtMap.getOrDefault("unverifyamount", BigDecimal.ZERO)));
                    data.set("unsettleamount", data.getBigDecimal("unsettleamount").add(amtMap.getOrDefault("unsettleamount", BigDecimal.ZERO)));
                    data.set("unsettlelocalamt", data.getBigDecimal("unsettlelocalamt").add(amtMap.getOrDefault("unsettlelocalamt", BigDecimal.ZERO)));
                    data.set("adjustamount", data.getBigDecimal("adjustamount").add(amtMap.getOrDefault("adjustamount", BigDecimal.ZERO)));
                    data.set("adjustlocalamt", data.getBigDecimal("adjustlocalamt").add(amtMap.getOrDefault("adjustlocalamt", BigDecimal.ZERO)));
                }
                buildAmtMap(amtMap, data);
                // Writes back the updated totals, so the next appended save of the same id adds to
                // them.
                ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * 计划行金额处理
     *
     * @param datas 单据数据
     */
    @Deprecated
    private void appendPlanAmt(DynamicObject[] datas) {
        // Rebuilds each bill's plan rows from FinPlanRowService. It reuses the stored plan row ids
        // by position, forces the last row so the rows add up to recamount and reclocalamt, and
        // fills an empty header due date with the latest plan due date. It then clears the loaded
        // plan rows and saves the loaded bills.
        List<Long> ids = Stream.of(datas).map(data -> data.getLong("id")).collect(Collectors.toList());
        String selector = "settlementtype,basecurrency,currency,exchangerate,paycond,recamount,duedate,reclocalamt,planentity.seq,planentity.planpricetax,planentity.unplanlockamt,planentity.unplansettleamt,"
                + "planentity.planpricetaxloc,planentity.unplansettlelocamt,planentity.planduedate,planentity.plansettletype";
        DynamicObject[] dbFinArBills = BusinessDataServiceHelper.load("ar_finarbill", selector, new QFilter[]{new QFilter("id", "in", ids)});
        // With none of the ids found in storage, nothing is rebuilt or saved.
        if (dbFinArBills.length == 0) {
            return;
        }
        Map<Long, DynamicObject> dbFinArMap = new HashMap<>(dbFinArBills.length);
        for (DynamicObject dbFinArBill : dbFinArBills) {
            dbFinArMap.put(dbFinArBill.getLong("id"), dbFinArBill);
        }
        FinPlanRowService planRowService = new FinPlanRowService();
        // 生成计划行数据
        for (DynamicObject finArBill : datas) {
            Date planMaxDuedate = null;
            DynamicObject settlementType = finArBill.getDynamicObject("settlementtype");
            DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
            int baseprecision = bascur.getInt("amtprecision");
            int amtprecision = finArBill.getInt("currency.amtprecision");
            List<PlanRow> planRows = planRowService.calculatePlanRows(finArBill);
            BigDecimal amt = BigDecimal.ZERO;
            BigDecimal amtLoc = BigDecimal.ZERO;
            BigDecimal rate = finArBill.getBigDecimal("exchangerate");
            DynamicObjectCollection planEntities = finArBill.getDynamicObjectCollection("planentity");
            DynamicObjectCollection dbPlanEntryDatas = dbFinArMap.get(finArBill.getLong("id")).getDynamicObjectCollection("planentity");
            planEntities.clear();
            for (int i = 0, len = planRows.size(); i < len; i++) {
                DynamicObject planEntry = new DynamicObject(planEntities.getDynamicObjectType());
                PlanRow planRow = planRows.get(i);
                // Row i takes the id of stored row i, so the stored bill must have at least as
                // many plan rows as the calculated list.
                DynamicObject dbPlanRow = dbPlanEntryDatas.get(i);
                Date planDuedate = planRow.getDueDate();
                // Amounts are rounded HALF_UP to the currency's precision, and the local amount to
                // the base currency's precision. For example, 33.333 at precision 2 gives 33.33,
                // and with exchangerate 6.5 the local amount 216.645 becomes 216.65.
                BigDecimal planAmt = planRow.getPlanAmt().setScale(amtprecision, RoundingMode.HALF_UP);
                BigDecimal planAmtLoc = planAmt.multiply(rate).setScale(baseprecision, RoundingMode.HALF_UP);
                amt = amt.add(planAmt.setScale(amtprecision, RoundingMode.HALF_UP));
                amtLoc = amtLoc.add(planAmtLoc.setScale(baseprecision, RoundingMode.HALF_UP));

                // Only the last row absorbs the rounding difference. For example, recamount 100
                // split into three rows of 33.33 sums to 99.99, so the last row becomes 33.34; the
                // local amount is corrected the same way against reclocalamt.
                if (i == planRows.size() - 1) {
                    BigDecimal pricetaxtotal = finArBill.getBigDecimal("recamount");
                    BigDecimal planpricetaxloc = finArBill.getBigDecimal("reclocalamt");
                    // 处理差额
                    if (amt.compareTo(pricetaxtotal) > 0) {
                        BigDecimal price = amt.subtract(pricetaxtotal);
                        planAmt = planAmt.subtract(price);
                    } else if (amt.compareTo(pricetaxtotal) < 0) {
                        BigDecimal price = pricetaxtotal.subtract(amt);
                        planAmt = planAmt.add(price);
                    }

                    if (amtLoc.compareTo(planpricetaxloc) > 0) {
                        BigDecimal priceLoc = amtLoc.subtract(planpricetaxloc);
                        planAmtLoc = planAmtLoc.subtract(priceLoc);
                    } else if (amtLoc.compareTo(planpricetaxloc) < 0) {
                        BigDecimal priceLoc = planpricetaxloc.subtract(amtLoc);
                        planAmtLoc = planAmtLoc.add(priceLoc);
                    }
                }
                planEntry.set("id", dbPlanRow.getLong("id"));
                planEntry.set("seq", i + 1);
                planEntry.set("planpricetax", planAmt);
                // 新建时计划未锁定 未结算都是计划金额
                planEntry.set("unplanlockamt", planAmt);
                planEntry.set("unplansettleamt", planAmt);

                planEntry.set("planpricetaxloc", planAmtLoc);
                // 新建时计划未锁定 未结算都是计划金额
                planEntry.set("unplansettlelocamt", planAmtLoc);

                planEntry.set("planduedate", planDuedate);
                planEntry.set("plansettletype", settlementType);
                planEntry.getDataEntityState().setPushChanged(true);
                // 处理表头的到期日期
                if (planMaxDuedate == null) {
                    planMaxDuedate = planDuedate;
                } else if (planDuedate != null) {
                    planMaxDuedate = planDuedate.after(planMaxDuedate) ? planDuedate : planMaxDuedate;
                }
                planEntities.add(planEntry);
            }
            // An existing header due date is never overwritten; only an empty one is filled.
            if (finArBill.getDate("duedate") == null && planMaxDuedate != null) {
                finArBill.set("duedate", planMaxDuedate);
            }
            dbPlanEntryDatas.clear();
        }
        SaveServiceHelper.save(dbFinArBills);
    }

    /**
     * 创建金额Map
     *
     * @param amtMap 金额Map
     * @param data 数据
     */
    private void buildAmtMap(Map<String, BigDecimal> amtMap, DynamicObject data) {
        // Overwrites the ten cache keys with the bill's current, already accumulated, values;
        // these are the same keys appendHeadAmt reads.
        amtMap.put("recamount", data.getBigDecimal("recamount"));
        amtMap.put("reclocalamt", data.getBigDecimal("reclocalamt"));
        amtMap.put("amount", data.getBigDecimal("amount"));
        amtMap.put("localamt", data.getBigDecimal("localamt"));
        amtMap.put("tax", data.getBigDecimal("tax"));
        amtMap.put("unverifyamount", data.getBigDecimal("unverifyamount"));
        amtMap.put("unsettleamount", data.getBigDecimal("unsettleamount"));
        amtMap.put("unsettlelocalamt", data.getBigDecimal("unsettlelocalamt"));
        amtMap.put("adjustamount", data.getBigDecimal("adjustamount"));
        amtMap.put("adjustlocalamt", data.getBigDecimal("adjustlocalamt"));
    }

    /**
     * Adds the fields the hooks of this class read, so they are loaded with the bills. A field
     * newly read elsewhere in this class has to be listed here too. The Set drops repeats before
     * they are appended to the platform's field list, and the selectors of the bill-handling
     * helper and the plan split scheme helper are added as well.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        Set<String> props = new HashSet<>(50);
        props.add("iswrittenoff");
        props.add("hadwrittenoff");
        props.add("sourcebilltype");
        props.add("sourcebillid");
        props.add("recamount");
        props.add("currency");
        props.add("org");
        props.add("verifystatus");
        props.add("unverifyamount");
        props.add("entry.e_verifiedqty");
        props.add("entry.e_unverifyqty");
        props.add("entry.e_verifiedamt");
        props.add("entry.e_unverifyamt");
        props.add("entry.e_quantity");
        props.add("entry.e_amount");
        props.add("quotation");
        props.add("asstacttype");
        props.add("asstact");
        props.add("biztype");
        props.add("e_material");
        props.add("billtype");
        props.add("exchangerate");
        props.add("basecurrency");
        props.add("entry");
        props.add("e_corebilltype");
        props.add("corebillid");
        props.add("corebillentryid");
        props.add("e_baseunitqty");
        props.add("e_recamount");
        props.add("e_conbillid");
        props.add("e_conbillentryid");
        props.add("e_conbillentity");
        props.add("acctagecalcdate");
        props.add("bizdate");
        props.add("planentity.planduedate");
        props.add("bookdate");
        props.add("istransfer");

        props.add("reclocalamt");
        props.add("amount");
        props.add("localamt");
        props.add("tax");
        props.add("taxlocamt");
        props.add("unsettleamount");
        props.add("unsettlelocalamt");
        props.add("adjustamount");
        props.add("adjustlocalamt");
        props.add("billsrctype");

        // 物料信息
        props.add("entry.e_material");
        props.add("entry.e_measureunit");
        props.add("entry.e_baseunit");
        props.add("entry.e_unitcoefficient");
        props.add("entry.configuredcode");

        props.add("isperiod");
        props.add("isincludetax");
        props.add("entry.e_discountmode");
        props.add("entry.e_discountrate");
        props.add("entry.e_taxunitprice");
        props.add("entry.e_unitprice");
        props.add("entry.e_tax");
        props.add("entry.e_taxlocalamt");
        props.add("entry.e_discountamount");
        props.add("entry.e_discountlocalamt");
        props.add("entry.e_localamt");
        props.add("entry.e_reclocalamt");
        props.add("entry.e_unsettlelocalamt");
        props.add("entry.e_uninvoicedamt");
        props.add("entry.e_uninvoicedlocalamt");
        props.add("entry.e_adjustamount");
        props.add("entry.e_adjustlocalamt");
        props.add("duedate");
        props.add("planentity.planpricetax");

        props.add("billno");
        props.add("splitscheme");
        props.add("planmaterial");
        props.add("planexpenseitem");

        props.add("invoicedamt");
        props.add("invoicedlocalamt");
        props.add("uninvoicedamt");
        props.add("uninvoicedlocalamt");
        props.add("plancorebillno");
        props.add("planproject");
        props.add("plancontract");
        props.add("paymentcustomerid");
        props.add("entry.e_ispresent");

        props.add("settleamount");
        props.add("settlelocalamt");

        props.add("entry.e_lockedamt");
        props.add("entry.e_settledamt");
        props.add("entry.e_settledlocalamt");
        props.add("entry.e_verifybaseqty");
        props.add("entry.e_confirmedqty");
        props.add("entry.e_confirmedamt");
        props.add("entry.e_unlockamt");
        props.add("entry.e_unsettleamt");
        props.add("entry.e_unverifybaseqty");
        props.add("entry.e_unconfirmqty");
        props.add("entry.e_unconfirmamt");
        props.add("entry.e_invoicedamt");
        props.add("entry.e_invoicedlocalamt");
        props.add("entry.e_confirmedbaseqty");
        props.add("entry.e_unconfirmbaseqty");
        props.add("entry.e_delivercustomerid");
        props.add("entry.e_invoicecustomerid");
        props.add("planentity.planlockedamt");
        props.add("planentity.plansettledamt");
        props.add("planentity.plansettledlocamt");
        props.add("planentity.unplanlockamt");
        props.add("planentity.unplansettleamt");
        props.add("planentity.planpricetaxloc");
        props.add("planentity.unplansettlelocamt");

        props.add("planentity.seq");
        props.add("planentity.plancorebillid");
        props.add("planentity.p_splitdimensionid");
        props.add("preentry.seq");

        props.add("ispremium");
        props.add("settlementtype");
        props.add("paycond");
        props.add("entry.e_splitdimensionid");

        props.addAll(FinArBillHandleHelper.getSelector());
        props.addAll(PlanSplitSchemeServiceHelper.getNeedProperties(true));

        fieldKeys.addAll(props);
    }



    /**
     * 提交 审核 冲销的单据
     *
     * @param entities 数据
     */
    private void executeWriteOffBillSubmitAndAudit(DynamicObject[] entities) {
        // Gathers the ids of write-off bills only and returns when there are none. Otherwise it
        // runs noctrlsubmit and then nocheckaudit on those ids with one shared option set.
        // assertResult throws after a failed submit, so audit never runs on a failed submit.
        // Finally it records the ids with the voucher utility as INSERTWRITE for nocheckaudit and
        // only logs that result.
        List<Long> writeOffBillIds = new ArrayList<>(16);
        for (DynamicObject entity : entities) {
            boolean isWriteOff = entity.getBoolean("iswrittenoff");
            if (isWriteOff) {
                writeOffBillIds.add(entity.getLong("id"));
            }
        }
        if (EmptyUtils.isEmpty(writeOffBillIds)) {
            return;
        }
        OperateOption option = OperateOption.create();
        // These three variables are set on the one option object used by both the submit and the
        // audit call.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        option.setVariableValue("mutex_writeback", "false");
        OperationResult submitResult = OperationServiceHelper.executeOperate("noctrlsubmit", "ar_finarbill", writeOffBillIds.toArray(new Object[0]), option);
        OperationHelper.assertResult(submitResult);
        OperationResult auditResult = OperationServiceHelper.executeOperate("nocheckaudit", "ar_finarbill", writeOffBillIds.toArray(new Object[0]), option);
        OperationHelper.assertResult(auditResult);
        Boolean isSuccess = DapBuildVoucherCommonUtil.executeWriteBillDBOperation(billEntityType.getName(),
                "nocheckaudit", writeOffBillIds, DapBuildVoucherCommonUtil.executeType.INSERTWRITE);
        logger.info("Voucher Insert White List result: " + isSuccess);
    }

    /**
     * 生成收入确认单冲销单并提交审核
     */
    private void executePushRevCfmChargeAgainstBill(List<DynamicObject> writeOffBills) {
        // Filters to write-off bills again, generates charge-against revenue confirmation bills
        // for them, then submits and audits those and disposes their sources, in that order. An
        // empty input or an empty generation result ends the method quietly.
        try {
            List<DynamicObject> chargeAgainstSourceBills = writeOffBills.stream()
                    .filter(entity -> entity.getBoolean("iswrittenoff")).collect(Collectors.toList());
            if (EmptyUtils.isEmpty(chargeAgainstSourceBills)) {
                return;
            }
            RevCfmChargeAgainstService againstService = new RevCfmChargeAgainstService();
            List<DynamicObject> againstRevCfmBills = againstService.generate(chargeAgainstSourceBills);
            if (EmptyUtils.isEmpty(againstRevCfmBills)) {
                return;
            }
            againstService.executeSubmitAndAudit(againstRevCfmBills);
            againstService.executeSourceBillDispose(againstRevCfmBills);
        } catch (KDBizException e1) {
            // Any KDBizException in generation, submit, audit or source disposal is rethrown with
            // a prefixed message, which stops the save.
            throw new KDBizException(String.format(ResManager.loadKDString("收入确认单冲销失败 : %s", "FinArSaveOp_1", "fi-ar-opplugin", new Object[0]), e1.getMessage()));
        }
    }

    /**
     * 作废被冲销的源单
     */
    private void invalidBill(DynamicObject[] dataEntities) {
        // Reads sourcebillid as a string and converts it to Long; ids are not deduplicated, so two
        // write-off bills of one source pass that id twice.
        Object[] pkIds = Arrays.stream(dataEntities)
                .filter(entity -> entity.getBoolean("iswrittenoff"))
                .map(entity -> Long.valueOf(entity.getString("sourcebillid")))
                .toArray();
        if (EmptyUtils.isEmpty(pkIds)) {
            return;
        }
        // Invalidates the source ar_finarbill records by id through the invalid operation helper.
        ValidOperationServiceHelper.invalid("ar_finarbill", pkIds);
    }



    /**
     * 写回源单已冲销状态
     */
    private void writeBackSrcBillWrittenStatus(List<DynamicObject> writeOffBills) {
        // Collects the distinct source ids, loads only id and hadwrittenoff, sets the flag to true
        // on each loaded bill and saves them in one call.
        Set<Long> hadWrittenOffBillIds = new HashSet<>(writeOffBills.size());
        for (DynamicObject writeOffBill : writeOffBills) {
            hadWrittenOffBillIds.add(writeOffBill.getLong("sourcebillid"));
        }
        if (EmptyUtils.isNotEmpty(hadWrittenOffBillIds)) {
            DynamicObject[] hadWrittenOffBills = BusinessDataServiceHelper.load("ar_finarbill", "id,hadwrittenoff", new QFilter[]{new QFilter("id", "in", hadWrittenOffBillIds)});
            for (DynamicObject hadWrittenOffBill : hadWrittenOffBills) {
                hadWrittenOffBill.set("hadwrittenoff", Boolean.TRUE);
            }
            SaveServiceHelper.save(hadWrittenOffBills);
        }
    }

    /**
     * 不做核销处理的单据类型编码
     * @return 单据类型number集合
     */
    private Set<String> getExcludeBillTypeNum() {
        // A new set is built on every call; writtenOffVerifyDispose calls this once for each
        // write-off bill it checks.
        Set<String> billTypeSet = new HashSet<>(8);
        billTypeSet.add("arfin_borrowar_BT_S");
        billTypeSet.add("arfin_other_BT_S");
        billTypeSet.add("arfin_salefee_BT_S");
        return billTypeSet;
    }

    /**
     * 红字应收单按参数处理核销相关字段
     */
    private void writtenOffVerifyDispose(DynamicObject[] datas) {
        // Makes two passes. The first collects source ids and caches the ar_005 parameter per org,
        // so each org is queried once; for example, three write-off bills in org 7 cause one
        // parameter read. The second pass marks a write-off bill fully verified only when ar_005
        // is on, its bill type is not excluded, and its source is not transferred.
        Map<Long, Boolean> parameterMap = new HashMap<>(8);
        // 存储源单ID
        Set<Long> srcBillIds = new HashSet<>(datas.length);
        for (DynamicObject bill : datas) {
            boolean isWriteOff = bill.getBoolean("iswrittenoff");
            if (isWriteOff) {
                String srcBillId = bill.getString("sourcebillid");
                srcBillIds.add(Long.parseLong(srcBillId));

                long orgId = bill.getLong("org.id");
                Boolean ar005 = parameterMap.get(orgId);
                if (ar005 == null) {
                    ar005 = SystemParameterHelper.getParameterBoolean(orgId, "ar_005");
                    parameterMap.put(orgId, ar005);
                }
            }
        }

        // 已转让的源单
        DynamicObjectCollection transferBills = QueryServiceHelper.query("ar_finarbill", "id",
                new QFilter[]{
                        new QFilter("id", "in", srcBillIds),
                        new QFilter("istransfer", "=", Boolean.TRUE)
                }
        );
        // Sources flagged istransfer are kept from being marked verified in the second pass.
        List<Long> transferBillIds = transferBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());

        for (DynamicObject bill : datas) {
            boolean isWriteOff = bill.getBoolean("iswrittenoff");
            if (isWriteOff) {
                long srcBillId = Long.parseLong(bill.getString("sourcebillid"));
                long orgId = bill.getLong("org.id");
                String billTypeNumber = bill.getString("billtype.number");
                // 参数
                Boolean ar005 = parameterMap.get(orgId);

                // 参数开启且不为需要排除核销的单据类型且源单未转让时
                if (ar005 && !getExcludeBillTypeNum().contains(billTypeNumber) && !transferBillIds.contains(srcBillId)) {
                    // Zeroes the unverified header amount and, for every entry row, copies
                    // quantity and amount into the verified fields and zeroes the unverified ones.
                    // For example, a row with e_quantity -5 and e_amount -500 gets verified -5 and
                    // -500, unverified 0 and 0.
                    bill.set("verifystatus", "verified");
                    bill.set("unverifyamount", BigDecimal.ZERO);
                    DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                    for (DynamicObject row : entry) {
                        row.set("e_verifiedqty", row.getBigDecimal("e_quantity"));
                        row.set("e_unverifyqty", BigDecimal.ZERO);
                        row.set("e_verifiedamt", row.getBigDecimal("e_amount"));
                        row.set("e_unverifyamt", BigDecimal.ZERO);
                    }
                }
            }
        }
    }

    /**
     * 处理导入单据的计划行
     *
     * @param entities 应收单
     */
    private void splitPlanEntryForImport(DynamicObject[] entities) {
        // Splits only when the first bill's billsrctype is the import value and isSplitPlanEntry
        // allows it.
        String billSrctype = entities[0].getString("billsrctype");
        if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype) && isSplitPlanEntry()) {
            splitPlanEntry(entities);
        }
    }

    /**
     * 处理协同调整单据计划行
     *
     * @param entities 单据
     */
    private void splitPlanEntry4InvoiceAdjust(DynamicObject[] entities) {
        String billSrctype = entities[0].getString("billsrctype");
        // For coordinated adjustment bills, the whole array goes to the builder in one call, with
        // no scheme lookup.
        if (BillSrcTypeEnum.COORDINATEADJUST.getValue().equals(billSrctype)) {
            PlanSplitAndBuilder.splitAndBuild(entities);
        }
    }

    /**
     * 设置导入单据的客户
     */
    private void setImptCustomers(DynamicObject[] entities) {
        // Picks bills whose billsrctype is "1" or "3" and whose asstacttype is bd_customer; the
        // helper is called only when at least one matches.
        List<DynamicObject> customerBills = Arrays.stream(entities)
                .filter(s -> ("1".equals(s.getString("billsrctype"))
                        || "3".equals(s.getString("billsrctype")))
                        && "bd_customer".equals(s.getString("asstacttype")))
                .collect(Collectors.toList());
        if (customerBills.size() > 0) {
            FinArBillHelper.setImptCustomers(customerBills);
        }
    }

    /**
     * 追加分录行保存时清空物料分录下的子分录
     */
    private void removeSubEntry(DynamicObject[] entities) {
        Map<String,String> paramMap = this.getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        if ("true".equals(isAppend)){
            for (DynamicObject data : entities) {
                DynamicObjectCollection entryList = data.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entryList) {
                    // Looks up the property by name on each row's type before clearing, so entry
                    // types without a subentryentity property are left alone rather than failing
                    // on the lookup.
                    Optional<IDataEntityProperty> subEntryProp = entry.getDataEntityType().getProperties().stream().filter(p -> "subentryentity".equals(p.getName())).findFirst();
                    if (subEntryProp.isPresent()) {
                        entry.getDynamicObjectCollection("subentryentity").clear();
                    }
                }
            }
        }
    }

    /**
     * 设置账龄计算日期
     * @param entities 单据
     */
    private void setAcctAgeCalcDate(DynamicObject[] entities){
        // One org map is shared across all bills and handed to the helper on each call.
        Map<Long, Boolean> orgMap = new HashMap<>();
        for (DynamicObject bill : entities) {
            // 根据参数设置账龄日期
            FinArBillHelper.setAcctAgeCalcDate(bill, orgMap);
        }
    }

    /**
     * 拆分计划行
     *
     * @param datas 单据数据
     */
    private void splitPlanEntry(DynamicObject[] datas) {
        // Skips bills whose billstatus is "C". A bill with a split scheme is split with that
        // scheme, loaded in one batch by id. A bill without one is split through the API matcher.
        // The API call is made even when its array is empty.
        List<DynamicObject> needSplitDatas = new ArrayList<>(8);
        List<Long> splitSchemeIds = new ArrayList<>(8);
        // 未指定拆分方案的数据
        List<DynamicObject> needMatchSplitDatas = new ArrayList<>(8);
        for (DynamicObject data : datas) {
            // 跳过已审核的单据
            if (!"C".equals(data.getString("billstatus"))) {
                if (data.getDynamicObject("splitscheme") != null) {
                    splitSchemeIds.add(data.getDynamicObject("splitscheme").getLong("id"));
                    needSplitDatas.add(data);
                } else {
                    needMatchSplitDatas.add(data);
                }
            }
        }
        // Schemes are loaded for this plugin's entity name in one query and then mapped by id for
        // the per-bill lookup.
        DynamicObject[] schemes = PlanSplitSchemeServiceHelper.getSchemesBySchemeIds(billEntityType.getName(), splitSchemeIds);
        Map<Long, DynamicObject> schemeMap = new HashMap<>(schemes.length);
        for (DynamicObject scheme : schemes) {
            schemeMap.put(scheme.getLong("id"), scheme);
        }
        for (DynamicObject needSplitData : needSplitDatas) {
            PlanSplitAndBuilder.splitAndBuild(needSplitData, schemeMap.get(needSplitData.getDynamicObject("splitscheme").getLong("id")));
        }
        // 未指定拆分方案的单据按接口方式拆分
        PlanSplitAndBuilder.splitAndBuildByApi(needMatchSplitDatas.toArray(new DynamicObject[0]));
    }

    /**
     * 导入时是否拆分计划行，未配置时默认拆分
     *
     * @return boolean
     */
    private boolean isSplitPlanEntry() {
        String isSplitPlanEntry = StdConfig.get("isSplitPlanEntry");
        // A missing config value counts as true, so imports split by default; only a value other
        // than "true" turns it off.
        return isSplitPlanEntry == null || "true".equals(isSplitPlanEntry);
    }

    /**
     * 处理移除空计划行
     *
     * @param bills 单据集合
     */
    private void removeEmptyPlanEntry(DynamicObject[] bills) {
        // Removes rows whose planpricetax is zero, but keeps the original first row when all rows
        // are zero. For example, rows 0, 50, 0 leave only 50, while rows 0, 0 leave the first zero
        // row.
        for (DynamicObject bill : bills) {
            DynamicObjectCollection planEntryCol = bill.getDynamicObjectCollection("planentity");
            if (ObjectUtils.isEmpty(planEntryCol)) {
                continue;
            }
            // Captured before removeIf so that it can be put back if every row is removed.
            DynamicObject planEntry = planEntryCol.get(0);
            planEntryCol.removeIf(row -> row.getBigDecimal("planpricetax").compareTo(BigDecimal.ZERO) == 0);
            if (planEntryCol.size() == 0) {
                planEntryCol.add(planEntry);
            }
        }
    }

    /**
     * 处理质保金单保存
     */
    private void premiumSaveDispose(DynamicObject[] finBills) {
        // Handles only premium bills not yet stored. It loads their source bills with the lock
        // write-back fields plus creator and billno, copies the source's creator to the premium
        // bill's creator and modifier, and writes the premium amounts back. Each source entry is
        // then checked, and all sources are saved together once every check has passed.
        List<DynamicObject> noSavedPremiumBills = getNoSavedPremiumBills(finBills);
        if (noSavedPremiumBills.isEmpty()) {
            return;
        }
        // 加载质保金单的源单
        List<Long> premiumSourceBillIds = new ArrayList<>(noSavedPremiumBills.size());
        for (DynamicObject bill : noSavedPremiumBills) {
            premiumSourceBillIds.add(bill.getLong("sourcebillid"));
        }
        QFilter[] sourceBillFilters = {
                new QFilter("id", "in", premiumSourceBillIds),
        };
        // creator and billno are appended to the helper's selector list because the loop below
        // reads both from the source bill.
        List<String> selectors = FinArBillHandleHelper.getLockWBSelector();
        selectors.add("creator");
        selectors.add("billno");
        DynamicObject[] sourceFinBills = BusinessDataServiceHelper.load("ar_finarbill",
                String.join(",", selectors), sourceBillFilters);
        Map<Object, DynamicObject> sourceFinBillsMap = new HashMap<>(sourceFinBills.length);
        for (DynamicObject finBill : sourceFinBills) {
            sourceFinBillsMap.put(finBill.getPkValue(), finBill);
        }
        for (DynamicObject premiumBill : noSavedPremiumBills) {
            Long sourceBillId = premiumBill.getLong("sourcebillid");
            DynamicObject sourceFinBill = sourceFinBillsMap.get(sourceBillId);
            Object srcCreator = sourceFinBill.get("creator");
            premiumBill.set("creator", srcCreator);
            premiumBill.set("modifier",srcCreator);
            ArPremiumWBFinBillServiceHelper.saveWriteBack(sourceFinBill, premiumBill);
            String billno = sourceFinBill.getString("billno");
            // 反写后源单分录的锁定金额不得超过应收金额
            DynamicObjectCollection entryCol = sourceFinBill.getDynamicObjectCollection("entry");
            for (DynamicObject entryInfo : entryCol) {
                BigDecimal recAmount = entryInfo.getBigDecimal("e_recamount");
                BigDecimal lockedAmt = entryInfo.getBigDecimal("e_lockedamt");
                // The locked amount must not pass the receivable amount in the receivable's own
                // sign. For example, recamount 100 with locked 120 throws, recamount -100 with
                // locked -120 throws, and recamount 0 never throws.
                if ((recAmount.compareTo(BigDecimal.ZERO) > 0 && lockedAmt.compareTo(recAmount) > 0) ||
                        (recAmount.compareTo(BigDecimal.ZERO) < 0 && lockedAmt.compareTo(recAmount) < 0)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("编码为【%s】的应收单质保金金额超过单据的未锁定金额，审核失败，请检查单据信息。",
                            "FinArSaveOp_6", "fi-ar-opplugin", new Object[0]), billno));
                }
            }
        }
        // Saved only after every premium bill has passed its check; any exception above leaves the
        // sources unsaved.
        SaveServiceHelper.save(sourceFinBills);
    }

    /**
     * 获取尚未保存过的质保金单
     *
     * @param finBills 所有应收单
     * @return 尚未保存过的质保金单
     */
    private List<DynamicObject> getNoSavedPremiumBills(DynamicObject[] finBills) {
        // Returns the premium bills not yet stored. Bills with an empty primary key are always
        // kept. Bills whose key exists in ar_finarbill are removed. For example, A with pk 5
        // already stored, B with pk 6 not stored and C with no pk give B and C.
        List<Object> premiumBillIds = new ArrayList<>(1);
        List<DynamicObject> premiumBills = new ArrayList<>(1);
        for (DynamicObject bill : finBills) {
            if (bill.getBoolean("ispremium")) {
                premiumBills.add(bill);
                Object pkValue = bill.getPkValue();
                if (!EmptyUtils.isEmpty(pkValue)) {
                    premiumBillIds.add(pkValue);
                }
            }
        }
        if (!premiumBillIds.isEmpty()) {
            QFilter[] filters = {
                    new QFilter("id", "in", premiumBillIds)
            };
            // Only the ids are queried, as a presence check against storage.
            DynamicObjectCollection savedPremiumBills = QueryServiceHelper.query("ar_finarbill", "id", filters);
            Set<Long> savedPremiumBillIds = savedPremiumBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
            Iterator<DynamicObject> iterator = premiumBills.iterator();
            while (iterator.hasNext()) {
                DynamicObject premiumBill = iterator.next();
                Long billId = premiumBill.getLong("id");
                if (savedPremiumBillIds.contains(billId)) {
                    iterator.remove();
                }
            }
        }
        return premiumBills;
    }

    /**
     * 对于更新后应收金额为0，但是结算状态未更新为已结算 的单据进行处理，
     * 更新计划行的相关金额字段和主表的结算状态
     *
     * @param writeOffBills 冲销单据
     */
    private void updateSettleStatusZeroBills(List<DynamicObject> writeOffBills) {
        // Loads the write-off bills still stored with settlestatus unsettle. Each bill that passes
        // checkAmt4Settled is set to settled, and every plan row becomes fully locked and settled
        // at its plan amount. All loaded bills are saved, changed or not, and the org map caches
        // the settle parameter per org.
        Map<Long, Integer> orgMap = new HashMap<>(4);
        List<Long> writeOffBillIds = writeOffBills.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        DynamicObject[] noSettleBills = BusinessDataServiceHelper.load("ar_finarbill",
                "org,recamount,settleversion,settlestatus,e_recamount,planpricetax,planpricetaxloc,unplanlockamt," +
                        "planlockedamt,unplansettleamt,unplansettlelocamt,plansettledamt,plansettledlocamt",
                new QFilter[]{
                        new QFilter("id", "in", writeOffBillIds),
                        new QFilter("settlestatus", "=", "unsettle")
                });
        for (DynamicObject bill : noSettleBills) {
            if (checkAmt4Settled(bill, orgMap)) {
                bill.set("settlestatus", ARSettleStatusEnum.SETTLED.getValue());
                DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
                for (DynamicObject planEntry : planEntries) {
                    BigDecimal planPricetax = planEntry.getBigDecimal("planpricetax");
                    BigDecimal planPricetaxLoc = planEntry.getBigDecimal("planpricetaxloc");
                    planEntry.set("unplanlockamt", BigDecimal.ZERO);
                    // Locked and settled take the full plan amount, while the unlocked and
                    // unsettled amounts go to zero. For example, planpricetax 0 leaves every field
                    // at 0, and 30 gives locked 30, settled 30 and unlocked 0.
                    planEntry.set("planlockedamt", planPricetax);
                    planEntry.set("unplansettleamt", BigDecimal.ZERO);
                    planEntry.set("plansettledamt", planPricetax);
                    planEntry.set("unplansettlelocamt", BigDecimal.ZERO);
                    planEntry.set("plansettledlocamt", planPricetaxLoc);
                }
            }
        }
        SaveServiceHelper.save(noSettleBills);
    }

    /**
     * A non-zero recamount always means not settled. With settle parameter 1, every entry's
     * e_recamount must also be zero. Otherwise old-version data counts as settled, and new-version
     * data needs every planpricetax at zero. For example, recamount 0 with parameter 2, new
     * version and plan rows 0 and 10 returns false.
     */
    private boolean checkAmt4Settled(DynamicObject entity, Map<Long, Integer> orgMap) {
        if (BigDecimal.ZERO.compareTo(entity.getBigDecimal("recamount")) != 0) {
            return false;
        }
        boolean isSettled = true;
        Long orgPk = entity.getDynamicObject("org").getLong("id");
        Integer param = orgMap.get(orgPk);
        // A missing cache entry (null) triggers one parameter read for that org, which is then
        // stored for the other bills.
        if (ObjectUtils.isEmpty(param)) {
            param = ArApHelper.getArSettleParam(orgPk);
            orgMap.put(orgPk, param);
        }
        if (1 == param) {
            DynamicObjectCollection entries = entity.getDynamicObjectCollection("entry");
            for (DynamicObject entry : entries) {
                if (BigDecimal.ZERO.compareTo(entry.getBigDecimal("e_recamount")) != 0) {
                    isSettled = false;
                    break;
                }
            }
            return isSettled;
        }
        boolean isOldVersion = SettleVersionServiceHelper.isOldVersion(entity);
        // 非老版本数据，还需计划行的计划金额均为0
        if (!isOldVersion) {
            DynamicObjectCollection planEntries = entity.getDynamicObjectCollection("planentity");
            for (DynamicObject planEntry : planEntries) {
                if (BigDecimal.ZERO.compareTo(planEntry.getBigDecimal("planpricetax")) !=0) {
                    isSettled = false;
                }
            }
        }
        return isSettled;
    }

}
