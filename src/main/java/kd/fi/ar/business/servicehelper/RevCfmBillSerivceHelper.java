/*
 * Creates revenue-confirmation bills from financial receivables and deletes them again, together
 * with their verification records. genRevCfmBill builds one bill for each eligible blue
 * receivable, or a red bill for each write-off receivable that has a blue bill to point at. It
 * saves these bills, records row-level links, and then saves the blue bills it flagged as written
 * off. Deletion goes through removeRevBills, which reverses and deletes verification records where
 * a bill is the main bill or an entry bill, and only then deletes the bills. The class keeps no
 * per-call state and is reached through one shared instance.
 */
package kd.fi.ar.business.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.enums.ARVerifyStatusEnum;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;

/**
 * 收入确认单服务：由财务应收单生成收入确认单（ar_revcfmbill），反审核时删除
 * <p>
 * 蓝字收入确认单 sourcebilltype/sourcebillid 指向财务应收单；冲销单生成的红字收入确认单 sourcebillid 指向被冲销的
 * 蓝字收入确认单，分录 e_sourcebillid 指向红字财务应收单。
 */
public class RevCfmBillSerivceHelper {

    private static final String FIN = "ar_finarbill";
    private static final String REV = "ar_revcfmbill";
    /** 应收参数：财务应收单审核自动生成收入确认单 */
    private static final String PARAM_GEN_REVCFM = "ar_005";
    /**
     * Receivable bill-type numbers that never produce a blue revenue-confirmation bill.
     */
    private static final Set<String> NO_REVENUE_TYPES = new HashSet<>(Arrays.asList("arfin_other_BT_S", "arfin_salefee_BT_S"));
    /**
     * Header fields copied unchanged from the receivable; copy skips null values.
     */
    private static final String[] HEAD_FIELDS = {"org", "billno", "bizdate", "duedate", "asstacttype", "asstact", "currency",
        "basecurrency", "exchangerate", "quotation", "exratetable", "exratedate", "iswrittenoff"};
    /**
     * Row fields copied unchanged from each receivable row; build sets the verification amounts
     * and source links separately.
     */
    private static final String[] ROW_FIELDS = {"e_material", "e_measureunit", "e_baseunit", "e_unitcoefficient", "e_quantity",
        "e_baseunitqty", "e_unitprice", "e_taxunitprice", "e_actunitprice", "e_acttaxunitprice", "e_taxrate", "e_amount",
        "e_localamt", "e_tax", "e_recamount", "e_reclocalamt", "e_expenseitem", "e_ispresent", "e_corebillno",
        "e_corebillentryseq", "e_corebilltype", "linetype"};

    private static final RevCfmBillSerivceHelper INSTANCE = new RevCfmBillSerivceHelper();

