/*
 * Blocks un-auditing a receivable bill when its downstream bills are in a state that prevents
 * removing them. validate gathers the ids of every bill in the batch and gets each bill's
 * downstream bill ids, grouped by entity, from BOTPHelper. getBatchTarBillObjMap then loads status
 * fields with one query per entity, and the later checks read from that shared result. Per bill,
 * judgePremFinAr checks downstream premium receivables first. judgeArTargetBill and
 * judgeTargetBillIsAutoPush then decide whether the downstream types may exist at all, and the
 * voucher, further-push and status checks follow in that order, so each bill gets at most one
 * error message.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ar.helper.SystemParameterHelper;
import kd.fi.arapcommon.enums.BillStatusEnum;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * 应收单反审核校验器
 */
public class FinArBillUnAuditPushValidator extends AbstractValidator {
	/**
	 * Caches of the ar_011, ar_002 and ar_005 parameters keyed by org id, filled on first lookup
	 * and kept for the life of this validator instance, so each parameter is loaded once per org
	 * across the batch.
	 */
	Map<Long, Boolean> org011Map = new HashMap<>();
	Map<Long, Boolean> org002Map = new HashMap<>();
	Map<Long, Boolean> org005Map = new HashMap<>();

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.getDataEntities();
		List<Long> billIds = new ArrayList<>(datas.length);
		for (ExtendedDataEntity data : datas) {
			DynamicObject info = data.getDataEntity();
			billIds.add(info.getLong("id"));
		}
		// 下游单据Map
		Map<Long, Map<String, Set<Long>>> dirtTargetBillMap = BOTPHelper.findDirtTargetBillMap(entityKey,
				billIds.toArray(new Long[0]));
		// No bill in the batch has downstream bills, so nothing is queried and no error is added.
		if (dirtTargetBillMap.isEmpty()) {
			return;
		}
		Map<String, DynamicObjectCollection> batchTarBillObjMap = getBatchTarBillObjMap(dirtTargetBillMap);
		for (ExtendedDataEntity data : datas) {
			DynamicObject info = data.getDataEntity();
			long billId = info.getLong("id");
			long orgPk = (Long) info.getDynamicObject("org").getPkValue();
			// 单张单据的下游单据Map
			Map<String, Set<Long>> singleTarBillIdMap = dirtTargetBillMap.get(billId);
			if (singleTarBillIdMap == null || singleTarBillIdMap.isEmpty()) {
				continue;
			}
			// When judgePremFinAr returns true it has already added its own message, so the bill
			// is skipped here to avoid a second one.
			boolean judgePremFinAr = judgePremFinAr(data, singleTarBillIdMap, batchTarBillObjMap);
			if (judgePremFinAr) {
				continue;
			}
			
			// 自动生成应收的收款单，自动生成的应付单
			if (!judgeArTargetBill(singleTarBillIdMap, orgPk, batchTarBillObjMap)
					&& judgeTargetBillIsAutoPush(singleTarBillIdMap, info)) {
				// 校验下游是否已生成会计凭证
				if (revcfmBillValidate(singleTarBillIdMap.get("ar_revcfmbill"), orgPk, batchTarBillObjMap)) {
					// The three checks run in this order and the first that fails picks the
					// message; validateCancelTargetBills comes last because it removes keys from
					// singleTarBillIdMap, which the two earlier checks still read.
					String errormsg = ResManager.loadKDString("下游单据已生成凭证，无法反审核。", "FinArBillUnAuditPushValidator_3",
							"fi-ar-opplugin", new Object[0]);
					addErrorMessage(data, errormsg);
				} else if (isAutoPushApBill(info, singleTarBillIdMap, batchTarBillObjMap)) {
					String errormsg = ResManager.loadKDString("下游单据不满足删除条件，本单不允许反审核。",
							"FinArBillUnAuditPushValidator_1", "fi-ar-opplugin", new Object[0]);
					addErrorMessage(data, errormsg);
				} else if (!validateCancelTargetBills(singleTarBillIdMap, batchTarBillObjMap)) {
					String errormsg = ResManager.loadKDString("下游单据非暂存状态，无法反审核。",
							"FinArBillUnAuditPushValidator_2", "fi-ar-opplugin", new Object[0]);
					addErrorMessage(data, errormsg);
				}
			} else {
				// 下游单据有上面的收款单、应收单、调整单之外的其他单据就不能进行反审核操作
				String errormsg = ResManager.loadKDString("已生成下游单据，无法进行反审核操作。",
						"FinArBillUnAuditPushValidator_0", "fi-ar-opplugin", new Object[0]);
				// Reached when a blocking downstream type exists, or when receipt bills exist and
				// the cash/ar_011 conditions or their "A" statuses do not allow them.
				addErrorMessage(data, errormsg);
			}
		}

	}

	/**
	 * 参数ar_005开启时，下游收入确认单已生成凭证则不允许反审核
	 * 
	 * @param revcfmBillIds
	 * @param orgPk
	 * @return
	 */
	private boolean revcfmBillValidate(Set<Long> revcfmBillIds, long orgPk,
			Map<String, DynamicObjectCollection> batchTarBillObjMap) {
		boolean isVoucher = false;
		if (revcfmBillIds != null && !revcfmBillIds.isEmpty()) {
			// ar_005 may already be cached by judgeArTargetBill, which runs earlier for the same
			// org.
			Boolean ar005 = org005Map.get(orgPk);
			if (ar005 == null) {
				ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
				org005Map.put(orgPk, ar005);
			}
			// The collection is present whenever revcfmBillIds is non-empty, because
			// getBatchTarBillObjMap queried every downstream entity key and selected isvoucher for
			// this one.
			DynamicObjectCollection revcfmBills = batchTarBillObjMap.get("ar_revcfmbill");
			List<DynamicObject> revcfmBillList = revcfmBills.stream()
					.filter(revcfmBill -> revcfmBillIds.contains(revcfmBill.getLong("id"))
							&& revcfmBill.getBoolean("isvoucher"))
					.collect(Collectors.toList());
			// Example: with ar_005 on and downstream confirmations {30, 31}, where only 31 has
			// isvoucher true, the filtered list holds one row and the result is true; with ar_005
			// off the result is false whatever the rows say.
			if (ar005 && !revcfmBillList.isEmpty()) {
				isVoucher = true;
			}
			return isVoucher;
		} else {
			return false;
		}
	}

	/**
	 * 反审核下游单据校验
	 * 
	 * @param targetBills
	 * @return
	 */
	private boolean validateCancelTargetBills(Map<String, Set<Long>> targetBills,
			Map<String, DynamicObjectCollection> batchTarBillObjMap) {
		if (targetBills == null) {
			return true;
		}
		// These removals change the caller's map in place, so revenue confirmations, journals,
		// payment bills and any key ending in arbillchange are left out of the status check.
		targetBills.remove("ar_revcfmbill");
		targetBills.remove("ar_journal");
		targetBills.remove("cas_paybill");
		// 应收变更单
		String changes = null;
		for (String targkey : targetBills.keySet()) {
			if (targkey.endsWith("arbillchange")) {
				changes = targkey;
			}
		}
		if (changes != null) {
			targetBills.remove(changes);
		}
		// An empty map after the removals means nothing further needs checking, so the result is
		// true.
		if (!targetBills.isEmpty()
				// 下游单据暂存可删除
				&& !canApBillDelete(targetBills, batchTarBillObjMap)) {
			return false;
		}
		return true;
	}

	/**
	 * 下游单据是否均为暂存状态（可以删除）
	 * 
	 * @param targetBills
	 * @return
	 */
	private boolean canApBillDelete(Map<String, Set<Long>> targetBills,
			Map<String, DynamicObjectCollection> batchTarBillObjMap) {
		for (Map.Entry<String, Set<Long>> entry : targetBills.entrySet()) {
			DynamicObjectCollection bills = batchTarBillObjMap.get(entry.getKey());
			// An entity with no loaded rows has nothing to check and does not block.
			if (EmptyUtils.isEmpty(bills)) {
				continue;
			}
			List<DynamicObject> billList = bills.stream()
					.filter(targetBill -> entry.getValue().contains(targetBill.getLong("id"))).collect(Collectors.toList());
			for (DynamicObject bill : billList) {
				// The first downstream bill whose status differs from BillStatusEnum.SAVE returns
				// false. Example: statuses SAVE and a submitted one give false; all SAVE gives
				// true.
				if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 是否自动生成应付单
	 * 
	 * @param finArBill
	 * @param singleTarBillIdMap
	 * @return
	 */
	private boolean isAutoPushApBill(DynamicObject finArBill, Map<String, Set<Long>> singleTarBillIdMap,
			Map<String, DynamicObjectCollection> batchTarBillObjMap) {
		Set<Long> finbillPks = singleTarBillIdMap.get("ap_finapbill");
		if (EmptyUtils.isEmpty(finbillPks)) {
			return false;
		}
		// ar_002 is read through org002Map, so the parameter is loaded once per org.
		Boolean ar002 = org002Map.get(finArBill.getLong("org.id"));
		if (ar002 == null) {
			ar002 = SystemParameterHelper.getParameterBoolean(finArBill.getLong("org.id"), "ar_002");
			org002Map.put(finArBill.getLong("org.id"), ar002);
		}
		if (ar002) {
			DynamicObjectCollection apBills = batchTarBillObjMap.get("ap_finapbill");
			List<DynamicObject> apBillList = apBills.stream()
					.filter(apbill -> finbillPks.contains(apbill.getLong("id"))).collect(Collectors.toList());
			// 下游应付单已继续下推时不允许反审核
			if (EmptyUtils.isNotEmpty(apBillList) && apBillList.stream().anyMatch(apbill -> BOTPHelper.isPush("ap_finapbill", apbill.getLong("id")))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 存在已生成收款单，且收款单并非自动生成的非暂存状态不能删除
	 * 
	 * @param targetBills
	 * @param info
	 * @return
	 */
	private boolean judgeTargetBillIsAutoPush(Map<String, Set<Long>> targetBills, DynamicObject info) {
		Set<Long> recBillIds = targetBills.get("cas_recbill");
		// No downstream receipt bills means this check does not block, so it returns true.
		if (recBillIds == null) {
			return true;
		}
		Boolean ar011 = org011Map.get(info.getLong("org.id"));
		if (ar011 == null) {
			ar011 = SystemParameterHelper.getParameterBoolean(info.getLong("org.id"), "ar_011");
			org011Map.put(info.getLong("org.id"), ar011);
		}
		// Receipts are tolerated only for a CASH paymode with ar_011 on; their statuses are
		// queried here directly rather than taken from the batch map.
		if (StringUtils.equals(info.getString("paymode"), "CASH") && ar011) {
			DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "billstatus",
					new QFilter[] { new QFilter("id", "in", recBillIds) });
			boolean flag = true;
			for (DynamicObject recBill : recBills) {
				// Example: receipts with statuses "A" and "A" give true; a single receipt with any
				// other status gives false.
				if (!"A".equals(recBill.getString("billstatus"))) {
					flag = false;
					break;
				}
			}
			return flag;
		}
		// Receipts exist but the paymode is not CASH or ar_011 is off, so validate reports the
		// generic downstream error.
		return false;
	}

	/**
	 * 判定下游的应收结算相关单据状态
	 * 
	 * @param targetBills
	 * @return
	 */
	private boolean judgeArTargetBill(Map<String, Set<Long>> targetBills, long orgPk,
			Map<String, DynamicObjectCollection> batchTarBillObjMap) {
		Set<Long> arBillIds = targetBills.get("ar_finarbill");
		Set<Long> invoiceIds = targetBills.get("ar_invoice");
		Set<Long> lossIds = targetBills.get("ar_baddebtlossbill");
		Set<Long> liqBillIds = targetBills.get("ar_liquidation");
		Set<Long> apPayApplyIds = targetBills.get("ap_payapply");
		Set<Long> revcfmBillIds = targetBills.get("ar_revcfmbill");
		Set<Long> simOriginalBillIds = targetBills.get("sim_original_bill");

		Boolean ar005 = org005Map.get(orgPk);
		if (ar005 == null) {
			ar005 = SystemParameterHelper.getParameterBoolean(orgPk, "ar_005");
			org005Map.put(orgPk, ar005);
		}
		// With ar_005 on, confirmations are ignored here and handled later by revcfmBillValidate
		// instead.
		if (ar005) {
			// 参数开启时下游收入确认单不在此处拦截
			revcfmBillIds = null;
		}
		// Any downstream bill of these types, even an empty id set, blocks the un-audit outright.
		if (invoiceIds != null || lossIds != null || liqBillIds != null || apPayApplyIds != null
				|| revcfmBillIds != null || simOriginalBillIds != null) {
			return true;
		} else {
			DynamicObjectCollection arBills = batchTarBillObjMap.get("ar_finarbill");
			// 下游存在非质保金的应收单时不允许反审核
			if(!ObjectUtils.isEmpty(arBills)) {
				// Only receivables among this bill's own downstream ids count; the first one with
				// ispremium false returns true. Example: downstream receivables 10 (premium) and
				// 11 (not premium) give true; 10 alone gives false.
				for (DynamicObject arBill : arBills) {
					long id = arBill.getLong("id");
						if (arBillIds != null && arBillIds.contains(id)) {
							boolean ispremium = arBill.getBoolean("ispremium");
							if (!ispremium) {
								return true;
							}
						}
				}
			}
		}
		return false;
	}

	protected Map<String, DynamicObjectCollection> getBatchTarBillObjMap(
			Map<Long, Map<String, Set<Long>>> dirtTargetBillMap) {

		// Phase one merges the downstream ids of every source bill per entity. Example: bill 1 →
		// ar_finarbill {10}; bill 2 → ar_finarbill {11}, cas_recbill {20}. This gives ar_finarbill
		// {10, 11} and cas_recbill {20}, so phase two runs two queries instead of three.
		Map<String, DynamicObjectCollection> batchTarBillObjMap = new HashMap<String, DynamicObjectCollection>(8);
		Map<String, Set<Long>> batchTarBillIdMap = new HashMap<String, Set<Long>>(8);
		Set<Map.Entry<Long, Map<String, Set<Long>>>> dirtTargetBillMapEntries = dirtTargetBillMap.entrySet();
		for (Map.Entry<Long, Map<String, Set<Long>>> dirtTargetBillMapEntry : dirtTargetBillMapEntries) {
			Map<String, Set<Long>> singleTarBillIdMap = dirtTargetBillMapEntry.getValue();
			Set<Map.Entry<String, Set<Long>>> singleTarBillIdMapEntries = singleTarBillIdMap.entrySet();
			for (Map.Entry<String, Set<Long>> singleTarBillIdMapEntry : singleTarBillIdMapEntries) {
				String singleTarBillEntity = singleTarBillIdMapEntry.getKey();
				Set<Long> singleTarBillIds = singleTarBillIdMapEntry.getValue();
				Set<Long> batchTarBillIds = batchTarBillIdMap.get(singleTarBillEntity);
				if (batchTarBillIds == null) {
					batchTarBillIds = new HashSet<Long>(8);
					batchTarBillIds.addAll(singleTarBillIds);
				} else {
					batchTarBillIds.addAll(singleTarBillIds);
				}
				batchTarBillIdMap.put(singleTarBillEntity, batchTarBillIds);
			}
		}

		Set<Map.Entry<String, Set<Long>>> batchTarBillIdMapEntries = batchTarBillIdMap.entrySet();
		for (Map.Entry<String, Set<Long>> batchTarBillIdMapEntry : batchTarBillIdMapEntries) {
			String tarBillEntity = batchTarBillIdMapEntry.getKey();
			Set<Long> batchTarBillIds = batchTarBillIdMapEntry.getValue();
			if (batchTarBillIds != null) {
				// Each entity is loaded with id and billstatus; confirmations also get isvoucher
				// and receivables ispremium, which revcfmBillValidate, judgeArTargetBill and
				// judgePremFinAr read.
				String selector = "id,billstatus";
				if ("ar_revcfmbill".equals(tarBillEntity)) {
					selector = "id,billstatus,isvoucher";
				} else if ("ar_finarbill".equals(tarBillEntity)) {
					selector = "id,billstatus,ispremium";
				}
				DynamicObjectCollection batchTarBillColl = QueryServiceHelper.query(tarBillEntity, selector,
						new QFilter[] { new QFilter("id", "in", batchTarBillIds) });
				batchTarBillObjMap.put(tarBillEntity, batchTarBillColl);
			}
		}

		return batchTarBillObjMap;
	}

	/**
	 * 校验下游质保金应收单的状态
	 * 
	 * @param data
	 * @param singleTarBillIdMap
	 * @param tarBillMap
	 * @return
	 */
	protected boolean judgePremFinAr(ExtendedDataEntity data, Map<String, Set<Long>> singleTarBillIdMap,
			Map<String, DynamicObjectCollection> tarBillMap) {
		boolean judgePremFinAr = false;
		DynamicObjectCollection tarBills = tarBillMap.get("ar_finarbill");
		Set<Long> singleTarBillIds = singleTarBillIdMap.get("ar_finarbill");
		// Without downstream receivables for this bill there is nothing to check, so validate goes
		// on to the other checks.
		if(ObjectUtils.isEmpty(tarBills) || singleTarBillIds == null) {
			return false;
		}
		// Only premium receivables among this bill's ids are examined; the first one not in status
		// "A", or pushed further, adds a message and stops the loop. Non-premium rows are left to
		// judgeArTargetBill.
		for (DynamicObject tarBill : tarBills) {
			long tarFinArBillId = tarBill.getLong("id");
			if (!singleTarBillIds.contains(tarFinArBillId)) {
				continue;
			}

			boolean ispremium = tarBill.getBoolean("ispremium");
			if (!ispremium) {
				continue;
			}
			String billstatus = tarBill.getString("billstatus");
			if (!"A".equals(billstatus)) {
				String errormsg = ResManager.loadKDString("下游单据非暂存状态，无法反审核。", "FinArBillUnAuditPushValidator_2",
						"fi-ar-opplugin", new Object[0]);
				addErrorMessage(data, errormsg);
				judgePremFinAr = true;
				break;
			}
			boolean isPush = BOTPHelper.isPush("ar_finarbill", tarBill.getLong("id"));
			if (isPush) {
				String errormsg = ResManager.loadKDString("下游单据不满足删除条件，本单不允许反审核。",
						"FinArBillUnAuditPushValidator_1", "fi-ar-opplugin", new Object[0]);
				addErrorMessage(data, errormsg);
				judgePremFinAr = true;
				break;
			}
		}
		return judgePremFinAr;
	}

}
