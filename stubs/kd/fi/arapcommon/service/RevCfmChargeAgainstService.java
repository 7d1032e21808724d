// Replacement for the shared AR/AP library's revenue confirmation charge-against service.
package kd.fi.arapcommon.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Red revenue confirmations for written-off finance bills: the red ar_revcfmbill of a write-off bill
 * (iswrittenoff, sourcebillid = the blue confirmation of its source bill, rows e_sourcebillid = the
 * write-off bill) is taken when it exists and not yet audited, else copied from the blue one with
 * negated amounts; it is then submitted and audited and its blue confirmation marked hadwrittenoff.
 */
public class RevCfmChargeAgainstService {

    private static final String REV = "ar_revcfmbill";

    public List<DynamicObject> generate(final List<DynamicObject> writeOffBills) {
        final List<DynamicObject> result = new ArrayList<>();
        final List<DynamicObject> created = new ArrayList<>();
        for (final DynamicObject woff : writeOffBills) {
            final DynamicObject[] reds = AbstractSettleTemplate.loadBills(REV, new QFilter("iswrittenoff", "=", Boolean.TRUE),
                new QFilter("entry.e_sourcebillid", "=", woff.getLong("id")));
            if (reds.length > 0) {
                for (final DynamicObject red : reds) {
                    if (!"C".equals(red.getString("billstatus"))) {
                        result.add(red);
                    }
                }
                continue;
            }
            for (final DynamicObject blue : AbstractSettleTemplate.loadBills(REV, new QFilter("sourcebilltype", "=", "ar_finarbill"),
                    new QFilter("sourcebillid", "=", woff.getLong("sourcebillid")), new QFilter("iswrittenoff", "=", Boolean.FALSE),
                    new QFilter("hadwrittenoff", "=", Boolean.FALSE))) {
                final DynamicObject red = BusinessDataServiceHelper.newDynamicObject(REV);
                copy(blue, red);
                red.set("iswrittenoff", Boolean.TRUE);
                red.set("hadwrittenoff", Boolean.FALSE);
                red.set("billstatus", "A");
                red.set("sourcebilltype", REV);
                red.set("sourcebillid", blue.getLong("id"));
                red.set("bizdate", woff.getDate("bizdate"));
                red.set("bookdate", woff.getDate("bookdate"));
                red.set("verifiedamt", BigDecimal.ZERO);
                red.set("unverifyamt", red.getBigDecimal("confirmamt"));
                for (final DynamicObject row : red.getDynamicObjectCollection("entry")) {
                    row.set("e_sourcebillid", woff.getLong("id"));
                    row.set("e_verifiedqty", BigDecimal.ZERO);
                    row.set("e_verifiedamt", BigDecimal.ZERO);
                    row.set("e_unverifyqty", row.getBigDecimal("e_confirmqty"));
                    row.set("e_unverifyamt", row.getBigDecimal("e_confirmamt"));
                    row.set("e_isallverify", Boolean.FALSE);
                }
                created.add(red);
            }
        }
        SaveServiceHelper.save(created.toArray(new DynamicObject[0]));
        result.addAll(created);
        return result;
    }

    public void executeSubmitAndAudit(final List<DynamicObject> againstBills) {
        final Object[] pks = new Object[againstBills.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = againstBills.get(i).getPkValue();
        }
        final OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("WF", "false");
        for (final String op : new String[] {"submit", "audit"}) {
            final OperationResult result = OperationServiceHelper.executeOperate(op, REV, pks, option);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }

    public void executeSourceBillDispose(final List<DynamicObject> againstBills) {
        final List<Object> blueIds = new ArrayList<>();
        for (final DynamicObject red : againstBills) {
            blueIds.add(red.getLong("sourcebillid"));
        }
        final DynamicObject[] blues = BusinessDataServiceHelper.load(REV, "id,hadwrittenoff", new QFilter[] {new QFilter("id", "in", blueIds)});
        for (final DynamicObject blue : blues) {
            blue.set("hadwrittenoff", Boolean.TRUE);
        }
        SaveServiceHelper.save(blues);
    }

    /** Copies every field except id, number and status; amounts and quantities negated (prices and rates kept). */
    private static void copy(final DynamicObject from, final DynamicObject to) {
        for (final IDataEntityProperty p : from.getDataEntityType().getProperties()) {
            final String name = p.getName();
            final Object v = from.get(name);
            if (v == null || "id".equals(name) || "billno".equals(name) || name.startsWith("audit")) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                for (final DynamicObject row : (DynamicObjectCollection) v) {
                    copy(row, to.getDynamicObjectCollection(name).addNew());
                }
            } else if (v instanceof BigDecimal && !name.matches(".*(price|rate|coefficient).*")) {
                to.set(name, ((BigDecimal) v).negate());
            } else {
                to.set(name, v);
            }
        }
    }
}
