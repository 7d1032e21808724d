/*
 * Runs the submit operation for receivable business bills and, for qualifying bills, creates or
 * updates the initial bad debt reserve bills. Before the transaction it fills in the bill source
 * type and the book date, and at transaction start it repairs amounts and base-unit quantities. At
 * transaction end it keeps bills that are period bills, are not adjustments and whose org has
 * unfinished allowance-method init records, then builds one reserve bill per bill and init record.
 * The reserve bills are saved in one batch. After the transaction it disposes the reserve bills of
 * upstream business bills asynchronously, records the tax log and drops the entry cache of large
 * bills. The fields currentDate, reserveDT, userID and initInfoCache are state shared across the
 * end-of-transaction helpers, and getInitInfo must fill the cache before loadReserveBills reads
 * IDs from it.
 */
package kd.fi.ar.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.validator.BusArBillRelateAmountValidator;
import kd.fi.ar.validator.BusArBillSubmitAmountValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.opplugin.ArApSuiteValidator;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.BillAppStatusValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.MtoValidator;

/**
 *
 * <p lang="en">Business bill submission operation</p>
*/
public class ArBusSubmitOp extends ArapBaseOp {

    /**
     * Fixed when the plugin instance is created, so every reserve bill created during the
     * operation gets the same createtime.
     */
    private Date currentDate = new Date();
    /**
     * Stays null until endOperationTransaction sets it, and both loadReserveBills and
     * buildInitBaddebtReserve depend on it, so they must only run after that assignment.
     */
    private MainEntityType reserveDT = null;
    /**
     * Kept as a string and parsed back with Long.valueOf when a new reserve bill's creator is set.
     */
    private String userID = null;
    // 每批次分录行数
    private static final int rowCountOneBatch = 2000;
    /**
     * <p lang="en">Initialization information helper cache, used to query initialization information when generating bad debt reserve for the first time</p>
     */
    private Map<Object, DynamicObject[]> initInfoCache = new HashMap<>();

