/*
 * Handles the audit of revenue-confirmation bills ("ar_revcfmbill") in three stages.
 * onPreparePropertys lists every field the later hooks read, so those fields are loaded.
 * beginOperationTransaction changes the bills in memory: it stamps book dates, copies the dates of
 * the matching written-off receivable onto reversal bills, and fills unit coefficients that are
 * zero. endOperationTransaction then auto-verifies the bills against sales outbound bills, runs
 * red (reversal) verification for written-off bills, and writes the results back to sales orders.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.fi.plugin.ArApConvert.InitConvertHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.ar.mservice.verify.ArSaloutAutoVerifyService;
import kd.fi.ar.mservice.writtenoffverify.ArWrittenOffVerifyService;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.excecontrol.ExecCtrlHelper;
import kd.fi.arapcommon.helper.ArApProcessParamsHelper;
import kd.fi.arapcommon.helper.ArApXDBHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.Settle4ScmcHelper;
import kd.fi.arapcommon.service.IAutoVerifyService;
import kd.fi.arapcommon.service.helper.CommonVerifyServiceHelper;
import kd.fi.arapcommon.service.verify.ArRevWrittenOffVerifyService;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Keeps no state of its own apart from the logger; each hook works only on the data entities
 * passed in its event args.
 */
public class ArRevcfmBillAuditOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ArRevcfmBillAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Any field read later, such as iswrittenoff, sourcebillid, verifystatus,
        // e_unitcoefficient or billtype.number, must be listed here so that it is loaded for the
        // later hooks.
        List<String> fieldKeys = e.getFieldKeys();
        // 主表
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("bizdate");
        fieldKeys.add("duedate");
        fieldKeys.add("asstacttype");
        fieldKeys.add("asstact");
        fieldKeys.add("billtype");
        fieldKeys.add("amount");
        fieldKeys.add("recamount");
        fieldKeys.add("currency");
        fieldKeys.add("exchangerate");
        fieldKeys.add("sourcebilltype");
        // 分录
        fieldKeys.add("e_amount");
        fieldKeys.add("e_localamt");
        fieldKeys.add("e_tax");
        fieldKeys.add("e_recamount");
        fieldKeys.add("e_reclocalamt");
        fieldKeys.add("e_material");
        fieldKeys.add("e_corebillno");
        fieldKeys.add("e_corebillentryseq");
        fieldKeys.add("e_corebilltype");
        fieldKeys.add("asstact");
        fieldKeys.add("verifystatus");
        fieldKeys.add("e_expenseitem");
        fieldKeys.add("e_measureunit");
        fieldKeys.add("e_verifiedamt");
        fieldKeys.add("e_unverifyamt");
        fieldKeys.add("e_quantity");
        fieldKeys.add("e_verifiedqty");
        fieldKeys.add("e_unverifyqty");
        fieldKeys.add("e_ispresent");
        fieldKeys.add("e_baseunit");
        fieldKeys.add("e_baseunitqty");
        fieldKeys.add("e_unitcoefficient");
        fieldKeys.add("e_unitprice");
        fieldKeys.add("e_actunitprice");
        fieldKeys.add("e_sourcebillid");
        fieldKeys.add("e_sourcebillentryid");
        fieldKeys.add("e_confirmamt");
        fieldKeys.add("e_confirmqty");
        fieldKeys.add("e_isallverify");
        fieldKeys.add("basecurrency");
        fieldKeys.add("e_acttaxunitprice");
        fieldKeys.add("bookdate");
        fieldKeys.add("remark");
        fieldKeys.add("sourcebillid");
        fieldKeys.add("sourcebilltype");
        fieldKeys.add("iswrittenoff");
        fieldKeys.add("quotation");
        fieldKeys.add("e_materialversion");
        fieldKeys.add("e_spectype");
        fieldKeys.add("e_assistantattr");
        fieldKeys.add("configuredcode");
        fieldKeys.add("tracknumber");
        fieldKeys.add("verifystatus");
        //核心业务单据
        fieldKeys.add("e_corebillid");
        fieldKeys.add("e_corebillentryid");
        fieldKeys.add("linetype");
        fieldKeys.add("billsrctype");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // writtenOffBillSetDate runs after this call, so on a written-off bill with a matched
        // receivable, the bizdate and bookdate it copies replace whatever is set here.
        BookDateHelper.setBookDate(entities, true);
        writtenOffBillSetDate(entities);
        // 匹配系数为0的分录按物料单位换算率更新匹配系数
        updateUnitCoefficient(e.getDataEntities());
    }

    //冲销销售应收核销回写日期
    private void writtenOffBillSetDate(DynamicObject[] entities) {
        // Collects the sourcebillid of each written-off bill, meaning the bill it reverses;
        // duplicate ids collapse in the set.
        Set<Long> sourceRevcmBillIds = new HashSet<>(entities.length);

        for (DynamicObject entity : entities) {
            boolean isWrittenOff = entity.getBoolean("iswrittenoff");
            if (isWrittenOff) {
                Long sourceId = entity.getLong("sourcebillid");
                sourceRevcmBillIds.add(sourceId);
            }
        }
        // If no bill is written off, the method stops here and skips both the upstream lookup and
        // the receivable query.
        if (sourceRevcmBillIds.size() == 0) {
            return;
        }

        Map<Long, DynamicObject> sourceRevcBillToWOFinBillMap = getSourceRevCfmBillIdToWOFinBillMap(sourceRevcmBillIds);
        // Every entity is looked up by its sourcebillid; a bill whose source has no matching
        // written-off receivable keeps its current dates.
        for (DynamicObject revcmBill : entities) {
            Long sourceId = revcmBill.getLong("sourcebillid");
            DynamicObject writtenOffFinBill = sourceRevcBillToWOFinBillMap.get(sourceId);
            if (writtenOffFinBill == null) {
                continue;
            }
            Date finBizDate = writtenOffFinBill.getDate("bizdate");
            Date finBookDate = writtenOffFinBill.getDate("bookdate");
            revcmBill.set("bizdate", finBizDate);
            revcmBill.set("bookdate", finBookDate);
        }
    }

    /**
     * Maps each source revenue-confirmation bill id to a written-off receivable whose own
     * sourcebillid is one of that bill's direct upstream receivables. Example: revenue bill 10 has
     * direct source receivables {100}; written-off receivable 200 has sourcebillid 100, so the
     * result holds 10 -> 200. Returns an empty map when the input is empty or has no upstream
     * receivables.
     */
    private Map<Long, DynamicObject> getSourceRevCfmBillIdToWOFinBillMap(Set<Long> sourceRevCfmBillIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (EmptyUtils.isEmpty(sourceRevCfmBillIds)) {
            return result;
        }

        // The result maps each revenue bill id to the set of ar_finarbill ids directly upstream of
        // it.
        Map<Long, Set<Long>> revCfmBillToSourceFinBillIdMap = BOTPHelper.findDirectSourceBillMap("ar_revcfmbill",
                "ar_finarbill", sourceRevCfmBillIds);
        // 获取所有的源应收单
        Set<String> allFinBillIds = new HashSet<>(16);
        for (Set<Long> value : revCfmBillToSourceFinBillIdMap.values()) {
            // The Long ids are turned into strings before they go into the "in" filter of the
            // receivable query.
            Set<String> valueStr = value.stream().map(String::valueOf).collect(Collectors.toSet());
            allFinBillIds.addAll(valueStr);
        }
        if (EmptyUtils.isEmpty(allFinBillIds)) {
            return result;
        }
        // Selects only written-off receivables that point back to one of those upstream
        // receivables, and reads just the id and the two dates to copy.
        DynamicObjectCollection writtenOffFinBills = QueryServiceHelper.query("ar_finarbill",
                "id, sourcebillid,bizdate,bookdate",
                new QFilter[]{new QFilter("iswrittenoff", "=", Boolean.TRUE),
                        new QFilter("sourcebillid", "in", allFinBillIds)});
        for (DynamicObject writtenFinBill : writtenOffFinBills) {
            long sourceBillId = writtenFinBill.getLong("sourcebillid");
            // Reverse lookup: scans the whole map once for each returned receivable, because one
            // upstream receivable may feed more than one revenue bill.
            Set<Long> revCfmBillIds = findRevCfmBillIds(revCfmBillToSourceFinBillIdMap, sourceBillId);
            if (revCfmBillIds.size() == 0) {
                continue;
            }
            for (Long revCfmBillId : revCfmBillIds) {
                // If several written-off receivables resolve to the same revenue bill, the last
                // one in query order stays in the map.
                result.put(revCfmBillId, writtenFinBill);
            }
        }
        return result;
    }

    /**
     * Returns every key whose source set contains sourceBillId; returns an empty set when none
     * does.
     */
    private Set<Long> findRevCfmBillIds(Map<Long, Set<Long>> revCfmBillToSourceFinBillIdMap, long sourceBillId) {
        Set<Long> revCfmBillIds = new HashSet<>(revCfmBillToSourceFinBillIdMap.size());
        for (Map.Entry<Long, Set<Long>> entry : revCfmBillToSourceFinBillIdMap.entrySet()) {
            if (entry.getValue().contains(sourceBillId)) {
                revCfmBillIds.add(entry.getKey());
            }
        }
        return revCfmBillIds;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // 自动核销
        long start = System.currentTimeMillis();
        // Auto-verification runs first; the elapsed time is logged in milliseconds.
        autoVerify(entities);
        long end = System.currentTimeMillis();
        logger.info("arautoverify spend " + (end - start));

        //处理销售应收冲销核销
        ArWrittenOffVerifyService writtenOffVerifyService = new ArWrittenOffVerifyService();
        for (DynamicObject entity : entities) {
            // Only written-off bills whose bill type number is not on the exclusion list get red
            // verification in this loop.
            if (entity.getBoolean("iswrittenoff") && !VerifyServiceHelper.getExcludeBillTypeNum().contains(entity.getString("billtype.number"))) {
                RedVerifyRecordParam redVerifyRecordParam = new RedVerifyRecordParam();
                redVerifyRecordParam.setRemark(entity.getString("remark"));
                redVerifyRecordParam.setBillId(entity.getLong("id"));
                List<Long> orgIds = new ArrayList<>(1);
                orgIds.add(entity.getLong("org.id"));
                long srcBillID = entity.getLong("sourcebillid");
                redVerifyRecordParam.setOrgIds(orgIds);
                redVerifyRecordParam.setSourcebillId(srcBillID);
                redVerifyRecordParam.setBookDate(entity.getDate("bookdate"));
                redVerifyRecordParam.setBizDate(entity.getDate("bizdate"));
                // Verify records for the reversed source bill that carry a non-zero write-off
                // type.
                List<Long> verifyRecordIds = getVerifyRecordIds(srcBillID);
                //审核销售冲销单
                if (verifyRecordIds.size() > 0) {
                    VerifyServiceHelper.writtenOffVs(redVerifyRecordParam, verifyRecordIds, entity.getLong("id"));
                } else {
                    // 生成核销记录
                    writtenOffVerifyService.finGenerateRedVerifyRecord(redVerifyRecordParam, entities[0].getDataEntityType().getName());

                    // 核销红字记录
                    writtenOffVerifyService.finWrittenOffVerify(redVerifyRecordParam, entities[0].getDataEntityType().getName(), false);
                }
            }
        }
        // Every written-off bill goes to the separate revenue write-off verification, including
        // those of excluded bill types that the loop above skipped.
        List<DynamicObject> writeOffBills = Stream.of(entities).filter(entity -> entity.getBoolean("iswrittenoff")).collect(Collectors.toList());
        logger.info("ArRevcfmBillAuditOp.endOperationTransaction ArRevWriteOffVerify start");
        executeArRevWriteOffVerify(writeOffBills);
        logger.info("ArRevcfmBillAuditOp.endOperationTransaction ArRevWriteOffVerify end");
        // 同事务回写销售订单
        List<Map<String, Object>> params = new ArrayList<>();
        // The helper fills the parameter list from all entities, not only the written-off ones;
        // the list is then passed to the sales-order write-back.
        ArApProcessParamsHelper.processRevcfmToSmParams(params, entities, true);
        Settle4ScmcHelper.disposeArRevcfmToSalOrder(params);
    }

    private void executeArRevWriteOffVerify(List<DynamicObject> writeOffBills) {
        ArRevWrittenOffVerifyService arRevWrittenOffVerifyService = new ArRevWrittenOffVerifyService(false);
        arRevWrittenOffVerifyService.writtenOffVerify(writeOffBills);
    }

    /**
     * Builds the argument map for the mpscmm WriteOffService "chargeAgainstRecord" call: records
     * of type cal_salwfrecord given by verifyRecordIds, and a mapping from the reversed source
     * bill id to this bill's id, plus the dates and remark from the param.
     */
    private void newVerify(RedVerifyRecordParam redVerifyRecordParam, List<Long> verifyRecordIds) {
        Map<Object, Object> schemaMap = new HashMap<>(2);
        schemaMap.put("recordType", "cal_salwfrecord");
        schemaMap.put("recordPk", verifyRecordIds);
        schemaMap.put("caBillType", "ar_revcfmbill");
        schemaMap.put("bookDate", redVerifyRecordParam.getBookDate());
        schemaMap.put("bizDate", redVerifyRecordParam.getBizDate());
        schemaMap.put("remark", redVerifyRecordParam.getRemark());
        Map<Object, Object> caBillIdMapping = new HashMap<>(2);
        caBillIdMapping.put(redVerifyRecordParam.getSourcebillId(), redVerifyRecordParam.getBillId());
        schemaMap.put("caBillIdMapping", caBillIdMapping);
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "chargeAgainstRecord", new Object[]{schemaMap});
    }

    /**
     * Finds ar_verifyrecord rows that have an entry with e_billid equal to id, narrowed by the
     * common verify-record filter for ar_revcfmbill. The try-with-resources block closes the
     * DataSet even if reading fails.
     */
    private List<Long> getVerifyRecordIds(Long id) {
        List<Long> verifyRecordIds = new ArrayList<>(2);
        QFilter asstFilter = new QFilter("entry.e_billid", "in", id);
        QFilter commonFilter = ArApXDBHelper.getVerifyRecordXDBFilter("ar_revcfmbill", new Long[]{id}, true);
        asstFilter.and(commonFilter);
        try (DataSet recordAssts = QueryServiceHelper.queryDataSet("queryVR4Asst", "ar_verifyrecord", "id,writeofftypeid", new QFilter[]{asstFilter}, null)) {
            for (Row record : recordAssts) {
                Long writeoffTypeId = record.getLong("writeofftypeid");
                // A null or zero writeofftypeid both mean no write-off type, so that record is
                // left out.
                if (writeoffTypeId != null && writeoffTypeId != 0){
                    verifyRecordIds.add(record.getLong("id"));
                }
            }
        }
        return verifyRecordIds;
    }

    /**
     * 自动核销：先按BOTP关联的销售出库单核销，其余单据再按核心单据匹配销售出库单核销
     * @param entities
     */
    private void autoVerify(DynamicObject[] entities) {
        // arBills and arBillPks hold candidates for core-bill matching. revBillPksHasSour and
        // revBillEntryIdsHasSour hold bills and entries that have a source bill type, which are
        // traced upstream by BOTP.
        List<DynamicObject> arBills = new ArrayList<>(entities.length);
        Set<Long> arBillPks = new HashSet<>(entities.length);
        Set<Long> revBillPksHasSour = new HashSet<>(entities.length);
        Set<Long> revBillEntryIdsHasSour = new HashSet<>(entities.length);
        List<DynamicObject> finArBills = CommonVerifyServiceHelper.filterVerifyEntity(entities);
        for (DynamicObject entity : finArBills) {
            String verifyStatus = entity.getString("verifystatus");
            String sourceBillType = entity.getString("sourcebilltype");
            String billTypeNum = entity.getString("billtype.number");
            // Skips bills that are already verified and bills sourced from another
            // revenue-confirmation bill or from a sales order.
            if (ARVerifyStatusEnum.VERIFIED.getValue().equals(verifyStatus)|| "ar_revcfmbill".equals(sourceBillType) || "sm_salorder".equals(sourceBillType)) {
                continue;
            }
            // A bill can enter both the core-bill candidates and the BOTP set; any bill verified
            // by BOTP is removed from the candidates later.
            if (VerifyServiceHelper.getVerifyBillTypeNum().contains(billTypeNum)){
                arBills.add(entity);
                arBillPks.add(entity.getLong("id"));
            }
            if (!StringUtils.isEmpty(sourceBillType) && !VerifyServiceHelper.getExcludeBillTypeNum().contains(billTypeNum)) {
                revBillPksHasSour.add(entity.getLong("id"));
                DynamicObjectCollection entryColl = entity.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entryColl) {
                    revBillEntryIdsHasSour.add(entry.getLong("id"));
                }
            }
        }
        if (revBillPksHasSour.size() > 0) {
            // Maps each revenue bill id to the ids of its nearest upstream im_saloutbill bills,
            // traced through the listed entries.
            Map<Long, List<Long>> srcIdMap = BOTPHelper.loadNearUpBillIds("ar_revcfmbill", "entry",
                    revBillPksHasSour.toArray(new Long[0]), revBillEntryIdsHasSour.toArray(new Long[0]),
                    "im_saloutbill");
            Set<Long> indirectSrcSalIds = new HashSet<>(16);
            Set<Long> logisticBillIds = new HashSet<>(16);
            for (Map.Entry<Long, List<Long>> entry : srcIdMap.entrySet()) {
                indirectSrcSalIds.addAll(entry.getValue());
            }
            if (indirectSrcSalIds.size() > 0) {
                // Finds which of those outbound bills have an entry flagged as a logistics bill.
                DynamicObjectCollection logisticBills = QueryServiceHelper.query("im_saloutbill", "id", new QFilter[]{
                        new QFilter("id", "in", indirectSrcSalIds), new QFilter("billentry.logisticsbill", "=", true)});
                for (DynamicObject logisticBill : logisticBills) {
                    logisticBillIds.add(logisticBill.getLong("id"));
                }
            }
            if (srcIdMap != null && srcIdMap.size() > 0) {
                logger.info("ArRevcfmBillAuditOp-autoVerify-botp:"+srcIdMap);
                Set<Long> arBillIds = new HashSet<>(srcIdMap.size());
                Set<Long> salOutBillIds = new HashSet<>(arBillIds.size());
                Set<Map.Entry<Long, List<Long>>> entrySet = srcIdMap.entrySet();
                for (Map.Entry<Long, List<Long>> entry : entrySet) {
                    // A single logistics-bill source excludes the whole revenue bill from BOTP
                    // verification. Example: bill 1 -> [50, 51] with 51 flagged, so bill 1 is
                    // skipped here and can still be matched by core bill later.
                    boolean partVerify = true;
                    List<Long> srcSalOutBillIds = entry.getValue();
                    for (Long srcSalOutBillId : srcSalOutBillIds) {
                        if (logisticBillIds.contains(srcSalOutBillId)) {
                            partVerify = false;
                            break;
                        }
                    }
                    if (partVerify){
                        arBillIds.add(entry.getKey());
                        salOutBillIds.addAll(entry.getValue());
                    }
                }
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setOnlyByBotp(true);
                // Verifies only along BOTP links, between the collected outbound bills and the
                // revenue bills kept above.
                doAutoVerify(salOutBillIds,arBillIds,scheme);
                ExecCtrlHelper.execCustomizeCtrlService("SZJK-PRE-0030", null, new Object[]{"ar_revcfmbill", arBillIds});
                // BOTP-verified bills are removed from both the id set and the list, so the
                // core-bill pass only handles the rest.
                arBillPks.removeAll(arBillIds);
                // The loop walks backwards so that remove(i) never shifts an element that has not
                // been visited yet.
                for (int i = arBills.size()-1;i >=0;i--) {
                    DynamicObject arBill = arBills.get(i);
                    long id = arBill.getLong("id");
                    if (arBillIds.contains(id)) {
                        arBills.remove(i);
                    }
                }
            }
        }
        if (arBillPks.size() > 0) {
            // The core-bill pass runs only if matching outbound bills are found; otherwise the
            // remaining bills stay unverified.
            Set<Long> salOutBillIds = VerifyServiceHelper.getSalBillIdsByCoreBill(arBills.toArray(new DynamicObject[0]));
            if (!salOutBillIds.isEmpty()){
                logger.info("ArRevcfmBillAuditOp-autoVerify-corebill:"+salOutBillIds+"-"+arBillPks);
                SettleSchemeVO scheme = new SettleSchemeVO();
                scheme.setOnlyByCoreBill(true);
                doAutoVerify(salOutBillIds,arBillPks,scheme);
            }
        }
    }


    /**
     * Takes the mutex control on both the outbound bills (main side) and the revenue bills
     * (assistant side) inside the transaction before verifying them with the given scheme.
     */
    private void doAutoVerify(Set<Long> mainIds, Set<Long> asstIds, SettleSchemeVO scheme) {
        CommonVerifyServiceHelper.verifyAddMutexCtrlInTX(mainIds, "im_saloutbill", asstIds, "ar_revcfmbill", true);
        IAutoVerifyService verifyService = new ArSaloutAutoVerifyService("im_saloutbill",mainIds);
        verifyService.autoVerify(mainIds, asstIds, scheme);
    }


    /**
     * Sets each entry whose coefficient is zero to the conversion rate from its measure unit to
     * the material's base unit. The rate falls back to 1 when the entry has no material or no rate
     * is found. Rates are cached for the duration of one call, across all bills passed in.
     */
    private void updateUnitCoefficient(DynamicObject[] finBills) {
        // 先看下缓存中是否有匹配系数，避免重复查询物料单位
        Map<String, BigDecimal> convertRateCacheMap = new HashMap<>(2);
        for (DynamicObject finBill : finBills) {
            DynamicObjectCollection details = finBill.getDynamicObjectCollection("entry");
            for (DynamicObject detailRow : details) {
                // 匹配系数已经有值了，跳过
                if (BigDecimal.ZERO.compareTo(detailRow.getBigDecimal("e_unitcoefficient")) != 0) {
                    continue;
                }
                DynamicObject material = detailRow.getDynamicObject("e_material");
                DynamicObject measureUnit = detailRow.getDynamicObject("e_measureunit");
                DynamicObject baseUnit = null;
                BigDecimal convertRate = null;
                if (!ObjectUtils.isEmpty(material)) {
                    baseUnit = material.getDynamicObject("baseunit");
                    // 获取物料单位为空就用基本单位直接进行查询。
                    if (measureUnit == null) {
                        // With no measure unit, the lookup converts base unit to base unit.
                        measureUnit = baseUnit;
                    }
                    // Example key: material 5, measure unit 7, base unit 9 gives "5_7_9", so
                    // repeated rows with the same combination skip the lookup.
                    String key = String.format("%s_%s_%s", material.getLong("id"), measureUnit.getLong("id"), baseUnit.getLong("id"));
                    convertRate = convertRateCacheMap.get(key);
                    if (convertRate == null) {
                        convertRate = InitConvertHelper.getUnitRateConv( material.getLong("id"),
                                measureUnit.getLong("id"),
                                baseUnit.getLong("id"));
                        if (convertRate == null) {
                            // A missing rate is stored in the cache as 1 too, so the same
                            // combination is not looked up again.
                            convertRate = BigDecimal.ONE;
                        }
                        convertRateCacheMap.put(key, convertRate);
                    }
                } else {
                    // Entries without a material get a coefficient of 1 and are not cached.
                    convertRate = BigDecimal.ONE;
                }

                detailRow.set("e_unitcoefficient", convertRate);
            }
        }
    }
}
