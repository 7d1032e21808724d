// Replacement for the shared AR/AP library's receipt handling for settlement.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.BillSettleVO;

public final class RecBillHandlerHelper {

    /** Receipts (cas_recbill). */
    public static DynamicObject[] loadRec(final QFilter[] filters) {
        return AbstractSettleTemplate.loadBills("cas_recbill", filters);
    }

    /** Advance receipts (ar_receivedbill). */
    public static DynamicObject[] loadReced(final QFilter[] filters) {
        return AbstractSettleTemplate.loadBills("ar_receivedbill", filters);
    }

    /** One settle row per receipt row: its unsettled amount, its settle org (e_settleorg, else the bill's org). */
    public static List<BillSettleVO> getAsstListVO(final DynamicObject[] bills) {
        final List<BillSettleVO> vos = new ArrayList<>();
        for (final DynamicObject bill : bills) {
            final long partner = bill.getLong("asstact.id");
            for (final DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                final BillSettleVO vo = new BillSettleVO();
                vo.setId(bill.getPkValue());
                vo.setEntityKey(bill.getDataEntityType().getName());
                vo.setBillNo(bill.getString("billno"));
                final long settleOrg = row.getLong("e_settleorg.id");
                vo.setOrgId(settleOrg != 0L ? settleOrg : bill.getLong("org.id"));
                vo.setAsstActId(partner != 0L ? partner : bill.getLong("payer.id"));
                vo.setCurrencyId(bill.getLong("currency.id"));
                vo.setEntryId(row.getLong("id"));
                vo.setCoreBillNo(row.getString("e_corebillno"));
                vo.setEntryUnSettleAmt(row.getBigDecimal("e_unsettledamt"));
                vo.setExtFields(new HashMap<>());
                vos.add(vo);
            }
        }
        return vos;
    }
}
