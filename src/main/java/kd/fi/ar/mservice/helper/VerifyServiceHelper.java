/*
 * Builds verification records in ar_verifyrecord, applies them to revenue confirmation bills, and
 * prices them from inventory cost records. newRecord creates a record header and addRow appends
 * rows that point at revenue confirmation rows. applyRecords then loads every revenue confirmation
 * bill the records touch. It shifts row quantities and amounts through move, recomputes bill
 * headers with refreshVerifyStatus and saves. writtenOffVs copies existing records as negative
 * records against a red bill, using pairRows to map blue rows to red rows. Both cost methods share
 * unitCost, which averages cost record rows per main bill.
 */
package kd.fi.ar.mservice.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;

/**
 * 收入确认单核销辅助：核销单据类型、核销记录（ar_verifyrecord）的生成与回写、存货实际成本
 * <p>
 * 核销记录表头 billid/billtype 为主方单据（销售出库单或蓝字收入确认单），分录 e_billid/e_billtype/e_billentryid
 * 为辅方收入确认单行，e_mainbillentryid 为主方单据行，e_verifyqty/e_verifyamt 为核销数量与金额。
 */
public class VerifyServiceHelper {

    public static final String VERIFY_RECORD = "ar_verifyrecord";
    public static final String REVCFM = "ar_revcfmbill";
    /** 销售出库单与收入确认单核销 */
    public static final String RELATION_SALOUT = "saloutrevcfm";
    /** 收入确认单红蓝对冲核销 */
    public static final String RELATION_WRITTENOFF = "revcfmwrittenoff";
    /** 出库核销类型（核销类型基础资料主键） */
    public static final long WRITEOFF_TYPE_SALOUT = 1201L;
    /** 存货核算成本记录 */
    public static final String COST_RECORD = "cal_costrecord";

    /**
     * Bill type numbers returned by getVerifyBillTypeNum and getExcludeBillTypeNum.
     */
    private static final String STANDARD_TYPE = "ar_revcfmbill_BT_S";
    private static final String ADJUST_TYPE = "ar_revcfmbill_borrowar_BT_S";

    /** 不参与按转换关系核销、不做红字核销的收入确认单类型（调整单） */
    public static Collection<String> getExcludeBillTypeNum() {
        // Collections.singletonList is immutable, so callers cannot add types to the returned
        // collection.
        return Collections.singletonList(ADJUST_TYPE);
    }

    /** 参与自动核销的收入确认单类型 */
    public static Collection<String> getVerifyBillTypeNum() {
        return Collections.singletonList(STANDARD_TYPE);
    }

