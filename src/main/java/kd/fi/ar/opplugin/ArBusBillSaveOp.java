/*
 * Runs the save operation for receivable bills that carry header amounts and entry rows.
 * onAddValidators registers the checks, and a save with the "bos_save_appendentryrows" option set
 * to "true" skips only the import validator. Before the transaction, book dates are set and the
 * helper records import customers for bills whose source type is "1" or "3" and whose counterparty
 * type is customer. At the start of the transaction, append saves add the totals cached per bill
 * id to the header amounts, store the new totals back in the cache, and then amount fields are
 * repaired. After the transaction a tax log is recorded, and onPreparePropertys lists every field
 * these steps read.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ar.helper.FinArBillHelper;
import kd.fi.ar.validator.BusArBillImportValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.TaxHelper;
import kd.fi.arapcommon.opplugin.ArApSuiteValidator;
import kd.fi.arapcommon.opplugin.ArapBaseOp;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.validator.AllEntriesIsDrawValidator;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.BusWoffBillQtyExcessValidator;
import kd.fi.arapcommon.validator.SupplierandMaterial4VmiValidator;

public class ArBusBillSaveOp extends ArapBaseOp {
    private static final Log logger = LogFactory.getLog(ArBusBillSaveOp.class);
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        Map<String,String> paramMap = getOption().getVariables();
        // The value must equal the string "true"; a missing variable gives null, and the import
        // validator is added as for an ordinary save.
        String isAppend = paramMap.get("bos_save_appendentryrows");
        //应收引入生成暂存不走校验
        if (!"true".equals(isAppend)) {
            e.addValidator(new BusArBillImportValidator());
        }
        // Every save gets the validators from here down, whatever the append option says.
        e.addValidator(new SupplierandMaterial4VmiValidator());
        e.addValidator(new BillPriceValidator());// 单价不允许负数校验器
        e.addValidator(new AllEntriesIsDrawValidator());
        // 启用验证器
        e.addValidator(new BaseDataEnableValidator());
        e.addValidator(new ArApSuiteValidator());
        //冲回数量不能大于售累开数量
        e.addValidator(new BusWoffBillQtyExcessValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Runs after the transaction, so the tax log is written only for bills that came through
        // the save, with the flag set to true.
        TaxHelper.recordTaxLog(e.getDataEntities(), true);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] busArBills = e.getDataEntities();
        // The book date is set on the entities in place before the filter below, so the helper
        // later sees bills that already carry it.
        BookDateHelper.billSavesetBookDate(busArBills, true);
        // Keeps bills whose billsrctype is "1" or "3" and whose asstacttype is "bd_customer"; a
        // bill with type "2", or one with a supplier counterparty, is left out.
        List<DynamicObject> customerBills = Arrays.stream(busArBills)
                .filter(s -> ("1".equals(s.getString("billsrctype")) || "3".equals(s.getString("billsrctype")))
                        && "bd_customer".equals(s.getString("asstacttype"))).collect(Collectors.toList());
        // Collectors.toList returns a list, never null, so the size check alone decides; with no
        // matching bill the helper is not called.
        if (customerBills != null && customerBills.size() > 0) {
            FinArBillHelper.setImptCustomers(customerBills);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("ArBusBillSaveOp.beginOperationTransaction appendHeadAmt start");
        // Accumulation runs before the repair helper, so that helper receives bills whose header
        // amounts already include earlier appended totals.
        appendHeadAmt(dataEntities);
        logger.info("ArBusBillSaveOp.beginOperationTransaction appendHeadAmt end");
        // 修复业务应收单金额字段
        ArApDataRepairHelper.repairBusArAmtField(dataEntities);
    }

    /**
     * Static, so one lock is shared by every instance of this plugin in the JVM; it makes the
     * cache read, add and write for a bill one step within a process.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    /**
     * 应收引入金额需要累加
     */
    private final String[] fieldKeys = {
            "recamount",
            "reclocalamt",
            "amount",
            "localamt",
            "tax",
            "taxlocamt",
            "unwoffamt",
            "unwofflocamt",
            "unwoffnotaxamt",
            "unwoffnotaxlocamt",
            "unwofftax",
            "unwofftaxlocal",
            "invoicedamt",
            "invoicedlocamt",
            "uninvoicedamt",
            "uninvoicedlocamt",
            "unrelateinvamt",
            "unrelateinvlocamt",
            "relateinvamt",
            "relateinvlocamt",
            "invamt",
            "invlocamt"
    };

    /**
     * Applies only when "bos_save_appendentryrows" is "true". Each header field in fieldKeys gets
     * the total cached under the bill id added to it, and the new sum is written back. Example:
     * cached recamount 100 plus 30 on this save gives 130 on the bill and 130 in the cache.
     */
    private void appendHeadAmt(DynamicObject[] data) {
        Map<String,String> paramMap = getOption().getVariables();
        String isAppend = paramMap.get("bos_save_appendentryrows");
        if ("true".equals(isAppend)) {
            try {
                lock.lock();
                for (DynamicObject bill : data) {
                    // The cache region "appendentryrows" is keyed by the bill id; null means no
                    // earlier append for this bill, so nothing is added and the current amounts
                    // become the first cached totals.
                    String amtJson = ConfigCache.get("appendentryrows", bill.getString("id"), String.class);
                    // 金额累加
                    Map<String,BigDecimal> amtMap = new HashMap<>(16);
                    if (amtJson != null) {
                        amtMap = SerializationUtils.fromJsonString(amtJson,Map.class);
                        for (String fieldKey : fieldKeys) {
                            // A key missing from the cached map adds zero, so a field added to
                            // fieldKeys later does not change bills cached before it.
                            bill.set(fieldKey, bill.getBigDecimal(fieldKey).add(amtMap.getOrDefault(fieldKey, BigDecimal.ZERO)));
                        }
                    }
                    // The snapshot is taken after the addition, so the next append for the same
                    // bill starts from the running total (100 then 130 then 130 plus the next
                    // amount).
                    buildAmtMap(amtMap,bill);
                    // The map is written back as JSON under the same bill id, inside the lock, so
                    // a second save in this process reads the updated total.
                    ConfigCache.put("appendentryrows", bill.getString("id"), SerializationUtils.toJsonString(amtMap));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 将累计的那些字段重新添加到缓存中，避免丢失
     */
    private void buildAmtMap(Map<String, BigDecimal> amtMap, DynamicObject bill) {
        // Overwrites each key in fieldKeys; keys in the map outside fieldKeys are kept.
        for (String fieldKey : fieldKeys) {
            amtMap.put(fieldKey,bill.getBigDecimal(fieldKey));
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added to this list is loaded onto the entities the operation receives; a field
        // read elsewhere in this class and not listed here may be absent.
        List<String> props = e.getFieldKeys();

        props.add("asstacttype");
        props.add("asstact");
        props.add("biztype");
        props.add("org");
        props.add("e_material");
        props.add("sourcebilltype");
        props.add("sourcebillid");
        props.add("isselfwoff");
        props.add("billsrctype");
        props.add("exchangerate");
        props.add("basecurrency");
        props.add("entry.e_material");
        props.add("entry.e_measureunit");
        props.add("entry.configuredcode");
        props.add("bizdate");
        props.add("isperiod");
        props.add("billtype");
        props.add("isincludetax");
        props.add("billno");
        props.add("bookdate");

        // This group includes every key in fieldKeys, because appendHeadAmt reads and sets each
        // one. A key added to fieldKeys must also be added here.
        props.add("entry.e_invamt");
        props.add("invoicedamt");
        props.add("relateinvamt");
        props.add("invamt");
        props.add("recamount");
        props.add("amount");
        props.add("localamt");
        props.add("tax");
        props.add("taxlocamt");
        props.add("reclocalamt");
        props.add("unwoffamt");
        props.add("unwofflocamt");
        props.add("uninvoicedlocamt");
        props.add("invoicedlocamt");
        props.add("relateinvlocamt");
        props.add("unrelateinvlocamt");
        props.add("invlocamt");
        props.add("uninvoicedamt");
        props.add("unrelateinvamt");
        props.add("paymentcustomerid");
        props.add("unwofftaxlocal");
        props.add("unwofftax");
        props.add("unwoffnotaxlocamt");
        props.add("unwoffnotaxamt");

        props.add("entry.e_delivercustomerid");
        props.add("entry.e_invoicecustomerid");
        props.add("entry.e_invoicedqty");
        props.add("entry.e_invoicedamt");
        props.add("entry.e_invoicednotaxamt");
        props.add("entry.e_confirmedamt");
        props.add("entry.e_relateinvqty");
        props.add("entry.e_relateinvamt");
        props.add("entry.e_invqty");
        props.add("entry.e_invnotaxamt");
        props.add("entry.e_quantity");
        props.add("entry.e_amount");
        props.add("entry.e_recamount");
        props.add("entry.e_uninvoicedqty");
        props.add("entry.e_uninvoicedamt");
        props.add("entry.e_uninvnotaxamt");
        props.add("entry.e_unconfirmamt");
        props.add("entry.e_unrelateinvqty");
        props.add("entry.e_unrelateinvamt");
        props.add("entry.e_tax");
        props.add("entry.e_taxlocalamt");
        props.add("entry.e_discountamount");
        props.add("entry.e_discountlocalamt");
        props.add("entry.e_localamt");
        props.add("entry.e_reclocalamt");
        props.add("entry.e_unwoffamt");
        props.add("entry.e_unwofflocamt");
        props.add("entry.e_uninvoicedlocamt");
        props.add("entry.e_invoicedlocamt");
        props.add("entry.e_invnotaxlocalamt");
        props.add("entry.e_uninvnotaxlocalamt");
        props.add("entry.e_unrelateinvlocamt");
        props.add("entry.e_relateinvlocamt");
        props.add("entry.e_confirmedqty");
        props.add("entry.e_unconfirmqty");
        props.add("e_invnotaxlocamt");
        props.add("entry.e_invlocamt");
        props.add("sourcebilltype");

        props.add("isadjust");

        // entry.seq and the fields below load the entry order and the source and core bill links
        // for each row.
        props.add("entry.seq");

        props.add("corebillid");
        props.add("corebillentryid");
        props.add("entry.e_srcid");
        props.add("entry.e_srcentryid");
        props.add("entry.e_ispresent");
        props.add("entry.e_unitprice");
    }
}
