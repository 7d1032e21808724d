/*
 * Automatic settlement of debit/credit adjustment bills against their source finance receivable
 * bills under the ARTRANSWAR relation. batchAutoSettle pairs each adjustment bill with its loaded
 * source by list position and passes both arrays to the inherited settle. getAsstBills works the
 * other way: it finds audited, not written-off ARFIN_BORROW bills whose source is one of the main
 * bills.
 */
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.consts.BillTypeConsts;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 借贷项调整单自动结算（应收转应收）：源财务应收单为主方，冲减方向的调整单为辅方，双方按调整金额结算
 */
public class ArAdjustAutoSettleService extends AbsAutoSettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARTRANSWAR.getValue();
    }

    /** 以源单为主方、调整单为辅方结算 */
    @Override
    public void batchAutoSettle(final DynamicObject[] adjustBills, final boolean isThrow) {
        final List<DynamicObject> mains = new ArrayList<>(adjustBills.length);
        final List<DynamicObject> assts = new ArrayList<>(adjustBills.length);
        for (DynamicObject bill : adjustBills) {
            // Only bills sourced from ar_finarbill are paired; other bills, and those whose source
            // no longer loads, are dropped without error.
            final DynamicObject src = "ar_finarbill".equals(bill.getString("sourcebilltype"))
                ? BusinessDataServiceHelper.loadSingle(bill.getLong("sourcebillid"), "ar_finarbill") : null;
            if (src != null) {
                mains.add(src);
                assts.add(bill);
            }
        }
        // mains and assts are filled together, so index i in each list belongs to the same pair;
        // when there are no pairs, settle is not called.
        final boolean settled = !mains.isEmpty() && !settle(mains.toArray(new DynamicObject[0]),
            assts.toArray(new DynamicObject[0]), new SettleSchemeVO(), SettleTypeEnum.AUTO.getValue()).isEmpty();
        // The exception is raised only when isThrow is set and settle produced nothing.
        if (!settled && isThrow) {
            throw new KDBizException(ResManager.loadKDString("借贷项调整单没有可以结算的源财务应收单。",
                "ArAdjustAutoSettleService_0", "fi-ar-mservice"));
        }
    }

    /** 源单下已审核、未冲销的借贷项调整单 */
    @Override
    protected DynamicObject[] getAsstBills(final DynamicObject[] mainBills, final SettleSchemeVO scheme) {
        final Set<Long> ids = new HashSet<>(mainBills.length);
        for (DynamicObject bill : mainBills) {
            ids.add(bill.getLong("id"));
        }
        return loadBills("ar_finarbill", new QFilter("sourcebillid", "in", ids),
            new QFilter("billtype.id", "=", BillTypeConsts.ARFIN_BORROW), new QFilter("billstatus", "=", "C"),
            new QFilter("hadwrittenoff", "=", Boolean.FALSE));
    }
}
