// Replacement for the shared AR/AP library's settlement of imported settle lines.
package kd.fi.arapcommon.service.rpascheme;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ImportSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * An import bill names a main bill (billentity, mainbillid) and rows of bills to settle with it
 * (e_billentity, billid, settleamt). Bills not audited (receipts: not paid either) go to "statusErr";
 * a row above its bill's open amount, or rows above the main bill's open amount, to "excessErr";
 * the rest settle (settle type manual) through the service of the import's settlerelation. With
 * disposeImportBill the import bill records settleresult "1" (settled) or "2" (failed).
 */
public abstract class AbstractImportSettleService {

    /** The settle service of the relation. */
    protected abstract AbstractSettleTemplate getSettleService(String settleRelation);

    public Map<String, Object> execute(final DynamicObject[] importBills, final ImportSettleParam param) {
        final List<Long> excessErr = new ArrayList<>();
        final List<Long> statusErr = new ArrayList<>();
        final List<DynamicObject> disposed = new ArrayList<>();
        for (final DynamicObject imp : importBills) {
            final long id = imp.getLong("id");
            final DynamicObject main = load(imp.get("billentity"), imp.getLong("mainbillid"));
            final List<BillSettleVO> mainVOs = main == null ? new ArrayList<>()
                : FinArBillHandleHelper.getMainListVO(new DynamicObject[] {main}, new SettleSchemeVO());
            boolean badStatus = main == null || !"C".equals(main.getString("billstatus"));
            boolean excess = false;
            final List<BillSettleVO> asstVOs = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            for (final DynamicObject row : imp.getDynamicObjectCollection("entry")) {
                final DynamicObject asst = load(row.get("e_billentity"), row.getLong("billid"));
                final String status = asst == null ? "" : asst.getString("billstatus");
                badStatus |= !"C".equals(status) && !"D".equals(status);
                final BigDecimal amt = row.getBigDecimal("settleamt");
                total = total.add(amt.abs());
                excess |= asst != null && !spread(asst, amt, main == null ? 0L : main.getLong("id"), asstVOs);
            }
            BigDecimal open = BigDecimal.ZERO;
            for (final BillSettleVO vo : mainVOs) {
                open = open.add(vo.getEntryUnSettleAmt());
            }
            excess |= total.abs().compareTo(open.abs()) > 0;
            if (badStatus) {
                statusErr.add(id);
            }
            if (excess) {
                excessErr.add(id);
            }
            if (!badStatus && !excess) {
                getSettleService(imp.getString("settlerelation")).settleByVO(mainVOs, asstVOs, new SettleSchemeVO(),
                    SettleTypeEnum.MANUAL.getValue());
            }
            if (param != null && param.isDisposeImportBill()) {
                imp.set("settleresult", badStatus || excess ? "2" : "1");
                disposed.add(imp);
            }
        }
        SaveServiceHelper.save(disposed.toArray(new DynamicObject[0]));
        final Map<String, Object> result = new HashMap<>(2);
        result.put("excessErr", excessErr);
        result.put("statusErr", statusErr);
        return result;
    }

    /** Settle rows of the assistant bill's open rows in order, taking |amt|; false when they cannot hold it. */
    private static boolean spread(final DynamicObject asst, final BigDecimal amt, final long mainId, final List<BillSettleVO> vos) {
        final String entity = asst.getDataEntityType().getName();
        BigDecimal rest = amt.abs();
        for (final DynamicObject row : asst.getDynamicObjectCollection("entry")) {
            final BigDecimal open = row.getBigDecimal("ar_finarbill".equals(entity) ? "e_unsettleamt" : "e_unsettledamt");
            if (rest.signum() == 0 || open.signum() == 0) {
                continue;
            }
            final BigDecimal take = rest.min(open.abs());
            final BillSettleVO vo = new BillSettleVO();
            vo.setId(asst.getPkValue());
            vo.setEntityKey(entity);
            vo.setBillNo(asst.getString("billno"));
            vo.setEntryId(row.getLong("id"));
            vo.setEntryUnSettleAmt(open.signum() < 0 ? take.negate() : take);
            final Map<String, Object> ext = new HashMap<>(1);
            ext.put("billId", mainId);
            vo.setExtFields(ext);
            vos.add(vo);
            rest = rest.subtract(take);
        }
        return rest.signum() == 0;
    }

    /** The bill named by an entity key (or a reference whose number is the key) and id. */
    private static DynamicObject load(final Object entity, final long id) {
        final String key = entity instanceof DynamicObject ? ((DynamicObject) entity).getString("number")
            : entity == null ? "" : entity.toString();
        return key.isEmpty() || id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, key);
    }
}