    public static RevCfmBillSerivceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 生成收入确认单：组织开启参数 ar_005 的蓝字应收单（质保金、转让、其他应收和销售费用类型除外）各生成一张；
     * 冲销单对已生成蓝字收入确认单的源单生成一张红字收入确认单，并标记蓝字单已被冲销。已生成过的不再生成。
     *
     * @param finBills 财务应收单
     */
    public void genRevCfmBill(final DynamicObject[] finBills) {
        final List<DynamicObject> revBills = new ArrayList<>(finBills.length);
        final List<DynamicObject> blues = new ArrayList<>(1);
        for (DynamicObject src : finBills) {
            // The stored receivable is reloaded so that its entries and flags come from the
            // database; if it is not found, the passed object is used as it is.
            final DynamicObject stored = BusinessDataServiceHelper.loadSingle(src.getPkValue(), FIN);
            final DynamicObject fin = stored == null ? src : stored;
            final long finId = fin.getLong("id");
            final boolean red = fin.getBoolean("iswrittenoff");
            // A receivable with no rows, or one already named by any revenue-confirmation row, is
            // skipped, so a second call for the same bill creates nothing new.
            if (fin.getDynamicObjectCollection("entry").isEmpty()
                    || QueryServiceHelper.exists(REV, new QFilter[]{new QFilter("entry.e_sourcebillid", "=", finId)})) {
                continue;
            }
            DynamicObject blue = null;
            if (red) {
                // The blue bill is found through the receivable's own source id: a
                // revenue-confirmation bill created from the original receivable that is not
                // itself a write-off. Without one, no red bill is made.
                blue = BusinessDataServiceHelper.loadSingle(REV, "id,hadwrittenoff", new QFilter[]{
                    new QFilter("sourcebilltype", "=", FIN), new QFilter("sourcebillid", "=", fin.getLong("sourcebillid")),
                    new QFilter("iswrittenoff", "=", Boolean.FALSE)});
                if (blue == null) {
                    continue;
                }
            } else if (fin.getBoolean("ispremium") || fin.getBoolean("istransfer")
                    || NO_REVENUE_TYPES.contains(fin.getString("billtype.number"))
                    || !SystemParameterHelper.getParameterBoolean(fin.getLong("org.id"), PARAM_GEN_REVCFM)) {
                continue;
            }
            final DynamicObject rev = build(fin);
            // A red bill's header points at the blue revenue-confirmation bill instead of the
            // receivable, while its rows still name the write-off receivable.
            if (blue != null) {
                rev.set("sourcebilltype", REV);
                rev.set("sourcebillid", blue.getLong("id"));
                blue.set("hadwrittenoff", Boolean.TRUE);
                blues.add(blue);
            }
            revBills.add(rev);
        }
        if (!revBills.isEmpty()) {
            // Bills are saved before links are added, and the links read the bill and row ids from
            // the saved objects.
            SaveServiceHelper.save(revBills.toArray(new DynamicObject[0]));
        }
        // 记录应收单行到收入确认单行的单据关联
        for (DynamicObject rev : revBills) {
            for (DynamicObject row : rev.getDynamicObjectCollection("entry")) {
                // Each link ties one receivable row to the revenue-confirmation row copied from
                // it.
                BFTrackerServiceHelper.addLink(FIN, row.getLong("e_sourcebillid"), row.getLong("e_sourcebillentryid"), REV,
                    rev.getLong("id"), row.getLong("id"));
            }
        }
        if (!blues.isEmpty()) {
            // Blue bills are flagged only after the red bills have been saved.
            SaveServiceHelper.save(blues.toArray(new DynamicObject[0]));
        }
    }

