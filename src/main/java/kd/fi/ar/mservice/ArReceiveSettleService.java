/*
 * Settlement template for receipts against finance receivable bills under the RECSETTLE relation.
 * The receipt lookup is package-visible so that ArReceiveAutoSettleService can share it.
 */
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收收款结算：财务应收单（主方）与收款单（cas_recbill）、预收款单（ar_receivedbill）结算
 */
public class ArReceiveSettleService extends AbstractSettleTemplate {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECSETTLE.getValue();
    }

    @Override
    protected DynamicObject[] getAsstBills(final DynamicObject[] mainBills, final SettleSchemeVO scheme) {
        return loadReceipts(mainBills);
    }

    /** 与应收单往来户相同、已审核（收款单已审核或已收款）且有未结算金额的收款单与预收款单 */
    static DynamicObject[] loadReceipts(final DynamicObject[] mainBills) {
        // Partners from all main bills go into one set, so receipts of any of these customers are
        // offered to every main bill.
        final Set<Long> partners = new HashSet<>(8);
        for (DynamicObject bill : mainBills) {
            partners.add(bill.getLong("asstact.id"));
        }
        final List<DynamicObject> bills = new ArrayList<>(8);
        // Results are concatenated, cas_recbill receipts first and then ar_receivedbill.
        for (String entity : new String[]{"cas_recbill", "ar_receivedbill"}) {
            // A receipt matches when either its asstact or its payer is one of the partners.
            bills.addAll(Arrays.asList(loadBills(entity,
                new QFilter("asstact.id", "in", partners).or(new QFilter("payer.id", "in", partners)),
                new QFilter("billstatus", "in", Arrays.asList("C", "D")),
                new QFilter("entry.e_unsettledamt", "!=", 0))));
        }
        return bills.toArray(new DynamicObject[0]);
    }
}