    /**
     * The status validator is skipped only when the operation variables contain the key "iswoff",
     * and the amount consistency validator is registered only when the system parameter forces
     * amount validation.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 单据状态判断
        if (!operateOption.getVariables().containsKey("iswoff")) {
            e.addValidator(new BillAppStatusValidator());
        }
        // 必录字段校验器
        e.addValidator(new MustInputValidator());
        // This check must agree with the one in onPreparePropertys, which loads the fields this
        // validator needs only under the same condition.
        if (SystemParameterHelper.isForceValidateAmt()) {
            // 单据内一致性校验
            e.addValidator(new BusArBillSubmitAmountValidator());
        }
        // 单价、金额校验
        e.addValidator(new BillPriceValidator());
        // 物料相关校验
        e.addValidator(new MtoValidator());
        // 校验基础数据是否启用
        e.addValidator(new BaseDataEnableValidator());
        // Registered unconditionally, unlike the submit amount validator above.
        e.addValidator(new BusArBillRelateAmountValidator());
        // 校验套件标识
        e.addValidator(new ArApSuiteValidator());
    }

    /**
     * <p lang="en">Prepare object properties event</p>
     * @param e <p lang="en">Event object</p>
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Every field read later by this plugin, such as isperiod, isadjust, org, uninvoicedamt,
        // sourcebilltype and sourcebillid, is listed here so it is loaded on the data entities the
        // later steps receive.
        super.onPreparePropertys(e);
        //获取操作字段列表
        final List<String> selectors = e.getFieldKeys();
        selectors.add("isperiod");
        selectors.add("bizdate");
        selectors.add("org");
        selectors.add("billno");
        selectors.add("asstacttype");
        selectors.add("asstact");
        selectors.add("currency");
        selectors.add("recamount");
        selectors.add("duedate");
        selectors.add("exchangerate");
        selectors.add("basecurrency");
        selectors.add("uninvoicedamt");
        selectors.add("uninvoicedlocamt");
        selectors.add("sourcebilltype");
        selectors.add("sourcebillid");
        selectors.add("isadjust");
        selectors.add("creator");
        selectors.add("imageno");
        //创建时间
        selectors.add("createtime");
        selectors.add("e_unitprice");
        selectors.add("e_taxunitprice");
        selectors.add("e_ispresent");
        selectors.add("billsrctype");
        //是否含税
        selectors.add("isincludetax");
        //分录数量
        selectors.add("e_quantity");
        //分录税额
        selectors.add("e_tax");
        //分录金额
        selectors.add("e_amount");
        selectors.add("e_discountamount");
        selectors.add("e_recamount");
        // Adds the validator's own required fields only when that validator is registered in
        // onAddValidators.
        if (SystemParameterHelper.isForceValidateAmt()) {
            selectors.addAll(BusArBillSubmitAmountValidator.getRequiredFields());
        }
        // 款项属性
        selectors.add("payproperty");
        // 单据行类型
        selectors.add("linetype");
        // 记账日期
        selectors.add("bookdate");
        // 客票接口配置码
        selectors.add("configuredcode");
        // 客票接口跟踪号
        selectors.add("tracknumber");
        // 核心业务流水号
        selectors.add("e_corebillno");
        // 核心业务分录流水号
        selectors.add("e_corebillentryseq");
        // 客票系统核心业务类型
        selectors.add("e_corebilltype");
        // 客票系统核心业务单id
        selectors.add("corebillid");
        // 客票系统核心业务分录id
        selectors.add("corebillentryid");
        // 物料
        selectors.add("e_material");
        // 本位币金额
        selectors.add("localamt");
        // 金额
        selectors.add("amount");
        // 税额本位币
        selectors.add("taxlocamt");
        // 税额
        selectors.add("tax");
        // 已收本位币金额
        selectors.add("reclocalamt");
        // 未核销本位币金额
        selectors.add("unwofflocamt");
        // 未核销原币金额
        selectors.add("unwoffamt");

        // 分录税额本位币
        selectors.add("e_taxlocalamt");
        // 分录折扣额本位币
        selectors.add("e_discountlocalamt");
        // 分录本位币金额
        selectors.add("e_localamt");
        // 分录已收本位币金额
        selectors.add("e_reclocalamt");
        // 分录未核销本位币金额
        selectors.add("e_unwofflocamt");
        // 分录未核销原币金额
        selectors.add("e_unwoffamt");
        // 分录未开票本位币金额
        selectors.add("e_uninvoicedlocamt");
        // 分录未开票原币金额
        selectors.add("e_uninvoicedamt");
        // 分录换算系数
        selectors.add("e_unitcoefficient");
        // 分录基本单位数量
        selectors.add("e_baseunitqty");
        // 分录基本单位
        selectors.add("e_baseunit");
        // 分录数量
        selectors.add("e_quantity");
        // 分录计量单位
        selectors.add("e_measureunit");

        //客户立账信息页签
        //已开票原币金额
        selectors.add("invoicedamt");
        //已开票本位币金额
        selectors.add("invoicedlocamt");
        //已关联发票原币金额
        selectors.add("relateinvamt");
        //已关联发票本位币金额
        selectors.add("relateinvlocamt");
        //含税原币金额
        selectors.add("invamt");
        //含税本位币金额
        selectors.add("invlocamt");
        //未关联发票原币金额
        selectors.add("unrelateinvamt");
        //未关联发票本位币金额
        selectors.add("unrelateinvlocamt");
        //分录已开票数量
        selectors.add("entry.e_invoicedqty");
        //分录已开票原币金额
        selectors.add("entry.e_invoicedamt");
        //分录已开票本位币金额
        selectors.add("entry.e_invoicedlocamt");
        //分录已开票不含税原币金额
        selectors.add("entry.e_invoicednotaxamt");
        //分录已开票不含税本位币金额
        selectors.add("entry.e_invnotaxlocalamt");
        //分录已确认金额
        selectors.add("entry.e_confirmedamt");
        //分录已关联发票数量
        selectors.add("entry.e_relateinvqty");
        //分录已关联发票原币金额
        selectors.add("entry.e_relateinvamt");
        //分录已关联发票本位币金额
        selectors.add("entry.e_relateinvlocamt");
        //分录含税数量
        selectors.add("entry.e_invqty");
        //分录含税原币不含税金额
        selectors.add("entry.e_invnotaxamt");
        //分录含税本位币不含税金额
        selectors.add("entry.e_invnotaxlocamt");
        //分录含税原币金额
        selectors.add("entry.e_invamt");
        //分录含税本位币金额
        selectors.add("entry.e_invlocamt");
        //分录未开票数量
        selectors.add("entry.e_uninvoicedqty");
        //分录未开票不含税原币金额
        selectors.add("entry.e_uninvnotaxamt");
        //分录未开票不含税本位币金额
        selectors.add("entry.e_uninvnotaxlocalamt");
        //分录未确认金额
        selectors.add("entry.e_unconfirmamt");
        //分录未关联发票数量
        selectors.add("entry.e_unrelateinvqty");
        //分录未关联发票原币金额
        selectors.add("entry.e_unrelateinvamt");
        //分录未关联发票本位币金额
        selectors.add("entry.e_unrelateinvlocamt");
        //汇率表
        selectors.add("exratetable");
        //分录已确认数量
        selectors.add("entry.e_confirmedqty");
        //分录未确认数量
        selectors.add("entry.e_unconfirmqty");
        //分录序号
        selectors.add("entry.seq");
        //分录来源单据
        selectors.add("entry.e_srcid");
        //分录来源单据分录
        selectors.add("entry.e_srcentryid");

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Runs before the transaction so the source type and book date are already set when the
        // bills are saved.
        super.beforeExecuteOperationTransaction(e);

        final DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject bill : datas) {
            //单据来源类型为空且有来源单据类型时，设为自动生成
            if (StringUtils.isEmpty(bill.getString("billsrctype")) && StringUtils.isNotEmpty(bill.getString("sourcebilltype"))) {
                // For example, a bill pushed from an upstream bill with an empty source type
                // becomes AUTO, while a manual bill with no source bill type keeps its empty
                // value.
                bill.set("billsrctype", BillSrcTypeEnum.AUTO.getValue());
            }
        }
        //计算记账日期
        BookDateHelper.setBookDate(datas,true);
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // The amount repair runs before the base-unit correction, and both operate in place on the
        // same entity array that the transaction saves.
        DynamicObject[] dataEntities = e.getDataEntities();
        //务必先执行
        ArApDataRepairHelper.repairBusArAmtField(dataEntities);
        // 修正基本单位数量
        ArApHelper.baseUnitQtyCorrection(dataEntities, "ar_busbill");
    }

    /**
     * 操作事务结束时，生成或更新初始化的坏账准备单
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // reserveDT and userID are assigned before any reserve bill is loaded or built, because
        // the helpers below read them.
        super.endOperationTransaction(e);
        //元数据实体类型
        this.reserveDT = EntityMetadataCache.getDataEntityType("ar_baddebtreservebill");
        //当前用户ID
        this.userID = String.valueOf(RequestContext.get().getCurrUserId());
        //存放满足条件的单据
        List<DynamicObject> reservableBusBills = new ArrayList<DynamicObject>();
        //筛选可生成坏账准备单的单据
        for (DynamicObject busBill : e.getDataEntities()){
            // 判断是否需要生成坏账准备单
            if (isEnableGenerateBaddebtReserve(busBill)){
                //获取组织字段Pk值
                Object orgPk = busBill.getDynamicObject("org").getPkValue();
                //根据Pk值查询 初始化数据
                DynamicObject[] inits = getInitInfo(orgPk);
                //组织存在坏账初始化数据时才生成
                if (inits.length > 0){
                    // A bill qualifies only when isperiod is true, isadjust is false and its org
                    // has at least one unfinished allowance-method init record.
                    reservableBusBills.add(busBill); //放入list
                }
            }
        }
        // 查询初始化坏账准备单信息
        if (!reservableBusBills.isEmpty()){
            //加载已有的坏账准备单
            DynamicObject[] reserveBills = loadReserveBills(reservableBusBills);
            //接收生成的初始化坏账准备单
            List<DynamicObject> reserveList = new ArrayList<>();
            //依次根据信息生成新的坏账初始化数据
            for (DynamicObject busBill : reservableBusBills) {
                //获取组织信息
                Object orgPk = busBill.getDynamicObject("org").getPkValue();
                // This lookup hits the cache filled in the first pass, so no query is repeated per
                // bill.
                DynamicObject[] inits = getInitInfo(orgPk);
                // One reserve bill is produced per bill and init pair; an org with two init
                // records gives each of its qualifying bills two reserve bills, built in the
                // policytype order of the init query.
                for (DynamicObject init : inits){
                    //匹配已有的坏账准备单，没有则新建
                    DynamicObject matchedReserveBill = matchReserveBill(busBill, init, reserveBills);
                    // An existing reserve bill for the same source bill and init record is updated
                    // in place, otherwise a new one is created.
                    reserveList.add(buildInitBaddebtReserve(busBill, init, matchedReserveBill));
                }
            }
            if (reserveList.size() > 0){
                // All new and updated reserve bills are saved in a single call against the reserve
                // bill entity type.
                SaveServiceHelper.save(reserveDT, reserveList.toArray());
            }
        }
    }

    /**
     * <p lang="en">Cache optimization for large data volume</p>
     */
    private void removeCache(DynamicObject[] dataEntities) {
        //分录超过每批次行数时清除分录缓存
        for (DynamicObject dataEntity : dataEntities) {
            // The comparison is strict, so a bill with exactly 2000 entries keeps its cached entry
            // rows while one with 2001 has them removed under its id.
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("entry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }

    }
    /**
     * <p lang="en">Load existing bad debt reserve bills</p>
     * @param busBills <p lang="en">Business bills for new bad debt reserve</p>
     * @return <p lang="en">Loaded bad debt reserve bills</p>
     */
    private DynamicObject[] loadReserveBills(List<DynamicObject> busBills){
        //坏账初始化查询条件
        QFilter initFilter = new QFilter("initbaddebtid","in",getAllInitIds(initInfoCache));
        //来源单据查询条件
        QFilter sourceBillFilter = new QFilter("sourcebillid","in",DynamicObjectHelper.getLongIds(busBills));
        //查询已有的坏账准备单
        DynamicObjectCollection reserveBillColls = QueryServiceHelper.query("ar_baddebtreservebill","id",
                new QFilter[]{initFilter,sourceBillFilter});

        //获取坏账准备单ID集合
        List<Long> reserveBillIds = DynamicObjectHelper.getLongIds(reserveBillColls);
        //按实体类型加载完整的坏账准备单
        DynamicObject[] reserveBills = BusinessDataServiceHelper.load(reserveBillIds.toArray(new Long[0]), reserveDT);
        // The IDs found by the query are loaded in full so that matched bills can be modified and
        // saved; when nothing matches, the array is empty and every pair gets a new bill.
        return reserveBills;
    }

    /**
     * <p lang="en">Match existing bad debt reserve bill</p>
     * @param busBill <p lang="en">Business bill</p>
     * @param init <p lang="en">Initialization information</p>
     * @param reserveBills <p lang="en">Existing bad debt reserve bills</p>
     * @return <p lang="en">Matched bad debt reserve bill</p>
     */
    private DynamicObject matchReserveBill(DynamicObject busBill, DynamicObject init, DynamicObject[] reserveBills) {
        // Null means no existing reserve bill was found and buildInitBaddebtReserve will create
        // one.
        DynamicObject matchedReserveBill = null;
        // This is a linear scan that stops at the first bill whose source bill id and init id both
        // match; equality uses equals, so the stored ids and the primary keys must be of the same
        // boxed type to match.
        for (DynamicObject reserveBill : reserveBills) {
            if (Objects.equals(reserveBill.get("sourcebillid"), busBill.getPkValue()) &&
                    Objects.equals(reserveBill.get("initbaddebtid"), init.getPkValue())) {
                matchedReserveBill = reserveBill;
                break;
            }
        }
        return matchedReserveBill;
    }

    /**
     * <p lang="en">Get all initialization bill ID list</p>
     * @param initInfoCacheMap <p lang="en">Initialization information cache map</p>
     * @return <p lang="en">Initialization bill ID list</p>
     */
    private List<Long> getAllInitIds(Map<Object, DynamicObject[]> initInfoCacheMap) {
        // 初始化单据ID列表
        List<Long> allInitIds = new ArrayList<Long>();
        // Orgs cached with an empty array add nothing, so the IDs come only from orgs that have
        // init records.
        for (DynamicObject[] initInfos : initInfoCacheMap.values()) {
            for (DynamicObject initInfo : initInfos) {
                // 将坏账初始化单据的ID加入到allInitIds列表中
                allInitIds.add(initInfo.getLong("id"));
            }
        }
        return allInitIds;
    }


    /**
     * 判断是否需要生成坏账准备单
     * @param info：业务单据
     */
    private boolean isEnableGenerateBaddebtReserve(DynamicObject info){
        // For example, a period bill that is not an adjustment returns true, while an adjustment
        // bill returns false even if it is a period bill.
        return info.getBoolean("isperiod") && !info.getBoolean("isadjust");
    }

    /**
     * 获取业务单据的坏账初始信息
     * @param orgPk：组织Pk值
     * @return：返回坏账初始信息
     */
    private DynamicObject[] getInitInfo(Object orgPk){
        //根据单据所在组织，到缓存里面获取
        DynamicObject[] cachedInits = initInfoCache.get(orgPk);
        // An empty array is non-null and is cached too, so an org without init records is queried
        // only once per operation.
        if (cachedInits != null){
            return  cachedInits;
        }
        //如果取不到值，则构建新的查询条件
        QFilter orgFilter = new QFilter("org", "=", orgPk);
        //未结束初始化
        QFilter unfinishedFilter = new QFilter("isfinishinit", "=", Boolean.FALSE);
        //坏账政策为备抵法
        QFilter policyFilter = new QFilter("baddebtpolicy", "=", "allowance");
        //加载ar_init，按政策类型排序
        DynamicObject[] inits = BusinessDataServiceHelper.load("ar_init",
                "id, policytype, startperiod, baddebtpolicy, policyid",
                new QFilter[]{orgFilter,unfinishedFilter, policyFilter},
                "policytype");
        //存入缓存后并返回
        initInfoCache.put(orgPk, inits);
        // The result is cached under the org key even when it is empty, and loadReserveBills later
        // collects IDs from every cached value.
        return inits;
    }
    /**
     * <p lang="en">Constructing initialization bad debt reserve bills</p>
     * @param srcBill <p lang="en">Source bill</p>
     * @param init <p lang="en">Initialization information</p>
     * @param destBill <p lang="en">Destination bill</p>
     * @return <p lang="en">Constructed initialization bad debt reserve bill</p>
     */
    private DynamicObject buildInitBaddebtReserve(DynamicObject srcBill, DynamicObject init, DynamicObject destBill) {
        // 如果没有找到现有的坏账准备单，则创建一个新的
        if (destBill == null){
            // Only a new bill gets a creator and createtime; an existing bill keeps its own values
            // while its other fields are overwritten below.
            destBill = new DynamicObject(reserveDT);
            // 设置创建人和创建时间
            destBill.set("creator", Long.valueOf(userID));
            destBill.set("createtime", currentDate);
        }
        //构建坏账准备单基础字段信息
        BaddebtHelper.buildBaseBaddebt(srcBill, destBill);
        // 设置政策类型
        destBill.set("policytype", init.getDynamicObject("policytype").getPkValue());
        // 设置期间
        destBill.set("period", init.getDynamicObject("startperiod").getPkValue());
        // 设置初始坏账ID
        destBill.set("initbaddebtid", init.getPkValue());

        // 设置汇率
        destBill.set("exchangerate", srcBill.getBigDecimal("exchangerate"));
        // 设置本位币
        destBill.set("basecurrency", srcBill.getDynamicObject("basecurrency").getPkValue());
        // 设置待结算金额和待结算本币金额
        destBill.set("unsettleamt", srcBill.getBigDecimal("uninvoicedamt"));
        // The unsettled amounts of the reserve bill are taken from the business bill's uninvoiced
        // amounts, in both the original and the local currency.
        destBill.set("unsettlelocalamt", srcBill.getBigDecimal("uninvoicedlocamt"));
        // 设置单据状态
        destBill.set("billstatus", "B");
        // The same bill object is returned whether it was newly created or matched, so the caller
        // can save new and updated bills together.
        return destBill;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // The task runs once with the request context and reads the operation's data entities
        // after the transaction has finished.
        super.afterExecuteOperationTransaction(e);
        //异步处理来源单据的坏账准备单
        ThreadPools.executeOnceIncludeRequestContext("submit.disposeReserveBill", () -> {
                List<Long> srcPks = new ArrayList<>();
                for (DynamicObject busbill : e.getDataEntities()) {
                    // Only bills whose source bill type is "ar_busbill" contribute their
                    // sourcebillid, so reserve bills are disposed only for upstream business
                    // bills.
                    if (!ObjectUtils.isEmpty(busbill.getString("sourcebilltype"))) {
                        if("ar_busbill".equals(busbill.getString("sourcebilltype"))) {
                            srcPks.add(busbill.getLong("sourcebillid"));
                        }
                    }
                }
                // The helper is not called when no bill has a business bill as its source.
                if (!srcPks.isEmpty()) {
                    BaddebtHelper.disposeReserveBill(srcPks);
                }
        });
        //记录税务日志
        TaxHelper.recordTaxLog(e.getDataEntities(), true);
        // The entry cache is removed after the tax log is recorded, and only for bills with more
        // than 2000 entries.
        removeCache(e.getDataEntities());
    }

}