    private DynamicObject build(final DynamicObject fin) {
        final DynamicObject rev = BusinessDataServiceHelper.newDynamicObject(REV);
        for (String f : HEAD_FIELDS) {
            copy(fin, rev, f);
        }
        // Borrowing receivables map to their own revenue-confirmation bill type, and every other
        // type maps to the standard one.
        final String typeNo = "arfin_borrowar_BT_S".equals(fin.getString("billtype.number")) ? "ar_revcfmbill_borrowar_BT_S"
            : "ar_revcfmbill_BT_S";
        rev.set("billtype", BusinessDataServiceHelper.loadSingle("bos_billtype", "id,number,name",
            new QFilter[]{new QFilter("number", "=", typeNo)}));
        rev.set("sourcebilltype", FIN);
        rev.set("sourcebillid", fin.getLong("id"));
        // New bills start in status A, marked as created automatically, unverified and not written
        // off.
        rev.set("billstatus", "A");
        rev.set("billsrctype", BillSrcTypeEnum.AUTO.getValue());
        rev.set("verifystatus", ARVerifyStatusEnum.UNVERIFY.getValue());
        rev.set("hadwrittenoff", Boolean.FALSE);
        final Map<String, BigDecimal> sums = new HashMap<>(8);
        for (DynamicObject srcRow : fin.getDynamicObjectCollection("entry")) {
            final DynamicObject row = rev.getDynamicObjectCollection("entry").addNew();
            for (String f : ROW_FIELDS) {
                copy(srcRow, row, f);
            }
            // 应收单分录的核心单据字段为 corebillid/corebillentryid
            row.set("e_corebillid", srcRow.get("corebillid"));
            row.set("e_corebillentryid", srcRow.get("corebillentryid"));
            final BigDecimal qty = srcRow.getBigDecimal("e_quantity");
            final BigDecimal amt = srcRow.getBigDecimal("e_amount");
            // Confirmed and unverified quantity and amount all start at the row's full quantity
            // and amount, with nothing verified.
            row.set("e_confirmqty", qty);
            row.set("e_confirmamt", amt);
            row.set("e_unverifyqty", qty);
            row.set("e_unverifyamt", amt);
            row.set("e_verifiedqty", BigDecimal.ZERO);
            row.set("e_verifiedamt", BigDecimal.ZERO);
            row.set("e_isallverify", Boolean.FALSE);
            row.set("e_sourcebillid", fin.getLong("id"));
            row.set("e_sourcebillentryid", srcRow.getLong("id"));
            for (String f : new String[]{"e_amount", "e_localamt", "e_tax", "e_recamount", "e_reclocalamt"}) {
                // Totals are keyed by the field name without its e_ prefix; rows with e_amount 100
                // and 50 set the header amount to 150, and localamt, tax, recamount and
                // reclocalamt are summed the same way.
                sums.merge(f.substring(2), srcRow.getBigDecimal(f), BigDecimal::add);
            }
        }
        for (Map.Entry<String, BigDecimal> sum : sums.entrySet()) {
            rev.set(sum.getKey(), sum.getValue());
        }
        // The header confirmed and unverified amounts both equal the summed row amount.
        rev.set("confirmamt", sums.get("amount"));
        rev.set("unverifyamt", sums.get("amount"));
        rev.set("verifiedamt", BigDecimal.ZERO);
        return rev;
    }

    private static void copy(final DynamicObject from, final DynamicObject to, final String field) {
        final Object value = from.get(field);
        // Null source values are not written, so the target keeps its default for that field.
        if (value != null) {
            to.set(field, value);
        }
    }

    /**
     * 删除冲销单生成的红字收入确认单，取消其核销并恢复蓝字收入确认单的冲销标志
     *
     * @param finBills 财务应收单（只处理冲销单）
     */
    public void delRedRevcfmBill(final DynamicObject[] finBills) {
        final Set<Long> redFinIds = new HashSet<>(4);
        for (DynamicObject fin : finBills) {
            // Only write-off receivables can have red revenue-confirmation bills to remove.
            if (fin.getBoolean("iswrittenoff")) {
                redFinIds.add(fin.getLong("id"));
            }
        }
        if (redFinIds.isEmpty()) {
            return;
        }
        // Red bills are found through their rows' source receivable, and their header source ids
        // give the blue bills to restore.
        final RevRefs reds = query(new QFilter("iswrittenoff", "=", Boolean.TRUE)
            .and("entry.e_sourcebillid", "in", redFinIds));
        if (reds.ids.isEmpty()) {
            return;
        }
        // The red bills and their verification records are removed first, and the blue bills are
        // unflagged afterwards.
        removeRevBills(reds.ids);
        final DynamicObject[] blues = BusinessDataServiceHelper.load(REV, "id,hadwrittenoff",
            new QFilter[]{new QFilter("id", "in", reds.sourceIds)});
        for (DynamicObject blue : blues) {
            blue.set("hadwrittenoff", Boolean.FALSE);
        }
        SaveServiceHelper.save(blues);
    }

    /**
     * 删除财务应收单生成的收入确认单及其核销记录
     *
     * @param finBills 财务应收单
     */
    public void delRevCfmBill(final DynamicObject[] finBills) {
        final Set<Long> finIds = new HashSet<>(finBills.length);
        for (DynamicObject fin : finBills) {
            finIds.add(fin.getLong("id"));
        }
        // Only bills whose header source is the receivable match, so red bills, whose header
        // source is a blue revenue-confirmation bill, are not found here.
        final RevRefs revs = query(new QFilter("sourcebilltype", "=", FIN).and("sourcebillid", "in", finIds));
        if (!revs.ids.isEmpty()) {
            removeRevBills(revs.ids);
        }
    }

