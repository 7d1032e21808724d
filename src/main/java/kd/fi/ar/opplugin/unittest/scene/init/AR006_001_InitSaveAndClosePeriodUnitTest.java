/*
 * Drives the receivables initialization list page through replayed UI actions and direct
 * operations to check, for two test organizations, saving the initialization settings, the
 * validators that refuse re-setting, finishing and undoing initialization, closing a period and
 * undoing the close. initData loads the two organizations and the current and next periods and
 * removes leftovers; the nine test methods then run in their TestMethod order, each building on
 * the database state left by the one before. The ar_init record of the first organization is
 * loaded into initData by the second test and read by the later ones. Assertions query the stored
 * entities directly (ar_init, ap_adjustexch, ap_adjexchbill, ar_journal, ar_balance,
 * ar_closerecord) rather than reading the page.
 */
package kd.fi.ar.opplugin.unittest.scene.init;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.unittest.DisplayName;
import kd.bos.form.unittest.TestMethod;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.unittest.AbstractJUnitTestPlugIn;
import kd.fi.ar.opplugin.AntiClosePeriodOp;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.PeriodHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.unittest.framework.dataprovider.BaseDataTestProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.BusArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.FinArBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.dataprovider.ReceivedBillTestDataProvider;
import kd.fi.arapcommon.unittest.framework.helper.SimulatorTestHelper;
import kd.fi.arapcommon.unittest.framework.helper.ViewInfoTestHelper;
import kd.fi.arapcommon.util.DateUtils;

import org.junit.Test;

/**
 * 初始化设置保存、启用
 *
 */
public class AR006_001_InitSaveAndClosePeriodUnitTest extends AbstractJUnitTestPlugIn {

    /**
     * The two organizations initialized together; orgCollection holds them at index 0 and 1 in
     * this order, and their ids are cached below because most query filters only need the id.
     */
    private DynamicObject unInitOrg2;
    private DynamicObject unInitOrg3;

    /**
     * The ar_init record of unInitOrg2, assigned only in initUpdateAndSaveForAdjExchTest with a
     * fixed field list; later steps flip isfinishinit on it and save it, and read its id, org,
     * startperiod, startdate, standardcurrency and exratetable.
     */
    private DynamicObject initData;

    /**
     * Passed as a whole to the settings form's "orgs" field, so one save initializes both
     * organizations at once.
     */
    private DynamicObjectCollection orgCollection = new DynamicObjectCollection();
    private Long unInitOrg2Id;
    private Long unInitOrg3Id;

    /**
     * The period used as startperiod in the settings form; finishing initialization is expected to
     * create adjustment records keyed on its id.
     */
    private DynamicObject curPeriod;
    /**
     * Derived from curPeriod through PeriodHelper.getNextPeriod; it is the "reachperiod" target of
     * closing and the curperiod expected after a successful close.
     */
    private DynamicObject nextPeriod;

    /**
     * Amount of the two side bills (other customer, USD); BIGDECIMAL_100 is the amount of the main
     * business, financial and received bills.
     */
    private static final BigDecimal BIGDECIMAL_50 = new BigDecimal(50);
    private static final  BigDecimal BIGDECIMAL_100 = new BigDecimal(100);
    /**
     * Indexes into the array from getInitDatas, which holds the ar_init rows of both organizations
     * ordered by org.
     */
    private static final Integer INDEX_ONE = 1;
    private static final Integer INDEX_ZERO = 0;

    /**
     * Replays JSON action payloads against the list view or a given child view and returns the
     * response text that the validator tests search for messages.
     */
    private SimulatorTestHelper simulatorTestHelper;


    /**
     * Prepares shared state before the tests: both organizations, their ids, the current and next
     * periods, then deletes every record the tests create, including ar_init and ar_policy, so the
     * first test starts from uninitialized organizations.
     */
    @Override
    public void initData() {
        super.initData();
        this.simulatorTestHelper = new SimulatorTestHelper(this);
        // Both organizations must come back non-null from the provider, since their ids are read
        // immediately after.
        this.unInitOrg2 = BaseDataTestProvider.getUnInitOrg2();
        this.unInitOrg3 = BaseDataTestProvider.getUnInitOrg3();
        this.orgCollection.add(INDEX_ZERO, unInitOrg2);
        this.orgCollection.add(INDEX_ONE, unInitOrg3);
        this.unInitOrg2Id = unInitOrg2.getLong("id");
        this.unInitOrg3Id = unInitOrg3.getLong("id");
        // A failure of getPeriod whose message mentions "period" is rethrown as a KDBizException
        // asking to rebuild base data; any other exception is rethrown unchanged.
        try {
            this.curPeriod = BaseDataTestProvider.getPeriod();
        } catch (Exception e) {
            String message = e.getMessage();
            if (message != null && message.contains("period")) {
                throw new KDBizException("period null, please rebuild basedata");
            }
            throw e;
        }
        // nextPeriod depends on curPeriod, so it can only be read after the try block has
        // succeeded.
        this.nextPeriod = PeriodHelper.getNextPeriod(this.curPeriod.getLong("id"));
        // 清除之前的数据
        deleteRelatedBill(true);
    }

    /**
     * Saves the initialization settings for both organizations with different ar_031 values, then
     * expects exactly two ar_init records and no adjustment record for unInitOrg3 under period id
     * 0.
     */
    @TestMethod(1)
    @DisplayName("初始化保存")
    @Test
    public void initSaveForAdjExchTest() throws InterruptedException {
        // The same map is reused for both organizations; its ar_031 entry is overwritten to 0
        // before the second setSystemParameter call.
        Map<String,Object> paramMap = new HashMap<>();
        paramMap.put("ar_031",1);
        // 设置系统参数为期末调汇
        SystemParameterHelper.setSystemParameter(true, unInitOrg2Id, paramMap);
        // 再为第三个组织下设一个结算汇兑损益的系统参数
        paramMap.put("ar_031",0);
        // Later assertions pair these two values with an ap_adjustexch record expected for
        // unInitOrg2 and none for unInitOrg3 after finishing initialization and after closing.
        SystemParameterHelper.setSystemParameter(true, unInitOrg3Id, paramMap);
        // 等待参数设置生效
        Thread.sleep(1000L);
        // 先把组织过滤去掉
        removeOrgFilter();
        // 初始化设置按钮
        String clickInitSettingButtonParam = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"btn_policy\",\"\"],\"postData\":[{},[]]}]";
        // Opens the settings form as a child view by replaying the btn_policy toolbar click, so
        // its model can be filled directly instead of by simulated field input.
        IFormView settingView = ViewInfoTestHelper.getChildView(this.getView(), clickInitSettingButtonParam, this);
        IDataModel settingDataModel = settingView.getModel();
        // 设置页面赋值
        settingDataModel.setValue("orgs",this.orgCollection);
        // periodtype is read from nextPeriod while startperiod is curPeriod; the close test later
        // moves curperiod from curPeriod to nextPeriod.
        settingDataModel.setValue("periodtype",this.nextPeriod.get("periodtype"));
        settingDataModel.setValue("startperiod",this.curPeriod);
        settingDataModel.setValue("policytype", BaseDataTestProvider.getPolicyType());
        settingDataModel.setValue("currency", BaseDataTestProvider.getCurrencyCNY());
        settingDataModel.setValue("exratetable", BaseDataTestProvider.getExtrateTable());
        // initUpdateAndSaveForAdjExchTestThree later changes this field to "1" and expects the
        // ar_003 parameter of unInitOrg2 to read "1".
        settingDataModel.setValue("settlemodel","2");
        // 坏账处理策略为备抵法
        settingDataModel.setValue("baddebtpolicy","allowance");

        // 点击保存
        String clickSaveButtonParam = "[{\"key\":\"btnok\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
        // Saving is replayed against the settings view rather than the list view, since the OK
        // button belongs to the child form.
        simulatorTestHelper.invokeAction(settingView, clickSaveButtonParam);
        // 校验，组织初始化成功
        DynamicObject[] initDatas = getInitDatas();
        // Exactly two rows are expected because initData deleted any earlier ar_init rows of both
        // organizations before this save.
        assertEquals(true, initDatas.length == 2);
        // Period id 0 is queried here, so the assertion passes only if unInitOrg3 has no AR
        // adjustment record under that id.
        checkAdjExchRecord(this.unInitOrg3Id, 0L, false);
    }

