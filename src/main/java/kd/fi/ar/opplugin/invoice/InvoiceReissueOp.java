/*
 * Writes a red invoice's abandon-and-reissue back onto its root blue invoice once the operation's
 * transaction ends. The method endOperationTransaction acts only on red invoices flagged
 * isabandonreissue. It follows sourcebillid through findSourceBillId to the first invoice that is
 * not red. It then maps each red entry to a blue entry through findSourceBillEntryId, using the
 * tracking rows loaded once for all red entries. Next it shifts each matched blue entry's verified
 * and unverified amount and quantity by the negated red values, and totals the verified amounts.
 * From that total it sets the blue invoice status and saves the blue invoice.
 */
package kd.fi.ar.opplugin.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 红字发票作废重开时，回写源头蓝字发票的核销金额、数量及发票状态。
 */
@Deprecated
public class InvoiceReissueOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the red-invoice header and entry fields that endOperationTransaction reads to the
     * loaded field set, so they are present on the data entities it receives.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);

        List<String> lst = e.getFieldKeys();

        lst.add("sourcebillid");//源单id
        lst.add("invoicestatus");//发票状态
        lst.add("redinvoice");
        lst.add("isabandonreissue");
        lst.add("sourceId");
        lst.add("recamount");//价税合计 表头
        lst.add("e_recamount");//价税合计 表体
        lst.add("e_quantity");//数量 表体
        lst.add("e_verifiedwriteoffamt");//已核销金额
        lst.add("e_unverifiedwriteoffamt");//未核销金额
        lst.add("e_verifiedwriteoffqty");//已核销数量
        lst.add("e_unverifiedwriteoffqty");//未核销数量
    }

    /**
     * Registers no validators beyond what the base class adds.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);


    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        BigDecimal zero = new BigDecimal(0);
        super.endOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        List<Long> entryIdArray = new ArrayList<>(64);
        Map<Long,DynamicObject> entryAmtMap = new HashMap<>(64);//管理红字发票分录 key以红字发票的entryId为唯一标志
        Map<Long,Long> redEntryIdMap = new HashMap<>(64);//<蓝字发票的entryId,红字发票的entryId>管理红蓝关系
        // Each invoice in the batch is handled on its own, and each one that qualifies is saved
        // separately at the end of its pass.
        for (DynamicObject entity : entities) {
            // The three collections are reused for every invoice, so they are cleared first;
            // otherwise entries from an earlier invoice could be matched to this invoice's blue
            // entries.
            entryIdArray.clear();
            redEntryIdMap.clear();
            entryAmtMap.clear();
            // Invoices that are not red, or not flagged for abandon-and-reissue, are skipped and
            // nothing is written for them.
            if (entity.getBoolean("redinvoice") && entity.getBoolean("isabandonreissue")) {
                List<DynamicObject> blueInvoices = new ArrayList<>();
                // When findSourceBillId returns normally it has added exactly one non-red invoice,
                // so index 0 below is that invoice.
                findSourceBillId(entity, blueInvoices);
                //entity 为红字发票
                //blueInvoice 源头发票，蓝字发票
                DynamicObject blueInvoice = blueInvoices.get(0);

                DynamicObjectCollection entrys = entity.getDynamicObjectCollection("entry");
                for (DynamicObject entry : entrys) {
                    long entryId = (long) entry.get("id");
                    entryIdArray.add(entryId);
                }

                // Loads the tracking rows for all red entries in one call; the per-entry search
                // below only looks through this list.
                List<BFRow> sourceRowIds = BFTrackerServiceHelper.loadSourceRowIds("ar_invoice", "entry",
                        entryIdArray.toArray(new Long[entryIdArray.size()]));
                for (DynamicObject entry : entrys) {
                    long entryId = (long) entry.get("id");
                    entryAmtMap.put(entryId,entry);
                    // The result holds the blue entry id under "sourceId" when some chain of rows
                    // from this red entry reaches the blue invoice.
                    Map<String, String> entryMap = findSourceBillEntryId(sourceRowIds, entryId, blueInvoice.getLong("id"));
                    // The blue entry id is the key here, so two red entries tracing to the same
                    // blue entry leave only the last one mapped. A red entry whose rows do not lead
                    // to the blue invoice is not mapped.
                    if (entryMap.get("sourceId") != null) {
                        redEntryIdMap.put(Long.valueOf(entryMap.get("sourceId")),entryId);
                    }
                }
                //计算流程
                //根据追溯关系匹配出entryId->算出能被核销的金额等
                //处理处理出的能被核销的金额等
                DynamicObjectCollection srcEntrys = blueInvoice.getDynamicObjectCollection("entry");
                // The blue header's recamount is the full amount that the final verified total is
                // compared against when choosing the status.
                BigDecimal recamount = blueInvoice.getBigDecimal("recamount");
                // This total starts at zero and receives the verified amount of each blue entry
                // that has no red counterpart or is written back, as it stands after the write-back.
                BigDecimal verifiedwriteoffamt = new BigDecimal(0);
                for (DynamicObject srcEntry : srcEntrys) {
                    Long blueEntryId = srcEntry.getLong("id");
                    Long redEntryId = redEntryIdMap.get(blueEntryId);
                    DynamicObject redEntry = entryAmtMap.get(redEntryId);
                    // Blue entries with no red counterpart are left as they are and add their
                    // verified amount to the total unchanged.
                    if (redEntry == null) {
                        verifiedwriteoffamt = verifiedwriteoffamt.add(srcEntry.getBigDecimal("e_verifiedwriteoffamt"));
                    } else {
                        //计算退单，退货的 核销的金额等
                        //红字的 都是负
                        BigDecimal redAmount = redEntry.getBigDecimal("e_recamount").negate();
                        // As with the amount above, red quantities are negative, so negating gives
                        // the size of the return; for example -2 becomes 2.
                        BigDecimal redQuantity = redEntry.getBigDecimal("e_quantity").negate();
                        BigDecimal blueVerifiedwriteoffamt = srcEntry.getBigDecimal("e_verifiedwriteoffamt");
                        BigDecimal blueUnverifiedwriteoffamt = srcEntry.getBigDecimal("e_unverifiedwriteoffamt");
                        BigDecimal blueVerifiedwriteoffqty = srcEntry.getBigDecimal("e_verifiedwriteoffqty");
                        BigDecimal blueUnverifiedwriteoffqty = srcEntry.getBigDecimal("e_unverifiedwriteoffqty");
                        BigDecimal e_recamount = srcEntry.getBigDecimal("e_recamount");

                        // Worked case with a positive verified amount: verified 300, unverified
                        // 700, red e_recamount -100 (redAmount 100). The entry becomes verified
                        // 400 and unverified 600, and 400 is added to the total. If 400 exceeds
                        // the blue entry's own e_recamount, the exception stops the whole pass
                        // before the save.
                        if (blueVerifiedwriteoffamt.compareTo(new BigDecimal(0)) > 0) {
                            verifiedwriteoffamt = verifiedwriteoffamt.add(blueVerifiedwriteoffamt.add(redAmount));
                            BigDecimal e_verifiedwriteoffamt = blueVerifiedwriteoffamt.add(redAmount);
                            blueVerifiedwriteoffqty = blueVerifiedwriteoffqty.add(redQuantity);
                            if (e_verifiedwriteoffamt.compareTo(e_recamount) > 0) {
                                throw new KDBizException(ResManager.loadKDString("不允许超额红冲。", "InvoiceReissueOp_0", "fi-ar-opplugin", new Object[0]));
                            }
                            srcEntry.set("e_unverifiedwriteoffamt", blueUnverifiedwriteoffamt.subtract(redAmount));
                            srcEntry.set("e_verifiedwriteoffamt", e_verifiedwriteoffamt);
                            srcEntry.set("e_verifiedwriteoffqty", blueVerifiedwriteoffqty);
                            srcEntry.set("e_unverifiedwriteoffqty", blueUnverifiedwriteoffqty.subtract(redQuantity));
                        } else {
                            // The verified amount here is zero or below. When it already equals
                            // redAmount, the entry stays as it is and adds nothing to the total.
                            // Otherwise the verified amount and quantity are replaced by the red
                            // values, since old plus difference equals the red value. The
                            // unverified amount and quantity are each reduced by the red value.
                            if (blueVerifiedwriteoffamt.compareTo(redAmount) != 0) {
                                //已核销金额与红字金额的差值，此处涉及转负金额
                                BigDecimal differenceAmount = redAmount.subtract(blueVerifiedwriteoffamt);
                                srcEntry.set("e_verifiedwriteoffamt", blueVerifiedwriteoffamt.add(differenceAmount));
                                srcEntry.set("e_unverifiedwriteoffamt", blueUnverifiedwriteoffamt.subtract(redAmount));
                                //已核销数量与红字数量的差值，此处涉及转负数量
                                BigDecimal differenceQty = redQuantity.subtract(blueVerifiedwriteoffqty);
                                srcEntry.set("e_verifiedwriteoffqty", blueVerifiedwriteoffqty.add(differenceQty));
                                srcEntry.set("e_unverifiedwriteoffqty", blueUnverifiedwriteoffqty.subtract(redQuantity));
                                // Here the value added is the one just written to the entry, the
                                // red amount; with -100 and 300 it adds 300.
                                verifiedwriteoffamt = verifiedwriteoffamt.add(srcEntry.getBigDecimal("e_verifiedwriteoffamt"));
                            }
                        }
                    }
                }
                // Status choice from the total: 0 sets 1; above 0 and below recamount sets 7;
                // equal to recamount sets 8. For example, recamount 1000 with total 400 sets 7. A
                // negative total, or one above recamount, leaves the status unchanged.
                if (verifiedwriteoffamt.compareTo(zero) == 0) {
                    // 未付款
                    blueInvoice.set("invoicestatus", 1);
                }
                if (verifiedwriteoffamt.compareTo(zero) > 0) {
                    if (verifiedwriteoffamt.compareTo(recamount) < 0) {
                        // 部分付款
                        blueInvoice.set("invoicestatus", 7);
                    }
                    if (recamount.compareTo(verifiedwriteoffamt) == 0) {
                        // 已付款
                        blueInvoice.set("invoicestatus", 8);
                    }
                }
                // Only the blue invoice is saved here; the red invoice's own fields are not
                // changed by this method.
                SaveServiceHelper.save(new DynamicObject[]{blueInvoice});
            }
        }

    }

    // 沿追溯关系向上查找，返回蓝字发票上对应的分录id（key为"sourceId"）
    public Map<String, String> findSourceBillEntryId(List<BFRow> loadSourceRowIds, long targetBillEntryId,
                                                     long blueBillId) {
        // Looks through the given rows for those whose target entry is targetBillEntryId. A row
        // whose source bill is the blue invoice yields its source entry id and ends the search.
        // Any other matching row recurses, with its source entry as the new target, over the same
        // list, so a link is followed only if its row is in that list.
        Map<String, String> sourceBillEntryIdmap = new HashMap<>();
        if (sourceBillEntryIdmap.get(String.valueOf(targetBillEntryId)) != null) {
            return sourceBillEntryIdmap;
        }
        // Every row is scanned, so a target entry with several source rows can be followed along
        // more than one chain until one reaches the blue invoice.
        for (BFRow bfRow : loadSourceRowIds) {
            // 匹配rowid
            if (targetBillEntryId == bfRow.getId().getEntryId()) {
                if (bfRow.getSId().getBillId() == blueBillId) {
                    sourceBillEntryIdmap.put("sourceId", String.valueOf(bfRow.getSId().getEntryId()));
                    break;
                } else {
                    // A later matching row adds its result to the earlier ones, so a row that does
                    // not lead to the blue invoice keeps what an earlier row found.
                    sourceBillEntryIdmap.putAll(findSourceBillEntryId(loadSourceRowIds, bfRow.getSId().getEntryId(),
                            blueBillId));
                }
            }
        }
        // An empty map means no chain reached the blue invoice, and the caller then leaves that
        // red entry unmapped.
        return sourceBillEntryIdmap;
    }

    /**
     * Loads the invoice named by sourcebillid and, while it is red, repeats from that invoice. For
     * example, red B made from red A made from blue X ends by adding X to blueInvoices.
     */
    public void findSourceBillId(DynamicObject entity, List<DynamicObject> blueInvoices) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(Long.valueOf(entity.getLong("sourcebillid")),
                "ar_invoice");
        if (invoice.getBoolean("redinvoice")) {
            findSourceBillId(invoice, blueInvoices);
        } else {
            blueInvoices.add(invoice);
        }
    }

}
