/*
 * Matches outbound rows to revenue confirmation rows of the same material and builds verification
 * records. The scheme can narrow matches to the same core bill line or to upstream outbound bills.
 * Each outbound row's available quantity is its quantity minus quantities already recorded against
 * it, and that remainder is consumed across revenue rows in load order. The records are applied
 * with sign 1, which saves them and updates the revenue bills.
 */
package kd.fi.ar.mservice.verify;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.service.IAutoVerifyService;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 销售出库单与收入确认单自动核销：同物料的出库行与收入确认单行按数量逐行匹配（按核心单据核销时还须核心单据行相同，
 * 按单据关联核销时只与其上游出库单匹配），生成核销记录并回写收入确认单的已核销/未核销数量与金额
 */
public class ArSaloutAutoVerifyService implements IAutoVerifyService {

    private final String mainEntity;
    /**
     * Fallback outbound bill ids, used when autoVerify receives none.
     */
    private final Set<Long> mainIds;

    public ArSaloutAutoVerifyService(final String mainEntity, final Set<Long> mainIds) {
        this.mainEntity = mainEntity;
        this.mainIds = mainIds;
    }

    @Override
    public void autoVerify(final Set<Long> mainBillIds, final Set<Long> asstIds, final SettleSchemeVO scheme) {
        final Set<Long> salIds = mainBillIds == null || mainBillIds.isEmpty() ? mainIds : mainBillIds;
        if (salIds == null || salIds.isEmpty() || asstIds == null || asstIds.isEmpty()) {
            return;
        }
        final DynamicObject[] salBills = BusinessDataServiceHelper.load(salIds.toArray(),
                EntityMetadataCache.getDataEntityType(mainEntity));
        // 出库行剩余可核销数量 = 数量 - 已有核销记录数量
        final Map<Long, BigDecimal> verified = new HashMap<>(16);
        // Sums recorded quantities per outbound row across all existing records of these bills,
        // whatever their relation. Negative reversal rows therefore free quantity again.
        for (DynamicObject row : QueryServiceHelper.query(VerifyServiceHelper.VERIFY_RECORD,
                "entry.e_mainbillentryid mainrow,entry.e_verifyqty qty", new QFilter[]{
                        new QFilter("billid", "in", salIds), new QFilter("billtype", "=", mainEntity)})) {
            verified.merge(row.getLong("mainrow"), row.getBigDecimal("qty"), BigDecimal::add);
        }
        final Map<DynamicObject, BigDecimal> salRows = new LinkedHashMap<>(16);
        for (DynamicObject bill : salBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
                // Remaining quantity, e.g. 10 shipped minus 4 recorded = 6. The LinkedHashMap
                // keeps bill and row order, which sets the matching order.
                salRows.put(row, row.getBigDecimal("qty").subtract(verified.getOrDefault(row.getLong("id"), BigDecimal.ZERO)));
            }
        }
        final boolean byCoreBill = scheme != null && scheme.isOnlyByCoreBill();
        final DynamicObject[] revBills = BusinessDataServiceHelper.load(asstIds.toArray(),
                EntityMetadataCache.getDataEntityType(VerifyServiceHelper.REVCFM));
        // 按单据关联核销时，收入确认单只与其上游的出库单核销
        Map<Long, List<Long>> upSalIds = null;
        if (scheme != null && scheme.isOnlyByBotp()) {
            final List<Long> revRowIds = new ArrayList<>(16);
            for (DynamicObject revBill : revBills) {
                for (DynamicObject revRow : revBill.getDynamicObjectCollection("entry")) {
                    revRowIds.add(revRow.getLong("id"));
                }
            }
            // Maps each revenue bill id to its nearest upstream outbound bill ids. A bill absent
            // from the map gets an empty list and matches nothing.
            upSalIds = BOTPHelper.loadNearUpBillIds(VerifyServiceHelper.REVCFM, "entry", asstIds.toArray(new Long[0]),
                    revRowIds.toArray(new Long[0]), mainEntity);
        }
        // 每张出库单对每个收入确认单行一条核销记录（记录的实际成本即该行的成本）
        final Map<List<Long>, DynamicObject> records = new LinkedHashMap<>(8);
        for (DynamicObject revBill : revBills) {
            // null means no upstream restriction; any outbound bill may match.
            final List<Long> ownSalIds = upSalIds == null ? null
                    : upSalIds.getOrDefault(revBill.getLong("id"), new ArrayList<>(0));
            for (DynamicObject revRow : revBill.getDynamicObjectCollection("entry")) {
                BigDecimal unQty = revRow.getBigDecimal("e_unverifyqty");
                BigDecimal unAmt = revRow.getBigDecimal("e_unverifyamt");
                for (Map.Entry<DynamicObject, BigDecimal> sal : salRows.entrySet()) {
                    final DynamicObject salRow = sal.getKey();
                    final DynamicObject salBill = (DynamicObject) salRow.getParent();
                    if (ownSalIds != null && !ownSalIds.contains(salBill.getLong("id"))) {
                        continue;
                    }
                    // Skips a revenue row that is used up, an outbound remainder of the other sign
                    // or zero, and a row pair that fails matches.
                    if (unQty.signum() == 0 || sal.getValue().signum() != unQty.signum() || !matches(salRow, revRow, byCoreBill)) {
                        continue;
                    }
                    // The matched quantity is the smaller absolute value, carrying the revenue
                    // row's sign. With unQty -5 and a remainder of -3, qty is -3.
                    final BigDecimal qty = unQty.abs().min(sal.getValue().abs()).multiply(BigDecimal.valueOf(unQty.signum()));
                    // When the whole remaining quantity is taken, the whole remaining amount is
                    // taken, so rounding residue lands on the last match. For example, 5 units /
                    // 100 split 3 then 2 gives 60.00 then 40.00.
                    final BigDecimal amt = qty.compareTo(unQty) == 0 ? unAmt
                            : unAmt.multiply(qty).divide(unQty, 2, RoundingMode.HALF_UP);
                    // One record per outbound bill and revenue row; several outbound rows of the
                    // same bill matched to that revenue row become rows of one record.
                    final List<Long> recordKey = Arrays.asList(salBill.getLong("id"), revRow.getLong("id"));
                    final DynamicObject record = records.computeIfAbsent(recordKey, k -> {
                        final DynamicObject r = VerifyServiceHelper.newRecord(mainEntity, k.get(0), VerifyServiceHelper.RELATION_SALOUT, null);
                        r.set("org", revBill.get("org"));
                        r.set("billno", salBill.getString("billno"));
                        r.set("writeofftypeid", VerifyServiceHelper.WRITEOFF_TYPE_SALOUT);
                        // Set before addRow so the new rows copy false.
                        r.set("iswrittenoff", Boolean.FALSE);
                        return r;
                    });
                    VerifyServiceHelper.addRow(record, revBill.getLong("id"), revRow.getLong("id"), salRow.getLong("id"), qty, amt);
                    // Shared remainders are reduced so later revenue rows see only what is left.
                    sal.setValue(sal.getValue().subtract(qty));
                    unQty = unQty.subtract(qty);
                    unAmt = unAmt.subtract(amt);
                }
            }
        }
        VerifyServiceHelper.applyRecords(new ArrayList<>(records.values()), 1);
    }

    private static boolean matches(final DynamicObject salRow, final DynamicObject revRow, final boolean byCoreBill) {
        if (salRow.getLong("material.id") != revRow.getLong("e_material.id")) {
            return false;
        }
        if (!byCoreBill) {
            return true;
        }
        final String coreNo = revRow.getString("e_corebillno");
        final int seq = revRow.getInt("e_corebillentryseq");
        // A core line seq of 0 matches any line of the same core bill.
        return coreNo != null && coreNo.equals(salRow.getString("mainbillnumber"))
                && (seq == 0 || seq == salRow.getInt("mainbillentryseq"));
    }
}
