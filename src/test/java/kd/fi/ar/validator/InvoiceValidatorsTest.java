/*
 * Audits sales invoices through the registered validators and checks how many pass and which
 * messages come back, in order. The first test ties invoice rows to rows of one ar_busbill and
 * expects only the invoice whose row goes past its source row to be refused. The second turns on
 * parameter ar_001 for one org and expects an unsourced invoice there to be refused until an
 * ar_finarbill coding rule exists in that org.
 */
package kd.fi.ar.validator;

import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * Validators the registry puts on the sales invoice audit (ar_invoice).
 */
public class InvoiceValidatorsTest extends ValidatorTestSupport {

    @Test
    public void auditRejectsInvoiceRowsBeyondTheirSourceBusinessRows() {
        final DynamicObject bus = newObj("ar_busbill", "billno", "BUS1");
        addRow(bus, "entry", "e_quantity", d(10), "e_recamount", d(113));
        addRow(bus, "entry", "e_quantity", d(10), "e_recamount", d(113));
        save(bus);
        final DynamicObject[] invoices = {invoice("V1", "ar_busbill"), invoice("V2", "ar_busbill"), invoice("V3", null)};
        for (int i = 0; i < 3; i++) {
            // Rows come out as V1: 12 and 113 against source row 0 (10 and 113), V2: 5 and 50
            // against row 1, V3: -2 and -13 against row 0; only V1 goes over, and V3 also has no
            // source bill type.
            addRow(invoices[i], "entry", "e_srcentryid", bus.getDynamicObjectCollection("entry").get(i % 2).getPkValue(),
                    "e_quantity", d(12 - 7 * i), "e_recamount", d(113 - 63 * i));
            save(invoices[i]);
        }
        expect(run("audit", "ar_invoice", invoices), 2, "V1第1行超出来源暂估应收单BUS1");
    }

    @Test
    public void auditWithAutoPushNeedsACodingRuleForFinanceReceivables() {
        final DynamicObject org = saved("bos_org");
        SystemParameterHelper.setSystemParameter(true, org.getLong("id"), Collections.<String, Object>singletonMap("ar_001", true));
        final DynamicObject pushing = with(invoice("V1", null), "org", org);
        expect(run("audit", "ar_invoice", pushing, with(invoice("V2", "ar_finarbill"), "org", org),
                with(invoice("V3", null), "org", saved("bos_org"))), 2, "下游单据没有编码规则，无法生成相应单据。");
        saved("bos_coderule", "bizobject", "ar_finarbill", "org", org, "prefix", "AR-");
        expect(run("audit", "ar_invoice", pushing), 1);
    }

    private static DynamicObject invoice(final String billNo, final String sourceBillType) {
        return newObj("ar_invoice", "billno", billNo, "sourcebilltype", sourceBillType);
    }
}
