/*
 * Automatic counterpart of ArReceiveSettleService under the same RECSETTLE relation; the settling
 * itself is inherited from AbsAutoSettleService.
 */
package kd.fi.ar.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 应收单与收款单、预收款单自动结算（结算方式为自动），反审核时取消这些自动结算
 */
public class ArReceiveAutoSettleService extends AbsAutoSettleService {

    @Override
    protected String getSettleRelation() {
        return SettleRelationEnum.RECSETTLE.getValue();
    }

    @Override
    protected DynamicObject[] getAsstBills(final DynamicObject[] mainBills, final SettleSchemeVO scheme) {
        // Reuses the manual service's receipt lookup, so both services pick the same counterpart
        // bills.
        return ArReceiveSettleService.loadReceipts(mainBills);
    }
}