    /** 取消并删除收入确认单的核销记录（恢复被红冲的原记录），再删除收入确认单 */
    private void removeRevBills(final Set<Long> revIds) {
        // Verification records match where a revenue-confirmation bill is the main bill or appears
        // on any record row.
        final QFilter asMain = new QFilter("billtype", "=", REV).and("billid", "in", revIds);
        final List<Object> recordIds = QueryServiceHelper.queryPrimaryKeys(VerifyServiceHelper.VERIFY_RECORD,
            new QFilter[]{asMain.or(new QFilter("entry.e_billid", "in", revIds))}, null, -1);
        if (!recordIds.isEmpty()) {
            final DynamicObject[] records = BusinessDataServiceHelper.load(recordIds.toArray(),
                EntityMetadataCache.getDataEntityType(VerifyServiceHelper.VERIFY_RECORD));
            final List<DynamicObject> applied = new ArrayList<>(records.length);
            final Set<Long> redCopyMains = new HashSet<>(4);
            for (DynamicObject record : records) {
                // Records in any status other than A are passed to applyRecords with -1 before
                // deletion; records in status A are only deleted.
                if (!"A".equals(record.getString("billstatus"))) {
                    applied.add(record);
                }
                // Written-off records with the sales-out relation have their main bill ids
                // collected, so the original records they reversed can be unflagged after
                // deletion.
                if (record.getBoolean("iswrittenoff") && VerifyServiceHelper.RELATION_SALOUT.equals(record.getString("verifyrelation"))) {
                    redCopyMains.add(record.getLong("billid"));
                }
            }
            VerifyServiceHelper.applyRecords(applied, -1);
            DeleteServiceHelper.delete(VerifyServiceHelper.VERIFY_RECORD, recordIds.toArray());
            if (!redCopyMains.isEmpty()) {
                // Originals are the records on the same main bills that are marked as written off
                // but are not write-offs themselves; the flag is cleared on the header and on
                // every row.
                final DynamicObject[] origins = BusinessDataServiceHelper.load(VerifyServiceHelper.VERIFY_RECORD,
                    "id,hadwrittenoff,entry.e_hadwrittenoff", new QFilter[]{new QFilter("billid", "in", redCopyMains),
                        new QFilter("hadwrittenoff", "=", Boolean.TRUE), new QFilter("iswrittenoff", "=", Boolean.FALSE)});
                for (DynamicObject origin : origins) {
                    origin.set("hadwrittenoff", Boolean.FALSE);
                    for (DynamicObject row : origin.getDynamicObjectCollection("entry")) {
                        row.set("e_hadwrittenoff", Boolean.FALSE);
                    }
                }
                SaveServiceHelper.save(origins);
            }
        }
        // The bills are deleted last, after every verification record pointing at them has been
        // handled.
        DeleteServiceHelper.delete(REV, revIds.toArray());
    }

    /**
     * Collects the ids and header source ids of the matching bills; duplicate sources collapse in
     * the set.
     */
    private static RevRefs query(final QFilter filter) {
        final RevRefs holder = new RevRefs();
        for (DynamicObject row : QueryServiceHelper.query(REV, "id,sourcebillid", new QFilter[]{filter})) {
            holder.ids.add(row.getLong("id"));
            holder.sourceIds.add(row.getLong("sourcebillid"));
        }
        return holder;
    }

    /** 查询到的收入确认单主键及其来源单据主键 */
    private static final class RevRefs {
        private final Set<Long> ids = new HashSet<>(4);
        private final Set<Long> sourceIds = new HashSet<>(4);
    }
}
