/*
 * Runs ar_invoice submit and issue, and ar_revcfmbill writeoff, on small batches where one bill
 * breaks a configured rule and another does not. Each test checks that exactly one primary key
 * succeeds and that the message text names the broken rule, so a single call shows both outcomes
 * side by side.
 */
package kd.fi.ar.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.ar.OpTestSupport;

/**
 * Validators that no plug-in adds: the registry puts them on the operation they guard.
 */
public class ConfiguredValidatorsTest extends OpTestSupport {

    @Test
    public void invoiceSubmitRejectsInvoiceNameOverSeventyGbkBytes() {
        final StringBuilder name = new StringBuilder();
        // 36 Chinese characters take 2 bytes each in GBK, which makes 72 bytes and exceeds 70. The
        // ok name drops one character, leaving 35 characters and exactly 70 bytes.
        for (int i = 0; i < 36; i++) {
            name.append('票');
        }
        final DynamicObject longName = newObj("ar_invoice", "billno", "I1");
        addRow(longName, "entry", "e_itemname", name.toString(), "e_invspectype", "M1");
        final DynamicObject ok = newObj("ar_invoice", "billno", "I2");
        addRow(ok, "entry", "e_itemname", name.substring(1), "e_invspectype", "M1");
        // the submit plug-in's own validators ask for the mandatory header fields
        final Object[] mandatory = {"org", saved("bos_org", "number", "O1"), "bizdate", new java.util.Date(),
            "currency", saved("bd_currency", "number", "CNY"), "asstact", saved("bd_customer", "number", "C1")};
        for (int i = 0; i < mandatory.length; i += 2) {
            longName.set((String) mandatory[i], mandatory[i + 1]);
            ok.set((String) mandatory[i], mandatory[i + 1]);
        }
        final OperationResult result = run("submit", "ar_invoice", longName, ok);
        assertEquals(1, result.getSuccessPkIds().size());
        assertTrue(messages(result).get(0).contains("开票名称需小于等于70个字符"));
    }

    @Test
    public void invoiceIssueRejectsRepeatedTaxClass() {
        final DynamicObject taxClass = saved("bd_taxclass", "number", "T1");
        final DynamicObject other = saved("bd_taxclass", "number", "T2");
        final DynamicObject repeated = saved("ar_invoice", "billno", "I1");
        addRow(repeated, "entry", "e_taxclass", taxClass);
        // repeated has two rows with the same tax class, while distinct uses T1 and T2.
        addRow(repeated, "entry", "e_taxclass", taxClass);
        final DynamicObject distinct = saved("ar_invoice", "billno", "I2");
        addRow(distinct, "entry", "e_taxclass", taxClass);
        addRow(distinct, "entry", "e_taxclass", other);
        final OperationResult result = run("issue", "ar_invoice", repeated, distinct);
        assertEquals(1, result.getSuccessPkIds().size());
        assertTrue(messages(result).get(0).contains("不同分录行暂不支持录入相同的税收分类编码"));
    }

    @Test
    public void revCfmWriteOffNeedsAuditedSourceNotYetWrittenOff() {
        final DynamicObject unaudited = saved("ar_revcfmbill", "billno", "R1", "billstatus", "A");
        final DynamicObject writtenOff = saved("ar_revcfmbill", "billno", "R2", "billstatus", "C", "hadwrittenoff", true);
        final DynamicObject audited = saved("ar_revcfmbill", "billno", "R3", "billstatus", "C");
        // Each new bill is a reversing bill pointing at one source: one unaudited (status A), one
        // already written off, and one audited. Only the last is expected to pass.
        final OperationResult result = run("writeoff", "ar_revcfmbill",
                newObj("ar_revcfmbill", "iswrittenoff", true, "sourcebillid", unaudited.getPkValue()),
                newObj("ar_revcfmbill", "iswrittenoff", true, "sourcebillid", writtenOff.getPkValue()),
                newObj("ar_revcfmbill", "iswrittenoff", true, "sourcebillid", audited.getPkValue()));
        assertFalse(result.isSuccess());
        assertEquals(1, result.getSuccessPkIds().size());
        assertTrue(messages(result).toString().contains("被冲销的单据R1不是审核态"));
        assertTrue(messages(result).toString().contains("单据R2已被冲销"));
    }
}
