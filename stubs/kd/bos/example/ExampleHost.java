// Example start: does the host's part - creates base data and runs operations through the operation engine.
package kd.bos.example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(final String[] args) {
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        final DynamicObject user = baseData("bos_user", "EX-USER", "Example user");
        final DynamicObject org = baseData("bos_org", "EX-ORG", "Example org");
        final DynamicObject customer = baseData("bd_customer", "EX-CUST", "Example customer");
        final DynamicObject currency = baseData("bd_currency", "CNY", "Renminbi");
        currency.set("amtprecision", 2);
        final DynamicObject billType = baseData("bos_billtype", "arfin_standard_BT_S", "Standard receivable");
        SaveServiceHelper.save(new DynamicObject[] {user, org, customer, currency, billType});
        RequestContext.get().setCurrUserId(user.getLong("id"));
        RequestContext.get().setOrgId(org.getLong("id"));
        // ar_016: settle against the receipts named on the bill when it is submitted
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"),
                Collections.<String, Object>singletonMap("ar_016", Boolean.TRUE));

        final DynamicObject receipt = BusinessDataServiceHelper.newDynamicObject("ar_receivedbill");
        receipt.set("billno", "EX-REC-1");
        receipt.set("org", org);
        receipt.set("asstact", customer);
        receipt.set("currency", currency);
        receipt.set("billstatus", "C");
        row(receipt, "entry", "e_receivableamt", "60").set("e_unsettledamt", new BigDecimal("60"));
        SaveServiceHelper.save(new DynamicObject[] {receipt});
        System.out.println("receipt " + receipt.getString("billno") + ": 60.00 received, unsettled");

        final DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("ar_finarbill");
        bill.set("org", org);
        bill.set("billtype", billType);
        bill.set("asstacttype", "bd_customer");
        bill.set("asstact", customer);
        bill.set("currency", currency);
        bill.set("basecurrency", currency);
        bill.set("exchangerate", BigDecimal.ONE);
        bill.set("bizdate", new Date());
        bill.set("duedate", new Date());
        bill.set("billstatus", "A");
        bill.set("recamount", new BigDecimal("150"));
        for (final String amount : new String[] {"100", "50"}) {
            final DynamicObject entry = row(bill, "entry", "e_recamount", amount);
            entry.set("e_quantity", BigDecimal.ONE);
            entry.set("e_unitprice", new BigDecimal(amount));
            entry.set("e_amount", new BigDecimal(amount));
        }
        row(bill, "planentity", "planpricetax", "150").set("planduedate", new Date());
        final DynamicObject preEntry = row(bill, "preentry", "y_settleamt", "60");
        preEntry.set("y_billtype", "ar_receivedbill");
        preEntry.set("y_billid", receipt.getPkValue());
        preEntry.set("y_billno", receipt.getString("billno"));

        DynamicObject current = bill;
        for (final String opKey : new String[] {"save", "submit", "audit"}) {
            final OperationResult result = OperationServiceHelper.executeOperate(opKey, "ar_finarbill",
                    new DynamicObject[] {current}, OperateOption.create());
            current = BusinessDataServiceHelper.loadSingle(current.getPkValue(), "ar_finarbill");
            System.out.println("== " + opKey + ": " + result);
            System.out.println("   " + current.getString("billno") + " status=" + current.getString("billstatus")
                    + " amount=" + current.getBigDecimal("recamount") + " settlestatus=" + current.getString("settlestatus")
                    + " settled=" + current.getBigDecimal("settleamount") + " unsettled="
                    + current.getBigDecimal("unsettleamount"));
        }
        final DynamicObject storedReceipt = BusinessDataServiceHelper.loadSingle(receipt.getPkValue(), "ar_receivedbill");
        System.out.println("receipt " + storedReceipt.getString("billno") + " unsettled="
                + storedReceipt.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
    }

    private static DynamicObject baseData(final String entity, final String number, final String name) {
        final DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        return obj;
    }

    private static DynamicObject row(final DynamicObject bill, final String entryKey, final String amountKey,
            final String amount) {
        final DynamicObject entry = bill.getDynamicObjectCollection(entryKey).addNew();
        entry.set(amountKey, new BigDecimal(amount));
        return entry;
    }
}
