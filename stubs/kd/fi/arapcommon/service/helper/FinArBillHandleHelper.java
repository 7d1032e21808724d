// Replacement for the shared AR/AP library's finance receivable handling for settlement.
package kd.fi.arapcommon.service.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public final class FinArBillHandleHelper {

    private static final String[] SELECTOR = {"id", "billno", "org", "asstacttype", "asstact", "currency", "billstatus",
        "settlestatus", "recamount", "reclocalamt", "settleamount", "unsettleamount", "settlelocalamt", "unsettlelocalamt",
        "premiumamt", "ispremium", "settleversion", "entry.e_recamount", "entry.e_reclocalamt", "entry.e_lockedamt",
        "entry.e_unlockamt", "entry.e_settledamt", "entry.e_unsettleamt", "entry.e_settledlocalamt", "entry.e_unsettlelocalamt",
        "entry.e_corebillno", "planentity.planpricetax", "planentity.planpricetaxloc", "planentity.planlockedamt",
        "planentity.unplanlockamt", "planentity.plansettledamt", "planentity.unplansettleamt", "planentity.plansettledlocamt",
        "planentity.unplansettlelocamt"};
    private static final String[] LOCK_WB_SELECTOR = {"id", "premiumamt", "ispremium", "sourcebillid", "recamount",
        "entry.e_recamount", "entry.e_lockedamt", "entry.e_unlockamt", "planentity.planpricetax", "planentity.planlockedamt",
        "planentity.unplanlockamt"};

    /** Fields the settle handling reads and writes. */
    public static Collection<String> getSelector() {
        return new ArrayList<>(Arrays.asList(SELECTOR));
    }

    /** Fields the lock write-back (premium occupy and release) reads and writes; a new list each time. */
    public static List<String> getLockWBSelector() {
        return new ArrayList<>(Arrays.asList(LOCK_WB_SELECTOR));
    }

    public static DynamicObject[] load(final QFilter[] filters) {
        return BusinessDataServiceHelper.load("ar_finarbill", String.join(",", SELECTOR), filters);
    }

    /**
     * One settle row per detail row (settle parameter other than 2) or per plan row (2) with an open
     * amount: e_unsettleamt / unplansettleamt.
     */
    public static List<BillSettleVO> getMainListVO(final DynamicObject[] bills, final SettleSchemeVO scheme) {
        final boolean byPlan = scheme != null && scheme.getSettleEntryParam() == 2;
        final List<BillSettleVO> vos = new ArrayList<>();
        for (final DynamicObject bill : bills) {
            for (final DynamicObject row : bill.getDynamicObjectCollection(byPlan ? "planentity" : "entry")) {
                final BillSettleVO vo = new BillSettleVO();
                vo.setEntryUnSettleAmt(row.getBigDecimal(byPlan ? "unplansettleamt" : "e_unsettleamt"));
                if (vo.getEntryUnSettleAmt().signum() == 0) {
                    continue;
                }
                vo.setEntryUnSettleLocalAmt(row.getBigDecimal(byPlan ? "unplansettlelocamt" : "e_unsettlelocalamt"));
                vo.setId(bill.getPkValue());
                vo.setEntityKey("ar_finarbill");
                vo.setBillNo(bill.getString("billno"));
                vo.setOrgId(bill.getLong("org.id"));
                vo.setAsstActId(bill.getLong("asstact.id"));
                vo.setCurrencyId(bill.getLong("currency.id"));
                vo.setEntryId(row.getLong("id"));
                vo.setCoreBillNo(byPlan ? null : row.getString("e_corebillno"));
                vo.setExtFields(new HashMap<>());
                vos.add(vo);
            }
        }
        return vos;
    }
}