    /**
     * 按核心单据匹配销售出库单：出库单行的核心单据编号与收入确认单行的核心单据编号相同
     */
    public static Set<Long> getSalBillIdsByCoreBill(final DynamicObject[] revBills) {
        // Distinct non-empty core bill numbers from every row of all given bills; a number
        // repeated across rows or bills is kept once.
        final Set<String> coreNos = new HashSet<>(8);
        for (DynamicObject bill : revBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                final String no = row.getString("e_corebillno");
                if (no != null && !no.isEmpty()) {
                    coreNos.add(no);
                }
            }
        }
        final Set<Long> ids = new HashSet<>(8);
        // With no core numbers there is nothing to match, so the method returns before running an
        // "in" query with an empty set.
        if (coreNos.isEmpty()) {
            return ids;
        }
        // Only outbound bills in status C with a row carrying one of the core numbers are matched;
        // the Set keeps each bill id once even if it comes back more than once.
        for (DynamicObject row : QueryServiceHelper.query("im_saloutbill", "id", new QFilter[]{
                new QFilter("billentry.mainbillnumber", "in", coreNos), new QFilter("billstatus", "=", "C")})) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * 红冲已有核销记录：为每条蓝字收入确认单的核销记录生成一条指向红字单据的负数记录并回写红字单据，原记录标记已冲销
     *
     * @param param           红字核销参数
     * @param verifyRecordIds 蓝字单据的核销记录
     * @param billId          红字收入确认单
     */
    public static void writtenOffVs(final RedVerifyRecordParam param, final List<Long> verifyRecordIds, final Long billId) {
        final DynamicObject[] records = BusinessDataServiceHelper.load(verifyRecordIds.toArray(),
                EntityMetadataCache.getDataEntityType(VERIFY_RECORD));
        final DynamicObject red = BusinessDataServiceHelper.loadSingle(billId, REVCFM);
        final DynamicObject blue = BusinessDataServiceHelper.loadSingle(param.getSourcebillId(), REVCFM);
        // If the records, the red bill or the blue bill cannot be loaded, nothing is changed or
        // saved.
        if (records.length == 0 || red == null || blue == null) {
            return;
        }
        final Map<Long, Long> rowMap = pairRows(blue, red);
        final List<DynamicObject> reds = new ArrayList<>(records.length);
        for (DynamicObject record : records) {
            // The copy keeps the original main bill, relation and write-off type. newRecord takes
            // org, remark and dates from param and flags the copy as written off.
            final DynamicObject copy = newRecord(record.getString("billtype"), record.getLong("billid"),
                    record.getString("verifyrelation"), param);
            copy.set("writeofftypeid", record.getLong("writeofftypeid"));
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                final Long redRowId = rowMap.get(row.getLong("e_billentryid"));
                // Rows of other bills are skipped, as are blue rows with no red row at the same
                // position. Skipped rows are not flagged e_hadwrittenoff.
                if (row.getLong("e_billid") != blue.getLong("id") || redRowId == null) {
                    continue;
                }
                // The red row takes negated values against the same main row; a row verifying 5
                // units / 100 becomes -5 / -100.
                addRow(copy, red.getLong("id"), redRowId, row.getLong("e_mainbillentryid"),
                        row.getBigDecimal("e_verifyqty").negate(), row.getBigDecimal("e_verifyamt").negate());
                row.set("e_hadwrittenoff", Boolean.TRUE);
            }
            // Every loaded record is flagged, even one whose rows were all skipped; its copy is
            // then discarded as empty.
            record.set("hadwrittenoff", Boolean.TRUE);
            if (!copy.getDynamicObjectCollection("entry").isEmpty()) {
                reds.add(copy);
            }
        }
        SaveServiceHelper.save(records);
        // With sign 1 the negative quantities shift the red row. For example, a red row with
        // unverified -5 ends at unverified 0 and verified -5.
        applyRecords(reds, 1);
    }

    /** 按行号配对两张收入确认单的分录：蓝字行主键 -> 红字行主键 */
    public static Map<Long, Long> pairRows(final DynamicObject blue, final DynamicObject red) {
        // Rows are paired by position only. With 3 blue rows and 2 red rows, only the first two
        // blue rows get a mapping.
        final List<DynamicObject> blueRows = blue.getDynamicObjectCollection("entry");
        final List<DynamicObject> redRows = red.getDynamicObjectCollection("entry");
        final Map<Long, Long> map = new HashMap<>(blueRows.size());
        for (int i = 0; i < Math.min(blueRows.size(), redRows.size()); i++) {
            map.put(blueRows.get(i).getLong("id"), redRows.get(i).getLong("id"));
        }
        return map;
    }

    /** 新建核销记录表头 */
    public static DynamicObject newRecord(final String mainEntity, final long mainBillId, final String relation,
            final RedVerifyRecordParam param) {
        // Every header starts in status C with the current time as verify date.
        final DynamicObject record = BusinessDataServiceHelper.newDynamicObject(VERIFY_RECORD);
        record.set("billtype", mainEntity);
        record.set("billid", mainBillId);
        record.set("verifyrelation", relation);
        record.set("billstatus", "C");
        record.set("verifydate", new Date());
        // A null param, as in automatic outbound verification, leaves org, flags, remark and dates
        // for the caller to set.
        if (param != null) {
            // Only the first org id is used; a null or empty list gives a null org.
            record.set("org", param.getOrgIds() == null || param.getOrgIds().isEmpty() ? null : param.getOrgIds().get(0));
            record.set("iswrittenoff", Boolean.TRUE);
            record.set("remark", param.getRemark());
            record.set("bookdate", param.getBookDate());
            record.set("bizdate", param.getBizDate());
        }
        return record;
    }

    /** 新增核销记录分录（辅方为收入确认单行） */
    public static void addRow(final DynamicObject record, final long revBillId, final long revRowId, final long mainRowId,
            final BigDecimal qty, final BigDecimal amt) {
        // The row copies the header's iswrittenoff flag at this moment, so the caller must set
        // that flag before adding rows.
        final DynamicObject row = record.getDynamicObjectCollection("entry").addNew();
        row.set("e_billtype", REVCFM);
        row.set("e_billid", revBillId);
        row.set("e_billentryid", revRowId);
        row.set("e_mainbillentryid", mainRowId);
        row.set("e_verifyqty", qty);
        row.set("e_verifyamt", amt);
        row.set("e_iswrittenoff", record.getBoolean("iswrittenoff"));
    }

    /**
     * 保存核销记录并按记录回写收入确认单：辅方行按核销数量/金额增加已核销、减少未核销；主方为收入确认单时主方行反向回写。
     *
     * @param sign 1 核销，-1 取消核销
     */
    public static void applyRecords(final List<DynamicObject> records, final int sign) {
        // An empty list returns before any load or save.
        if (records.isEmpty()) {
            return;
        }
        // Collects every revenue confirmation bill touched: the main bill when the record's
        // billtype is REVCFM, plus each row's e_billid.
        final Set<Object> revIds = new HashSet<>(8);
        for (DynamicObject record : records) {
            if (REVCFM.equals(record.getString("billtype"))) {
                revIds.add(record.getLong("billid"));
            }
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                revIds.add(row.getLong("e_billid"));
            }
        }
        final DynamicObject[] revBills = BusinessDataServiceHelper.load(revIds.toArray(),
                EntityMetadataCache.getDataEntityType(REVCFM));
        // Rows are indexed by id so that move updates the same in-memory objects later saved with
        // revBills.
        final Map<Long, DynamicObject> rows = new HashMap<>(16);
        for (DynamicObject bill : revBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                rows.put(row.getLong("id"), row);
            }
        }
        for (DynamicObject record : records) {
            for (DynamicObject r : record.getDynamicObjectCollection("entry")) {
                final BigDecimal qty = r.getBigDecimal("e_verifyqty");
                final BigDecimal amt = r.getBigDecimal("e_verifyamt");
                // A row id missing from the index is passed as null, and move ignores it.
                move(rows.get(r.getLong("e_billentryid")), qty, amt, sign);
                if (REVCFM.equals(record.getString("billtype"))) {
                    // When the main bill is also a revenue confirmation, its row moves the
                    // opposite way. With sign 1 and qty -5, the red row goes from unverified -5 to
                    // 0. The blue main row gets q = +5 and goes from unverified 5 to 0.
                    move(rows.get(r.getLong("e_mainbillentryid")), qty, amt, -sign);
                }
            }
        }
        // Every loaded bill is recomputed, including bills whose rows did not change.
        for (DynamicObject bill : revBills) {
            refreshVerifyStatus(bill);
        }
        // Records are saved only when verifying; with sign -1 only the bills are saved, and the
        // caller deals with the records.
        if (sign > 0) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        SaveServiceHelper.save(revBills);
    }

    private static void move(final DynamicObject row, final BigDecimal qty, final BigDecimal amt, final int sign) {
        if (row == null) {
            return;
        }
        // The sign picks the direction. Verified rises by q and unverified falls by q, so a row's
        // verified plus unverified total stays the same.
        final BigDecimal q = sign > 0 ? qty : qty.negate();
        final BigDecimal a = sign > 0 ? amt : amt.negate();
        row.set("e_verifiedqty", row.getBigDecimal("e_verifiedqty").add(q));
        row.set("e_unverifyqty", row.getBigDecimal("e_unverifyqty").subtract(q));
        row.set("e_verifiedamt", row.getBigDecimal("e_verifiedamt").add(a));
        row.set("e_unverifyamt", row.getBigDecimal("e_unverifyamt").subtract(a));
        // A row counts as fully verified only when both its unverified quantity and its unverified
        // amount are exactly zero. A row with quantity 0 but 0.01 left stays false.
        row.set("e_isallverify", row.getBigDecimal("e_unverifyqty").signum() == 0
                && row.getBigDecimal("e_unverifyamt").signum() == 0);
    }

    /** 按分录汇总表头未核销金额并刷新核销状态 */
    public static void refreshVerifyStatus(final DynamicObject bill) {
        BigDecimal unverify = BigDecimal.ZERO;
        BigDecimal verified = BigDecimal.ZERO;
        // all starts true, so a bill with no rows ends up VERIFIED.
        boolean all = true;
        for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
            unverify = unverify.add(row.getBigDecimal("e_unverifyamt"));
            verified = verified.add(row.getBigDecimal("e_verifiedamt"));
            all &= row.getBigDecimal("e_unverifyqty").signum() == 0 && row.getBigDecimal("e_unverifyamt").signum() == 0;
        }
        bill.set("unverifyamt", unverify);
        bill.set("verifiedamt", verified);
        // VERIFIED requires every row to be cleared. Otherwise PARTVERIFY applies when the summed
        // verified amount is nonzero, and UNVERIFY when it is zero.
        final ARVerifyStatusEnum status = all ? ARVerifyStatusEnum.VERIFIED
                : verified.signum() != 0 ? ARVerifyStatusEnum.PARTVERIFY : ARVerifyStatusEnum.UNVERIFY;
        bill.set("verifystatus", status.getValue());
    }

    /**
     * 存货核算实际成本：核销记录的实际成本 = 主方单据成本记录的单位实际成本 × 核销数量
     *
     * @param verifyRecordIds 核销记录
     * @param mainBillIds     核销记录的主方单据
     * @return 核销记录 -> {actualCost: 实际成本}，未核算成本的记录不返回
     */
    public static Map<Long, Map<String, BigDecimal>> getCostRecordActualCost(final List<Long> verifyRecordIds,
            final List<Long> mainBillIds) {
        final Map<Long, Map<String, BigDecimal>> result = new HashMap<>(8);
        // An empty list returns an empty map without querying cost records.
        if (verifyRecordIds.isEmpty()) {
            return result;
        }
        // A null date map means every cost record of the main bills counts, whatever its book
        // date.
        final Map<Long, BigDecimal> unitCost = unitCost(new HashSet<>(mainBillIds), null);
        for (DynamicObject record : BusinessDataServiceHelper.load(verifyRecordIds.toArray(),
                EntityMetadataCache.getDataEntityType(VERIFY_RECORD))) {
            final BigDecimal price = unitCost.get(record.getLong("billid"));
            // Records whose main bill has no unit cost are left out of the result.
            if (price == null) {
                continue;
            }
            // Quantities are summed over all rows. At unit cost 12.5 with rows of 3 and 2,
            // actualCost is 62.50.
            BigDecimal qty = BigDecimal.ZERO;
            for (DynamicObject row : record.getDynamicObjectCollection("entry")) {
                qty = qty.add(row.getBigDecimal("e_verifyqty"));
            }
            final Map<String, BigDecimal> cost = new HashMap<>(2);
            cost.put("actualCost", price.multiply(qty).setScale(2, RoundingMode.HALF_UP));
            result.put(record.getLong("id"), cost);
        }
        return result;
    }

    /**
     * 按主方单据批量取核销记录的基本单位实际成本（主方单据在业务日期前已核算的成本记录）
     *
     * @param mainIdToVerifyIds 主方单据 -> 核销记录
     * @param mainBizDates      主方单据 -> 业务日期
     * @return 核销记录 -> 单位实际成本，未核算成本的记录不返回
     */
    public static Map<Long, BigDecimal> getBaseUnitActualCostByBatch(final Map<Long, List<Long>> mainIdToVerifyIds,
            final Map<Long, Date> mainBizDates) {
        final Map<Long, BigDecimal> result = new HashMap<>(8);
        if (mainIdToVerifyIds.isEmpty()) {
            return result;
        }
        // Unit costs here count only cost records booked on or before each main bill's business
        // date.
        final Map<Long, BigDecimal> unitCost = unitCost(mainIdToVerifyIds.keySet(), mainBizDates);
        for (Map.Entry<Long, List<Long>> entry : mainIdToVerifyIds.entrySet()) {
            final BigDecimal price = unitCost.get(entry.getKey());
            if (price != null) {
                // Every verification record of a main bill gets that bill's unit cost.
                for (Long verifyId : entry.getValue()) {
                    result.put(verifyId, price);
                }
            }
        }
        return result;
    }

    /** 成本记录（表头 bizbillid、bookdate，分录 baseqty、actualcost）汇总的单位成本 */
    private static Map<Long, BigDecimal> unitCost(final Set<Long> mainIds, final Map<Long, Date> dates) {
        final Map<Long, BigDecimal[]> sums = new HashMap<>(8);
        for (DynamicObject cost : BusinessDataServiceHelper.load(COST_RECORD, "bizbillid,bookdate,entry.baseqty,entry.actualcost",
                new QFilter[]{new QFilter("bizbillid", "in", mainIds)})) {
            final long mainId = cost.getLong("bizbillid");
            final Date limit = dates == null ? null : dates.get(mainId);
            // A record is skipped only when a date limit exists and the record's book date is
            // after it. A missing limit or a null book date keeps the record.
            if (limit != null && cost.getDate("bookdate") != null && cost.getDate("bookdate").after(limit)) {
                continue;
            }
            // sum[0] accumulates base quantity and sum[1] accumulates actual cost per main bill,
            // across all its kept cost records.
            final BigDecimal[] sum = sums.computeIfAbsent(mainId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
            for (DynamicObject row : cost.getDynamicObjectCollection("entry")) {
                sum[0] = sum[0].add(row.getBigDecimal("baseqty"));
                sum[1] = sum[1].add(row.getBigDecimal("actualcost"));
            }
        }
        final Map<Long, BigDecimal> result = new HashMap<>(sums.size());
        for (Map.Entry<Long, BigDecimal[]> e : sums.entrySet()) {
            // A zero total quantity yields no entry, which avoids dividing by zero. For example,
            // cost 100 over 8 units gives 12.5000000000, stripped to 12.5.
            if (e.getValue()[0].signum() != 0) {
                result.put(e.getKey(), e.getValue()[1].divide(e.getValue()[0], 10, RoundingMode.HALF_UP).stripTrailingZeros());
            }
        }
        return result;
    }
}
