// Example start: does the host's part - creates base data and runs operations through the operation engine.
package kd.bos.example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ExampleHost {

    private ExampleHost() {
    }

    public static void main(final String[] args) {
        final DynamicObject org = baseData("bos_org", "EX-ORG", "Example org");
        final DynamicObject customer = baseData("bd_customer", "EX-CUST", "Example customer");
        final DynamicObject currency = baseData("bd_currency", "CNY", "Renminbi");
        currency.set("amtprecision", 2);
        final DynamicObject billType = baseData("bos_billtype", "arfin_standard_BT_S", "Standard receivable");
        SaveServiceHelper.save(new DynamicObject[] {org, customer, currency, billType});
        RequestContext.get().setOrgId(org.getLong("id"));
        RequestContext.get().setCurrUserId(1L);

        final DynamicObject plan = baseData("ar_baddebtaccrualplan", "EX-PLAN", "Ageing accrual plan");
        plan.set("createorg", org);
        plan.set("status", "A");
        plan.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {plan});
        print("saved", null, plan);

        final OperationResult result = OperationServiceHelper.executeOperate("enable", "ar_baddebtaccrualplan",
                new Object[] {plan.getPkValue()}, OperateOption.create());
        print("enable", result, plan);
    }

    private static DynamicObject baseData(final String entity, final String number, final String name) {
        final DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        return obj;
    }

    private static void print(final String step, final OperationResult result, final DynamicObject record) {
        System.out.println("== " + step + (result == null ? "" : ": " + result));
        final DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getPkValue(), record.getDataEntityType().getName());
        System.out.println("   " + stored.getDataEntityType().getName() + " " + stored.getString("number")
                + " status=" + stored.getString("status") + " enable=" + stored.getString("enable"));
    }
}
