/*
 * Supplies the ARPREMSETTLE relation and the ispremium flag to SourceLockSettleService, which does
 * all the loading, settling and reversal.
 */
package kd.fi.ar.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 质保金应收单自动结算（转出质保金）：质保金单审核时，源财务应收单上锁定的质保金转为已结算，质保金单保持未结算
 */
public class ArPremAutoSettleService extends SourceLockSettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARPREMSETTLE.getValue();
    }

    @Override
    protected String getFlagField() {
        return "ispremium";
    }
}
