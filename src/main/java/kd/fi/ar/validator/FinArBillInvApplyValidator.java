/*
 * Checks receivable bills pushed down from invoice applications (sourcebilltype sim_original_bill)
 * against their upstream data. validate first gathers every detail row's source id per bill and
 * queries those applications in one batch. For applications whose system source is AR_BUSBILL, it
 * follows BOTP links up to ar_busbill bills and queries their settlement customers. It then walks
 * the bills again, comparing the amount-benchmark flag with the application and comparing the
 * settlement customer with either the application or the linked ar_busbill bills. The instance
 * field sameBillno holds the number of the last bill that got an error and suppresses further
 * checks for that bill.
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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;

/**
 * 开票申请单下推的财务应收单保存时，校验是否金额基准、结算客户与上游单据是否一致
 */
public class FinArBillInvApplyValidator extends AbstractValidator {

	private static final Log LOGGER = LogFactory.getLog(FinArBillInvApplyValidator.class);
	/**
	 * <p>同一单据下的分录依次校验 不需校验，校验一次就行了</p>
	 * <p>把同一单据下的校验过的单据编号记下来</p>
	 */
	private String sameBillno = "";

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// 根据源单类型筛选,源单为开票申请单
		Set<ExtendedDataEntity> dataEntitySet = Arrays.stream(dataEntities)
				.filter(a->"sim_original_bill".equals(a.getDataEntity().get("sourcebilltype")))
				.collect(Collectors.toSet());

