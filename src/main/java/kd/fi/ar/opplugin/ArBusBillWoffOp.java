/*
 * Runs the write-off operation for business receivable bills. The inline validator rejects a bill
 * when any of its downstream "ar_finarbill" bills is in status "A" or "B", or when every entry row
 * is already flagged e_iswriteoff. At the start of the transaction the whole batch is dropped when
 * the bill count in the operation result differs from the number of entities.
 */
package kd.fi.ar.opplugin;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 业务应收单冲回
 *
 */
public class ArBusBillWoffOp extends ArBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> lst = e.getFieldKeys();
        lst.add("org");
        lst.add("e_uninvoicedamt");
        lst.add("e_uninvoicedqty");
        lst.add("e_taxrate");
        lst.add("e_iswriteoff");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 业务应收单不能存在在途下游单据
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject info = dataEntity.getDataEntity();
                    // The lookup is made per bill, one call for each entity, keyed by "ar_busbill"
                    // and the bill id.
                    Map<String, HashSet<Long>> targetBills = BOTPHelper.findTargetBills(
                            "ar_busbill", Long.valueOf(info.getLong("id")));
                    Set<String> keySet = targetBills.keySet();
                    if (keySet.contains("ar_finarbill")) {
                        HashSet<Long> finBillSet = targetBills.get("ar_finarbill");
                        // 存在在途财务应收单，不能冲回
                        Iterator<Long> iterator = finBillSet.iterator();
                        // Every financial bill in the set is checked; the first one in transit
                        // blocks the write-off.
                        while (iterator.hasNext()) {
                            // Each financial bill is loaded on its own with only billstatus
                            // selected, so a bill with n targets costs n loads until one blocks.
                            DynamicObject finBill = BusinessDataServiceHelper.loadSingle(iterator.next(), "ar_finarbill", "billstatus");

                            // Status "A" or "B" counts as in transit for the message below; any
                            // other status lets the loop go on to the next financial bill.
                            if("A".equals(finBill.getString("billstatus")) || "B".equals(finBill.getString("billstatus"))) {
                                this.addErrorMessage(dataEntity,
                                        ResManager.loadKDString("存在在途的财务应收单，无法冲回。", "ArBusBillWoffOp_1", "fi-ar-opplugin"));
                                break;
                            }
                        }
                    }

                    // Starts true and turns false at the first entry not yet written off; a bill
                    // with no entry rows stays true and gets the error.
                    boolean isWriteoff = true;
                    // 已经被冲回的明细分录不需要再次冲回
                    for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
                        // 是否业务冲回
                        if (!entry.getBoolean("e_iswriteoff")) {
                            isWriteoff = false;
                            break;
                        }
                    }
                    if (isWriteoff) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("已经被冲回的明细分录不需要再次冲回。", "ArBusBillWoffOp_2", "fi-ar-opplugin"));
                    }

                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // When the counts differ, the array is replaced with an empty one, so the transaction step
        // handles no bill of the batch.
        if (operationResult.getBillCount() != e.getDataEntities().length) {
            e.setDataEntities(new DynamicObject[] {});
        }
    }
}
