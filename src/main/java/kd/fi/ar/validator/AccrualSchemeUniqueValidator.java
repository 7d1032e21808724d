/*
 * Validates accrual schemes before saving. Each scheme needs policy rows and scheme rows, and
 * age-analysis rows need a real day interval. Scheme rows may not cover the same range and source
 * type twice, nor the same mapped customer or customer-group values. validate turns rows into
 * AccrualSchemeEntry objects and finds rows that can clash: by range for other methods, by
 * overlapping day interval for age analysis. It groups those rows and compares them pairwise. Each
 * duplicate is reported through addMessage and also appended to a StringBuffer. That buffer's
 * emptiness decides whether whole-range rows are then compared with single-row ranges.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ar.business.baddebt.BaddebtHelper;
import kd.fi.ar.enums.AccrualMethodEnum;
import kd.fi.ar.validator.info.AccrualSchemeEntry;
import kd.fi.ar.validator.info.ComposeKey;
import kd.fi.ar.validator.info.IntervalComparator;
import kd.fi.ar.validator.info.IntervalInfo;

import org.apache.commons.collections.ListUtils;

/**
 * Works as a platform validator. dataEntities is the batch to check, and validateResult collects
 * the messages added by addMessage. validate reads that list back to count and trim each scheme's
 * errors.
 */
public class AccrualSchemeUniqueValidator extends AbstractValidator {
    /**
     * Range value for a row that applies to every range. Such rows are compared against each range
     * that holds a single row.
     */
    public static final String RANGE_ALL = "whole";
    /**
     * Localized day suffix for a bounded age interval. The label is start-end followed by this
     * text.
     */
    public static final String RANGE_DAY() {
        return ResManager.loadKDString("天", "AccrualSchemeUniqueValidator_12", "fi-ar-opplugin");
    }
    /**
     * Localized suffix for an open-ended age interval. The label is the start followed by this
     * text.
     */
    public static final String RANGE_OVER() {
        return ResManager.loadKDString("天以上", "AccrualSchemeUniqueValidator_13", "fi-ar-opplugin");
    }

