/*
 * Runs bad-debt accrual for each selected accrual record and marks that record as accrued. For
 * each record it reads the org, the period, the previous period, the exchange-rate table and the
 * opening flag, and picks an exchange-rate date. It then loads the org's audited and enabled
 * accrual schemes and turns every rule entry of those schemes into one group AccrualScheme with
 * its aging bands, rates, offset settings and query filter. That list goes to
 * BadDebtAccrualService. On success, a non-opening record also gets a next-period record, and the
 * current record is saved with status 1. The records are also checked by
 * BadDebtAccrualOpValidator, which is registered here.
 */
package kd.fi.ar.opplugin.baddebtnew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.business.service.baddebtnew.BadDebtAccrualService;
import kd.fi.ar.helper.BadDebtAccrualHelper;
import kd.fi.ar.vo.AccrualOffsetVo;
import kd.fi.ar.vo.AccrualRateRow;
import kd.fi.ar.vo.baddebtnew.AccrualResult;
import kd.fi.ar.vo.baddebtnew.AccrualScheme;
import kd.fi.arapcommon.util.DateUtils;

/**
 * 坏账计提操作：按组织下可用的分组计提方案执行计提，并更新计提记录
 */
public class BadDebtAccrualOp extends AbstractOperationServicePlugIn {
    /**
     * Adds the fields the transaction reads, such as the previous period, the exchange-rate table
     * and the opening flag, to the fields loaded on the data entities.
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        final List<String> list = new ArrayList<>();
        list.add("org");
        list.add("accrualscheme");
        list.add("listperiod");
        list.add("preperiod");
        list.add("accrualstatus");
        list.add("period");
        list.add("isperiod");
        list.add("exratetable");
        list.add("exratedate");
        e.getFieldKeys().addAll(list);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The validator rejects records that are already accrued, orgs still in initialization, a
        // previous period that does not match, and periods not yet closed.
        e.addValidator(new BadDebtAccrualOpValidator());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        // Collects the org ids of all selected records so their AR init rows load in one query.
        // Records without an org are skipped here.
        final Set<Long> orgIds = new HashSet<>(2);
                // 拿全录入的组织
                for (final DynamicObject dataEntity : e.getDataEntities()) {
                    final DynamicObject org = dataEntity.getDynamicObject("org");
                    if (!ObjectUtils.isEmpty(org)) {
                        orgIds.add(org.getLong("id"));
                    }
                }
                // 取初始化的对应信息
                final DynamicObject[] initDatas = BusinessDataServiceHelper.load("ar_init",
                        "org,startperiod", new QFilter[] { new QFilter("org", "in", orgIds)});
                // Keys the init rows by org id. Collectors.toMap throws IllegalStateException if
                // two init rows share an org, so one init row per org is assumed.
                final Map<Long, DynamicObject> initDataMap = Arrays.stream(initDatas)
                        .collect(Collectors.toMap(data -> data.getLong("org.id"), data -> data));
                for (final DynamicObject accrualRecord : e.getDataEntities()) {
                    final DynamicObject org = accrualRecord.getDynamicObject("org");
                    final DynamicObject exchangeRateTable = accrualRecord.getDynamicObject("exratetable");
                    // The exchange-rate table is read with no null check, so each record must
                    // carry one. Its id goes to the service and to the next-period record.
                    final Long exrateTableId = exchangeRateTable.getLong("id");
                    final boolean isPeriod = accrualRecord.getBoolean("isperiod");
                    final Long orgId = org.getLong("id");
                    // Stays 0 when the record has no period, and that 0 is what gets passed on as
                    // the period id.
                    Long periodId = 0L;
                    final DynamicObject period = accrualRecord.getDynamicObject("period");
                    // 汇率日期：期初时按初始化启用期间的开始日期计算，否则取期间的结束日期
                    final DynamicObject initData = initDataMap.get(orgId);
                    Date exchangeRateDate;
                    // An opening record uses a date that DateUtils derives from the begin date of
                    // the org's start period in ar_init. The org must therefore have an init row
                    // with a start period.
                    if (isPeriod) {
                        exchangeRateDate = DateUtils.getDataFormat(DateUtils.getLastDay(initData.getDynamicObject("startperiod").getDate("begindate"), 1), false);
                    } else {
                        exchangeRateDate = period.getDate("enddate");
                    }
                    if (period != null) {
                        periodId = period.getLong("id");
                    }
                    // 获取组织下已审核且启用的坏账计提方案
                    final QFilter qFilter = new QFilter("status", "=", "C");
                    qFilter.and(new QFilter("enable", "=", "1"));
                    // queryBaseData scopes the scheme lookup to this org. Only the ids are read
                    // here; the full schemes are loaded by id just below.
                    final DynamicObjectCollection schemesIds = BaseDataServiceHelper.queryBaseData("ar_baddebtaccrualplan",
                                    orgId, qFilter, "id");
                    // With no audited, enabled scheme the record is flagged as an error and the
                    // loop goes on with the next record.
                    if (schemesIds == null || schemesIds.size() < 1) {
                        operationResult.setSuccess(false);
                        final OperateErrorInfo error = new OperateErrorInfo();
                        error.setErrorLevel(ErrorLevel.Error.toString());
                        error.setMessage(ResManager.loadKDString( "无可用的计提方案，请配置。",
                                "BadDebtAccrualOp_0", "fi-ar-opplugin"));
                        // Ties the error to this record's key, so the operation result shows which
                        // record had no usable scheme.
                        error.setPkValue(accrualRecord.getPkValue());
                        operationResult.getAllErrorInfo().add(error);
                        continue;
                    }

                    // 获取计提方案及其分组认定页签的数据
                    final DynamicObject[] schemes = BusinessDataServiceHelper.load("ar_baddebtaccrualplan",
                            "id,accrualfrequency,ruleentry.c_offset,ruleentry.c_offset_tag,ruleentry.c_includeperiod,ruleentry.c_accrualrate_tag,ruleentry.c_accrualentityobj,ruleentry.c_condition_tag,ruleentry.c_agingstartdate",
                            new QFilter[] { new QFilter("id", "in",
                                    schemesIds.stream().map(scheme -> scheme.getLong("id")).collect(Collectors.toSet())) });
                    // The previous period id, 0 when there is none, is handed to the service along
                    // with the scheme list.
                    final DynamicObject prePeriod = accrualRecord.getDynamicObject("preperiod");
                    Long prePeriodId = 0L;
                    if (prePeriod != null) {
                        prePeriodId = prePeriod.getLong("id");
                    }
                    // 设置总方案的相关信息
                    final List<AccrualScheme> schemeList = new ArrayList<>(8);
                    // 判断是否采用同一个计提频率
                    String accrualFrequency = null;
                    // All schemes must share one frequency, because the next accrual period is
                    // found from a single frequency. For example, a monthly scheme and a quarterly
                    // scheme together throw here. That ends the whole operation instead of
                    // flagging only this record.
                    for (final DynamicObject scheme : schemes) {
                        if (accrualFrequency == null) {
                            accrualFrequency = scheme.getString("accrualfrequency");
                        } else if (!accrualFrequency.equals(scheme.getString("accrualfrequency"))) {
                            throw new KDBizException(ResManager.loadKDString("组织：%s，分组认定页签中存在计提频率不同的计提方案，无法同时计提",
                                    "BadDebtAccrualOp_1", "fi-ar-opplugin", org.getString("name")));
                        }
                    }
                    for (final DynamicObject scheme : schemes) {
                        // 分组存放ruleentry页签
                        final DynamicObjectCollection cardEntries = scheme
                                .getDynamicObjectCollection("ruleentry");
                        // Each rule entry becomes its own group scheme, so a scheme with three
                        // entries adds three items to schemeList.
                        for (final DynamicObject cardEntry : cardEntries) {
                            // 创建方案载体-分组
                            final AccrualScheme groupScheme = new AccrualScheme();
                            // 账龄区间与计提比例，按区间结束天数存放，无上限区间用最大整型值
                            final Map<Integer, String> agingRange = new HashMap<>(8);
                            final Map<Integer, BigDecimal> accrualPercentForScheme = new HashMap<>(8);
                            // 获取冲销相关信息
                            final String offsetRule = cardEntry.getString("c_offset");
                            // Any non-empty offset rule turns offsetting on. It is switched back
                            // off below when the parsed offset list is null or empty.
                            boolean isOffset = !"".equals(offsetRule);
                            if (isOffset) {
                                final String offsetRuleJson = cardEntry.getString("c_offset_tag");
                                final List<AccrualOffsetVo> accrualOffsetVos = SerializationUtils
                                        .fromJsonStringToList(offsetRuleJson, AccrualOffsetVo.class);
                                if (accrualOffsetVos == null || accrualOffsetVos.size() == 0) {
                                    // 如果结果为空(分录中冲销规则标签为空)
                                    isOffset = false;
                                } else {
                                    // 获取各单据的冲销字段
                                    final ArrayList<String> offsetFieldForReceivedBill = new ArrayList<>(8);
                                    final ArrayList<String> offsetFieldForRecBill = new ArrayList<>(8);
                                    final ArrayList<String> offsetedField = new ArrayList<>(8);
                                    final boolean includePeriod = cardEntry.getBoolean("c_includeperiod");
                                    // Each offset row adds one rec-bill field and one offset-bill
                                    // field. Received-bill fields are collected only when the
                                    // entry includes the period; otherwise that list stays empty.
                                    for (final AccrualOffsetVo vo : accrualOffsetVos) {
                                        if (includePeriod) {
                                            offsetFieldForReceivedBill.add(vo.getReceivedfield());
                                        }
                                        offsetFieldForRecBill.add(vo.getRecbillfield());
                                        offsetedField.add(vo.getOffsetbillfield());
                                    }
                                    // 被冲销单据默认为收入确认单
                                    String offsetedBillEntity = "ar_revcfmbill";
                                    if ("1".equals(offsetRule)) {
                                        // 冲销规则为1时被冲销单据为ar_busbill
                                        offsetedBillEntity = "ar_busbill";
                                    }
                                    groupScheme.setOffsetVoList(accrualOffsetVos);
                                    groupScheme.setOffsetFieldForReceivedBill(offsetFieldForReceivedBill);
                                    groupScheme.setOffsetFieldForRecBill(offsetFieldForRecBill);
                                    groupScheme.setOffsetedField(offsetedField);
                                    groupScheme.setIncludePeriod(includePeriod);
                                    groupScheme.setOffsetBillEntity(offsetedBillEntity);
                                }
                            }
                            // 处理计提比例
                            // 区间中最小的起始天数，标识账龄开始天数
                            int agingStartDay = Integer.MAX_VALUE;
                            final String accrualRateJson = cardEntry.getString("c_accrualrate_tag");
                            final List<AccrualRateRow> accrualRateRows = SerializationUtils
                                    .fromJsonStringToList(accrualRateJson, AccrualRateRow.class);
                            // Rows are keyed by their end days, and a later row with the same end
                            // days overwrites an earlier one. A daymore row is stored under
                            // Integer.MAX_VALUE and ends the loop, so any rows after it are
                            // ignored. Example: rows 0-30, 31-90 and 91 onwards with daymore give
                            // keys 30, 90 and MAX_VALUE, and an aging start day of 0. With no
                            // rows, the start day stays Integer.MAX_VALUE.
                            for (final AccrualRateRow row : accrualRateRows) {
                                final int startdays = row.getStartdays();
                                if (startdays < agingStartDay) {
                                    agingStartDay = startdays;
                                }
                                if (row.isDaymore()) {
                                    agingRange.put(Integer.MAX_VALUE, row.getSection());
                                    accrualPercentForScheme.put(Integer.MAX_VALUE, row.getAccrualrate());
                                    break;
                                }
                                agingRange.put(row.getEnddays(), row.getSection());
                                accrualPercentForScheme.put(row.getEnddays(), row.getAccrualrate());
                            }
                            final DynamicObject accrualObject = cardEntry.getDynamicObject("c_accrualentityobj");
                            if (accrualObject == null) {
                                // This message and the ones after it load their resources from
                                // fi-ap-opplugin, unlike the first two messages in this class.
                                throw new KDBizException(ResManager.loadKDString("计提方案中存在计提对象为空，请重新设置计提方案",
                                        "BadDebtAccrualOp_2", "fi-ap-opplugin"));
                            }
                            // The entityobject of the accrual object names the document entity to
                            // query. Its metadata is used next to build the filter.
                            final String accrualObjectName = accrualObject.getString("entityobject");
                            // 处理计提对象的过滤条件
                            final String condition = cardEntry.getString("c_condition_tag");
                            // Turns the stored condition JSON into a QFilter against that entity's
                            // metadata. The service uses this filter to pick the documents for
                            // this group.
                            final CRCondition formula = SerializationUtils.fromJsonString(condition, CRCondition.class);
                            final FilterCondition filterCondition = formula.getFilterCondition();
                            final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(accrualObjectName);
                            final FilterBuilder filterBuilder = new FilterBuilder(dataEntityType, filterCondition, true);
                            filterBuilder.buildFilter(false);
                            final QFilter accrualFilter = filterBuilder.getQFilter();
                            groupScheme.setEntityKey(accrualObjectName);
                            groupScheme.setAccrualObjId(accrualObject.getLong("id"));
                            // These fixed values mark the entry as a group accrual rather than an
                            // individual one. The aging date entity is passed on exactly as stored
                            // in c_agingstartdate.
                            groupScheme.setAccrualType("2");
                            groupScheme.setCondition(accrualFilter);
                            groupScheme.setIndividual(false);
                            groupScheme.setAccrualPercentForScheme(accrualPercentForScheme);
                            groupScheme.setAccrualSchemeId(scheme.getLong("id"));
                            groupScheme.setAccrualFrequency(scheme.getString("accrualfrequency"));
                            groupScheme.setAgingRange(agingRange);
                            groupScheme.setAgingStartDay(agingStartDay);
                            groupScheme.setOffset(isOffset);
                            groupScheme.setAgingDateEntity(cardEntry.getString("c_agingstartdate"));
                            // 置入分组方案集合
                            schemeList.add(groupScheme);
                        }
                    }

                    // 按计提频率获取下一计提期间
                    Long nextPeriodId = 0L;
                    String nextPeriodName = null;
                    // Opening records skip the next-period lookup, which leaves the id at 0 and
                    // the name null. Otherwise the frequency comes from schemes[0], which the
                    // check above has made common to all schemes.
                    if (!isPeriod) {
                        final DynamicObject nextPeriod = BadDebtAccrualHelper
                                .getNextAccrualPeriod(periodId, schemes[0].getString("accrualfrequency"));
                        if (nextPeriod == null) {
                            throw new KDBizException(
                                    ResManager.loadKDString("坏账计提：获取下一期间失败，请检查期间配置。",
                                            "BadDebtAccrualOp_3", "fi-ap-opplugin"));
                        }
                        nextPeriodId = nextPeriod.getLong("id");
                        nextPeriodName = nextPeriod.getString("name");
                    }
                    // The service is bound to this org and period. It receives the previous
                    // period, the group schemes, the opening flag, and the exchange-rate table and
                    // date.
                    final BadDebtAccrualService badDebtAccrualService = new BadDebtAccrualService(orgId, periodId);
                    // 总的坏账计提方案构造完毕后传参与计提信息
                    final AccrualResult accrualResult = badDebtAccrualService.badDebtAccrual(prePeriodId, schemeList, isPeriod,
                            exrateTableId, exchangeRateDate);
                    if (accrualResult.isSuccess()) {
                        // 期初不生成下一期间的计提记录
                        if (!isPeriod) {
                            // Passes the org, the next period's id and name, the current period id
                            // and the exchange-rate table, so the following period has a record
                            // ready to accrue.
                            BadDebtAccrualHelper.insertNextPeriodBadDebtAccrue(orgId, nextPeriodId, periodId,
                                    0L, Boolean.FALSE, nextPeriodName, exrateTableId);
                        }
                        // 更新计提界面的状态
                        updateAccrualRecord(orgId, periodId, isPeriod);
                    } else {
                        // 设置返回信息
                        operationResult.setSuccess(false);
                        final OperateErrorInfo error = new OperateErrorInfo();
                        error.setErrorLevel(ErrorLevel.Error.toString());
                        error.setMessage(
                                ResManager.loadKDString("计提失败：%s", "BadDebtAccrualOp_4",
                                        "fi-ap-opplugin", accrualResult.getErrorMsg()));
                        error.setPkValue(accrualRecord.getPkValue());
                        operationResult.getAllErrorInfo().add(error);
                    }
                }
    }

    /**
     * 更新坏账计提记录为已计提
     */
    private void updateAccrualRecord(final Long orgId, final Long periodId, final boolean isPeriod) {
        final QFilter filter = new QFilter("org", "=", orgId);
        filter.and(new QFilter("period", "=", periodId));
        if (isPeriod) {
            // 期初记录要加上isperiod的过滤
            filter.and(new QFilter("isperiod", "=", isPeriod));
        }
        final DynamicObject accrualRecord = BusinessDataServiceHelper
                .loadSingle("ar_baddebtaccrue", "id,accrualstatus,accrualscheme", filter.toArray());
        accrualRecord.set("accrualstatus", "1");
        // 保存计提记录
        OperationServiceHelper.executeOperate("save", "ar_baddebtaccrue",
                new DynamicObject[] { accrualRecord }, OperateOption.create());
    }
}