		// Nothing is queried or checked when no bill in the batch came from an invoice
		// application.
		if (!dataEntitySet.isEmpty()) {
			LOGGER.info("------进入到财务应收单保存校验------");

			Map<Long, List<Long>> srcIdMap = new HashMap<>(8);
			Set<Long> srcIdSet = new HashSet<>(8);
			for (ExtendedDataEntity extendedDataEntity : dataEntitySet) {
				DynamicObject finarBill = extendedDataEntity.getDataEntity();
				// 所有分录的srcid
				DynamicObjectCollection entrys = finarBill.getDynamicObjectCollection("entry");
				// Source ids keep row order and repeat when several rows point to the same
				// application; the set collects each id once for the query.
				List<Long> srcIdList = new ArrayList<>(8);
				for (DynamicObject entry : entrys) {
					Long srcId = entry.getLong("e_srcid");
					srcIdList.add(srcId);
					srcIdSet.add(srcId);
				}
				// srcid来自开票申请单
				srcIdMap.put(finarBill.getLong("id"),srcIdList);
			}
			// 开票申请单
			DynamicObjectCollection invApplys = QueryServiceHelper.query("sim_original_bill",
					"id,systemsource,customnameid,mbenchemark,sim_original_bill_item.id",
					new QFilter[] {new QFilter("id", "in", srcIdSet)});
			// The query selects an item id, so an application with several items gives repeated ids;
			// their header fields are the same, so the first row is kept.
			Map<Long, DynamicObject> invMap = invApplys.stream()
					.collect(Collectors.toMap(a->a.getLong("id"),b->b,(a,b)->a));

			// 开票申请单id
			Set<Long> idInvSet = new HashSet<>(8);
			// 开票申请单分录id
			Set<Long>entryIdInvSet = new HashSet<>(8);
			// 开票申请单来源为暂估单时，记录其id和分录id
			for (DynamicObject invApply : invApplys) {
				// Only AR_BUSBILL-sourced applications need BOTP tracing, and their item ids are
				// passed alongside the header ids.
				if ("AR_BUSBILL".equals(invApply.get("systemsource"))) {
					idInvSet.add(invApply.getLong("id"));
					entryIdInvSet.add(invApply.getLong("sim_original_bill_item.id"));
				}
			}

			// botp取出的上游暂估单id
			Map<Long,List<Long>> busIdMap = new HashMap<>(idInvSet.size());
			// 暂估单
			Map<Long,DynamicObject> busMap = new HashMap<>(idInvSet.size());
			// 开票单来源非暂估单，则跳过botp取出上游单据的id
			if (!ObjectUtils.isEmpty(idInvSet)) {
				// 调用botp获取所有的暂估单id
				busIdMap = BOTPHelper.loadNearUpBillIds("sim_original_bill",
						"sim_original_bill_item",idInvSet.toArray(new Long[0]),
						entryIdInvSet.toArray(new Long[0]),"ar_busbill");
				// 所有的暂估单id
				Set<Long> busIdSet = new HashSet<>(busIdMap.size());
				// Each application id can map to several ar_busbill ids, so they are flattened
				// into one set for a single query.
				for (Map.Entry<Long, List<Long>> entry : busIdMap.entrySet()) {
					busIdSet.addAll(entry.getValue());
				}
				// 查询所有的暂估单
				DynamicObjectCollection busbills = QueryServiceHelper.query("ar_busbill","id,asstact",
						new QFilter[] {new QFilter("id","in",busIdSet)});
				// Maps an ar_busbill id to its row, which is read below for the asstact settlement
				// customer.
				busMap = busbills.stream().collect(Collectors.toMap(a -> a.getLong("id"),b -> b));

			}
			LOGGER.info("------botp对应的暂估单------    :" + busIdMap);
			// This loops over all bills, not just the filtered set; bills without a srcIdMap entry
			// are skipped just below.
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject finArBill = dataEntity.getDataEntity();
				String billno = finArBill.getString("billno");
				Long finId = finArBill.getLong("id");
				// 应收单分录对应的开票申请单id
				List<Long> srcIdList = srcIdMap.get(finId);
				// 源单不是开票申请单的应收单不校验
				if (srcIdList == null) {
					continue;
				}
				for (Long srcId : srcIdList) {
					// 排除同一单据下的重复校验
					if (sameBillno.equals(billno)) {
						continue;
					}
					// A source id with no matching application row is ignored.
					DynamicObject invApply = invMap.get(srcId);
					if (invApply != null) {
						// 是否金额基准
						boolean isBasedonAmt = finArBill.getBoolean("payproperty.isbasedonamt");
						// A mismatch is isbasedonamt true with mbenchemark "0", or false with "1".
						// Any other mbenchemark value passes either way.
						String benchmark = invApply.getString("mbenchemark");
						//校验是否金额基准
						if ((isBasedonAmt && "0".equals(benchmark)) ||
								(!isBasedonAmt && "1".equals(benchmark))) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString(
									"单据编号为：%s财务应收单.款项性质.是否金额基准需与上游开票申请单保持一致，请检查。",
									"FinArBillInvApplyValidator_0", "fi-ar-opplugin", new Object[]{}),
									billno));
							// Recording the bill number makes the remaining checks for this bill
							// skip, so it gets one message here.
							sameBillno = billno;
						}
						// 是否暂估
						if ("AR_BUSBILL".equals(invApply.get("systemsource"))) {
							// 上游暂估单id
							List<Long> busIds = busIdMap.get(srcId);
							// busIds is iterated without a null check, so every AR_BUSBILL
							// source id must have an entry in busIdMap.
							for (Long id:busIds) {
								if (sameBillno.equals(billno)) {
									continue;
								}
								// 暂估单的结算客户
								Long settleAsstact = busMap.get(id).getLong("asstact");
								// An ar_busbill with no settlement customer is not compared.
								if (settleAsstact != null
										&& !settleAsstact.equals(finArBill.getLong("asstact.id"))) {
									this.addErrorMessage(dataEntity,
											String.format(ResManager.loadKDString(
													"单据编号为：%s财务应收单.单据头.结算客户需与上游暂估应收单保持一致，请检查。",
													"FinArBillInvApplyValidator_1",
											"fi-ar-opplugin",new Object[]{}), billno));
									sameBillno = billno;
								}
							}

						} else {
							Long customnameid = invApply.getLong("customnameid");
							Long asstactId = finArBill.getLong("asstact.id");
							// A zero id on either side skips the comparison, so only two set and
							// differing customers raise the error.
							if (asstactId != 0 && customnameid != 0) {
								if (!customnameid.equals(asstactId)) {
									this.addErrorMessage(dataEntity,
											String.format(ResManager.loadKDString(
											"单据编号为：%s财务应收单.单据头.结算客户需与上游开票申请单保持一致，请检查。",
											"FinArBillInvApplyValidator_2",
											"fi-ar-opplugin",new Object[]{}), billno));
									sameBillno = billno;
								}
							}
						}
					}
				}
			}
		}
	}
}