    /**
     * Loads unInitOrg2's ar_init record into initData, then checks that the settings button is
     * refused while a business bill exists, first as built and then after it is submitted into the
     * current period.
     */
    @TestMethod(2)
    @DisplayName("初始化更新后保存")
    @Test
    public void initUpdateAndSaveForAdjExchTest() {
        // 查询生成的初始化数据
        this.initData = BusinessDataServiceHelper.loadSingle("ar_init",
                "id,startperiod,startdate,standardcurrency,exratetable,org,curperiod,isfinishinit",
                new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id)});
        // 选择目标行
        this.selectTargetDataRow();
        // 在组织初始化设置界面，已经存在单据情况保存校验
        DynamicObject periodBusBill = existBizBillValidatorTest();
        // The same bill object returned by the first check is updated and saved again, so only one
        // bill, InitSaveUT_ArBusBill_01, is ever created here.
        existPeriodBillValidatorTest(periodBusBill);
    }

    /**
     * Removes the bill left by the previous test so the existing-bill check no longer blocks, then
     * checks the refusal for an organization that has already finished initialization.
     */
    @TestMethod(3)
    @DisplayName("初始化更新后保存2")
    @Test
    public void initUpdateAndSaveForAdjExchTestTwo() {
        // The bill number matches the one built in existBizBillValidatorTest; if it were left, the
        // existing-bill refusal would fire instead of the finished-initialization one.
        Set<String> billNos = new HashSet<>();
        billNos.add("InitSaveUT_ArBusBill_01");
        deleteBill("ar_busbill", billNos);
        this.selectTargetDataRow();
        // 在组织初始化设置界面，已经结束初始化情况保存校验
        finishInitValidatorTest();
    }

    /**
     * Undoes the finished flag set by the previous test so the settings form can be saved again,
     * then checks that changing the settlement model updates the system parameter.
     */
    @TestMethod(4)
    @DisplayName("初始化更新后保存3")
    @Test
    public void initUpdateAndSaveForAdjExchTestThree() {
        // 将组织初始化信息isFinishInit设置为false
        this.initData.set("isfinishinit",false);
        // Persisting the flag is required before opening the form, since the refusal is checked
        // against stored data.
        SaveServiceHelper.save(new DynamicObject[]{this.initData});
        // 在组织初始化一览界面，选中正确的行
        this.selectTargetDataRow();
        // 校验系统参数设置
        checkSystemParamChange();
    }

    /**
     * Builds five bills in the current period, selects both organizations and replays the submit
     * operation to finish initialization, then checks the finished flags, bill status "C",
     * adjustment records (present for unInitOrg2 only), journal rows, close records and balance
     * rows with the isPeriod shape.
     */
    @TestMethod(5)
    @DisplayName("结束初始化")
    @Test
    public void finishInitForAdjExchTest() {
        // 构造业务数据，属于该期间的
        buildBillData();
        // 并选中要结束初始化的行
        this.selectTargetDataRows();
        // 点击结束初始化按钮
        this.getView().invokeOperation("submit");
        // 校验各个组织的结束初始化字段都有变化
        this.checkIsFinishInitKey("true");
        // 校验单据状态变更
        this.checkInitBillStatus("C");
        // 校验汇兑调汇单据和记录
        this.checkAdjExchRecord(this.unInitOrg2Id, this.curPeriod.getLong("id"),true);
        // unInitOrg3 finished initialization too, but its ar_031 value of 0 leads to no adjustment
        // record being expected.
        this.checkAdjExchRecord(this.unInitOrg3Id, this.curPeriod.getLong("id"),false);
        // 校验日志
        this.checkJournal();
        // 校验闭账日志
        this.checkCloseRecordExist(true);
        // 校验账户余额表
        this.checkBalance(true);
    }

    /**
     * Inserts an adjustment bill and journal for the start period, checks the anti-close-init
     * validators, undoes initialization, then expects the adjustment data removed, bill status "B"
     * and finished flags false, and deletes the test bills while keeping ar_init and ar_policy.
     */
    @TestMethod(6)
    @DisplayName("反初始化")
    @Test
    public void antiFinishInitTest() {
        // 选中刚才结束初始化的数据
        this.selectTargetDataRows();
        // 生成汇兑调汇
        insertAdjExchAndJournalBill(this.initData.getDynamicObject("startperiod"));
        // 反初始化校验
        checkAntiCloseInitValidator();
        // 点击反初始化
        invokeAntiCloseInitOp();
        // 反初始化完成后，校验以下内容
        // 汇兑调汇是否删除
        this.checkDeleteAdjExch();
        // 单据状态是否变更
        this.checkInitBillStatus("B");
        // 结束初始化字段是否变更
        this.checkIsFinishInitKey("false");
        // 删除相关单据和记录
        this.deleteRelatedBill(false);
    }

    /**
     * Rebuilds the bills deleted by the previous test, finishes initialization for unInitOrg2
     * only, runs the close-period validator checks, and undoes initialization again so the next
     * test can finish both organizations together.
     */
    @TestMethod(7)
    @DisplayName("结账校验")
    @Test
    public void closePeriodTest() {
        // 构造单据数据，属于当前期间的
        buildBillData();
        // 选中当前组织的数据
        this.selectTargetDataRow();
        // 点击结束初始化按钮
        this.getView().invokeOperation("submit");
        // 结账校验
        this.checkClosePeriodValidator();
        // 点击单组织反初始化
        invokeAntiCloseInitOp();
    }

    /**
     * Finishes initialization for both organizations, moves their current date forward and marks
     * the start-period adjustment as done, closes to nextPeriod, then expects curperiod advanced,
     * adjustment records for nextPeriod present for unInitOrg2 only, and balance rows with the
     * non-isPeriod shape.
     */
    @TestMethod(8)
    @DisplayName("结账成功")
    @Test
    public void closePeriodSuccessTest() {
        // 校验完之后进行结账，选中数据
        this.selectTargetDataRows();
        // 点击结束初始化按钮
        this.getView().invokeOperation("submit");
        // 修改当前日期和汇兑调汇记录
        this.updateDataForClosePeriod();
        // 执行结账操作
        this.invokeClosePeriod();
        // 结账完成后进行校验
        // 校验结账后，当前期间记录是否推进
        this.checkInitDataCurPeriod(this.nextPeriod.getLong("id"));
        // 校验汇兑调汇单据和记录
        this.checkAdjExchRecord(this.unInitOrg2Id, this.nextPeriod.getLong("id"),true);
        // Records under nextPeriod appear only after the close, so this check also confirms the
        // close created them.
        this.checkAdjExchRecord(this.unInitOrg3Id, this.nextPeriod.getLong("id"),false);
        // 校验账户余额表
        this.checkBalance(false);
    }

    /**
     * Inserts adjustment data for nextPeriod, undoes the close through AntiClosePeriodOp, expects
     * curperiod back at curPeriod, no balance rows with a non-null start date and the nextPeriod
     * adjustment record and bill removed, then restores dates, undoes initialization and deletes
     * the bills.
     */
    @TestMethod(9)
    @DisplayName("反结账")
    @Test
    public void antiClosePeriodTest() {
        // 已经结账，先构建汇兑调汇单据和日志
        insertAdjExchAndJournalBill(this.nextPeriod);
        // 选中需要反结账的数据
        this.selectTargetDataRows();
        // 反结账
        this.invokeAntiClosePeriod();
        // 校验当前期间是否回退
        this.checkInitDataCurPeriod(this.curPeriod.getLong("id"));
        // 校验账户余额表
        this.checkBalanceExist(false);
        // 校验汇兑调汇单据和记录
        this.checkAdjExchRecord(this.unInitOrg2Id, this.nextPeriod.getLong("id"),false);
        // The bill inserted above at the start of this test must be gone after the anti-close,
        // which checks that the operation deletes adjustment bills as well as records.
        this.checkAdjExchBill(this.unInitOrg2Id, this.nextPeriod.getLong("id"),false);
        // 恢复点反结账的数据和日志
        this.restoreDatas();
        this.deleteRelatedBill(false);
    }

    /**
     * Localized organization-name value used by selectTargetDataRow and checkInitHyperLinkAndAmt
     * as the org.name search value, narrowing the list to a single row.
     */
    private String getOrgNameFilter1() {
        return ResManager.loadKDString("单元测试专用组织-初始化专用1", "AR006_001_InitSaveAndClosePeriodUnitTest_0", "fi-ar-opplugin", new Object[0]);
    }

    /**
     * The same text as getOrgNameFilter1 without its trailing 1; selectTargetDataRows searches
     * with it and then selects two rows.
     */
    private String getOrgNameFilter2() {
        return ResManager.loadKDString("单元测试专用组织-初始化专用", "AR006_001_InitSaveAndClosePeriodUnitTest_1", "fi-ar-opplugin", new Object[0]);
    }

    /**
     * Replays a commonSearch with empty org.id and policytype.id values so the list is not limited
     * by the default filters before searching or selecting.
     */
    private void removeOrgFilter() {
        // 初始化一览页面
        String cancelOrgFilterParam = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"policytype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"ar_init\"],\"postData\":[{},[]]}]";
        simulatorTestHelper.invokeAction(cancelOrgFilterParam);
    }

    /**
     * When shouldExist is true the AR record for the org and period must exist; when it is false it must
     * be absent.
     */
    private void checkAdjExchRecord(Long orgId, Long periodID, boolean shouldExist) {
        // The three filters are combined, so a record of another business system or period does
        // not satisfy the check.
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=", periodID);
        QFilter bizFilter = new QFilter("bizsystem", "=", "AR");
        boolean adjExchRecordExistKey = QueryServiceHelper.exists("ap_adjustexch",  new QFilter[]{orgFilter, periodFilter, bizFilter});
        // Each branch asserts the exists result equals shouldExist.
        if (shouldExist) {
            assertEquals(true, adjExchRecordExistKey);
        } else {
            assertEquals(false, adjExchRecordExistKey);
        }
    }

    /**
     * Searches the list by getOrgNameFilter1 and replays a click on row 0 whose selection data
     * carries initData's id, so initData must already be loaded before any caller runs.
     */
    private void selectTargetDataRow() {
        // 初始化一览页面,需要先查询到数据
        this.removeOrgFilter();
        // The organization name is concatenated into the JSON payload unescaped, so the localized
        // text must not contain a double quote.
        String orgCommonSearchParam = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[{\"FieldName\":[\"org.name\"],\"Value\":[\"" + this.getOrgNameFilter1() + "\"]}],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"policytype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"ar_init\"],\"postData\":[{},[]]}]";
        simulatorTestHelper.invokeAction(orgCommonSearchParam);
        // 刷新页面数据，并选中需要编辑的数据行
        String selectAllParam = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"billlistap\":{\"fieldKey\":\"org_name\",\"row\":0,\"selRows\":[0],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[[\"" + this.initData.getString("id") + "\",\"UNITTESTORG-0004\",null,\"\"]]}},[]]}]";
        // The row click selects only row 0, so operations invoked afterwards act on unInitOrg2's
        // ar_init record alone.
        simulatorTestHelper.invokeAction(selectAllParam);
    }

    /**
     * Creates an unsubmitted business bill of 100 for unInitOrg2 and expects the settings button
     * to answer with the "business bills exist" refusal; the bill is returned for the next check.
     */
    private DynamicObject existBizBillValidatorTest() {
        // 先构建业务单据
        DynamicObject periodBusBill = BusArBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUT_ArBusBill_01",this.unInitOrg2,BIGDECIMAL_100);
        // The response is raw text from the simulator; the assertion only requires that it
        // contains the localized message.
        String result = clickInitSettingButton();
        // 校验是否提示存在单据
        assertEquals(true, result != null && result.contains(ResManager.loadKDString("该组织存在业务单据，不能重新设置", "AR006_001_InitSaveAndClosePeriodUnitTest_2", "fi-ar-opplugin", new Object[0])));
        // The caller reuses this object, so its later save updates the same bill rather than
        // creating another.
        return periodBusBill;
    }

    /**
     * Submits the bill into the current period and expects the same refusal text, loaded under a
     * different resource key.
     */
    private void existPeriodBillValidatorTest(DynamicObject periodBusBill) {
        // 更新单据状态为已提交，日期为当前期间
        updatePeriodBusBill(periodBusBill);
        // 点击初始化设置按钮
        String result = clickInitSettingButton();
        // 校验是否提示存在单据
        assertEquals(true, result != null && result.contains(ResManager.loadKDString("该组织存在业务单据，不能重新设置", "AR006_001_InitSaveAndClosePeriodUnitTest_3", "fi-ar-opplugin", new Object[0])));

    }

    /**
     * Marks a business bill as submitted ("B") and dated inside the current period; the date is
     * derived from the period's begin date with DateUtils.getLastDay and 10, the derivation shared
     * by every update helper here, so all bills get the same date.
     */
    private void updatePeriodBusBill(DynamicObject periodBusBill) {
        // 更新业务单据,设置为已提交状态
        Date date = DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodBusBill.set("bizdate", date);
        periodBusBill.set("bookdate", date);
        // isperiod is set to 1 on business and financial bills only; the received-bill helper does
        // not set it.
        periodBusBill.set("isperiod", 1);
        periodBusBill.set("billstatus","B");
        SaveServiceHelper.save(new DynamicObject[]{periodBusBill});
    }

    /**
     * Same as updatePeriodBusBill, plus replacing the customer, which makes the bill's balance row
     * separate from the default customer's.
     */
    private void updatePeriodBusBillWithCustomer(DynamicObject periodBusBill, DynamicObject customer) {
        // 更新业务单据,设置往来户,修改为已提交
        Date date = DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodBusBill.set("bizdate", date);
        periodBusBill.set("bookdate", date);
        periodBusBill.set("isperiod", 1);
        periodBusBill.set("billstatus","B");
        // Only the primary key is stored, so customer must be a loaded object with a key.
        periodBusBill.set("asstact", customer.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{periodBusBill});
    }

    /**
     * Same as updatePeriodBusBill, plus replacing the currency, which gives the bill a balance row
     * in that currency.
     */
    private void updatePeriodBusBillWithCurrency(DynamicObject periodBusBill, DynamicObject currencyUSD) {
        // 更新业务单据,设置币别,修改为已提交
        Date date = DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodBusBill.set("bizdate", date);
        periodBusBill.set("bookdate", date);
        periodBusBill.set("isperiod", 1);
        periodBusBill.set("billstatus","B");
        // Only the primary key of the currency is stored.
        periodBusBill.set("currency", currencyUSD.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{periodBusBill});
    }

    /**
     * Saves initData as finished and expects the settings button to answer with the "already
     * finished initialization" refusal.
     */
    private void finishInitValidatorTest() {
        // 先把当前组织初始化的结束初始化设置为true
        this.initData.set("isfinishinit", Boolean.TRUE);
        // The flag must be persisted before the click, since the refusal is decided from stored
        // data; initUpdateAndSaveForAdjExchTestThree resets it.
        SaveServiceHelper.save(new DynamicObject[]{this.initData});
        // 点击初始化设置按钮
        String result = clickInitSettingButton();
        // 校验是否提示已结束初始化的提示
        assertEquals(result, true, result != null && result.contains(ResManager.loadKDString("该组织已结束初始化，不能重新设置", "AR006_001_InitSaveAndClosePeriodUnitTest_4", "fi-ar-opplugin", new Object[0])));
    }

    /**
     * Replays the btn_policy click on the list view itself and returns the response text, without
     * opening a child view; used where only a refusal message is expected.
     */
    private String clickInitSettingButton() {
        String clickInitSettingButtonParam = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"btn_policy\",\"\"],\"postData\":[{},[]]}]";
        return simulatorTestHelper.invokeAction(clickInitSettingButtonParam);
    }

    /**
     * Opens the settings form on the selected row, switches settlemodel to "1", saves, and expects
     * unInitOrg2's ar_003 parameter to read "1".
     */
    private void checkSystemParamChange() {
        // 开始校验系统参数设置
        // 点击初始化设置按钮
        String clickInitSettingButtonParam = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"btn_policy\",\"\"],\"postData\":[{},[]]}]";
        // 刷新页面数据
        this.getModel().updateCache();
        // The form is opened after updateCache so it starts from the list model's current state,
        // after the finished flag was reset and saved.
        IFormView settingView = ViewInfoTestHelper.getChildView(this.getView(), clickInitSettingButtonParam, this);
        IDataModel settingDataModel = settingView.getModel();
        // 修改参数设置，改为逐笔
        settingDataModel.setValue("settlemodel", "1");
        // 点击保存
        String clickSaveButtonParam = "[{\"key\":\"btnok\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]";
        // The response text is kept only as the failure message of the assertion below.
        String result = simulatorTestHelper.invokeAction(settingView, clickSaveButtonParam);
        // 重新获取参数，查看参数是否修改成功
        assertEquals(result, "1", SystemParameterHelper.getARAppParameter(this.unInitOrg2Id, "ar_003").toString());
    }

    /**
     * Deletes every record of the entity whose billno is in the set; callers reuse one set across
     * entities by clearing it between calls.
     */
    private void deleteBill(final String entityName, final Set<String> billNos) {
        DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("billno", "in", billNos)});
    }

    /**
     * Like updatePeriodBusBill for the financial receivable bill: submitted status, current-period
     * dates and isperiod 1.
     */
    private void updatePeriodFinBill(DynamicObject periodFinBill) {
        // 更新财务单据,为已提交状态，将日期改为当前期间的日期
        Date date = DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodFinBill.set("bizdate", date);
        periodFinBill.set("bookdate", date);
        periodFinBill.set("isperiod", 1);
        periodFinBill.set("billstatus","B");
        SaveServiceHelper.save(new DynamicObject[]{periodFinBill});
    }

    /**
     * Builds the five bills for unInitOrg2 in the current period: business bill 02, financial bill
     * 01 and received bill 01 of 100 for the default customer in CNY, business bill 03 of 50 for
     * another customer, and business bill 04 of 50 in USD, which checkJournalExistAndAmt and
     * checkBalance expect.
     */
    private void buildBillData() {
        // 构建业务单据，日期为当前期间的日期
        DynamicObject periodBusBill = BusArBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUT_ArBusBill_02", this.unInitOrg2, BIGDECIMAL_100);
        updatePeriodBusBill(periodBusBill);
        // 构建财务应收单，日期为当前期间的日期
        DynamicObject periodFinBill = FinArBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUT_ArFinBill_01", this.unInitOrg2, BIGDECIMAL_100);
        updatePeriodFinBill(periodFinBill);
        // 构建收款单，日期为当前期间的日期
        DynamicObject periodReceivedBill = ReceivedBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUT_ReceivedBill_01", this.unInitOrg2, BIGDECIMAL_100);
        updatePeriodReceivedBill(periodReceivedBill);
        // 构建业务单据，日期为当前期间的日期，这里要构建一个往来户不一样的
        DynamicObject otherCustomer = QueryServiceHelper.queryOne("bd_customer", "id", new QFilter[]{new QFilter("id", "!=", BaseDataTestProvider.getCustomer().getPkValue())});
        // Without a second customer the separate balance row cannot be built, so the test stops
        // with a localized error.
        if (otherCustomer == null) {
            throw new KDBizException(ResManager.loadKDString("基础资料-往来户不存在","AR006_001_InitSaveAndClosePeriodUnitTest_5", "fi-ar-opplugin", new Object[0]));
        } else {
            // Loaded as a full object because updatePeriodBusBillWithCustomer reads its primary
            // key.
            DynamicObject customer = BusinessDataServiceHelper.loadSingle(otherCustomer.getLong("id"), "bd_customer");
            DynamicObject periodBusBill2 = BusArBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUT_ArBusBill_03", this.unInitOrg2, BIGDECIMAL_50);
            // 修改往来户
            updatePeriodBusBillWithCustomer(periodBusBill2, customer);
            // 构建业务单据，日期为当前期间的日期，修改币别为USD
            DynamicObject periodBusBill3 = BusArBillTestDataProvider.buildByHeadPriceTaxTotal("InitSaveUT_ArBusBill_04", this.unInitOrg2, BIGDECIMAL_50);
            // Bill 04 keeps the default customer, so its row is covered by the USD branch of
            // checkBalance, not the other-customer branch.
            updatePeriodBusBillWithCurrency(periodBusBill3, BaseDataTestProvider.getCurrencyUSD());
        }
    }

    /**
     * Compares the string form of isfinishinit ("true" or "false") for both rows from
     * getInitDatas; fewer than two rows makes the second index fail.
     */
    private void checkIsFinishInitKey(final String expected) {
        DynamicObject[] initDatas = this.getInitDatas();
        assertEquals(expected, initDatas[INDEX_ZERO].getString("isfinishinit"));
        assertEquals(expected, initDatas[INDEX_ONE].getString("isfinishinit"));
    }

    /**
     * Received bills get only bizdate and status here; bookdate and isperiod are left as built.
     */
    private void updatePeriodReceivedBill(DynamicObject periodReceivedBill) {
        // 更新收款单，状态为已提交，日期为当前期间日期
        Date date = DateUtils.getLastDay(BaseDataTestProvider.getPeriod().getDate("begindate"), 10);
        periodReceivedBill.set("bizdate", date);
        periodReceivedBill.set("billstatus","B");
        SaveServiceHelper.save(new DynamicObject[]{periodReceivedBill});
    }

    /**
     * Loads the ar_init rows of both organizations ordered by org; callers treat index 0 as
     * unInitOrg2's record and index 1 as unInitOrg3's, as selectTargetDataRows names them.
     */
    private DynamicObject[] getInitDatas() {
        Set<Long> orgIds = new HashSet<>(8);
        orgIds.add(this.unInitOrg2Id);
        orgIds.add(this.unInitOrg3Id);
        return BusinessDataServiceHelper.load("ar_init", "id,org,isfinishinit,currentdate,curperiod,startdate", new QFilter[]{new QFilter("org", "in", orgIds)}, "org");
    }

    /**
     * Searches the list by getOrgNameFilter2 and replays a click selecting rows 0 and 1, whose
     * selection data carry both ar_init ids, so later operations act on both organizations.
     */
    private void selectTargetDataRows() {
        DynamicObject[] initDatas = this.getInitDatas();
        String org2InitId = initDatas[INDEX_ZERO].getString("id");
        String org3InitId = initDatas[INDEX_ONE].getString("id");
        // 初始化一览页面，选中要结束初始化的信息
        this.removeOrgFilter();
        // 标识orgNameFilter，将单元测试初始化第三号组织添加到过滤条件
        String orgCommonSearchParam = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[{\"FieldName\":[\"org.name\"],\"Value\":[\"" + getOrgNameFilter2() + "\"]}],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"policytype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"ar_init\"],\"postData\":[{},[]]}]";
        // The search must return at least two rows for the replayed selection of rows 0 and 1 to
        // match the list.
        simulatorTestHelper.invokeAction(orgCommonSearchParam);
        // 选中第二个组织和第三个组织的数据
        String selectAllParam = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"billlistap\":{\"fieldKey\":\"0\",\"row\":0,\"selRows\":[0,1],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[[\"" + org3InitId + "\",\"UNITTESTORG-0005\",null,\"\"],[\"" + org2InitId + "\",\"UNITTESTORG-0004\",null,\"\"]]}},[]]}]";
        // selDatas lists org3InitId before org2InitId.
        simulatorTestHelper.invokeAction(selectAllParam);
    }

    /**
     * Opens unInitOrg2's initialization record by replaying a row click plus a hyperlink click on
     * policytype_name, then checks each entry row's amounts and closes the view.
     */
    private void checkInitHyperLinkAndAmt() {
        // 再看一下初始化数据的布点是否正确
        String orgCommonSearchParam = "[{\"key\":\"filtercontainerap\",\"methodName\":\"commonSearch\",\"args\":[[{\"FieldName\":[\"org.name\"],\"Value\":[\"" + this.getOrgNameFilter1() + "\"]}],[{\"FieldName\":[\"org.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]},{\"FieldName\":[\"policytype.id\"],\"Value\":[\"\"],\"Compare\":[\"\"]}],\"ar_init\"],\"postData\":[{},[]]}]";
        simulatorTestHelper.invokeAction(orgCommonSearchParam);
        // 点击超链接的按钮
        String clickHyperLinkParam = "[{\"key\":\"billlistap\",\"methodName\":\"entryRowClick\",\"args\":[0],\"postData\":[{\"billlistap\":{\"fieldKey\":\"policytype_name\",\"row\":0,\"selRows\":[0],\"isClientNewRow\":false,\"clientNewRows\":\"\",\"selDatas\":[[\"" + this.initData.getString("id") + "\",\"UNITTESTORG-0004\",null,\"\"]]}},[]]},{\"key\":\"billlistap\",\"methodName\":\"hyperLinkClick\",\"args\":[\"policytype_name\",0],\"postData\":[{},[]]}]";
        // Both actions are sent in one payload, so the row is selected before the hyperlink click
        // opens the child view.
        IFormView initEditView = ViewInfoTestHelper.getChildView(this.getView(), clickHyperLinkParam, this);
        IDataModel initEditDataModel = initEditView.getModel();
        // 校验下布点数据,校验金额
        DynamicObjectCollection entryData = initEditDataModel.getEntryEntity("entryentity");
        // For the default customer in CNY all four amounts must be 100 (bills 02, fin 01 and
        // received 01); every other row must show 50 business amount and balance with zero
        // financial and received amounts.
        for (DynamicObject rowData : entryData) {
            DynamicObject asstact = rowData.getDynamicObject("e_asstact");
            DynamicObject currency = rowData.getDynamicObject("e_currency");
            // Rows without an asstact or currency would fail here, since the id is read without a
            // null check.
            if (asstact.getString("id").equals(BaseDataTestProvider.getCustomer().getString("id")) && currency.getString("id").equals(BaseDataTestProvider.getCurrencyCNY().getString("id"))) {
                assertEquals(0, BIGDECIMAL_100.compareTo(rowData.getBigDecimal("businessamount")));
                assertEquals(0, BIGDECIMAL_100.compareTo(rowData.getBigDecimal("e_finrecamt")));
                assertEquals(0, BIGDECIMAL_100.compareTo(rowData.getBigDecimal("e_recamt")));
                assertEquals(0, BIGDECIMAL_100.compareTo(rowData.getBigDecimal("e_balanceamt")));
            } else {
                assertEquals(0, BIGDECIMAL_50.compareTo(rowData.getBigDecimal("businessamount")));
                assertEquals(0, BigDecimal.ZERO.compareTo(rowData.getBigDecimal("e_finrecamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(rowData.getBigDecimal("e_recamt")));
                assertEquals(0, BIGDECIMAL_50.compareTo(rowData.getBigDecimal("e_balanceamt")));
            }
        }
        // 关闭页面
        initEditView.close();
    }

    /**
     * Loads only billstatus, the one field checkBillStatus reads.
     */
    private DynamicObject[] getBills(final String entityName, final Set<String> billNos) {
        return BusinessDataServiceHelper.load(entityName, "billstatus", new QFilter[]{new QFilter("billno", "in", billNos)});
    }

    /**
     * Checks business bills 02 to 04 and received bill 01; financial bill 01 is not included in
     * this status check.
     */
    private void checkInitBillStatus(final String expectedStatus) {
        // 校验单据状态是否为指定状态
        Set<String> billNos = new HashSet<>(8);
        billNos.add("InitSaveUT_ArBusBill_02");
        billNos.add("InitSaveUT_ArBusBill_03");
        billNos.add("InitSaveUT_ArBusBill_04");
        DynamicObject[] busDatas = this.getBills("ar_busbill", billNos);
        this.checkBillStatus(busDatas, expectedStatus);
        // The set is reused for the received bills, so it must be cleared first or the business
        // bill numbers would be queried against ar_receivedbill too.
        billNos.clear();
        billNos.add("InitSaveUT_ReceivedBill_01");
        DynamicObject[] receivedDatas = this.getBills("ar_receivedbill", billNos);
        this.checkBillStatus(receivedDatas, expectedStatus);
    }

    /**
     * An empty array passes without any assertion, since the loop body never runs.
     */
    private void checkBillStatus(final DynamicObject[] datas, final String expectedStatus) {
        for (DynamicObject data : datas) {
            assertEquals(expectedStatus, data.getString("billstatus"));
        }

    }

    /**
     * Gathers the numbers of all five bills built by buildBillData for the journal check.
     */
    private void checkJournal() {
        // 校验日志
        Set<String> billNos = new HashSet<>(8);
        billNos.add("InitSaveUT_ArBusBill_02");
        billNos.add("InitSaveUT_ArBusBill_03");
        billNos.add("InitSaveUT_ArBusBill_04");
        billNos.add("InitSaveUT_ArFinBill_01");
        billNos.add("InitSaveUT_ReceivedBill_01");
        this.checkJournalExistAndAmt(billNos);
    }

    /**
     * Expects exactly five ar_journal rows of unInitOrg2 for these numbers, one per bill, each
     * with its amount in one column: business bills in estimatedamt (100, 50, 50), the financial
     * bill in receivableamt (100) and the received bill in receivedamt (100).
     */
    private void checkJournalExistAndAmt(final Set<String> billNos) {
        DynamicObject[] journalDatas = BusinessDataServiceHelper.load("ar_journal", "id,billno,estimatedamt,receivableamt,receivedamt", new QFilter[]{new QFilter("billno", "in", billNos), new QFilter("org", "=", this.unInitOrg2Id)});
        // 校验金额和条数
        assertEquals(5, journalDatas.length);
        for (DynamicObject journalData : journalDatas) {
            String billNo = journalData.getString("billno");
            // Any other bill number reaches the default branch and is only counted by the length
            // check above.
            switch(billNo) {
                case "InitSaveUT_ArBusBill_02":
                    assertEquals(0, BIGDECIMAL_100.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("receivableamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("receivedamt")));
                    break;
                case "InitSaveUT_ArBusBill_03":
                    assertEquals(0, BIGDECIMAL_50.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("receivableamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("receivedamt")));
                    break;
                case "InitSaveUT_ArBusBill_04":
                    assertEquals(0, BIGDECIMAL_50.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("receivableamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("receivedamt")));
                    break;
                case "InitSaveUT_ArFinBill_01":
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BIGDECIMAL_100.compareTo(journalData.getBigDecimal("receivableamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("receivedamt")));
                    break;
                case "InitSaveUT_ReceivedBill_01":
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("estimatedamt")));
                    assertEquals(0, BigDecimal.ZERO.compareTo(journalData.getBigDecimal("receivableamt")));
                    assertEquals(0, BIGDECIMAL_100.compareTo(journalData.getBigDecimal("receivedamt")));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Expects (or rules out) an ar_closerecord for each organization whose closedate equals
     * DateUtils.getLastDay of initData's start date with 1; both organizations share the one date
     * because their settings were saved together.
     */
    private void checkCloseRecordExist(final boolean shouldExist) {
        Date stopDate = DateUtils.getLastDay(this.initData.getDate("startdate"), 1);
        assertEquals(shouldExist, QueryServiceHelper.exists("ar_closerecord", new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id), new QFilter("closedate", "=", stopDate)}));
        assertEquals(shouldExist, QueryServiceHelper.exists("ar_closerecord", new QFilter[]{new QFilter("org", "=", this.unInitOrg3Id), new QFilter("closedate", "=", stopDate)}));
    }

    /**
     * Checks unInitOrg2's balance rows; isPeriod picks the "=" comparison of startdate against
     * null, false picks "!=", and the expected amounts move between current fields and period
     * fields accordingly.
     */
    private void checkBalance(final boolean isPeriod) {
        DynamicObject[] balanceDatas = BusinessDataServiceHelper.load("ar_balance", "asstacttype,asstact,currency,periodfinamt,localperiodfinamt,periodreceivedamt,localperiodreceivedamt,periodbusamt,localperiodbusamt,finamt,localfinamt,receivedamt,localreceivedamt,busamt,localbusamt,finbalance,localfinbalance,receivedbalance,localreceivedbalance,busbalance,localbusbalance", new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id), new QFilter("startdate", isPeriod ? "=" : "!=", null)});
        for (DynamicObject balanceData : balanceDatas) {
            DynamicObject asstact = balanceData.getDynamicObject("asstact");
            DynamicObject currency = balanceData.getDynamicObject("currency");
            // Rows of the other customer (bill 03, 50): with isPeriod true busamt is 50 and
            // periodbusamt 0, with false the reverse; busbalance is 50 in both cases and financial
            // and received fields stay zero.
            if (!asstact.getString("id").equals(BaseDataTestProvider.getCustomer().getString("id"))) {
                BigDecimal periodAmount = isPeriod ? BigDecimal.ZERO : BIGDECIMAL_50;
                BigDecimal curAmount = isPeriod ? BIGDECIMAL_50 : BigDecimal.ZERO;
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("periodfinamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localperiodfinamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("periodreceivedamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localperiodreceivedamt")));
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("periodbusamt")));
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("localperiodbusamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("finamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localfinamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("receivedamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localreceivedamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("busamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("localbusamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("finbalance")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localfinbalance")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("receivedbalance")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localreceivedbalance")));
                assertEquals(0, BIGDECIMAL_50.compareTo(balanceData.getBigDecimal("busbalance")));
                assertEquals(0, BIGDECIMAL_50.compareTo(balanceData.getBigDecimal("localbusbalance")));
            }

            // USD rows (bill 04, 50) get the same expectations as the other-customer block; the
            // three blocks are independent ifs, so a row matching several is checked by each.
            if (currency.getString("id").equals(BaseDataTestProvider.getCurrencyUSD().getString("id"))) {
                BigDecimal periodAmount = isPeriod ? BigDecimal.ZERO : BIGDECIMAL_50;
                BigDecimal curAmount = isPeriod ? BIGDECIMAL_50 : BigDecimal.ZERO;
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("periodfinamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localperiodfinamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("periodreceivedamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localperiodreceivedamt")));
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("periodbusamt")));
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("localperiodbusamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("finamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localfinamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("receivedamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localreceivedamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("busamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("localbusamt")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("finbalance")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localfinbalance")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("receivedbalance")));
                assertEquals(0, BigDecimal.ZERO.compareTo(balanceData.getBigDecimal("localreceivedbalance")));
                assertEquals(0, BIGDECIMAL_50.compareTo(balanceData.getBigDecimal("busbalance")));
                assertEquals(0, BIGDECIMAL_50.compareTo(balanceData.getBigDecimal("localbusbalance")));
            }

            // Default customer in CNY: with isPeriod true finamt, receivedamt and busamt are 100
            // and all period fields 0; with false the 100 moves to the period fields; the three
            // balances are 100 in both cases.
            if (asstact.getString("id").equals(BaseDataTestProvider.getCustomer().getString("id")) && currency.getString("id").equals(BaseDataTestProvider.getCurrencyCNY().getString("id"))) {
                BigDecimal periodAmount = isPeriod ? BigDecimal.ZERO : BIGDECIMAL_100;
                BigDecimal curAmount = isPeriod ? BIGDECIMAL_100 : BigDecimal.ZERO;
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("periodfinamt")));
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("localperiodfinamt")));
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("periodreceivedamt")));
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("localperiodreceivedamt")));
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("periodbusamt")));
                assertEquals(0, periodAmount.compareTo(balanceData.getBigDecimal("localperiodbusamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("finamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("localfinamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("receivedamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("localreceivedamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("busamt")));
                assertEquals(0, curAmount.compareTo(balanceData.getBigDecimal("localbusamt")));
                assertEquals(0, BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("finbalance")));
                assertEquals(0, BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("localfinbalance")));
                assertEquals(0, BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("receivedbalance")));
                assertEquals(0, BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("localreceivedbalance")));
                assertEquals(0, BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("busbalance")));
                assertEquals(0, BIGDECIMAL_100.compareTo(balanceData.getBigDecimal("localbusbalance")));
            }
        }

    }

    /**
     * Checks the anti-close-init validators on the selected rows: with index 0 unfinished it
     * expects the "not finished" message, then it fakes a period moved to nextPeriod, runs the
     * operation again, and restores curperiod and the finished flag.
     */
    private void checkAntiCloseInitValidator() {
        // 先校验未结束初始化的组织不能反初始化
        DynamicObject[] initDatas = this.getInitDatas();
        // Only index 0 is changed, but the whole array is saved, so index 1 is written back with
        // its loaded values.
        initDatas[INDEX_ZERO].set("isfinishinit",false);
        SaveServiceHelper.save(initDatas);
        String result = invokeAntiCloseInitOp();
        assertEquals(result, true, result != null && result.contains(ResManager.loadKDString("未结束初始化，不能反初始化", "AR006_001_InitSaveAndClosePeriodUnitTest_6", "fi-ar-opplugin", new Object[0])));
        // 点击结束初始化按钮
        String clickCloseInitButtonParam = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"bar_closeinit\",\"submit\"],\"postData\":[{},[]]}]";
        // Sent through the form service with the page id rather than the simulator, replaying the
        // finish-initialization toolbar item with the submit operation.
        this.getFormService().batchInvokeAction(this.getPageId(), clickCloseInitButtonParam);
        // 修改当前期间，模拟结账推进了期间，测试完成后再恢复
        initDatas[INDEX_ZERO].set("curperiod",this.nextPeriod);
        initDatas[INDEX_ZERO].set("isfinishinit",true);
        SaveServiceHelper.save(initDatas);
        // The message of this call is not asserted.
        invokeAntiCloseInitOp();
        // 恢复
        initDatas[INDEX_ZERO].set("curperiod",this.curPeriod);
        initDatas[INDEX_ZERO].set("isfinishinit",true);
        // Restores curPeriod and the finished flag so the anti-close-init in antiFinishInitTest
        // starts from the state left by finishing initialization.
        SaveServiceHelper.save(initDatas);
    }


    /**
     * Replays the anti-close toolbar click and then the confirmation callback named
     * adjExchCallBack, returning the response of the confirmation step.
     */
    private String clickAntiCloseInit() {
        // 点击反初始化按钮
        String clickAntiCloseInitParam = "[{\"key\":\"toolbarap\",\"methodName\":\"itemClick\",\"args\":[\"bar_anticlose\",\"\"],\"postData\":[{},[]]}]";
        this.getFormService().batchInvokeAction(this.getPageId(), clickAntiCloseInitParam);
        // 点击确认按钮
        String clickConfirmButton = "[{\"key\":\"\",\"methodName\":\"afterConfirm\",\"args\":[\"adjExchCallBack\",6,\"\"],\"postData\":[{},[]]}]";
        // 返回结果
        return this.getFormService().batchInvokeAction(this.getPageId(), clickConfirmButton);
    }

    /**
     * Runs anticloseinit on the current selection and returns null on success, otherwise the
     * message of the first entry of getAllErrorOrValidateInfo; callers check the message with a
     * null guard.
     */
    private String invokeAntiCloseInitOp() {
        OperationResult operationResult = this.getView().invokeOperation("anticloseinit");
        if (operationResult.isSuccess()) {
            return null;
        } else {
            return operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
        }
    }

    /**
     * After undoing initialization, unInitOrg2 must have neither the adjustment record nor the
     * adjustment bill for curPeriod.
     */
    private void checkDeleteAdjExch() {
        // 校验汇兑调汇单据和记录已删除
        this.checkAdjExchRecord(this.unInitOrg2Id, this.curPeriod.getLong("id"),false);
        this.checkAdjExchBill(this.unInitOrg2Id, this.curPeriod.getLong("id"),false);
    }

    /**
     * Inserts a completed AR adjustment bill for initData's organization in the given period (USD,
     * balance and gain/loss 50) and a matching adjustExchange journal row, giving the undo
     * operations data to remove.
     */
    private void insertAdjExchAndJournalBill(DynamicObject period) {
        // 生成一个汇兑调汇单据+日志
        // 汇兑调汇单据
        DynamicObject adjExchBill = BusinessDataServiceHelper.newDynamicObject("ap_adjexchbill");
        // The bill number reuses a business bill number; deleteRelatedBill removes adjustment
        // bills by org and bizsystem rather than by number.
        adjExchBill.set("billno", "InitSaveUT_ArBusBill_04");
        adjExchBill.set("billstatus", "C");
        adjExchBill.set("org", this.initData.getDynamicObject("org"));
        adjExchBill.set("sourcebilltype", "ar_busbill");
        adjExchBill.set("period", period);
        adjExchBill.set("isincludeentry", 0);
        adjExchBill.set("currency", BaseDataTestProvider.getCurrencyUSD());
        adjExchBill.set("basecurrency", this.initData.getDynamicObject("standardcurrency"));
        adjExchBill.set("exratetable", this.initData.getDynamicObject("exratetable"));
        adjExchBill.set("balance", BIGDECIMAL_50);
        adjExchBill.set("curgainloss", BIGDECIMAL_50);
        adjExchBill.set("gainloss", BIGDECIMAL_50);
        adjExchBill.set("bizsystem", "AR");
        // Saved before the journal is built, because the journal reads the bill's id as
        // sourcebillid.
        SaveServiceHelper.save(new DynamicObject[]{adjExchBill});
        // 再生成一个汇兑调汇日志
        DynamicObject journal = BusinessDataServiceHelper.newDynamicObject("ar_journal");
        journal.set("org", adjExchBill.get("org"));
        journal.set("currency", adjExchBill.get("currency"));
        journal.set("basecurrency", adjExchBill.get("basecurrency"));
        journal.set("biztype", "adjustExchange");
        journal.set("sourcebilltype", "ar_adjustexchbill");
        journal.set("sourcebillid", adjExchBill.getLong("id"));
        journal.set("billno", adjExchBill.get("billno"));
        journal.set("localestimatedamt", adjExchBill.getBigDecimal("gainloss"));
        // The journal copies org, currencies and bill number from the saved bill and stores its
        // gainloss as localestimatedamt.
        SaveServiceHelper.save(new DynamicObject[]{journal});
    }

    /**
     * Deletes the fixed-numbered bills, every AR adjustment bill and record, and every balance and
     * journal row of unInitOrg2; with firstTime true it also deletes both organizations' ar_init
     * and ar_policy rows, which lets the first test save settings from scratch.
     */
    private void deleteRelatedBill(boolean firstTime) {
        Set<String> billNos = new HashSet<>(8);
        // 业务单据
        billNos.add("InitSaveUT_ArBusBill_02");
        billNos.add("InitSaveUT_ArBusBill_03");
        billNos.add("InitSaveUT_ArBusBill_04");
        deleteBill("ar_busbill", billNos);
        // The set is cleared between entities so each delete only matches that entity's bill
        // numbers.
        billNos.clear();
        // 财务应收单
        billNos.add("InitSaveUT_ArFinBill_01");
        // The financial bill number is used for two entities, ar_finarbill and then ar_revcfmbill.
        deleteBill("ar_finarbill", billNos);
        // 还需要删除应收核销单
        deleteBill("ar_revcfmbill", billNos);
        billNos.clear();
        // 收款单
        billNos.add("InitSaveUT_ReceivedBill_01");
        deleteBill("ar_receivedbill", billNos);
        // 删除记录
        DeleteServiceHelper.delete("ap_adjexchbill", new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id), new QFilter("bizsystem", "=", "AR")});
        DeleteServiceHelper.delete("ap_adjustexch", new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id), new QFilter("bizsystem", "=", "AR")});
        DeleteServiceHelper.delete("ar_balance", new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id)});
        DeleteServiceHelper.delete("ar_journal", new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id)});
        // 只有第一次才删除以下内容
        if (firstTime) {
            DeleteServiceHelper.delete("ar_init", new QFilter[]{new QFilter("org", "in", Arrays.asList(this.unInitOrg2Id, this.unInitOrg3Id))});
            DeleteServiceHelper.delete("ar_policy", new QFilter[]{new QFilter("useorg", "in", Arrays.asList(this.unInitOrg2Id, this.unInitOrg3Id))});
        }
    }

    /**
     * Same check as checkAdjExchRecord, applied to the ap_adjexchbill entity.
     */
    private void checkAdjExchBill(Long orgId, Long periodID, boolean shouldExist) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter periodFilter = new QFilter("period", "=", periodID);
        QFilter bizFilter = new QFilter("bizsystem", "=", "AR");
        boolean adjExchExistKey = QueryServiceHelper.exists("ap_adjexchbill",  new QFilter[]{orgFilter, periodFilter, bizFilter});
        if (shouldExist) {
            assertEquals(true, adjExchExistKey);
        } else {
            assertEquals(false, adjExchExistKey);
        }
    }

    /**
     * Asserts that no journal row exists for the five test bills, narrowed to adjustExchange rows
     * when isAdjExch is true.
     */
    private void checkJournalExist(final boolean isAdjExch) {
        Set<String> billNos = new HashSet<>(8);
        billNos.add("InitSaveUT_ArBusBill_02");
        billNos.add("InitSaveUT_ArBusBill_03");
        billNos.add("InitSaveUT_ArBusBill_04");
        billNos.add("InitSaveUT_ArFinBill_01");
        billNos.add("InitSaveUT_ReceivedBill_01");
        QFilter filter = new QFilter("billno", "in", billNos);
        if (isAdjExch) {
            filter.and(new QFilter("biztype", "=", "adjustExchange"));
        }
        // The expected value is false whatever isAdjExch is.
        boolean journalExistKey = QueryServiceHelper.exists("ar_journal", new QFilter[]{filter});
        assertEquals(false, journalExistKey);
    }

    /**
     * Asserts that unInitOrg2 has no balance row for the chosen startdate comparison;
     * antiClosePeriodTest passes false, the "!=" comparison.
     */
    private void checkBalanceExist(boolean isPeriod) {
        boolean balanceExistKey = QueryServiceHelper.exists("ar_balance", new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id), new QFilter("startdate", isPeriod ? "=" : "!=", null)});
        assertEquals(false, balanceExistKey);
    }

    /**
     * Sets both organizations' current date to index 0's current date moved 40 days on, then marks
     * unInitOrg2's start-period adjustment record as adjusted, the two conditions
     * checkClosePeriodValidator shows closing requires.
     */
    private void updateDataForClosePeriod() {
        // 为了结账，需要将当前日期推后，并给起始期间的汇兑调汇记录标记已调汇
        DynamicObject[] initDatas = this.getInitDatas();
        // 取其中一个组织的当前日期
        Date currentDate = initDatas[INDEX_ZERO].getDate("currentdate");
        // 模拟要结账的当前日期
        Date dateAfterCloseAccount = DateUtils.getNextDay(currentDate, 40);
        // Both organizations receive the same date, taken from index 0 alone.
        initDatas[INDEX_ZERO].set("currentdate",dateAfterCloseAccount);
        initDatas[INDEX_ONE].set("currentdate",dateAfterCloseAccount);
        SaveServiceHelper.save(initDatas);
        // 将起始期间汇兑调汇记录的isadjexch改为1
        final DynamicObject adjExchRecord = BusinessDataServiceHelper.loadSingle("ap_adjustexch", "isadjexch", new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id), new QFilter("period", "=", initData.getDynamicObject("startperiod").getLong("id")), new QFilter("bizsystem", "=", "AR")});
        adjExchRecord.set("isadjexch",1);
        SaveServiceHelper.save(new DynamicObject[]{adjExchRecord});
    }

    /**
     * Both organizations must have the given curperiod; it checks the forward move after closing
     * and the rollback after undoing the close.
     */
    private void checkInitDataCurPeriod(Long periodId) {
        // 校验下结账当前期间是否被更新
        DynamicObject[] initDatas = this.getInitDatas();
        Long curPeriod1 = initDatas[INDEX_ZERO].getDynamicObject("curperiod").getLong("id");
        Long curPeriod2 = initDatas[INDEX_ONE].getDynamicObject("curperiod").getLong("id");
        assertEquals(true, curPeriod1.equals(periodId));
        assertEquals(true, curPeriod2.equals(periodId));
    }

    /**
     * Exercises two close-period refusals on unInitOrg2: closing while unfinished must report that
     * initialization is not finished, and closing with the original current date must report that
     * closing of the books is incomplete; the current date ends at its original value.
     */
    private void checkClosePeriodValidator() {
        // 修改汇兑调汇记录，将isadjexch设置为1
        DynamicObject adjExchRecord = BusinessDataServiceHelper.loadSingle("ap_adjustexch", "isadjexch",
                new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id), new QFilter("period", "=",
                        this.initData.getDynamicObject("startperiod").getLong("id")),
                        new QFilter("bizsystem", "=", "AR")});
        // This change is saved below together with the date push, so the refusals checked later
        // are not caused by the adjustment record.
        adjExchRecord.set("isadjexch",1);
        // 修改初始化数据，将当前日期推后31天
        DynamicObject initData = BusinessDataServiceHelper.loadSingle("ar_init", "startperiod,currentdate,curperiod,isfinishinit",
                new QFilter[]{new QFilter("org", "=", this.unInitOrg2Id)});
        // The original current date is kept so it can be restored both for the second refusal and
        // at the end.
        Date date = initData.getDate("currentdate");
        initData.set("currentdate",DateUtils.getNextDay(date,31));
        SaveServiceHelper.save(new DynamicObject[]{adjExchRecord});
        SaveServiceHelper.save(new DynamicObject[]{initData});
        // 首先校验未结束初始化
        initData.set("isfinishinit",Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[]{initData});
        // 执行结账操作
        OperationResult operationResult = invokeClosePeriod();
        // Only the first error is checked, so the localized text must be the first entry of
        // getAllErrorInfo.
        assertEquals(true, operationResult.getAllErrorInfo().get(0).getMessage().contains(ResManager.loadKDString("组织未结束初始化", "AR006_001_InitSaveAndClosePeriodUnitTest_8", "fi-ar-opplugin", new Object[0])));
        // 修改为结束初始化
        initData.set("isfinishinit",Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[]{initData});
        // 继续修改结账校验，模拟还未将当前日期推后
        initData.set("currentdate",date);
        SaveServiceHelper.save(new DynamicObject[]{initData});
        // 执行结账操作
        operationResult = invokeClosePeriod();
        // With the current date back at its original value, the close is expected to fail with the
        // incomplete-closing message.
        assertEquals(true, operationResult.getAllErrorInfo().get(0).getMessage().contains(ResManager.loadKDString("未完成关账", "AR006_001_InitSaveAndClosePeriodUnitTest_10", "fi-ar-opplugin", new Object[0])));
        // The date is pushed forward and saved, then set back and saved again, so the net effect
        // leaves currentdate unchanged for the next test.
        initData.set("currentdate",DateUtils.getNextDay(date,31));
        SaveServiceHelper.save(new DynamicObject[]{initData});
        // 将当前日期恢复
        initData.set("currentdate",date);
        SaveServiceHelper.save(new DynamicObject[]{initData});
    }

    /**
     * Closes the selected rows with the "reachperiod" option set to nextPeriod's id as a string.
     */
    private OperationResult invokeClosePeriod() {
        OperateOption param = OperateOption.create();
        param.setVariableValue("reachperiod", this.nextPeriod.getString("id"));
        return this.getView().invokeOperation("closeperiod", param);
    }

    /**
     * Calls AntiClosePeriodOp.beginOperationTransaction directly on both ar_init rows rather than
     * through the view, with a fresh OperationResult set on the operation first.
     */
    private void invokeAntiClosePeriod() {
        AntiClosePeriodOp op = new AntiClosePeriodOp();
        op.setOperationResult(new OperationResult());
        DynamicObject[] initDatas = this.getInitDatas();
        // 将当前期间设置为反结账后的期间
        long periodId = this.curPeriod.getLong("id");
        // curperiod is set to the id value in memory only; these rows are not saved here and are
        // handed straight to the operation.
        initDatas[INDEX_ZERO].set("curperiod",periodId);
        initDatas[INDEX_ONE].set("curperiod",periodId);
        op.beginOperationTransaction(new BeginOperationTransactionArgs("anticloseperiod", initDatas));
    }

    /**
     * Resets both organizations' current date to index 0's start date and saves, then undoes
     * initialization so the cleanup that follows starts from unfinished organizations.
     */
    private void restoreDatas() {
        DynamicObject[] initDatas = this.getInitDatas();
        // 还原当前日期--直接找一个初始化设置的起始日期还原
        Date date = initDatas[INDEX_ZERO].getDate("startdate");
        initDatas[INDEX_ZERO].set("currentdate",date);
        initDatas[INDEX_ONE].set("currentdate",date);
        SaveServiceHelper.save(initDatas);
        invokeAntiCloseInitOp();
    }

    /**
     * Creates an ar_policy for the organization only when none exists for it as useorg, copying
     * currency, rate table, period type, bad-debt policy, start period and policy type from
     * initData, then stores the new policy id on initData and saves it.
     */
    private void buildPolicy(Long unInitOrgId) {
        boolean isExist = QueryServiceHelper.exists("ar_policy", new QFilter[]{(new QFilter("useorg", "=", unInitOrgId))});
        if (!isExist) {
            MainEntityType dt = EntityMetadataCache.getDataEntityType("ar_policy");
            // The current user from the request context is recorded as both creator and modifier,
            // with the same timestamp for create and modify time.
            final long userId = RequestContext.get().getCurrUserId();
            final Date currentDate = new Date();
            DynamicObject policy = new DynamicObject(dt);
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(unInitOrgId, "bos_org");
            policy.set("useorg", org);
            policy.set("org", org);
            policy.set("creator", userId);
            policy.set("modifier", userId);
            policy.set("enable", 1);//1启用，0-不启用
            policy.set("createtime", currentDate);
            policy.set("modifytime", currentDate);
            policy.set("currency", this.initData.get("standardcurrency"));
            policy.set("exratetable", this.initData.get("exratetable"));
            policy.set("periodtype", this.initData.get("periodtype"));
            policy.set("baddebtpolicy", this.initData.get("baddebtpolicy"));
            policy.set("startperiod", this.initData.get("startperiod"));
            policy.set("policytype", this.initData.get("policytype"));
            // Saved with the status value of BillStatusEnum.AUDIT.
            policy.set("status", BillStatusEnum.AUDIT.getValue());
            SaveServiceHelper.save(new DynamicObject[]{policy});
            // The id is read after the save and written to initData's policyid, which is then
            // saved as well.
            this.initData.set("policyid", policy.getLong("id"));
            SaveServiceHelper.save(new DynamicObject[]{this.initData});
        }
    }

}
