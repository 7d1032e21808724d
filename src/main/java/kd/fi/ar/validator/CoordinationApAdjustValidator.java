/*
 * Lets a financial receivable bill pass only if it came from invoice adjustment, is in status C,
 * has no payable bill created from it, and its source receivable leads to a payable bill that has
 * no unwritten-off adjustment bill. validate first screens every bill in memory, using one batch
 * query from getDownHaveApBillIds. It then sends the bills that passed to
 * getCanExecuteFinArBillIds, which runs up to three more queries to trace the payable linked to
 * each source receivable. Every failing bill gets the same combined message from
 * addFailureMessage.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;

/**
 * 校验发票调差生成的财务应收单：须已审核且没有下游财务应付单，并且关联的已审核财务应付单未进行过调整
 *
 */
public class CoordinationApAdjustValidator extends AbstractValidator {
	private static final Log logger = LogFactory.getLog(CoordinationApAdjustValidator.class);
	@Override
	public void validate() {
		//获取关联了财务应付单的财务应收单
		Set<Long> downHaveApBillIds = this.getDownHaveApBillIds();
		logger.info("CoordinationApAdjustValidator downHaveApBillIds");
		ExtendedDataEntity[] dataEntities = getDataEntities();
		// Only bills that pass the in-memory checks are collected here, so the payable lookup runs
		// just for them.
		List<ExtendedDataEntity> needGoonValidateDatas = new ArrayList<>(8);
		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject finArBill = dataEntity.getDataEntity();
			// A bill fails if any condition is false: its source type is wrong, its status is not
			// C, or its id appears as the source of an existing payable bill of any status.
			if(BillSrcTypeEnum.COORDINATEADJUST.getValue().equals(finArBill.getString("billsrctype"))
				&& "C".equals(finArBill.getString("billstatus"))
				&& !downHaveApBillIds.contains(finArBill.getLong("id"))){
				needGoonValidateDatas.add(dataEntity);
			}else{
				this.addFailureMessage(dataEntity);
			}
		}
		// Returning here skips all the remaining queries when every bill has already failed.
		if(needGoonValidateDatas.isEmpty()){
			return;
		}
		Set<Long> canExecuteFinArBillIds = this.getCanExecuteFinArBillIds(needGoonValidateDatas);
		for(ExtendedDataEntity dataEntity : needGoonValidateDatas){
			DynamicObject finArBill = dataEntity.getDataEntity();
			if( !canExecuteFinArBillIds.contains(finArBill.getLong("id"))){
				this.addFailureMessage(dataEntity);
			}
		}
	}

	/**
	 * Uses addMessage, not addErrorMessage. The same three-part text, joined by newlines, is used
	 * whatever the reason for failure.
	 */
	private void addFailureMessage(ExtendedDataEntity dataEntity){
		String message = ResManager.loadKDString("操作失败。请检查财务应收单是否满足以下条件：", "CoordinationApAdjustValidator_0", "fi-ar-opplugin",
				new Object[]{}) + "\n"
				+ ResManager.loadKDString("1.单据状态为“已审核”并且单据来源类型为“发票调差生成”；", "CoordinationApAdjustValidator_1", "fi-ar-opplugin",
				new Object[]{}) + "\n"
				+ ResManager.loadKDString("2.上游财务应收单的下游或上游存在已审核的财务应付单，并且这些应付单未进行过“调整”。", "CoordinationApAdjustValidator_2", "fi-ar-opplugin",
				new Object[]{});
		this.addMessage(dataEntity, message);
	}

	private Set<Long> getDownHaveApBillIds(){
		// One query covers every bill being validated. It returns the set of bill ids that some
		// payable bill names as its receivable source.
		List<Object> finArBillIds = Arrays.stream(this.getDataEntities()).map(ExtendedDataEntity::getBillPkId).collect(Collectors.toList());
		QFilter filter = new QFilter("sourcebillid", "in", finArBillIds);
		filter.and(new QFilter("sourcebilltype", "=", "ar_finarbill"));
		DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,sourcebillid", new QFilter[]{filter});
		Set<Long> downHaveApBillIds = new HashSet<>(16);
		for(DynamicObject finApBill : finApBills){
			downHaveApBillIds.add(finApBill.getLong("sourcebillid"));
		}
		return downHaveApBillIds;
	}

	private Set<Long> getCanExecuteFinArBillIds(List<ExtendedDataEntity> dataEntities){
		// srcAr4ArIdMap maps each bill's source receivable id, as a string, to the bill's own id.
		// sourceBillIds starts with every source id. After the first query it keeps only those
		// with no audited payable created from them.
		Map<String, Long> srcAr4ArIdMap = new HashMap<>(8);
		List<Long> sourceBillIds = new ArrayList<>(8);
		for(ExtendedDataEntity dataEntity : dataEntities){
			DynamicObject finArBill = dataEntity.getDataEntity();
			srcAr4ArIdMap.put(finArBill.getString("sourcebillid"), finArBill.getLong("id"));
			sourceBillIds.add(Long.parseLong(finArBill.getString("sourcebillid")));
		}
		Map<String, Long> srcAr4ApIdMap = new HashMap<>(8);
		QFilter filter = new QFilter("sourcebilltype", "=", "ar_finarbill");
		filter.and(new QFilter("sourcebillid", "in", sourceBillIds));
		filter.and(new QFilter("billstatus", "=", "C"));
		DynamicObjectCollection finApBills = QueryServiceHelper.query("ap_finapbill", "id,sourcebillid", new QFilter[]{filter});
		for(DynamicObject finApBill : finApBills){
			srcAr4ApIdMap.put(finApBill.getString("sourcebillid"), finApBill.getLong("id"));
			// Removing by a boxed Long matches list elements by value. Each source id that has an
			// audited downstream payable therefore drops out of the fallback lookup.
			sourceBillIds.remove(finApBill.getLong("sourcebillid"));
		}
		// 上游应收单没有下游应付单时，查找其来源的应付单
		if(!sourceBillIds.isEmpty()){
			// For the remaining source receivables, the payable is found in the opposite
			// direction. The receivable itself must have been created from a payable bill, and
			// that payable's id is the receivable's sourcebillid.
			QFilter filterArBillSrc = new QFilter("id", "in", sourceBillIds);
			filterArBillSrc.and(new QFilter("sourcebilltype", "=", "ap_finapbill"));
			DynamicObjectCollection finArBills = QueryServiceHelper.query("ar_finarbill",
					"id,sourcebillid",
					new QFilter[]{filterArBillSrc});
			for (DynamicObject finArBill : finArBills) {
				srcAr4ApIdMap.put(finArBill.getString("id"),
						Long.parseLong(finArBill.getString("sourcebillid")));
			}
		}
		// Finds payable bills that are not written off and were created from any of the linked
		// payables. One counts as an adjustment when its source type is invoice adjustment or its
		// bill type number is ApFin_borr_BT_S.
		QFilter filterApAdjust = new QFilter("sourcebillid", "in", srcAr4ApIdMap.values());
		filterApAdjust.and(new QFilter("sourcebilltype", "=", "ap_finapbill"));
		filterApAdjust.and(new QFilter("hadwrittenoff", "=", Boolean.FALSE));
		DynamicObjectCollection adjustApBills = QueryServiceHelper.query("ap_finapbill", "id,billsrctype,sourcebillid,billtypeid.number",
				new QFilter[]{filterApAdjust});
		Set<Long> apAdjustSrcBillIds = new HashSet<>(8);
		for(DynamicObject adjustApBill : adjustApBills){
			String billSrcType = adjustApBill.getString("billsrctype");
			String billTypeNumber = adjustApBill.getString("billtypeid.number");
			if(!BillSrcTypeEnum.COORDINATEADJUST.getValue().equals(billSrcType)
				&& !"ApFin_borr_BT_S".equals(billTypeNumber)){
				continue;
			}
			apAdjustSrcBillIds.add(adjustApBill.getLong("sourcebillid"));
		}
		Set<Long> canExecuteFinArBillIds = new HashSet<>(8);
		// A bill passes only if its source receivable resolved to a payable and no adjustment bill
		// was found for that payable. For example, source 10 maps to payable 20; an adjustment
		// sourced from 20 makes the bill fail.
		for(Map.Entry<String, Long> entry : srcAr4ArIdMap.entrySet()){
			String arSrcId = entry.getKey();
			Long finApBillId = srcAr4ApIdMap.get(arSrcId);
			if(finApBillId != null && !apAdjustSrcBillIds.contains(finApBillId)){
				canExecuteFinArBillIds.add(entry.getValue());
			}
		}
		return canExecuteFinArBillIds;
	}
}
