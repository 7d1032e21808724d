// Replacement for the shared AR/AP library's template for submit-time amount checks and corrections.
package kd.fi.arapcommon.validator.amount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;

/**
 * Per bill: for each entry of {@link #entryKeys()} the row rules of {@link #buildEntryValidateParam()}
 * (after {@link #ValidateAndCorrectParamPostProcess}) run on every row, then the header-versus-entry-sum
 * rules of {@link #buildEntrySumValidateParam()} (a mismatch is corrected when the rule's correct flag is
 * set, reported otherwise); last the header rules of {@link #buildTotalValidateParam()} (after
 * {@link #ValidateAndCorrectParamPostTotalProcess}). {@link #isInDataBase} is set before the rules are built.
 */
public abstract class AbstractBillSubmitAmountValidator extends AbstractValidator {

    /** Whether every bill checked is already saved. */
    protected boolean isInDataBase;

    /** The entries whose rules run. */
    protected abstract List<String> entryKeys();

    /** Entry key -> rules checked on each row of that entry. */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam();

    /** Entry key -> rules comparing a header field with the total of that entry's target fields. */
    protected abstract Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam();

    /** Rules comparing header fields with header fields. */
    protected abstract List<ValidateAndCorrectParam> buildTotalValidateParam();

    /** Adjusts one bill's row rules of an entry before they run. */
    protected void ValidateAndCorrectParamPostProcess(final List<ValidateAndCorrectParam> entryParams, final ExtendedDataEntity data) {
    }

    /** Adjusts one bill's header rules before they run. */
    protected void ValidateAndCorrectParamPostTotalProcess(final List<ValidateAndCorrectParam> entryParams, final ExtendedDataEntity data) {
    }

    @Override
    public void validate() {
        final ExtendedDataEntity[] datas = getDataEntities();
        if (datas.length == 0) {
            return;
        }
        final DynamicObject[] bills = new DynamicObject[datas.length];
        for (int i = 0; i < datas.length; i++) {
            bills[i] = datas[i].getDataEntity();
        }
        isInDataBase = ArApDataRepairHelper.isInBaseData(bills);
        for (final ExtendedDataEntity data : datas) {
            final DynamicObject bill = data.getDataEntity();
            final Map<String, List<ValidateAndCorrectParam>> entryMap = buildEntryValidateParam();
            final Map<String, List<ValidateAndCorrectParam>> sumMap = buildEntrySumValidateParam();
            for (final String key : entryKeys()) {
                final DynamicObjectCollection rows = bill.getDynamicObjectCollection(key);
                final List<ValidateAndCorrectParam> rowParams = copy(entryMap == null ? null : entryMap.get(key));
                ValidateAndCorrectParamPostProcess(rowParams, data);
                for (int i = 0; i < rows.size(); i++) {
                    final DynamicObject row = rows.get(i);
                    final int seq = row.getInt("seq") > 0 ? row.getInt("seq") : i + 1;
                    for (final ValidateAndCorrectParam p : rowParams) {
                        if (!p.getValidateStrategy().isValid(bill, row.getBigDecimal(p.getSrcKey()), sum(row, p.getTarKeys()))) {
                            addErrorMessage(data, ResManager.loadKDString("%1$s第%2$s行：%3$s", "AbstractBillSubmitAmountValidator_0",
                                    "fi-arapcommon", "entry".equals(key) ? "明细" : "计划行", seq, p.getValidateInfo()));
                        }
                    }
                }
                final List<ValidateAndCorrectParam> sumParams = copy(sumMap == null ? null : sumMap.get(key));
                ValidateAndCorrectParamPostTotalProcess(sumParams, data);
                for (final ValidateAndCorrectParam p : sumParams) {
                    BigDecimal total = BigDecimal.ZERO;
                    for (final DynamicObject row : rows) {
                        total = total.add(sum(row, p.getTarKeys()));
                    }
                    check(data, p, total);
                }
            }
            final List<ValidateAndCorrectParam> totalParams = copy(buildTotalValidateParam());
            ValidateAndCorrectParamPostTotalProcess(totalParams, data);
            for (final ValidateAndCorrectParam p : totalParams) {
                check(data, p, sum(bill, p.getTarKeys()));
            }
        }
    }

    /** Checks a header field against a computed value; corrects or reports a mismatch. */
    private void check(final ExtendedDataEntity data, final ValidateAndCorrectParam p, final BigDecimal tar) {
        final DynamicObject bill = data.getDataEntity();
        if (p.getValidateStrategy().isValid(bill, bill.getBigDecimal(p.getSrcKey()), tar)) {
            return;
        }
        if (p.isCorrectFlag()) {
            bill.set(p.getSrcKey(), tar);
        } else {
            addErrorMessage(data, p.getValidateInfo());
        }
    }

    private static BigDecimal sum(final DynamicObject obj, final String[] keys) {
        BigDecimal total = BigDecimal.ZERO;
        for (final String key : keys) {
            total = total.add(obj.getBigDecimal(key));
        }
        return total;
    }

    private static List<ValidateAndCorrectParam> copy(final List<ValidateAndCorrectParam> params) {
        return params == null ? new ArrayList<ValidateAndCorrectParam>() : new ArrayList<>(params);
    }
}
