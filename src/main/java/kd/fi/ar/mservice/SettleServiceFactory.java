/*
 * Chooses the settlement template for a settle relation. Four relations get their own services.
 * Any other value, including null, gets RelationSettleService, which carries the relation string
 * as given. Every call builds a new instance.
 */
package kd.fi.ar.mservice;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleRelationEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * 按结算关系取应收结算服务
 */
public class SettleServiceFactory {

    /**
     * @param settleRelation 结算关系（SettleRelationEnum 的值），如 arwriteoff
     * @return 写该结算关系记录的结算模板
     */
    public static AbstractSettleTemplate getService(final String settleRelation) {
        // Each comparison starts from the enum value, so a null relation falls through to the
        // fallback without an exception.
        if (SettleRelationEnum.RECSETTLE.getValue().equals(settleRelation)) {
            return new ArReceiveSettleService();
        } else if (SettleRelationEnum.ARTRANSWAR.getValue().equals(settleRelation)) {
            return new ArAdjustAutoSettleService();
        } else if (SettleRelationEnum.ARTRANSFER.getValue().equals(settleRelation)) {
            return new ArFinTransferAutoSettleService();
        } else if (SettleRelationEnum.ARPREMSETTLE.getValue().equals(settleRelation)) {
            return new ArPremAutoSettleService();
        }
        return new RelationSettleService(settleRelation);
    }

    /**
     * 其他结算关系：应收红蓝冲销（辅方为主方单据的已审核冲销单），其余关系不自动取辅方单据
     */
    private static final class RelationSettleService extends AbstractSettleTemplate {

        /**
         * Returned unchanged by getSettleRelation, so settlement records carry exactly the string
         * that was passed to getService.
         */
        private final String relation;

        private RelationSettleService(final String relation) {
            this.relation = relation;
        }

        @Override
        protected String getSettleRelation() {
            return relation;
        }

        @Override
        protected DynamicObject[] getAsstBills(final DynamicObject[] mainBills, final SettleSchemeVO scheme) {
            // For relations other than ARWRITEOFF, no auxiliary bills are loaded, so the automatic
            // lookup finds nothing to settle.
            if (!SettleRelationEnum.ARWRITEOFF.getValue().equals(relation)) {
                return new DynamicObject[0];
            }
            final Set<Long> ids = new HashSet<>(mainBills.length);
            for (DynamicObject bill : mainBills) {
                ids.add(bill.getLong("id"));
            }
            // Write-off bills are audited bills that are sourced from one of the main bills and
            // flagged iswrittenoff.
            return loadBills("ar_finarbill", new QFilter("sourcebillid", "in", ids),
                new QFilter("iswrittenoff", "=", Boolean.TRUE), new QFilter("billstatus", "=", "C"));
        }
    }
}
