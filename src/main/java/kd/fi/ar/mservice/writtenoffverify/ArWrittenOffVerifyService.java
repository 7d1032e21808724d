/*
 * Offsets a red revenue bill against its blue source in two steps. finGenerateRedVerifyRecord
 * saves a draft record in status A that pairs rows by position. finWrittenOffVerify later finds
 * the drafts, sets them to C and applies them, or, when cancelling, finds the applied records,
 * reverses them and deletes them.
 */
package kd.fi.ar.mservice.writtenoffverify;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.helper.VerifyServiceHelper;
import kd.fi.arapcommon.vo.RedVerifyRecordParam;

/**
 * 红蓝对冲核销：蓝字单据未参与出库核销时，冲销生成的红字单据直接与蓝字单据逐行对冲
 */
public class ArWrittenOffVerifyService {

    /**
     * 生成红蓝对冲核销记录（暂存，未回写单据）：主方为蓝字单据，辅方为红字单据，核销数量/金额取红字行未核销数
     *
     * @param param  红字核销参数（billId 红字单据，sourcebillId 蓝字单据）
     * @param entity 单据标识
     */
    public void finGenerateRedVerifyRecord(final RedVerifyRecordParam param, final String entity) {
        final DynamicObject red = BusinessDataServiceHelper.loadSingle(param.getBillId(), entity);
        final DynamicObject blue = BusinessDataServiceHelper.loadSingle(param.getSourcebillId(), entity);
        // If either bill cannot be loaded, no record is created.
        if (red == null || blue == null) {
            return;
        }
        final DynamicObject record = VerifyServiceHelper.newRecord(entity, blue.getLong("id"),
                VerifyServiceHelper.RELATION_WRITTENOFF, param);
        record.set("billno", blue.getString("billno"));
        // Overrides the C set by newRecord, so finWrittenOffVerify treats this record as not yet
        // applied.
        record.set("billstatus", "A");
        final List<DynamicObject> blueRows = blue.getDynamicObjectCollection("entry");
        final List<DynamicObject> redRows = red.getDynamicObjectCollection("entry");
        // Rows pair by position; rows beyond the shorter bill get no record row.
        for (int i = 0; i < Math.min(blueRows.size(), redRows.size()); i++) {
            final DynamicObject redRow = redRows.get(i);
            // The red row is the assisting side and the blue row the main side. When applied, the
            // red row moves by the sign and the blue row the opposite way.
            VerifyServiceHelper.addRow(record, red.getLong("id"), redRow.getLong("id"), blueRows.get(i).getLong("id"),
                    redRow.getBigDecimal("e_unverifyqty"), redRow.getBigDecimal("e_unverifyamt"));
        }
        // When either bill has no rows, nothing is saved.
        if (!record.getDynamicObjectCollection("entry").isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[]{record});
        }
    }

    /**
     * 执行红蓝对冲核销：回写红字、蓝字单据的已核销/未核销数量与金额及核销状态
     *
     * @param param      红字核销参数
     * @param entity     单据标识
     * @param isUnVerify true 时取消已执行的对冲核销并删除记录
     */
    public void finWrittenOffVerify(final RedVerifyRecordParam param, final String entity, final boolean isUnVerify) {
        // Finds records of this exact blue and red pair: drafts in status A when applying, applied
        // records in status C when cancelling.
        final QFilter filter = new QFilter("billtype", "=", entity);
        filter.and("billid", "=", param.getSourcebillId());
        filter.and("verifyrelation", "=", VerifyServiceHelper.RELATION_WRITTENOFF);
        filter.and("entry.e_billid", "=", param.getBillId());
        filter.and("billstatus", "=", isUnVerify ? "C" : "A");
        final DynamicObject[] records = BusinessDataServiceHelper.load(VerifyServiceHelper.VERIFY_RECORD,
                "id,billtype,billid,billstatus,entry.e_billid,entry.e_billentryid,entry.e_mainbillentryid,"
                        + "entry.e_verifyqty,entry.e_verifyamt", filter.toArray());
        if (records.length == 0) {
            return;
        }
        final List<DynamicObject> list = Arrays.asList(records);
        if (isUnVerify) {
            // The reversal runs before the delete, while the records still give the rows and
            // quantities to undo. With sign -1 applyRecords saves only the bills.
            VerifyServiceHelper.applyRecords(list, -1);
            DeleteServiceHelper.delete(VerifyServiceHelper.VERIFY_RECORD,
                    Arrays.stream(records).map(DynamicObject::getPkValue).toArray());
            return;
        }
        for (DynamicObject record : records) {
            // Status is set before applyRecords, which saves the records with sign 1; the records
            // are therefore not found again as drafts.
            record.set("billstatus", "C");
        }
        VerifyServiceHelper.applyRecords(list, 1);
    }
}
