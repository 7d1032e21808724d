/*
 * Submits estimated receivables built with newObj and addRow and checks the outcome through
 * expect. One test caps the quantities drawn from sales order lines by the order's delivery limit.
 * The other runs the submitold operation over saved bills whose header and row amounts disagree,
 * then reloads a consistent bill to see its new status.
 */
package kd.fi.ar.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Validators the registry puts on estimated receivable (ar_busbill) submits.
 */
public class BusArBillValidatorsTest extends ValidatorTestSupport {

    @Test
    public void submitKeepsSalesOrderLineWithinDeliveryLimit() {
        final DynamicObject org = saved("bos_org", "number", "O1");
        final DynamicObject order = newObj("sm_salorder", "billno", "SO1");
        // The order has two lines, each with an upper delivery limit of 100 in base units.
        addRow(order, "billentry", "entrysettleorg", org, "deliverbaseqtyup", d(100));
        addRow(order, "billentry", "entrysettleorg", org, "deliverbaseqtyup", d(100));
        save(order);
        final DynamicObject[] bills = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            // i = 0 gives 120 and i = 1 gives 100.
            final int qty = 120 - 20 * i;
            bills[i] = newObj("ar_busbill", "billno", "B" + i, "org", org, "bizdate", day("2024-01-01"), "currency", saved("bd_currency"), "asstact", saved("bd_customer"),
                    "asstacttype", "bd_customer", "billtype", saved("bos_billtype"));
            // Bill i points at order line i. B0 asks 120 against a limit of 100, while B1 asks
            // exactly 100, so only B0 is named in the message.
            addRow(bills[i], "entry", "seq", 1, "e_corebilltype", "sm_salorder", "corebillid", order.getPkValue(),
                    "corebillentryid", order.getDynamicObjectCollection("billentry").get(i).getPkValue(),
                    "e_baseunitqty", d(qty), "e_quantity", d(qty), "e_unrelateinvqty", d(qty));
        }
        expect(run("submit", "ar_busbill", bills), 1, "暂估应收单B0：第1行，按销售订单查询的暂估应收单累计数量已超发货上限数量");
    }

    @Test
    public void oldSubmitAmountCheckComparesSavedBillsWithTheirRows() {
        final DynamicObject[] bills = {amountBill("H1", "A", 113), amountBill("H2", "A", 100), amountBill("H3", "A", 113),
            amountBill("H4", "B", 100)};
        // H1's header amount becomes 90 and no longer matches its row's 100.
        with(bills[0], "amount", d(90));
        for (final DynamicObject bill : bills) {
            save(bill);
        }
        // H2's uninvoiced amount of 100 differs from its recamount of 113, which produces the
        // row-level message.
        expect(run("submitold", "ar_busbill", bills), 2, "表头金额与分录金额总和不相等，请检查。", "第1行，未开票金额与应收金额不相等，请检查。");
        // H3 is consistent throughout and ends with billstatus B after submitold.
        assertEquals("B", reload(bills[2]).getString("billstatus"));
    }

    private static DynamicObject amountBill(final String billNo, final String status, final int uninvoiced) {
        // Header and single row both carry 100 + 13 = 113. The uninvoiced amount comes from the
        // argument and is set on both.
        final DynamicObject bill = newObj("ar_busbill", "billno", billNo, "billstatus", status, "amount", d(100), "tax", d(13),
                "recamount", d(113), "uninvoicedamt", d(uninvoiced));
        addRow(bill, "entry", "e_amount", d(100), "e_tax", d(13), "e_recamount", d(113), "e_uninvoicedamt", d(uninvoiced),
                "e_quantity", d(10), "e_uninvoicedqty", d(10));
        return bill;
    }
}
