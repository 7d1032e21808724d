/*
 * Confirms a receivable transfer-in bill by checking, in order: a collection plan when the
 * organisation settles by plan, a non-empty detail list, the amount-based flag of the payment
 * property against the source bill, and each source bill's transfer total against its unlocked
 * amount. The first failing check adds one error and ends validation, so at most one message is
 * produced. The unlocked amounts come from one grouped query over ar_finarbill that covers every
 * source id in the details.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;

/**
 * 转入确认校验：收款计划、转入明细、款项性质及转移金额合计
 */
public class FinArTransferConfirmValidator extends AbstractValidator {
  @Override
  public void validate() {
    // Only the first data entity in the batch is read and validated.
    ExtendedDataEntity data = this.dataEntities[0];
    DynamicObject transPay = data.getDataEntity();
    boolean isPlan = SystemParameterHelper.isPlanSettle(transPay.getLong("org.id"), true);

    DynamicObjectCollection planEntity = transPay.getDynamicObjectCollection("planentity");
    if(isPlan && planEntity.isEmpty()) {
        this.addErrorMessage(data, ResManager.loadKDString("\u8bf7\u8865\u5145\u8f6c\u5165\u6536\u6b3e\u8ba1\u5212\u3002", "FinArTransferConfirmValidator_4", "fi-ar-opplugin"));
        return;
    }

    DynamicObjectCollection detailRows = transPay.getDynamicObjectCollection("entryentity");
    if(detailRows.isEmpty()) {
        this.addErrorMessage(data, ResManager.loadKDString("\u8f6c\u5165\u660e\u7ec6\u4e0d\u5141\u8bb8\u4e3a\u7a7a\uff0c\u8bf7\u4fee\u6539\u3002", "FinArTransferConfirmValidator_1", "fi-ar-opplugin"));
        return;
    }

    // Only the first detail row's source bill is used for the payment property comparison; the
    // other rows' sources are not compared on this flag.
    long srcBillId = detailRows.get(0).getLong("e_srcfinbillid");
    DynamicObject srcFinArBill = QueryServiceHelper.queryOne("ar_finarbill",
            "payproperty.isbasedonamt",
            new QFilter[] { new QFilter("id", "=", srcBillId) });

    // queryOne returns null if the source bill no longer exists; such a source is skipped, as the
    // unlock amounts below skip source bills that are not found.
    if(srcFinArBill != null && srcFinArBill.getBoolean("payproperty.isbasedonamt") !=  transPay.getBoolean("payproperty.isbasedonamt")) {
      this.addErrorMessage(data, ResManager.loadKDString("\u6240\u9009\u6b3e\u9879\u6027\u8d28\u201c\u662f\u5426\u91d1\u989d\u57fa\u51c6\u201d\u4e0e\u6e90\u5355\u4e0d\u4e00\u81f4\uff0c\u8bf7\u4fee\u6539\u3002", "FinArTransferConfirmValidator_2", "fi-ar-opplugin"));
      return;
    }

    Set<Long> finBillIds = new HashSet<>(64);
    Map<Long, BigDecimal> transferAmtSumMap = new HashMap<>();
    // Transfer amounts are summed per source bill. For example, rows of 30 and 50 from the same
    // source give a total of 80.
    for(DynamicObject detailRow : detailRows) {
        long finBillId = detailRow.getLong("e_srcfinbillid");
        finBillIds.add(finBillId);

        BigDecimal transferSumAmt = transferAmtSumMap.getOrDefault(finBillId, BigDecimal.ZERO);
        transferSumAmt = transferSumAmt.add(detailRow.getBigDecimal("e_transrecamount"));
        transferAmtSumMap.put(finBillId, transferSumAmt);
    }

    DataSet sumUnLockAmtDataSet = QueryServiceHelper.queryDataSet("querySumUnLockAmt",
            "ar_finarbill",
            "id,entry.e_unlockamt e_unlockamt",
            new QFilter[] { new QFilter("id", "in", finBillIds) },
            "");
    // Grouping by id sums e_unlockamt over all entry rows of each source bill, leaving one row per
    // bill.
    sumUnLockAmtDataSet = sumUnLockAmtDataSet.groupBy(new String[]{"id"}).sum("e_unlockamt").finish();

    Map<Long, BigDecimal> sumUnLockAmtSumMap = new HashMap<>();
    try {
        for(Row row : sumUnLockAmtDataSet) {
            sumUnLockAmtSumMap.put(row.getLong("id"), row.getBigDecimal("e_unlockamt"));
        }
    } finally {
        // Closing the data set in finally releases it even if reading a row throws.
        sumUnLockAmtDataSet.close();
    }

    for(Map.Entry<Long, BigDecimal> transferAmtSum : transferAmtSumMap.entrySet()) {
        Long finBillId = transferAmtSum.getKey();
        BigDecimal sumTransferAmt = transferAmtSum.getValue();
        BigDecimal sumUnLockAmt = sumUnLockAmtSumMap.get(finBillId);
        // A source bill absent from the query result has no unlocked amount to compare against and
        // is skipped.
        if(sumUnLockAmt == null) {
            continue;
        }

        // With a non-zero unlocked sum, the transfer total must not exceed it in absolute value
        // and must share its sign. Against an unlocked 100, a transfer of 120 fails on size, -30
        // fails on sign, and 0 also fails because its signum 0 differs from 1; 80 passes.
        if(sumUnLockAmt.signum() != 0 && (sumTransferAmt.abs().compareTo(sumUnLockAmt.abs()) > 0 || sumTransferAmt.signum() != sumUnLockAmt.signum())) {
            this.addErrorMessage(data, ResManager.loadKDString("\u8f6c\u79fb\u5e94\u6536\u91d1\u989d\u5408\u8ba1\u8d85\u8fc7\u4e86\u6e90\u5355\u5e94\u6536\u4f59\u989d\uff0c\u8bf7\u4fee\u6539\u3002", "FinArTransferConfirmValidator_3", "fi-ar-opplugin"));
            break;
        } else if (sumUnLockAmt.signum() == 0 && sumTransferAmt.signum() != 0) {
            this.addErrorMessage(data, ResManager.loadKDString("\u8f6c\u79fb\u5e94\u6536\u91d1\u989d\u5408\u8ba1\u8d85\u8fc7\u4e86\u6e90\u5355\u5e94\u6536\u4f59\u989d\uff0c\u8bf7\u4fee\u6539\u3002", "FinArTransferConfirmValidator_3", "fi-ar-opplugin"));
            break;
        }
    }
  }
}
