/*
 * Supplies the ARTRANSFER relation and the istransfer flag to SourceLockSettleService, which does
 * all the loading, settling and reversal.
 */
package kd.fi.ar.mservice;

import kd.fi.arapcommon.enums.SettleRelationEnum;

/**
 * 债权转移应收单自动结算：转移生成的应收单审核时，源财务应收单的转出金额转为已结算，新应收单保持未结算
 */
public class ArFinTransferAutoSettleService extends SourceLockSettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.ARTRANSFER.getValue();
    }

    @Override
    protected String getFlagField() {
        return "istransfer";
    }
}
