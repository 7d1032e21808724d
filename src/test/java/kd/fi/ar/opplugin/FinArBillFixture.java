/*
 * Abstract base for the audit and unaudit tests. Before each test it saves base data through
 * FinArSaveOpTest.baseData and keeps the org, customer, currency and bill type in fields for the
 * builders. busBill and salesOrder store source bills directly; pushed and fin return unsaved
 * finance receivables finished by complete; receipt stores a receipt. submitted and audited then
 * take a bill through save, submit and audit, reloading between steps so that each operation
 * receives the stored version.
 */
package kd.fi.ar.opplugin;

import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.Before;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.OpTestSupport;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * Base data and finance receivables for the audit and unaudit tests, completed as the bill form completes them.
 */
public abstract class FinArBillFixture extends OpTestSupport {

    protected DynamicObject org;
    protected DynamicObject customer;
    protected DynamicObject cny;
    protected DynamicObject billType;

    @Before
    public void setUpBaseData() {
        // baseData also makes its saved user the current user; the fifth element, that user, is
        // not kept here.
        final DynamicObject[] base = FinArSaveOpTest.baseData();
        org = base[0];
        customer = base[1];
        cny = base[2];
        billType = base[3];
    }

    /**
     * Writes the parameter for this fixture's org only.
     */
    protected void param(final String key, final Object value) {
        FinArSaveOpTest.param(org, key, value);
    }

    /**
     * Returns the result so a caller can assert it and keep using it in one expression.
     */
    protected static OperationResult assertOk(final OperationResult result) {
        assertTrue(messages(result).toString(), result.isSuccess());
        return result;
    }

    protected static DynamicObjectCollection query(final String entity, final String fields, final QFilter... filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    /**
     * Takes only the first row and needs the entry to have at least one.
     */
    protected static DynamicObject row(final DynamicObject bill, final String entryKey) {
        return bill.getDynamicObjectCollection(entryKey).get(0);
    }

    /** An audited business receivable: one row of 2 units, 200, open for write-off, from sales order row orderRow. */
    protected DynamicObject busBill(final DynamicObject order) {
        // The header's open amount of 200 equals the one row's amount, so the whole bill is open
        // for write-off.
        final DynamicObject bus = newObj("ar_busbill", "billno", "BUS1", "billstatus", "C", "org", org, "asstacttype", "bd_customer",
            "asstact", customer, "currency", cny, "basecurrency", cny, "exchangerate", BigDecimal.ONE, "unwoffamt", amt(200));
        // The row names the order through corebillid and corebillentryid, pointing at the order's
        // first billentry row.
        addRow(bus, "entry", "e_quantity", amt(2), "e_amount", amt(200), "e_recamount", amt(200), "e_unwoffqty", amt(2),
            "e_unwoffamt", amt(200), "e_unwofflocamt", amt(200), "e_corebillno", "SO1", "e_corebilltype", "sm_salorder",
            "corebillid", order.getPkValue(), "corebillentryid", row(order, "billentry").getPkValue());
        SaveServiceHelper.save(new DynamicObject[] {bus});
        return bus;
    }

    /** A sales order with one row. */
    protected static DynamicObject salesOrder() {
        final DynamicObject order = newObj("sm_salorder", "billno", "SO1");
        addRow(order, "billentry", "sumrecamount", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[] {order});
        return order;
    }

    /** A finance receivable pushed from the business receivable. */
    protected DynamicObject pushed(final DynamicObject bus) {
        // Pushes the stored business receivable with conversion rule bus2fin and keeps the first
        // bill made; its first row's e_recamount becomes the plan amount.
        final DynamicObject fin = BOTPHelper.push("ar_busbill", "ar_finarbill", "bus2fin", reload(bus), "push failed")[0];
        final BigDecimal total = row(fin, "entry").getBigDecimal("e_recamount");
        return complete(fin, total);
    }

    /** A manual finance receivable of one unit at the amount, due in one plan row. */
    protected DynamicObject fin(final DynamicObject asstact, final String amount) {
        final DynamicObject fin = newObj("ar_finarbill", "org", org, "asstacttype", "bd_customer", "asstact", asstact, "currency", cny,
            "basecurrency", cny, "exchangerate", BigDecimal.ONE);
        final BigDecimal a = new BigDecimal(amount);
        // Quantity is the sign of the amount and the unit prices are its absolute value: "-30"
        // gives quantity -1, prices 30 and amounts -30, and "0" gives quantity 0.
        addRow(fin, "entry", "e_quantity", BigDecimal.valueOf(a.signum()), "e_amount", a, "e_recamount", a, "e_unitprice", a.abs(),
            "e_taxunitprice", a.abs());
        return complete(fin, a);
    }

    /**
     * Fills what the form would fill: the bill type, business date, unsettled status, a full
     * uninvoiced quantity on each row, and one plan row for total.
     */
    private DynamicObject complete(final DynamicObject fin, final BigDecimal total) {
        fin.set("billtype", billType);
        fin.set("bizdate", Date.valueOf("2024-06-10"));
        fin.set("settlestatus", "unsettle");
        for (final DynamicObject r : fin.getDynamicObjectCollection("entry")) {
            r.set("e_uninvoicedqty", r.get("e_quantity"));
        }
        // The plan amount, its local amount, unplanlockamt and unplansettleamt all equal total, so
        // the single plan row carries the whole bill, unlocked and unsettled.
        addRow(fin, "planentity", "planpricetax", total, "planpricetaxloc", total, "unplanlockamt", total, "unplansettleamt", total,
            "planduedate", Date.valueOf("2024-07-10"));
        return fin;
    }

    /** An audited receipt of the customer whose row may settle receivables (receiving type 101). */
    protected DynamicObject receipt(final String amount, final String coreBillNo) {
        final DynamicObject type = saved("cas_receivingtype", "number", "101", "ispartreceivable", true, "biztype", "101");
        final DynamicObject rec = newObj("cas_recbill", "billno", "REC1", "billstatus", "C", "org", org, "asstacttype", "bd_customer",
            "asstact", customer, "currency", cny);
        // The unsettled amount starts equal to the receivable amount, and coreBillNo lets a test
        // tie the receipt to a receivable row with the same core bill number.
        addRow(rec, "entry", "e_receivingtype", type, "e_settleorg", org, "e_receivableamt", new BigDecimal(amount),
            "e_unsettledamt", new BigDecimal(amount), "e_corebillno", coreBillNo);
        SaveServiceHelper.save(new DynamicObject[] {rec});
        return rec;
    }

    /** Saves and submits the bill through the engine; returns it as stored. */
    protected static DynamicObject submitted(final DynamicObject bill) {
        assertOk(run("save", "ar_finarbill", bill));
        // Reloaded so that submit works on the version the save operation stored.
        assertOk(run("submit", "ar_finarbill", reload(bill)));
        return reload(bill);
    }

    /** Saves, submits and audits the bill through the engine; returns it as stored. */
    protected static DynamicObject audited(final DynamicObject bill) {
        assertOk(run("audit", "ar_finarbill", submitted(bill)));
        return reload(bill);
    }

    /**
     * A whole number of scale 0; BigDecimal.equals treats it as different from the same value at
     * another scale, while compareTo does not.
     */
    protected static BigDecimal amt(final long value) {
        return BigDecimal.valueOf(value);
    }
}
