/*
 * Runs the save operation on ar_busbill against a fixture of one org, one customer, CNY with
 * two-decimal precision, a June 2024 period and an AR init starting 2024-06-01. The tests expect
 * save to fill bookdate and the header amounts and to write a tax log. They also expect it to
 * resolve an imported bill's customer by number and to refuse imports dated before the start date.
 * Appended row batches must build up running header totals, which ConfigCache keeps under the bill
 * id.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.OpTestSupport;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;

public class ArBusBillSaveOpTest extends OpTestSupport {

    private DynamicObject org;
    private DynamicObject customer;
    private DynamicObject cny;

    @Before
    public void setUp() {
        org = saved("bos_org", "number", "O1", "name", "Org1");
        customer = saved("bd_customer", "number", "C1", "name", "Cust1");
        cny = saved("bd_currency", "number", "CNY", "amtprecision", 2);
        final DynamicObject june = saved("bd_period", "begindate", Date.valueOf("2024-06-01"), "enddate", Date.valueOf("2024-06-30"));
        saved("ar_init", "org", org, "curperiod", june, "startdate", Date.valueOf("2024-06-01"));
    }

    /** qty x (100 + 13 tax). */
    private DynamicObject bill(final String bizDate, final String srcType, final Object asstact, final int qty) {
        // With qty 2 the row gets e_amount 200, e_tax 26 and e_recamount 226. srcType is the
        // billsrctype code the tests vary, and asstact may be an unsaved customer that carries
        // only a number.
        final DynamicObject bill = newObj("ar_busbill", "org", org, "asstacttype", "bd_customer", "asstact", asstact,
                "currency", cny, "basecurrency", cny, "exchangerate", BigDecimal.ONE, "bizdate", Date.valueOf(bizDate),
                "isincludetax", true, "billsrctype", srcType);
        addRow(bill, "entry", "e_quantity", BigDecimal.valueOf(qty), "e_taxunitprice", new BigDecimal("113"),
                "e_amount", BigDecimal.valueOf(100L * qty), "e_tax", BigDecimal.valueOf(13L * qty),
                "e_recamount", BigDecimal.valueOf(113L * qty));
        return bill;
    }

    /**
     * The bos_save_appendentryrows variable marks the save as one batch of rows appended to an
     * existing bill; without it this is an ordinary save with default options.
     */
    private static OperationResult save(final boolean append, final DynamicObject... bills) {
        final OperateOption option = OperateOption.create();
        if (append) {
            option.setVariableValue("bos_save_appendentryrows", "true");
        }
        return OperationServiceHelper.executeOperate("save", "ar_busbill", bills, option);
    }

    @Test
    public void saveSetsBookDateRepairsAmountsAndLogsTax() {
        // Expected: bookdate copies bizdate, recamount and uninvoicedamt both come to 2 × 113 =
        // 226, and exactly one arap_taxlog row references the bill.
        final DynamicObject open = bill("2024-06-10", "0", customer, 2);
        final OperationResult result = run("save", "ar_busbill", open);
        assertTrue(messages(result).toString(), result.isSuccess());

        final DynamicObject saved = reload(open);
        assertEquals(Date.valueOf("2024-06-10"), saved.getDate("bookdate"));
        assertAmt(226, saved.getBigDecimal("recamount"));
        assertAmt(226, saved.getBigDecimal("uninvoicedamt"));
        assertEquals(1, QueryServiceHelper.query("arap_taxlog", "id",
                new QFilter[] {new QFilter("billid", "in", new Object[] {open.getPkValue()})}).size());
        // an ordinary save keeps no running totals
        assertNull(ConfigCache.get("appendentryrows", open.getPkValue().toString(), String.class));
    }

    @Test
    public void importedCustomerBillGetsCustomerAndImportCheckIsSkippedOnlyForAppendSaves() {
        // The customer given here is unsaved and carries only the number C1. Success is judged by
        // the bill getting an id, and the asserts below show that save swapped in the stored C1
        // customer for asstact, paymentcustomerid and the first row's e_invoicecustomerid.
        final DynamicObject imported = bill("2024-06-10", "1", newObj("bd_customer", "number", "C1"), 1);
        assertTrue(messages(run("save", "ar_busbill", imported)).toString(), imported.getLong("id") != 0L);
        final DynamicObject saved = reload(imported);
        assertEquals(customer.getPkValue(), saved.getDynamicObject("asstact").getPkValue());
        assertEquals(customer.getPkValue(), saved.getDynamicObject("paymentcustomerid").getPkValue());
        assertEquals(customer.getPkValue(),
                saved.getDynamicObjectCollection("entry").get(0).getDynamicObject("e_invoicecustomerid").getPkValue());

        // an imported bill dated before the AR start date is refused, unless it is an appended row batch
        final DynamicObject early = bill("2024-05-20", "1", customer, 1);
        final OperationResult refused = save(false, early);
        assertFalse(refused.isSuccess());
        // 2024-05-20 is before the init startdate of 2024-06-01 set in setUp, and the message
        // quotes that date.
        assertEquals("[业务日期不能小于启用日期(2024-06-01)。]", messages(refused).toString());
        // The same early bill is accepted once it is saved as an appended batch.
        assertTrue(messages(save(true, early)).toString(), early.getLong("id") != 0L);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void appendedRowBatchesKeepRunningHeaderTotals() {
        // An empty draft header; each batch below is appended to it by reusing its id.
        final DynamicObject draft = saved("ar_busbill", "org", org, "billsrctype", "1");
        // Two batches, qty 2 and then qty 1, so the totals must sum to 226 + 113 = 339 recamount,
        // 200 + 100 = 300 amount and 26 + 13 = 39 tax.
        for (final int qty : new int[] {2, 1}) {
            final DynamicObject batch = bill("2024-06-10", "1", customer, qty);
            batch.set("id", draft.getPkValue());
            // Each batch carries only its own header amounts, so the sums checked below must come
            // from the operation adding each batch to what earlier batches stored.
            batch.set("recamount", BigDecimal.valueOf(113L * qty));
            batch.set("amount", BigDecimal.valueOf(100L * qty));
            batch.set("tax", BigDecimal.valueOf(13L * qty));
            final OperationResult result = save(true, batch);
            assertTrue(messages(result).toString(), result.isSuccess());
        }
        final DynamicObject saved = reload(draft);
        assertAmt(339, saved.getBigDecimal("recamount"));
        assertAmt(300, saved.getBigDecimal("amount"));
        assertAmt(339, saved.getBigDecimal("uninvoicedamt"));
        // The running totals are read back as a JSON map from the appendentryrows group, keyed by
        // the bill id as text.
        final Map<String, BigDecimal> cached = SerializationUtils.fromJsonString(
                ConfigCache.get("appendentryrows", draft.getPkValue().toString(), String.class), Map.class);
        assertAmt(339, cached.get("recamount"));
        assertAmt(39, cached.get("tax"));
    }
}
