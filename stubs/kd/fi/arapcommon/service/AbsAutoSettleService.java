// Replacement for the shared AR/AP library's base of the automatic settlement services.
package kd.fi.arapcommon.service;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * Automatic settlement of one relation: the bills handed in are the main bills, settled (settle type
 * auto) against the assistant bills the subclass supplies; unAutoSettle undoes the auto records of
 * this relation in which the bills are main or assistant bill.
 */
public abstract class AbsAutoSettleService extends AbstractSettleTemplate implements IAutoSettleService {

    /** The entity of the main bills loaded by id. */
    protected String getMainEntity() {
        return FIN;
    }

    /** Settles the bill; with isThrow, a bill that finds nothing to settle with fails. */
    public void autoSettle(final DynamicObject bill, final boolean isThrow) {
        batchAutoSettle(new DynamicObject[] {bill}, isThrow);
    }

    /** Settles the bills; with isThrow, fails when nothing could be settled. */
    public void batchAutoSettle(final DynamicObject[] bills, final boolean isThrow) {
        if (settle(bills, new SettleSchemeVO(), SettleTypeEnum.AUTO.getValue()).isEmpty() && isThrow) {
            throw new KDBizException(ResManager.loadKDString("没有可以自动结算的单据。", "AbsAutoSettleService_0", "fi-arapcommon"));
        }
    }

    @Override
    public void batchAutoSettle(final Set<Long> mainIds, final String asstEntity, final Set<Long> asstIds,
            final SettleSchemeVO scheme) {
        if (mainIds == null || mainIds.isEmpty() || asstIds == null || asstIds.isEmpty()) {
            return;
        }
        settle(loadBills(getMainEntity(), new QFilter("id", "in", mainIds)), loadBills(asstEntity, new QFilter("id", "in", asstIds)),
            scheme, SettleTypeEnum.AUTO.getValue());
    }

    @Override
    public void unAutoSettle(final DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        final Set<Long> ids = new LinkedHashSet<>();
        for (final DynamicObject bill : bills) {
            ids.add(bill.getLong("id"));
        }
        final QFilter byBill = new QFilter("mainbillid", "in", ids).or(new QFilter("entry.billid", "in", ids));
        final DynamicObject[] records = loadBills(getRecordEntity(), byBill, new QFilter("settlerelation", "=", getSettleRelation()),
            new QFilter("settletype", "=", SettleTypeEnum.AUTO.getValue()), new QFilter("iswrittenoff", "=", Boolean.FALSE),
            new QFilter("hadwrittenoff", "=", Boolean.FALSE));
        final Bills touched = new Bills();
        unSettle(records, false);
        for (final DynamicObject bill : bills) {
            touched.get(entity(bill), bill.getPkValue(), null);
        }
        touched.sync(bills);
    }
}