    @Override
    public void validate() {
        // Each scheme is checked on its own, and messages attach to that scheme's data entity.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // Error count before this scheme. Later steps compare against it to tell whether this
            // scheme added any error.
            int errorCount = this.validateResult.getAllErrorInfo().size();
            DynamicObject info = dataEntity.getDataEntity();
            /*
             * 校验必填单据体，之后校验重复规则
             */
            // 1.适用应收政策不能为空
            DynamicObjectCollection policyentrys = info.getDynamicObjectCollection("policyentry");
            // An empty policy entry adds a message, but the checks go on, so every missing entry
            // is reported in one pass.
            if (ObjectUtils.isEmpty(policyentrys)) {
                this.addMessage(dataEntity, ResManager.loadKDString("请填写单据体“适用应收政策”。", "AccrualSchemeUniqueValidator_0", "fi-ar-opplugin"));
            }
            // 2.计提方案不能为空
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection mapEntrys = info.getDynamicObjectCollection("fieldmapentry");
            String method = info.getString("accrualmethod");
            if (ObjectUtils.isEmpty(entrys)) {
                this.addMessage(dataEntity, ResManager.loadKDString("请填写单据体“计提方案”。", "AccrualSchemeUniqueValidator_1", "fi-ar-opplugin"));
            } else {
                // Only the age-analysis method has day intervals. Other methods go straight to the
                // shared check below.
                if (AccrualMethodEnum.acctAgeAnalysis.name().equals(method)) {
                    // 2.1 账龄分析法：起始天数不能等于终止天数
                    for (DynamicObject entry : entrys) {
                        int days = entry.getInt("days");
                        int enddays = entry.getInt("enddays");
                        // Open-ended rows are skipped because they have no end day. A bounded row
                        // whose start equals its end, such as 30 to 30, covers no days and is
                        // reported.
                        if (!entry.getBoolean("isabove") && days == enddays) {
                            String msg = String.format(
                                    ResManager.loadKDString("请填写单据体第%s行“起始天数”字段。", "AccrualSchemeUniqueValidator_15", "fi-ar-opplugin"),
                                    entry.getInt("seq")
                            );
                            this.addMessage(dataEntity, msg);
                        }
                    }
                    // 2.2 账龄分析法：区间边界值相接时，报告边界值重复
                    int count = entrys.size();
                    if (count > 1) {
                        for (int i = 0; i < count - 1; i++) {
                            DynamicObject current = entrys.get(i);
                            for (int j = i + 1; j < count; j++) {
                                DynamicObject next = entrys.get(j);
                                // A zero bound never counts, so a row starting at 0 matches
                                // nothing through its start. Example: rows 0-30 then 30-60 trigger
                                // because current end 30 equals next start 30. Rows 30-60 then
                                // 0-30 trigger because current start 30 equals next end 30.
                                if ((current.getInt("enddays") != 0 && current.getInt("enddays") == next.getInt("days"))
                                        || (current.getInt("days") != 0 && current.getInt("days") == next.getInt("enddays"))) {
                                    // 区间有交叉
                                    List<AccrualSchemeEntry> entryInfos = convertEntryInfo(method, entrys, mapEntrys);
                                    // Row info and overlapping intervals are rebuilt from the
                                    // whole row list for each touching pair.
                                    List<Map<IntervalInfo, List<AccrualSchemeEntry>>> dupList = getAcctAgeDupList(entryInfos);
                                    // The source-type check runs here only when no fields are
                                    // mapped. With mapped fields, the touch alone adds no message
                                    // at this step.
                                    if (ObjectUtils.isEmpty(mapEntrys)) {
                                        // Marks where this pair's source-type messages begin in
                                        // the shared error list.
                                        int sourceTypeStart = this.validateResult.getAllErrorInfo().size();
                                        chkSourceType(dataEntity, dupList);
                                        // 有重复时，以边界值重复的提示代替
                                        if (this.validateResult.getAllErrorInfo().size() > sourceTypeStart) {
                                            // Only the source-type messages just added are cleared,
                                            // so the single boundary-repeat message takes their
                                            // place and earlier messages stay.
                                            this.validateResult.getAllErrorInfo().subList(sourceTypeStart,
                                                    this.validateResult.getAllErrorInfo().size()).clear();
                                            // The reported value is the shared bound. With current
                                            // 30-60 and next 0-30 it takes current start 30; with
                                            // current 0-30 and next 30-60 it takes current end 30.
                                            int days;
                                            if (current.getInt("days") == next.getInt("enddays")) {
                                                days = current.getInt("days");
                                            } else {
                                                days = current.getInt("enddays");
                                            }
                                            String msg = String.format(
                                                    ResManager.loadKDString("“区间”边界值重复：第%1$s行和第%2$s行，重复值是：%3$s",
                                                            "AccrualSchemeUniqueValidator_14", "fi-ar-opplugin"),
                                                    current.getInt("seq"), next.getInt("seq"), days
                                            );
                                            this.addMessage(dataEntity, msg);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Both entry collections are non-empty past this point, because either being empty
            // adds an error for this scheme.
            if (this.validateResult.getAllErrorInfo().size() > errorCount) {
                // A scheme with its own errors skips the checks below; the later schemes are still
                // checked.
                continue;
            }
            // 3.其他数据都有的情况下，才需要校验
            if (entrys.size() > 1) {
                // 3.1 转换行数据
                List<AccrualSchemeEntry> entryInfos = convertEntryInfo(method, entrys, mapEntrys);
                if (!AccrualMethodEnum.acctAgeAnalysis.name().equals(method)) {
                    // 3.2 非账龄：有没有可能重复
                    List<AccrualSchemeEntry> maybeDupRows = getMaybeDupRows(entryInfos);
                    // With two or more rows, getMaybeDupRows returns every row, so the grouping
                    // below sees all rows.
                    if (maybeDupRows != null && !maybeDupRows.isEmpty()) {
                        // 3.3 存在可能重复：按适用范围分组
                        Map<String, List<AccrualSchemeEntry>> rangeMap = getRangeMap(maybeDupRows);
                        // Without mapped fields, only range and source type are compared. With
                        // mapped fields, rows are regrouped by range plus shared source types, and
                        // only rows under one key have their mapped customer or group values
                        // compared.
                        if (ObjectUtils.isEmpty(mapEntrys)) {
                            // 3.4.1 没添加扩展字段的，只需校验适用范围和来源类型的重复
                            chkSourceType(dataEntity, rangeMap);
                        } else {
                            // 3.4.2 有扩展字段的情况
                            Map<ComposeKey, List<AccrualSchemeEntry>> composeMap = getComposeMap(rangeMap);
                            // 按组合键校验扩展字段
                            String dynMsg = chkDynColumn(dataEntity, composeMap, false);
                            if (ObjectUtils.isEmpty(dynMsg) && mapEntrys.size() > 1) {
                            }
                        }
                    }
                } else {
                    // 3.5 账龄分析：按重复区间校验
                    List<Map<IntervalInfo, List<AccrualSchemeEntry>>> dupList = getAcctAgeDupList(entryInfos);
                    // getAcctAgeDupList gives each overlapping interval with the rows that contain
                    // it, or null when it finds no intersection.
                    if (!ObjectUtils.isEmpty(dupList)) {
                        if (ObjectUtils.isEmpty(mapEntrys)) {
                            chkSourceType(dataEntity, dupList);
                        } else {
                            // Overlaps become groups keyed by their interval label, so the
                            // range-based grouping used by other methods applies.
                            Map<String, List<AccrualSchemeEntry>> rangeMap = getIntervalRangeMap(dupList);
                            Map<ComposeKey, List<AccrualSchemeEntry>> composeMap = getComposeMap(rangeMap);
                            String dynMsg = chkDynColumn(dataEntity, composeMap, false);
                            if (ObjectUtils.isEmpty(dynMsg) && mapEntrys.size() > 1) {
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 将按【适用范围】分组的行记录，按组合键【适用范围、来源类型】分组
     * @param rangeMap
     */
    private Map<ComposeKey, List<AccrualSchemeEntry>> getComposeMap(Map<String, List<AccrualSchemeEntry>> rangeMap) {
        // Keeps range order, so messages follow the order in which ranges first appear.
        Map<ComposeKey, List<AccrualSchemeEntry>> composeMap = new LinkedHashMap<>(64);
        for (Map.Entry<String, List<AccrualSchemeEntry>> entry : rangeMap.entrySet()) {
            List<AccrualSchemeEntry> rangeList = entry.getValue();
            ComposeKey composeKey = null;
            // A group of several rows is keyed by the source types common to its rows. Rows [1]
            // and [2] give an empty, mutex key, and its rows are never compared. Rows [1] and []
            // give key [1], because blank lists are skipped. Rows [] and [] give an empty,
            // non-mutex key.
            if (rangeList.size() > 1) {
                // 取各来源类型的公共交集
                List<Long> mergePks = getMergeSourceType(rangeList);// 可能空
                if (mergePks.isEmpty()) {
                    // 没有交集时，若无来源类型为空的行则互斥
                    composeKey = new ComposeKey(entry.getKey(), mergePks, !containEmpty(rangeList));
                } else {
                    composeKey = new ComposeKey(entry.getKey(), mergePks, false);
                }
            } else {
                // A single row keeps its own source types and is not mutex.
                composeKey = new ComposeKey(entry.getKey(), rangeList.get(0).getSourceType(), false);
            }
            // Ranges whose keys are equal under ComposeKey's equality share one row list.
            List<AccrualSchemeEntry> rowList = composeMap.get(composeKey);
            if (rowList == null) {
                rowList = new ArrayList<>();
            }
            rowList.addAll(rangeList);
            composeMap.put(composeKey, rowList);
        }
        return composeMap;
    }

    /**
     * 是否存在来源类型为空的行
     * @param rangeList
     */
    private boolean containEmpty (List<AccrualSchemeEntry> rangeList) {
        boolean containEmpty = false;
        List<List<Long>> distinct = getDistinctSourceType(rangeList);
        // Returns true as soon as any distinct source-type list is blank; an empty rangeList gives
        // false.
        for (List<Long> pks : distinct) {
            if (pks.isEmpty()) {
                containEmpty = true;
                break;
            }
        }
        return containEmpty;
    }

    /**
     * 取各行来源类型的交集，忽略为空的来源类型。
     * @param rangeList
     */
    private List<Long> getMergeSourceType(List<AccrualSchemeEntry> rangeList) {
        // Callers pass at least two rows, so distinct holds at least one list and get(0) below
        // exists.
        List<List<Long>> distinct = getDistinctSourceType(rangeList);
        // 按来源类型数量降序排列
        Collections.sort(distinct, new Comparator<List<Long>>() {
            @Override
            public int compare(List<Long> o1, List<Long> o2) {
                if (o1.size() < o2.size()) {
                    return 1;
                } else if (o1.size() == o2.size()) {
                    return 0;
                }
                return -1;
            }
        });
        // 取公共交集
        List<Long> mergePks = distinct.get(0);
        if (distinct.size() > 1) {
            for (int i = 1; i < distinct.size(); i++) {
                List<Long> nextPks = distinct.get(i);
                if (!nextPks.isEmpty()) {
                    // ListUtils.intersection builds a new list of the elements found in both
                    // lists.
                    mergePks = ListUtils.intersection(mergePks, nextPks);
                }
            }
        }
        return mergePks;
    }

    /**
     * 来源类型去重
     * @param rangeList
     */
    private List<List<Long>> getDistinctSourceType(List<AccrualSchemeEntry> rangeList) {
        // Lists are compared with List.equals. So [1,2] and [2,1] count as different, while
        // several blank lists count once.
        List<List<Long>> distinct = new ArrayList<>();
        for (AccrualSchemeEntry row : rangeList) {
            List<Long> st = row.getSourceType();
            if (!distinct.contains(st)) {
                distinct.add(st);
            }
        }
        return distinct;
    }

    /**
     * 遍历：【适用范围】，校验【来源类型】是否重复
     *      分表依据：【适用范围】
     * @param dataEntity
     * @param rangeMap
     */
    private void chkSourceType(ExtendedDataEntity dataEntity, Map<String, List<AccrualSchemeEntry>> rangeMap) {
        // Shared by every pair check in this call; any appended message marks a duplicate.
        StringBuffer sb = new StringBuffer();
        Map<String, List<AccrualSchemeEntry>> singleRangeMap = new LinkedHashMap<>();
        boolean isAll = false;
        for (Map.Entry<String, List<AccrualSchemeEntry>> entry : rangeMap.entrySet()) {
            // Records that a whole-range group exists. Its rows are compared with single-row
            // ranges below.
            if (RANGE_ALL.equals(entry.getKey())) {
                isAll = true;
            }
            List<AccrualSchemeEntry> dulList = entry.getValue();
            // Rows sharing one range are compared pairwise on source type.
            if (dulList.size() > 1) {
                sb = dupColumn(dataEntity, dulList, entry.getKey(), sb);
            } else {
                // Single-row ranges are kept for the comparison against the whole range. A single
                // whole-range row is not kept, since it is the other side of that comparison.
                if (!(RANGE_ALL.equals(entry.getKey()))) {
                    singleRangeMap.put(entry.getKey(), dulList);
                }
            }
        }
        // Runs only when the pass above appended nothing to sb, a whole-range group exists, and
        // some range holds one row. Example: rows whole [1], A [1] and B [2] report A against the
        // whole row on type 1, while B passes.
        if (ObjectUtils.isEmpty(sb) && isAll && !singleRangeMap.isEmpty()) {
            List<AccrualSchemeEntry> wholeList = rangeMap.get(RANGE_ALL);
            for (Map.Entry<String, List<AccrualSchemeEntry>> entry : singleRangeMap.entrySet()) {
                // 这里仅校验范围和来源类型的重复，不顾其他字段
                List<AccrualSchemeEntry> dulList = new ArrayList<>();
                dulList.addAll(wholeList);
                dulList.addAll(entry.getValue());
                // dupColumn appends to the same sb, so its return value is not needed here.
                dupColumn(dataEntity, dulList, entry.getKey(), sb);
            }
        }
    }

    /**
     * 遍历：组合键列表（适用范围 + 来源类型），校验【扩展字段】是否重复
     *      分表依据：【适用范围 + 来源类型】
     * @param dataEntity
     * @param composeMap
     */
    private String chkDynColumn(ExtendedDataEntity dataEntity, Map<ComposeKey, List<AccrualSchemeEntry>> composeMap, boolean isUnion) {
        // Mirrors chkSourceType but groups by range plus source types and compares mapped field
        // values.
        StringBuffer sb = new StringBuffer();
        Map<ComposeKey, List<AccrualSchemeEntry>> singleRangeMap = new LinkedHashMap<>();
        ComposeKey wholeKey = null;
        for (Map.Entry<ComposeKey, List<AccrualSchemeEntry>> entry : composeMap.entrySet()) {
            List<AccrualSchemeEntry> dulList = composeMap.get(entry.getKey());
            // If several keys carry the whole range, the last one met is kept.
            if (RANGE_ALL.equals(entry.getKey().getRange())) {
                wholeKey = entry.getKey();
            }
            // isUnion selects the customer-union comparison instead of the per-field comparison.
            if (dulList.size() > 1) {
                if (isUnion) {
                    sb = dupUnion(dataEntity, dulList, entry.getKey(), sb);
                } else {
                    sb = dupDynColumn(dataEntity, dulList, entry.getKey(), sb);
                }
            } else {
                if (!(RANGE_ALL.equals(entry.getKey().getRange()))) {
                    singleRangeMap.put(entry.getKey(), dulList);
                }
            }
        }
        // Same fallback as chkSourceType: each single-row key is compared with each whole-range
        // row, one whole row at a time.
        if (ObjectUtils.isEmpty(sb) && wholeKey != null && !singleRangeMap.isEmpty()) {
            List<AccrualSchemeEntry> wholeList = composeMap.get(wholeKey);
            for (Map.Entry<ComposeKey, List<AccrualSchemeEntry>> entry : singleRangeMap.entrySet()) {
                List<Long> singlePks = entry.getKey().getSourceType();
                for (AccrualSchemeEntry wholeRow : wholeList) {
                    List<Long> wholePks = wholeRow.getSourceType();
                    List<Long> mergePks = null;
                    // If exactly one side has no source type, the other side's types become the
                    // shared types; otherwise the shared types are the intersection. Example:
                    // whole [1,2] with single [2,3] gives [2]. Whole [1] with single [2] gives []
                    // and a mutex key, since no row is blank. Whole [] with single [] gives [] and
                    // a non-mutex key.
                    if (((!wholePks.isEmpty()) && singlePks.isEmpty()) || (wholePks.isEmpty() && (!singlePks.isEmpty()))) {
                        mergePks = wholePks.isEmpty() ? singlePks : wholePks;
                    } else {
                        mergePks = ListUtils.intersection(wholePks, singlePks);
                    }
                    List<AccrualSchemeEntry> dulList = new ArrayList<>();
                    // The whole-range row comes first, so messages name it as the first row of
                    // each pair.
                    dulList.add(wholeRow);
                    dulList.addAll(singleRangeMap.get(entry.getKey()));
                    ComposeKey unionKey = null;
                    if (mergePks.isEmpty()) {
                        // 没有交集时，若无来源类型为空的行则互斥
                        unionKey = new ComposeKey(entry.getKey().getRange(), mergePks, !containEmpty(dulList));
                    } else {
                        unionKey = new ComposeKey(entry.getKey().getRange(), mergePks, false);
                    }
                    if (isUnion) {
                        sb = dupUnion(dataEntity, dulList, unionKey, sb);
                    } else {
                        sb = dupDynColumn(dataEntity, dulList, unionKey, sb);
                    }
                }
            }
        }
        return sb != null ? sb.toString() : null;
    }

    /**
     * 遍历行：将按【适用范围】区分的行记录分组
     * @param maybeDupRows
     * @return
     */
    private Map<String, List<AccrualSchemeEntry>> getRangeMap(List<AccrualSchemeEntry> maybeDupRows) {
        // Insertion order keeps ranges in the order their first row appears.
        Map<String, List<AccrualSchemeEntry>> dulMap = new LinkedHashMap<>(maybeDupRows.size());
        for (AccrualSchemeEntry dupRow : maybeDupRows) {
            String key = dupRow.getRange();
            List<AccrualSchemeEntry> dulList = dulMap.get(key);
            if (dulList == null) {
                dulList = new ArrayList<>();
            }
            dulList.add(dupRow);
            dulMap.put(key, dulList);
        }
        return dulMap;
    }

    /**
     * 两两校验范围重复的各行的【来源类型】是否重复
     *
     * @param dataEntity
     * @param dulList
     */
    private StringBuffer dupColumn(ExtendedDataEntity dataEntity, List<AccrualSchemeEntry> dulList, String range, StringBuffer sb) {
        // Each pair i < j is compared once; a list of one row compares nothing.
        for (int i = 0; i < dulList.size() - 1; i++) {
            AccrualSchemeEntry current = dulList.get(i);
            for (int j = i + 1; j < dulList.size(); j++) {
                AccrualSchemeEntry next = dulList.get(j);
                sb = dul4SourceType(dataEntity, range, current, next, sb);
            }
        }
        return sb;
    }

    /**
     * 校验同一组合键下各行的【扩展字段】是否重复
     * @param dataEntity
     * @param dulList
     * @param composeKey
     */
    private StringBuffer dupDynColumn(ExtendedDataEntity dataEntity, List<AccrualSchemeEntry> dulList, ComposeKey composeKey, StringBuffer sb) {
        // flag decides whether the plain pairwise comparison below runs.
        boolean flag = false;
        // A blank, non-mutex key means some rows have no source type. Each blank row is compared
        // only with each typed row, under a key carrying the typed row's types so the message
        // names them. On this path, blank-blank and typed-typed pairs are not compared.
        if (composeKey.getSourceType().isEmpty() && !composeKey.isMutex()) {
            // 来源类型为空的行，与有来源类型的行逐一比较
            List<AccrualSchemeEntry> blankList = new ArrayList<>();
            List<AccrualSchemeEntry> typedList = new ArrayList<>();
            for (AccrualSchemeEntry dulRow : dulList) {
                if (dulRow.getSourceType().isEmpty()) {
                    blankList.add(dulRow);
                } else {
                    typedList.add(dulRow);
                }
            }
            if (!typedList.isEmpty()) {
                for (AccrualSchemeEntry blankRow : blankList) {
                    for (AccrualSchemeEntry typedRow : typedList) {
                        ComposeKey newKey = new ComposeKey(composeKey.getRange(), typedRow.getSourceType(), false);
                        sb = dul4DynColumn(dataEntity, newKey, blankRow, typedRow, sb);
                    }
                }
            } else {
                // With only blank rows, every pair goes to the pairwise comparison.
                flag = true;
            }
        } else {
            flag = true;
        }
        if (flag) {
            // 校验【扩展字段】是否重复
            for (int i = 0; i < dulList.size() - 1; i++) {
                AccrualSchemeEntry current = dulList.get(i);
                for (int j = i + 1; j < dulList.size(); j++) {
                    AccrualSchemeEntry next = dulList.get(j);
                    // Mutex keys hold rows with disjoint source types, so their mapped values are
                    // never compared.
                    if (current.getDynList() != null && next.getDynList() != null && !composeKey.isMutex()) {
                        sb = dul4DynColumn(dataEntity, composeKey, current, next, sb);
                    }
                }
            }
        }
        return sb;
    }

    /**
     * 比较两行的【扩展字段】，报告重复值
     * @param dataEntity
     * @param composeKey
     * @param current
     * @param next
     * @param sb
     */
    private  StringBuffer dul4DynColumn(ExtendedDataEntity dataEntity, ComposeKey composeKey, AccrualSchemeEntry current, AccrualSchemeEntry next, StringBuffer sb) {
        // An empty difference means every customer covered by current is also covered by next. Only
        // then do two blank field values count as a duplicate.
        List<Long> subtract = ListUtils.subtract(current.getUnionList(), next.getUnionList());
        // Each dynList map holds one entity id, as built in convertEntryInfo. Every map of next
        // with the same entity id is compared, so two mapped fields of one entity are also
        // compared across each other.
        for (Map<String, List<Long>> currentMap : current.getDynList()) {
            for (Map.Entry<String, List<Long>> entry : currentMap.entrySet()) {
                List<Long> currentPks = currentMap.get(entry.getKey());
                for (Map<String, List<Long>> nextMap : next.getDynList()) {
                    List<Long> nextPks = nextMap.get(entry.getKey());
                    if (nextPks != null) {
                        // Two blank selections clash only when subtract is empty, meaning
                        // current's customers all fall within next's.
                        if (currentPks.isEmpty() && nextPks.isEmpty() && subtract.isEmpty()) {
                            String msg = getComposeMsg(composeKey, entry.getKey(), current.getSeqNo(), next.getSeqNo(), "");
                            sb.append(msg).append('\n');
                            this.addMessage(dataEntity, msg);
                        }
                        // Example: groups [4,5] and [5,6] report the name of 5. A blank value on
                        // one side only reports nothing here.
                        if ((!currentPks.isEmpty()) && (!nextPks.isEmpty())) {
                            List<Long> commonList = ListUtils.intersection(currentPks, nextPks);
                            if (!commonList.isEmpty()) {
                                String value = getBasedataName(entry.getKey(), commonList);
                                String msg = getComposeMsg(composeKey, entry.getKey(), current.getSeqNo(), next.getSeqNo(), value);
                                sb.append(msg).append('\n');
                                this.addMessage(dataEntity, msg);
                            }
                        }
                    }
                }
            }
        }
        return sb;
    }

    /**
     * 按客户并集两两校验各行的【扩展字段】是否重复
     * @param dataEntity
     * @param dulList
     * @param composeKey
     */
    private StringBuffer dupUnion(ExtendedDataEntity dataEntity, List<AccrualSchemeEntry> dulList, ComposeKey composeKey, StringBuffer sb) {
        for (int i = 0; i < dulList.size() - 1; i++) {
            AccrualSchemeEntry current = dulList.get(i);
            for (int j = i + 1; j < dulList.size(); j++) {
                AccrualSchemeEntry next = dulList.get(j);
                // Only current's dynList is checked for null. Mutex keys are never compared.
                if (current.getDynList() != null && !composeKey.isMutex()) {
                    sb = dulUnionColumn(dataEntity, composeKey, current, next, sb);
                }
            }
        }
        return sb;
    }

    /**
     * 校验【客户】是否重复
     * @param dataEntity
     * @param composeKey
     * @param current
     * @param next
     */
    private StringBuffer dulUnionColumn(ExtendedDataEntity dataEntity, ComposeKey composeKey, AccrualSchemeEntry current, AccrualSchemeEntry next, StringBuffer sb) {
        // Iterates over next's mapped fields and compares each with current's customer union.
        // Current's own field values count only through that union.
        for (Map<String, List<Long>> nextMap : next.getDynList()) {
            for (Map.Entry<String, List<Long>> entry : nextMap.entrySet()) {
                List<Long> nextPks = entry.getValue();
                // 任一行的客户并集为空时不提示
                if (nextPks != null && (!current.getUnionList().isEmpty()) && (!next.getUnionList().isEmpty())) {
                    List<Long> commonList = null;
                    // Customer ids compare directly; group ids are first turned into the customers
                    // of those groups.
                    if ("bd_customer".equals(entry.getKey())) {
                        commonList = ListUtils.intersection(nextPks, current.getUnionList());
                    } else {
                        List<Long> custPks = getCustomerPks(nextPks);
                        commonList = ListUtils.intersection(custPks, current.getUnionList());
                    }
                    if (!commonList.isEmpty()) {
                        // The overlap is always named as customers, while the message label
                        // follows the field's entity.
                        String value = getBasedataName("bd_customer", commonList);
                        String msg = getComposeMsg(composeKey, entry.getKey(), current.getSeqNo(), next.getSeqNo(), value);
                        sb.append(msg).append('\n');
                        this.addMessage(dataEntity, msg);
                    }
                }
            }
        }
        return sb;
    }

    /**
     * 检验两行的【来源类型】是否重复，为空的来源类型与任何来源类型都重复
     * @param dataEntity
     * @param range
     * @param current
     * @param next
     */
    private StringBuffer dul4SourceType(ExtendedDataEntity dataEntity, String range, AccrualSchemeEntry current, AccrualSchemeEntry next, StringBuffer sb) {
        // Example: [5,6] and [6,7] report 6. [5] and [] report 5, since a blank type clashes with
        // any type. [] and [] report the empty label.
        if (current.getSourceType().isEmpty() && next.getSourceType().isEmpty()) {
            String msg = getMessage(range, "ar_sourcetype", current.getSeqNo(), next.getSeqNo(), "");
            sb.append(msg).append('\n');
            this.addMessage(dataEntity, msg);
        }
        if ((!current.getSourceType().isEmpty()) && next.getSourceType().isEmpty()) {
            String value = getBasedataName("ar_sourcetype", current.getSourceType());
            String msg = getMessage(range, "ar_sourcetype", current.getSeqNo(), next.getSeqNo(), value);
            sb.append(msg).append('\n');
            this.addMessage(dataEntity, msg);
        }
        if (current.getSourceType().isEmpty() && (!next.getSourceType().isEmpty())) {
            String value = getBasedataName("ar_sourcetype", next.getSourceType());
            String msg = getMessage(range, "ar_sourcetype", current.getSeqNo(), next.getSeqNo(), value);
            sb.append(msg).append('\n');
            this.addMessage(dataEntity, msg);
        }
        if ((!current.getSourceType().isEmpty()) && (!next.getSourceType().isEmpty())) {
            List<Long> commonList = ListUtils.intersection(current.getSourceType(), next.getSourceType());// 可能为空
            if (!commonList.isEmpty()) {
                String value = getBasedataName("ar_sourcetype", commonList);
                String msg = getMessage(range, "ar_sourcetype", current.getSeqNo(), next.getSeqNo(), value);
                sb.append(msg).append('\n');
                this.addMessage(dataEntity, msg);
            }
        }
        return sb;
    }

    /**
     * Any entity key other than source type or customer is labelled as customer group.
     */
    private String getMessage(String range, String entityKey, int row1, int row2, String dupValue) {
        String entityName = null;
        if ("ar_sourcetype".equals(entityKey)) {
            entityName = ResManager.loadKDString("来源类型", "AccrualSchemeUniqueValidator_2", "fi-ar-opplugin");
        } else if ("bd_customer".equals(entityKey)) {
            entityName = ResManager.loadKDString("客户", "AccrualSchemeUniqueValidator_3", "fi-ar-opplugin");
        } else {
            entityName = ResManager.loadKDString("客户分组", "AccrualSchemeUniqueValidator_4", "fi-ar-opplugin");
        }
        // A blank duplicate value, as when two rows both lack a source type, is shown with the
        // localized empty label.
        dupValue = ObjectUtils.isEmpty(dupValue) ? ResManager.loadKDString("空", "AccrualSchemeUniqueValidator_5", "fi-ar-opplugin") : dupValue;
        // The range is displayed through BaddebtHelper.getRangeValue, and age-interval labels pass
        // through it too.
        String msg = String.format(
                ResManager.loadKDString("“区间”值为“%1$s”的%2$s值重复：第%3$s行和第%4$s行，重复值是：%5$s。",
                        "AccrualSchemeUniqueValidator_6", "fi-ar-opplugin"),
                BaddebtHelper.getRangeValue(range), entityName, row1, row2, dupValue
        );
        return msg;
    }

    /**
     * Like getMessage, but the label also names the key's shared source types. The entity label is
     * customer or, for any other key, customer group.
     */
    private String getComposeMsg(ComposeKey composeKey, String entityKey, int row1, int row2, String dupValue) {
        String entityName = null;
        if ("bd_customer".equals(entityKey)) {
            entityName = ResManager.loadKDString("客户", "AccrualSchemeUniqueValidator_3", "fi-ar-opplugin");
        } else {
            entityName = ResManager.loadKDString("客户分组", "AccrualSchemeUniqueValidator_4", "fi-ar-opplugin");
        }
        dupValue = ObjectUtils.isEmpty(dupValue) ? ResManager.loadKDString("空", "AccrualSchemeUniqueValidator_5", "fi-ar-opplugin") : dupValue;
        List<Long> sourceTypePks = composeKey.getSourceType();
        String stValue = null;
        // A blank key source type is shown as the empty label instead of being looked up by name.
        if (sourceTypePks.isEmpty()) {
            stValue = ResManager.loadKDString("空", "AccrualSchemeUniqueValidator_5", "fi-ar-opplugin");
        } else {
            stValue = getBasedataName("ar_sourcetype", sourceTypePks);
        }
        String msg = String.format(
                ResManager.loadKDString("“区间”值为“%1$s”且“来源类型”为“%2$s”的%3$s值重复：第%4$s行和第%5$s行，重复值是：%6$s。",
                        "AccrualSchemeUniqueValidator_7", "fi-ar-opplugin"),
                BaddebtHelper.getRangeValue(composeKey.getRange()), stValue, entityName, row1, row2, dupValue
        );
        return msg;
    }

    private String getBasedataName(String entityKey, List<Long> pks) {
        StringBuilder sb = new StringBuilder();
        // Loads all ids in one call and joins the names with a comma, in the order load returns
        // them. When nothing is found the result is an empty string.
        DynamicObject[] objs = BusinessDataServiceHelper.load(
                pks.toArray(),
                EntityMetadataCache.getDataEntityType(entityKey)
        );
        if (!ObjectUtils.isEmpty(objs)) {
            if (objs.length == 1) {
                sb.append(objs[0].getLocaleString("name").getLocaleValue());
            } else {
                for (int i = 0; i < objs.length; i++) {
                    DynamicObject obj = objs[i];
                    sb.append(obj.getLocaleString("name").getLocaleValue());
                    if (i < objs.length - 1) {
                        sb.append(", ");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * 转换为行信息对象
     * @param method 计提方法
     * @param entrys
     * @param mapEntrys 扩展字段映射
     */
    private List<AccrualSchemeEntry> convertEntryInfo(String method, DynamicObjectCollection entrys, DynamicObjectCollection mapEntrys) {
        List<AccrualSchemeEntry> entryInfoList = new ArrayList<>();
        for (DynamicObject entry : entrys) {
            AccrualSchemeEntry entryInfo = new AccrualSchemeEntry();
            // seq is the row number that every message shows.
            int seqNo = entry.getInt("seq");
            entryInfo.setSeqNo(seqNo);
            entryInfo.setRange(entry.getString("range"));// 适用范围
            // 来源类型
            List<Long> sourceTypef7 = new ArrayList<>();
            // Source types are read from the multi-select field mulbdfactor2, in the order of its
            // selections.
            DynamicObjectCollection sourceTypeColl = entry.getDynamicObjectCollection("mulbdfactor2");
            for (DynamicObject mulbd : sourceTypeColl) {
                sourceTypef7.add(mulbd.getLong("fbasedataid_id"));
            }
            entryInfo.setSourceType(sourceTypef7);
            // Mapped values and the customer union are set only when field mappings exist.
            if (!mapEntrys.isEmpty()) {
                List<Map<String, List<Long>>> dynList = new ArrayList<>(mapEntrys.size());
                for (DynamicObject mapEntry : mapEntrys) {
                    // Each mapping row yields its own map with one entry: the entity id mapped to
                    // the ids selected in the field named by fieldkey. dynList follows the mapping
                    // order.
                    Map<String, List<Long>> map = new TreeMap<>();
                    String key = mapEntry.getString("entityid");
                    List<Long> mulPks = map.get(key);
                    if (mulPks == null) {
                        mulPks = new ArrayList<>();
                    }
                    String fieldKey = mapEntry.getString("fieldkey");
                    DynamicObjectCollection mulbds = entry.getDynamicObjectCollection(fieldKey);
                    for (DynamicObject mulbd : mulbds) {
                        mulPks.add(mulbd.getLong("fbasedataid_id"));
                    }
                    map.put(key, mulPks);
                    dynList.add(map);
                }
                entryInfo.setDynList(dynList);
                entryInfo.setUnionList(getUnionList(dynList));
            }
            entryInfoList.add(entryInfo);
            if (AccrualMethodEnum.acctAgeAnalysis.name().equals(method)) {
                // 账龄分析法：区间天数
                entryInfo.setDays(entry.getInt("days"));
                entryInfo.setAbove(entry.getBoolean("isabove"));
                // An open-ended row sets no end day.
                if (!entry.getBoolean("isabove")) {
                    entryInfo.setEndDays(entry.getInt("enddays"));
                }
            }
        }
        return entryInfoList;
    }

    /**
     * 各扩展字段对应客户的并集，未选值时取全部
     * @param dynList
     * @return 可能含重复的主键
     */
    private List<Long> getUnionList(List<Map<String, List<Long>>> dynList) {
        // Example: a customer field with [11] and a blank group field add 11 plus every customer
        // of every cached group, so ids may repeat.
        List<Long> unionPks = new ArrayList<>(64);
        List<Long> groupPks = new ArrayList<>(64);
        for (Map<String, List<Long>> map : dynList) {
            for (Map.Entry<String, List<Long>> entry : map.entrySet()) {
                // groupPks is reused for each field, so it is cleared first.
                groupPks.clear();
                List<Long> mulPks = entry.getValue();
                if ((mulPks != null) && mulPks.size() > 0) {
                    if ("bd_customer".equals(entry.getKey())) {
                        unionPks.addAll(mulPks);
                    } else {
                        List<Long> custPks = getCustomerPks(mulPks);
                        unionPks.addAll(custPks);
                    }
                } else {
                    // A blank selection stands for all values: every cached customer, or the
                    // customers of every cached group.
                    if ("bd_customer".equals(entry.getKey())) {
                        Map<Object, DynamicObject> customerMap = BusinessDataServiceHelper.loadFromCache("bd_customer", "id", null);
                        for (Map.Entry<Object, DynamicObject> keySet : customerMap.entrySet()) {
                            DynamicObject customer = keySet.getValue();
                            unionPks.add(customer.getLong("id"));
                        }
                    } else {
                        Map<Object, DynamicObject> groupMap = BusinessDataServiceHelper.loadFromCache("bd_customergroup", "id", null);
                        for (Map.Entry<Object, DynamicObject> keySet : groupMap.entrySet()) {
                            DynamicObject group = keySet.getValue();
                            groupPks.add(group.getLong("id"));
                        }
                        if (groupPks.size() > 0) {
                            unionPks.addAll(getCustomerPks(groupPks));
                        }
                    }
                }
            }
        }
        return unionPks;
    }

    /**
     * 按客户分组查询其下客户
     * @param groupPks
     */
    private List<Long> getCustomerPks(List<Long> groupPks) {
        // Reads from the cache the customers whose group is one of groupPks; order follows the
        // returned map.
        QFilter qFilter = new QFilter("group", "in", groupPks);
        Map<Object, DynamicObject> customerMap = BusinessDataServiceHelper.loadFromCache(
                "bd_customer", "id", new QFilter[] {qFilter});// 从缓存加载
        List<Long> custPks = new ArrayList<>(customerMap.size());
        for (Map.Entry<Object, DynamicObject> keySet : customerMap.entrySet()) {
            DynamicObject customer = keySet.getValue();
            custPks.add(customer.getLong("id"));
        }
        return custPks;
    }

    /**
     * 获取适用范围可能重复的行。
     * @param entryInfos
     */
    private List<AccrualSchemeEntry> getMaybeDupRows(List<AccrualSchemeEntry> entryInfos) {
        List<AccrualSchemeEntry> dupRows = null;
        // rangeSet collects distinct ranges; rangeList collects the ranges seen more than once.
        Set<String> rangeSet = new HashSet<>(entryInfos.size());
        List<String> rangeList = new ArrayList<>(entryInfos.size());
        for (AccrualSchemeEntry entryInfo : entryInfos) {
            String range = entryInfo.getRange();
            if (!rangeSet.add(range)) {
                if (!rangeList.contains(range)) {
                    rangeList.add(range);
                }
            }
        }
        // With two or more distinct ranges, every range joins rangeList. The whole range is
        // removed from rangeSet only when it is already listed, so nothing is lost. Example:
        // ranges A, A, whole give A and whole.
        if (rangeSet.size() > 1) {
            if (rangeList.contains(RANGE_ALL)) {
                rangeSet.remove(RANGE_ALL);
            }
            for (String range : rangeSet) {
                if (!rangeList.contains(range)) {
                    rangeList.add(range);
                }
            }
        }
        // Rows are taken in their original order. With one row or none, rangeList is empty and
        // null is returned.
        if (!rangeList.isEmpty()) {
            dupRows = new ArrayList<>();
            for (AccrualSchemeEntry entryInfo : entryInfos) {
                String range = entryInfo.getRange();
                for (String dupRange : rangeList) {
                    if (range.equals(dupRange)) {
                        dupRows.add(entryInfo);
                    }
                }
            }
        }
        return dupRows;
    }

    /**
     * 获得重复区间及其行数据。
     * @param entryInfos
     */
    private List<Map<IntervalInfo, List<AccrualSchemeEntry>>> getAcctAgeDupList(List<AccrualSchemeEntry> entryInfos) {
        // Stays null when IntervalComparator finds no intersection.
        List<Map<IntervalInfo, List<AccrualSchemeEntry>>> dupList = null;
        List<IntervalInfo> entries = new ArrayList<>(entryInfos.size());
        for (AccrualSchemeEntry entryInfo : entryInfos) {
            // Builds one interval per row, in row order; open-ended rows carry their above flag
            // instead of an end.
            IntervalInfo interval = new IntervalInfo(entryInfo.getDays(), entryInfo.getEndDays(), entryInfo.isAbove());
            entries.add(interval);
        }
        List<IntervalInfo> intersections = new ArrayList<>();
        IntervalComparator.getIntersection(entries, intersections);
        if (!intersections.isEmpty()) {
            // 存在重复的区间
            dupList = new ArrayList<>();
            for (IntervalInfo intersection : intersections) {
                List<AccrualSchemeEntry> dupRows = null;
                for (AccrualSchemeEntry entryInfo : entryInfos) {
                    IntervalInfo interval = new IntervalInfo(entryInfo.getDays(), entryInfo.getEndDays(), entryInfo.isAbove());
                    // A row joins an overlap when IntervalComparator.contain accepts its interval
                    // for that intersection.
                    if (IntervalComparator.contain(interval, intersection)) {
                        if (dupRows == null) {
                            dupRows = new ArrayList<>();
                        }
                        dupRows.add(entryInfo);
                    }
                }
                if (dupRows != null) {
                    // Each overlap becomes its own single-entry map, in the order getIntersection
                    // produced them.
                    Map<IntervalInfo, List<AccrualSchemeEntry>> intersectMap = new HashMap<>();
                    intersectMap.put(intersection, dupRows);
                    dupList.add(intersectMap);
                }
            }
        }
        return dupList;
    }

    /**
     * Overload for age analysis. It compares source types among the rows of each overlapping
     * interval and labels messages with the interval instead of a range value. It runs no
     * whole-range fallback.
     */
    private void chkSourceType(ExtendedDataEntity dataEntity, List<Map<IntervalInfo, List<AccrualSchemeEntry>>> dupList) {
        StringBuffer sb = new StringBuffer();
        for (Map<IntervalInfo, List<AccrualSchemeEntry>> intersectMap : dupList) {
            for (Map.Entry<IntervalInfo, List<AccrualSchemeEntry>> entry : intersectMap.entrySet()) {
                List<AccrualSchemeEntry> dulRows = entry.getValue();
                // Labels the overlap for messages. Start 30 and end 60 give 30-60 plus RANGE_DAY;
                // an open overlap from 90 gives 90 plus RANGE_OVER.
                String range = entry.getKey().isIsabove()
                        ? (entry.getKey().getStart() + RANGE_OVER())
                        : (entry.getKey().getStart() + "-" + entry.getKey().getEnd() + RANGE_DAY());
                dupColumn(dataEntity, dulRows, range, sb);
            }
        }
    }

    /**
     * 按重复区间生成范围与行的映射。
     * @param dupList
     */
    private Map<String, List<AccrualSchemeEntry>> getIntervalRangeMap(List<Map<IntervalInfo, List<AccrualSchemeEntry>>> dupList) {
        Map<String, List<AccrualSchemeEntry>> rangeMap = new LinkedHashMap<>();
        for (Map<IntervalInfo, List<AccrualSchemeEntry>> intersectMap : dupList) {
            for (Map.Entry<IntervalInfo, List<AccrualSchemeEntry>> entry : intersectMap.entrySet()) {
                List<AccrualSchemeEntry> dulRows = entry.getValue();
                String key = entry.getKey().isIsabove()
                        ? (entry.getKey().getStart() + RANGE_OVER())
                        : (entry.getKey().getStart() + "-" + entry.getKey().getEnd() + RANGE_DAY());
                // Overlaps with the same label share a key, so a later overlap's rows replace the
                // earlier ones.
                rangeMap.put(key, dulRows);
            }
        }
        return rangeMap;
    }

}
