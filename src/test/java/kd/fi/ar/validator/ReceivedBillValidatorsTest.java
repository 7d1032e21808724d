/*
 * Saves imported received bills (billsrctype "1") and checks the import rules against the org's
 * ar_init record: the business date must fall before the start date, and a row may not carry both
 * material and expense item. Once init is marked finished, no import is accepted.
 */
package kd.fi.ar.validator;

import java.util.Date;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The import check of received bills (ar_receivedbill save).
 */
public class ReceivedBillValidatorsTest extends ValidatorTestSupport {

    @Test
    public void importedOpeningBillsPrecedeTheStartDate() {
        final DynamicObject org = saved("bos_org", "number", "O1", "name", "Org1");
        final DynamicObject init = saved("ar_init", "org", org, "startdate", day("2024-01-01"));
        final DynamicObject material = saved("bd_material");
        final DynamicObject expense = saved("bd_expenseitem");
        final DynamicObject both = received(org, "1", null);
        addRow(both, "entry", "e_expenseitem", expense);
        addRow(both, "entry", "e_material", material, "e_expenseitem", expense);
        final DynamicObject before = received(org, "1", day("2023-12-31"));
        addRow(before, "entry", "e_material", material);
        // The bill dated on the start date and the bill with both fields on row 2 are refused; the
        // bill dated the day before and the one of billsrctype "0" pass.
        expect(run("save", "ar_receivedbill", before, received(org, "1", day("2024-01-01")), both,
                received(org, "0", day("2024-05-01"))), 2, "业务日期“2024-01-01”应早于或等于启用日期“2024-01-01”的前一天。",
                "第2行分录，物料与费用项目不能同时录入。");
        save(with(init, "isfinishinit", true));
        expect(run("save", "ar_receivedbill", received(org, "1", day("2023-06-01"))), 0, "组织“Org1”已经结束初始化，无法导入。");
    }

    private static DynamicObject received(final DynamicObject org, final String srcType, final Date bizDate) {
        return newObj("ar_receivedbill", "org", org, "billsrctype", srcType, "bizdate", bizDate);
    }
}
