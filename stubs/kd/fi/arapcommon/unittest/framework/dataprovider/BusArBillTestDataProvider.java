// Replacement for the shared AR/AP library's unit-test ar_busbill builder.
package kd.fi.arapcommon.unittest.framework.dataprovider;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class BusArBillTestDataProvider {

    /** Saves an ar_busbill of the org for the base customer in CNY with the header amount (local amount equal). */
    public static DynamicObject buildByHeadPriceTaxTotal(final String billNo, final DynamicObject org,
            final BigDecimal amount) {
        final DynamicObject bill = BaseDataTestProvider.newBill("ar_busbill", billNo, org);
        bill.set("recamount", amount);
        bill.set("reclocalamt", amount);
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill;
    }
}
