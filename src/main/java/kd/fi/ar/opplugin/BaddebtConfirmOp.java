/*
 * Turns each confirmed bad-debt bill into saved bad-debt loss bills inside the confirm operation's
 * transaction. beginOperationTransaction gathers the source receivable ids from the confirm
 * entries, loads those receivables and passes them to buildBaddebtLoss. buildBaddebtLoss pushes
 * the receivables through a conversion rule, sets the header fields, then spreads the confirmed
 * amounts over each loss bill's detail and plan rows according to the confirm mode (head, entry or
 * planEntry). The decompose methods change the target rows in place and return the rows that got
 * an amount, and the caller may rebuild the row collection from that list. getEntryInfo indexes
 * the confirm entries by the id that the mode refers to.
 */
package kd.fi.ar.opplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ar.consts.BillTypeConsts;
import kd.fi.ar.enums.ConfirmModeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.OperationHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class BaddebtConfirmOp extends AbstractOperationServicePlugIn {
	private static Log logger = LogFactory.getLog(BaddebtConfirmOp.class);

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Each confirm bill of the batch gets the loss bills of its own source bills.
		for (DynamicObject confirm : e.getDataEntities()) {

			// pks holds one id per confirm entry, duplicates included, and the same list later
			// goes to the conversion push.
			DynamicObjectCollection entries = confirm.getDynamicObjectCollection("entryentity");

			List<Long> pks = new ArrayList<>(entries.size());

			for (DynamicObject entry : entries) {
				pks.add(Long.valueOf(entry.getLong("g_sourcebillid")));
			}

			// Only the listed properties are requested; buildBaddebtLoss reads org, exratedate,
			// billtype, basecurrency, recamount, billno, entry.e_recamount and the entry and plan
			// row ids from these objects.
			DynamicObject[] finBills = BusinessDataServiceHelper.load(
					"ar_finarbill",
					"org,currency,basecurrency,exratetable,exratedate,quotation,billno,billtype,bizdate,exchangerate,asstacttype,asstact,recamount,entry.e_unlockamt,entry.e_material,entry.e_expenseitem,entry.e_recamount,planentity.planduedate,planentity.plansettletype,planentity.planpricetax,planentity.unplanlockamt",
					new QFilter[] { new QFilter("id", "in", pks) });

			// A load returning null skips that confirm bill without saving anything for it.
			if (finBills == null) {
				continue;
			}

			// Loss bills are built and saved separately for each confirm bill, so one confirm
			// bill's save finishes before the next one's receivables are loaded.
			List<DynamicObject> destBills = buildBaddebtLoss(finBills, confirm, pks);

			OperationResult saveResult = OperationServiceHelper.executeOperate("save", "ar_baddebtlossbill",
					destBills.toArray(new DynamicObject[0]), OperateOption.create());
			// The save result is checked before the loop moves on to the next confirm bill.
			OperationHelper.assertResult(saveResult);
		}
	}

	private List<DynamicObject> buildBaddebtLoss(DynamicObject[] srcBills, DynamicObject confirm, List<Long> pks) {
		List<DynamicObject> results = new ArrayList<>(8);

		// The org of the first loaded receivable sets the settle parameter for the whole batch, so
		// this needs at least one loaded bill.
		int settleParam = ArApHelper.getArSettleParam(srcBills[0].getDynamicObject("org").getPkValue());

		String ruleId = "628174474734245888";

		// A settle parameter of 2 selects the other conversion rule. The same parameter later
		// decides whether head mode fills detail rows in order (value 1) or in proportion (any
		// other value).
		if (settleParam == 2) {
			ruleId = "742037039666467840";
		}

		// Ids come from a primary-key load, so toMap does not hit a duplicate key here.
		Map<Long, DynamicObject> srcBillPkDoMap = Arrays.stream(srcBills)
				.collect(Collectors.toMap(bill -> Long.valueOf(bill.getLong("id")), bill -> bill));

		Map<String, String> paramMap = new HashMap<>();

		String bizdate = confirm.getString("bizdate");

		// If the confirm bill has no business date, the current time's Date.toString() text is
		// sent to the conversion as baddebtbizdate.
		if (StringUtils.isEmpty(bizdate)) {
			bizdate = (new Date()).toString();
		}

		paramMap.put("baddebtbizdate", bizdate);

		Map<String, Object> pushResultMap = BOTPHelper.push4Result("ar_finarbill", "ar_baddebtlossbill", ruleId, pks,
				paramMap);

		// A non-null convertResult counts as a failed conversion and aborts the operation.
		// Otherwise the generated bills are read from trgBills, which replaces the empty list
		// created above.
		Object convertResult = pushResultMap.get("convertResult");
		List<DynamicObject> badLossBills = new ArrayList<>(8);
		if (convertResult != null) {
			ErrorCode ec = new ErrorCode("botp", ResManager.loadKDString("坏账损失单生成失败。", "BaddebtConfirmOp_0",
					"fi-ar-opplugin", new Object[0]));
			throw new KDBizException(ec, new Object[0]);
		}

		badLossBills = (List<DynamicObject>) pushResultMap.get("trgBills");

		String mode = confirm.getString("mode");

		logger.info("confirm mode = " + mode);

		long billtypeID = 0L;

		// If the mode matches none of the three names, billtypeID stays 0. However, getEntryInfo
		// below throws for that mode before any loss bill is changed.
		if (ConfirmModeEnum.head.name().equals(mode)) {
			billtypeID = BillTypeConsts.LOSS_HEAD;
		} else if (ConfirmModeEnum.planEntry.name().equals(mode)) {
			billtypeID = BillTypeConsts.LOSS_PLANENTRY;
		} else if (ConfirmModeEnum.entry.name().equals(mode)) {
			billtypeID = BillTypeConsts.LOSS_ENTRY;
		}

		// Keeps the latest exchange-rate date among the source bills. For example, bills dated day
		// 3 and day 7 give day 7. Only merged loss bills use this value.
		Date exratedate = srcBills[0].getDate("exratedate");

		for (DynamicObject finBill : srcBills) {
			Date billExratedate = finBill.getDate("exratedate");
			exratedate = exratedate.after(billExratedate) ? exratedate : billExratedate;
		}

		DynamicObjectCollection confirmEntries = confirm.getDynamicObjectCollection("entryentity");

		Map<Long, DynamicObject> idEntryMap = getEntryInfo(mode, confirmEntries);

		// These four indexes link each receivable id to its detail-row and plan-row ids, and each
		// row id back to its receivable. The decompose calls and the merge check depend on them.
		Map<Long, Set<Long>> srcIdAndEntriesId = new HashMap<>(8);
		Map<Long, Set<Long>> srcIdAndPlanEntriesId = new HashMap<>(8);
		Map<Long, Long> srcEntryIdAndId = new HashMap<>(8);
		Map<Long, Long> srcplanEntryIdAndId = new HashMap<>(8);

		for (DynamicObject finBill : srcBills) {
			Long finBillId = Long.valueOf(finBill.getLong("id"));

			DynamicObjectCollection entries = finBill.getDynamicObjectCollection("entry");

			Set<Long> entryIds = new HashSet<>(8);

			for (DynamicObject entry : entries) {
				Long entryId = Long.valueOf(entry.getLong("id"));
				srcEntryIdAndId.put(entryId, finBillId);
				entryIds.add(entryId);
			}

			srcIdAndEntriesId.put(finBillId, entryIds);

			DynamicObjectCollection planEntries = finBill.getDynamicObjectCollection("planentity");

			Set<Long> planEntryIds = new HashSet<>(8);

			for (DynamicObject entry : planEntries) {
				Long entryId = Long.valueOf(entry.getLong("id"));
				srcplanEntryIdAndId.put(entryId, finBillId);
				planEntryIds.add(entryId);
			}

			srcIdAndPlanEntriesId.put(finBillId, planEntryIds);
		}

		// A loss bill counts as merged when its detail rows trace back, through e_srcentryid, to
		// more than one receivable.
		for (DynamicObject destBill : badLossBills) {
			Set<Long> finBillIds = new HashSet<>(8);

			DynamicObjectCollection destBillEntries = destBill.getDynamicObjectCollection("entry");
			for (DynamicObject entry : destBillEntries) {
				finBillIds.add(srcEntryIdAndId.get(Long.valueOf(entry.getLong("e_srcentryid"))));
			}

			boolean isMultiSrc = finBillIds.size() > 1;

			// srcBill is the receivable named in the loss bill's own sourcebillid. For a merged
			// bill this is only one of its sources.
			DynamicObject srcBill = srcBillPkDoMap.get(Long.valueOf(destBill.getLong("sourcebillid")));

			MainEntityType mainType = (MainEntityType) destBill.getDataEntityType();
			BasedataProp basedataProp = (BasedataProp) mainType.findProperty("billtype");

			// The bill type object is loaded from the cache for the chosen id, and billtype_id is
			// also set so the reference and the raw id agree.
			destBill.set("billtype",
					BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(billtypeID),
							basedataProp.getComplexType(destBill)));

			destBill.set("billtype_id", Long.valueOf(billtypeID));

			if (isMultiSrc) {
				destBill.set("exratedate", exratedate);
			} else {
				destBill.set("exratedate", srcBill.getDate("exratedate"));
			}

			// A settle status already filled in by the conversion is kept; only an empty one gets
			// unsettle.
			if (EmptyUtils.isEmpty(destBill.getString("settlestatus"))) {
				destBill.set("settlestatus", "unsettle");
			}
			destBill.set("sourcebilltype", srcBill.getDynamicObject("billtype").getPkValue());
			// The base currency's amount precision rounds every local amount computed below,
			// including the header's local total in head mode.
			int localprecision = srcBill.getDynamicObject("basecurrency").getInt("amtprecision");

			// The exchange rate and quotation come from the confirm bill, not from the receivable.
			// Quotation "0" gives local = amount × rate, and any other value gives amount ÷ rate.
			// For example, 100 at rate 6.5 gives 650.00 or 15.38 at precision 2.
			BigDecimal exRate = confirm.getBigDecimal("exchangerate");
			String quotation = confirm.getString("quotation");
			destBill.set("exchangerate", exRate);
			destBill.set("quotation", quotation);

			// For a merged bill, the receivable and bill numbers are built from the source bills
			// in this loss bill. Numbers are joined with '、' and cut to 254 characters once
			// longer than 255.
			if (isMultiSrc) {
				BigDecimal recAmtSum = BigDecimal.ZERO;
				StringBuilder srcBillNoBuilder = new StringBuilder();
				// Only receivables in this loss bill count, and they are taken in load order. For
				// example, bills A (recamount 100) and B (recamount 50) give recamt 150 and source
				// number "A、B".
				for (DynamicObject finBill : srcBills) {
					if (!finBillIds.contains(finBill.getLong("id"))) {
						continue;
					}
					recAmtSum = recAmtSum.add(finBill.getBigDecimal("recamount"));
					if (srcBillNoBuilder.length() > 0 && (!"".equals(srcBillNoBuilder.toString()))) {
						srcBillNoBuilder.append('、');
					}
					srcBillNoBuilder.append(finBill.getString("billno"));
				}
				destBill.set("recamt", recAmtSum);
				String srcBillNo = srcBillNoBuilder.toString();
				if (srcBillNo.length() > 255) {
					srcBillNo = srcBillNo.substring(0, 254);
				}
				destBill.set("sourcebillno", srcBillNo);
			}

			// 按表头确认
			if (ConfirmModeEnum.head.name().equals(mode)) {
				BigDecimal badDebtSumAmt = BigDecimal.ZERO;
				BigDecimal badDebtSumLocalAmt = BigDecimal.ZERO;

				DynamicObjectCollection entries = destBill.getDynamicObjectCollection("entry");
				List<DynamicObject> detailList = new ArrayList<>(8);
				// In head mode the confirm entries are keyed by receivable id, so each source
				// receivable adds its own bad-debt and local amounts to the header totals.
				for (Long srcId : finBillIds) {

					DynamicObject confirmEntry = idEntryMap.get(srcId);

					BigDecimal baddebtAmt = confirmEntry.getBigDecimal("e_baddebtamt");
					badDebtSumAmt = badDebtSumAmt.add(baddebtAmt);
					badDebtSumLocalAmt = badDebtSumLocalAmt.add(confirmEntry.getBigDecimal("e_baddebtlocamt"));
				}

				for (Long srcId : finBillIds) {
					DynamicObject confirmEntry = idEntryMap.get(srcId);

					BigDecimal baddebtAmt = confirmEntry.getBigDecimal("e_baddebtamt");
					// With settle parameter 1, each receivable's amount fills its detail rows in
					// order up to their unlocked amounts. Otherwise the amount is shared out by
					// each row's part of the receivable's recamount.
					if (settleParam == 1) {
						detailList.addAll(decomposeAmt(baddebtAmt, exRate, quotation, entries, false, localprecision,
								srcIdAndEntriesId.get(srcId)));
					} else {
						// 明细按比例确认坏账损失金额
						DynamicObject srcFinBill = srcBillPkDoMap.get(srcId);
						detailList.addAll(decomposeAmtByShare(baddebtAmt, exRate, quotation, entries,
								false, localprecision, srcIdAndEntriesId.get(srcId), srcFinBill));
					}
				}
				// If no row received an amount, the converted detail rows are left unchanged.
				if (detailList.size() > 0) {
					entries.clear();
					for (DynamicObject detail : detailList) {
						entries.add(detail);
					}
				}

				DynamicObjectCollection planEntries = destBill.getDynamicObjectCollection("planentry");
				List<DynamicObject> planList = new ArrayList<>(8);
				for (Long srcId : finBillIds) {
					DynamicObject confirmEntry = idEntryMap.get(srcId);

					BigDecimal baddebtAmt = confirmEntry.getBigDecimal("e_baddebtamt");
					// Each receivable's confirmed amount fills its plan rows in order.
					planList.addAll(decomposeAmt2Plan(baddebtAmt, exRate, quotation, planEntries, false, localprecision,
							srcIdAndPlanEntriesId.get(srcId)));
				}

				// The returned plans are the same row objects after changes. When the counts
				// match, every row is already in place, and the collection is only rebuilt when
				// some rows got nothing.
				if (planEntries.size() != planList.size()) {
					planEntries.clear();
					for (DynamicObject plan : planList) {
						planEntries.add(plan);
					}
				}

				// The cause and remark come from the confirm entry of the loss bill's own
				// sourcebillid. The local total is rounded once, after summing.
				Long srcBillId = Long.valueOf(destBill.getLong("sourcebillid"));

				DynamicObject confirmEntry0 = idEntryMap.get(srcBillId);

				destBill.set("baddebtcause", confirmEntry0.getString("e_baddebtcause"));

				destBill.set("baddebtamt", badDebtSumAmt);
				destBill.set("baddebtlocamt", badDebtSumLocalAmt.setScale(localprecision, RoundingMode.HALF_UP));
				destBill.set("remark", confirmEntry0.getString("e_remark"));
			}

			// In entry mode each detail row finds its confirm entry by its source entry id. The
			// row takes that amount, its local amount rounded to local precision, and unlocked and
			// unsettled amounts equal to it with zero locked.
			if (ConfirmModeEnum.entry.name().equals(mode)) {
				DynamicObjectCollection destEntries = destBill.getDynamicObjectCollection("entry");
				List<DynamicObject> detailList = new ArrayList<>(8);
				BigDecimal badDebtAmtSum = BigDecimal.ZERO;
				BigDecimal badDebtLocalAmtSum = BigDecimal.ZERO;

				Map<Long, BigDecimal> srcIdAndSrcLossAmtSum = new HashMap<>(8);

				for (DynamicObject destEntry : destEntries) {
					Object srcPk = Long.valueOf(destEntry.getLong("e_srcentryid"));
					DynamicObject confirmEntry = idEntryMap.get(srcPk);

					BigDecimal baddebtAmt = confirmEntry.getBigDecimal("e_baddebtamt");
					BigDecimal baddebtLocalAmt = confirmEntry.getBigDecimal("e_baddebtlocamt").setScale(localprecision,
							RoundingMode.HALF_UP);

					badDebtAmtSum = badDebtAmtSum.add(baddebtAmt);
					badDebtLocalAmtSum = badDebtLocalAmtSum.add(baddebtLocalAmt);

					// Row amounts are also summed per receivable for the plan split. For example,
					// two rows of bill 1 with 30 and 20 give {1: 50}.
					Long srcId = srcEntryIdAndId.get(srcPk);
					BigDecimal finBillLossAmt = srcIdAndSrcLossAmtSum.get(srcId);
					if (finBillLossAmt != null) {
						finBillLossAmt = finBillLossAmt.add(baddebtAmt);
						srcIdAndSrcLossAmtSum.put(srcId, finBillLossAmt);
					} else {
						srcIdAndSrcLossAmtSum.put(srcId, baddebtAmt);
					}

					destEntry.set("e_baddebtcause", confirmEntry.getString("e_baddebtcause"));
					destEntry.set("e_baddebtamt", baddebtAmt);
					destEntry.set("e_baddebtlocamt", baddebtLocalAmt);
					destEntry.set("e_remark", confirmEntry.getString("e_remark"));
					destEntry.set("e_unlockamt", destEntry.getBigDecimal("e_baddebtamt"));
					destEntry.set("e_lockedamt", BigDecimal.ZERO);
					destEntry.set("e_unsettleamt", destEntry.getBigDecimal("e_baddebtamt"));
					detailList.add(destEntry);
				}

				if (destEntries.size() != detailList.size()) {
					destEntries.clear();
					for (DynamicObject detail : detailList) {
						destEntries.add(detail);
					}
				}

				// The header totals are sums of the row values; the local total adds local amounts
				// that were already rounded.
				destBill.set("baddebtamt", badDebtAmtSum);
				destBill.set("baddebtlocamt", badDebtLocalAmtSum);

				DynamicObjectCollection planEntries = destBill.getDynamicObjectCollection("planentry");
				List<DynamicObject> planList = new ArrayList<>(8);

				// Each receivable's summed loss is spread in order over that receivable's plan
				// rows.
				for (Map.Entry<Long, BigDecimal> disposeData : srcIdAndSrcLossAmtSum.entrySet()) {
					Long srcId = disposeData.getKey();
					BigDecimal lossAmt = disposeData.getValue();
					planList.addAll(decomposeAmt2Plan(lossAmt, exRate, quotation, planEntries, false, localprecision,
							srcIdAndPlanEntriesId.get(srcId)));
				}

				if (planEntries.size() != planList.size()) {
					planEntries.clear();
					for (DynamicObject plan : planList) {
						planEntries.add(plan);
					}
				}
			}

			// In planEntry mode each plan row gets the confirm entry found by its source plan row
			// id, and the amounts are summed per receivable the same way as in entry mode.
			if (ConfirmModeEnum.planEntry.name().equals(mode)) {
				DynamicObjectCollection destPlanEntries = destBill.getDynamicObjectCollection("planentry");
				List<DynamicObject> planList = new ArrayList<>(8);
				BigDecimal badDebtAmtSum = BigDecimal.ZERO;
				BigDecimal badDebtLocalAmtSum = BigDecimal.ZERO;

				Map<Long, BigDecimal> srcIdAndSrcLossAmtSum = new HashMap<>(8);

				for (DynamicObject destPlanEntry : destPlanEntries) {
					Object srcPlanPk = Long.valueOf(destPlanEntry.getLong("p_srcplanentryid"));
					DynamicObject confirmEntry = idEntryMap.get(srcPlanPk);

					BigDecimal baddebtAmt = confirmEntry.getBigDecimal("e_baddebtamt");
					BigDecimal baddebtLocalAmt = confirmEntry.getBigDecimal("e_baddebtlocamt").setScale(localprecision,
							RoundingMode.HALF_UP);

					badDebtAmtSum = badDebtAmtSum.add(baddebtAmt);
					badDebtLocalAmtSum = badDebtLocalAmtSum.add(baddebtLocalAmt);

					Long srcId = srcplanEntryIdAndId.get(srcPlanPk);
					BigDecimal finBillLossAmt = srcIdAndSrcLossAmtSum.get(srcId);

					if (finBillLossAmt != null) {
						finBillLossAmt = finBillLossAmt.add(baddebtAmt);
						srcIdAndSrcLossAmtSum.put(srcId, finBillLossAmt);
					} else {
						srcIdAndSrcLossAmtSum.put(srcId, baddebtAmt);
					}

					destPlanEntry.set("p_baddebtcause", confirmEntry.getString("e_baddebtcause"));
					destPlanEntry.set("p_baddebtamt", baddebtAmt);
					destPlanEntry.set("p_baddebtlocamt", baddebtLocalAmt);
					destPlanEntry.set("p_remark", confirmEntry.getString("e_remark"));
					destPlanEntry.set("p_unlockamt", destPlanEntry.getBigDecimal("p_baddebtamt"));
					destPlanEntry.set("p_lockedamt", BigDecimal.ZERO);
					destPlanEntry.set("p_unsettleamt", destPlanEntry.getBigDecimal("p_baddebtamt"));
					planList.add(destPlanEntry);
				}

				if (destPlanEntries.size() != planList.size()) {
					destPlanEntries.clear();
					for (DynamicObject detail : planList) {
						destPlanEntries.add(detail);
					}
				}

				destBill.set("baddebtamt", badDebtAmtSum);
				destBill.set("baddebtlocamt", badDebtLocalAmtSum);

				DynamicObjectCollection entries = destBill.getDynamicObjectCollection("entry");
				List<DynamicObject> detailList = new ArrayList<>(8);

				// Detail rows here are always filled in proportion, whatever the settle parameter,
				// using each receivable's summed plan-row loss.
				for (Map.Entry<Long, BigDecimal> disposeData : srcIdAndSrcLossAmtSum.entrySet()) {
					Long srcId = disposeData.getKey();
					BigDecimal lossAmt = disposeData.getValue();

					detailList.addAll(decomposeAmtByShare(lossAmt, exRate, quotation, entries,
							false, localprecision, srcIdAndEntriesId.get(srcId), srcBillPkDoMap.get(srcId)));
				}
				if (entries.size() != detailList.size()) {
					entries.clear();
					for (DynamicObject detail : detailList) {
						entries.add(detail);
					}
				}
			}
			
			// In every mode the header's unsettled amount starts equal to the bad-debt amount set
			// above.
			destBill.set("unsettleamt", destBill.getBigDecimal("baddebtamt"));
			results.add(destBill);
		}

		return results;
	}

	/**
	 * Spreads disposeAmt over the rows of entries whose source entry belongs to srcEntriesId. It
	 * uses each source row's share of srcFinBill's recamount, and the rows are changed in place
	 * and returned in collection order.
	 */
	private List<DynamicObject> decomposeAmtByShare(BigDecimal disposeAmt, BigDecimal exRate, String quotation,
			DynamicObjectCollection entries, boolean isPeriod, int precision, Set<Long> srcEntriesId,
			DynamicObject srcFinBill) {
		List<DynamicObject> detailList = new ArrayList<>(8);
		List<DynamicObject> targetEntries = new ArrayList<>(8);
        for (DynamicObject detail : entries) {
        	Long srcEntryId = detail.getLong("e_srcentryid");
            if (!srcEntriesId.contains(srcEntryId)) {
                continue;
            }
            targetEntries.add(detail);
        }
        // The unlocked total of the selected rows decides the fast path. When disposeAmt equals it
        // exactly, each row simply takes its whole unlocked amount.
        BigDecimal billUnlockAmount = BigDecimal.ZERO;
        for (DynamicObject entry : targetEntries) {
        	billUnlockAmount = billUnlockAmount.add(entry.getBigDecimal("e_unlockamt"));
		}
        
        // 明细总金额=实际处理金额(全部处理完明细金额也处理完)
        boolean disposeAll = (disposeAmt.compareTo(billUnlockAmount) == 0);

        DynamicObjectCollection srcEntries = srcFinBill.getDynamicObjectCollection("entry");
        // The source rows' recamount values are looked up by source entry id, because the share is
        // based on the original receivable amounts and not on the unlocked amounts.
        Map<Long, BigDecimal> entryIdAndRecamount = srcEntries.stream().collect(Collectors.toMap(e -> e.getLong("id"), e ->e.getBigDecimal("e_recamount")));
        BigDecimal billAmount = srcFinBill.getBigDecimal("recamount");
        
        // remainDisposeAmount is what is still unassigned and goes to the last row.
        // rowRemainDisposeAmt is the excess carried forward from a row that was capped.
        BigDecimal remainDisposeAmount = disposeAmt;
        BigDecimal rowRemainDisposeAmt = BigDecimal.ZERO;
        int count = 0;
        for (DynamicObject entry : targetEntries) {
       	 	BigDecimal entryAmount = entryIdAndRecamount.get(entry.getLong("e_srcentryid"));
        	BigDecimal unLockAmt = entry.getBigDecimal("e_unlockamt");
        	if (disposeAll) {	//本次分录全部处理完
        		entry.set("e_baddebtamt", unLockAmt);
        	} else {
	        	count++;
	        	if (count == targetEntries.size()) {	//处理完最后一行取剩余多少确认多少，多退少补
	        		entry.set("e_baddebtamt", remainDisposeAmount);
	        	} else {
	        		// 按比例确认坏账损失金额(小数位数不足,下一分录坏账损失要补上)
		        	BigDecimal disposeRate = entryAmount.divide(billAmount, 10, RoundingMode.HALF_UP);
		        	// For example, with disposeAmt 90, bill recamount 300 and rows of recamount
		        	// 200 and 100 with unlocked 40 and 100, row one gets 90 × 0.6666666667 =
		        	// 60.00. That is above 40, so it takes 40 and carries 20, and the last row
		        	// takes the remaining 50.
		        	BigDecimal rowDisposeAmount = (disposeAmt.multiply(disposeRate)).setScale(precision, RoundingMode.HALF_UP);
		        	rowDisposeAmount = rowDisposeAmount.add(rowRemainDisposeAmt);
		        	// 超出未锁定金额时取未锁定金额，差额结转到下一分录
		        	if (((rowDisposeAmount.multiply(entryAmount)).compareTo(BigDecimal.ZERO) > 0) &&
		        			(rowDisposeAmount.abs().compareTo(unLockAmt.abs()) > 0)) {
		        		entry.set("e_baddebtamt", unLockAmt);
		        		rowRemainDisposeAmt = rowDisposeAmount.subtract(unLockAmt);
		        		remainDisposeAmount = remainDisposeAmount.subtract(unLockAmt);
		        	} else {
		        		entry.set("e_baddebtamt", rowDisposeAmount);
		        		remainDisposeAmount = remainDisposeAmount.subtract(rowDisposeAmount);
		        		rowRemainDisposeAmt = BigDecimal.ZERO;
		        	}
	        	}
        	}
        	
			// The local amount follows the quotation rule for the row's final bad-debt amount.
			BigDecimal e_badDebtAmt = entry.getBigDecimal("e_baddebtamt");
			if (quotation.equals("0")) {
				entry.set("e_baddebtlocamt", e_badDebtAmt.multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
			} else {
				entry.set("e_baddebtlocamt", e_badDebtAmt.divide(exRate, precision, RoundingMode.HALF_UP));
			}
			// When isPeriod is false, the unlocked amount is reset to the bad-debt amount and the
			// locked amount to zero. Every call in this class passes false.
			if (!isPeriod) {
				entry.set("e_unlockamt", e_badDebtAmt);
				entry.set("e_lockedamt", BigDecimal.ZERO);
			}
			entry.set("e_unsettleamt", e_badDebtAmt);
			detailList.add(entry);
        }
        
		return detailList;
	}
	
	
	/**
	 * Fills rows in collection order. It skips rows of other receivables and rows with unlocked
	 * amount zero or less, and returns only the rows it filled.
	 */
	private List<DynamicObject> decomposeAmt(BigDecimal disposeAmt, BigDecimal exRate, String quotation,
			DynamicObjectCollection entries, boolean isPeriod, int precision, Set<Long> srcEntriesId) {
		List<DynamicObject> detailList = new ArrayList<>();
		BigDecimal decompAmt = disposeAmt;
		for (DynamicObject detail : entries) {
			Long srcEntryId = Long.valueOf(detail.getLong("e_srcentryid"));
			if (!srcEntriesId.contains(srcEntryId)) {
				continue;
			}

			BigDecimal applyAmt = detail.getBigDecimal("e_unlockamt");
			if (applyAmt.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}

			// A row whose unlocked amount is below what is left takes the whole unlocked amount,
			// and the remainder goes to the next row. For example, 100 over unlocked 30, 0, 50, 40
			// gives 30, skip, 50, 20.
			if (applyAmt.compareTo(decompAmt) < 0) {
				detail.set("e_baddebtamt", applyAmt);
				if (quotation.equals("0")) {
					detail.set("e_baddebtlocamt",
							detail.getBigDecimal("e_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
				} else {
					detail.set("e_baddebtlocamt",
							detail.getBigDecimal("e_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
				}
				if (!isPeriod) {
					detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));
					detail.set("e_lockedamt", BigDecimal.ZERO);
				}
				detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));
				decompAmt = decompAmt.subtract(applyAmt);
				detailList.add(detail);
				continue;
			}
			// The first row that can hold the rest takes it and the loop stops, so later rows are
			// not returned. A disposeAmt of zero puts 0 on the first row with a positive unlocked
			// amount.
			detail.set("e_baddebtamt", decompAmt);
			if (quotation.equals("0")) {
				detail.set("e_baddebtlocamt",
						detail.getBigDecimal("e_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
			} else {
				detail.set("e_baddebtlocamt",
						detail.getBigDecimal("e_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
			}
			if (!isPeriod) {
				detail.set("e_unlockamt", detail.getBigDecimal("e_baddebtamt"));
				detail.set("e_lockedamt", BigDecimal.ZERO);
			}
			detail.set("e_unsettleamt", detail.getBigDecimal("e_baddebtamt"));
			detailList.add(detail);

			break;
		}

		return detailList;
	}

	/**
	 * Does the same in-order fill as decomposeAmt, but for plan rows using the p_ fields and
	 * p_srcplanentryid. If disposeAmt is larger than all unlocked amounts, each row takes its full
	 * unlocked amount and the rest is not placed.
	 */
	public static List<DynamicObject> decomposeAmt2Plan(BigDecimal disposeAmt, BigDecimal exRate, String quotation,
														DynamicObjectCollection planEntries, boolean isPeriod, int precision, Set<Long> srcPlanEntriesId) {

		List<DynamicObject> planList = new ArrayList<>();

		BigDecimal decompAmt = disposeAmt;
		for (DynamicObject plan : planEntries) {
			Long srcEntryId = plan.getLong("p_srcplanentryid");
			if (!srcPlanEntriesId.contains(srcEntryId)) {
				continue;
			}

			BigDecimal applyAmt = plan.getBigDecimal("p_unlockamt");
			if (applyAmt.compareTo(BigDecimal.ZERO) <= 0) {
				continue;
			}

			if (applyAmt.compareTo(decompAmt) < 0) {
				if (applyAmt.compareTo(decompAmt) < 0) {
					plan.set("p_baddebtamt", applyAmt);
					if (quotation.equals("0")) {
						plan.set("p_baddebtlocamt",
								plan.getBigDecimal("p_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
					} else {
						plan.set("p_baddebtlocamt",
								plan.getBigDecimal("p_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
					}
					if (!isPeriod) {
						plan.set("p_unlockamt", plan.getBigDecimal("p_baddebtamt"));
						plan.set("p_lockedamt", BigDecimal.ZERO);
					}
					plan.set("p_unsettleamt", plan.getBigDecimal("p_baddebtamt"));
					decompAmt = decompAmt.subtract(applyAmt);
					planList.add(plan);
				}
			} else {
				// This row's unlocked amount covers the rest of disposeAmt, so it takes all of it
				// and ends the split.
				plan.set("p_baddebtamt", decompAmt);
				if (quotation.equals("0")) {
					plan.set("p_baddebtlocamt",
							plan.getBigDecimal("p_baddebtamt").multiply(exRate).setScale(precision, RoundingMode.HALF_UP));
				} else {
					plan.set("p_baddebtlocamt",
							plan.getBigDecimal("p_baddebtamt").divide(exRate, precision, RoundingMode.HALF_UP));
				}
				if (!isPeriod) {
					plan.set("p_unlockamt", plan.getBigDecimal("p_baddebtamt"));
					plan.set("p_lockedamt", BigDecimal.ZERO);
				}
				plan.set("p_unsettleamt", plan.getBigDecimal("p_baddebtamt"));

				planList.add(plan);
				break;
			}
		}


		return planList;
	}

	/**
	 * The key depends on the mode: the source receivable id in head mode, the source plan row id
	 * in planEntry mode, and the source detail row id in entry mode. Collectors.toMap throws
	 * IllegalStateException if two confirm entries share a key.
	 */
	private Map<Long, DynamicObject> getEntryInfo(String mode, DynamicObjectCollection confirmEntries) {
		if (ConfirmModeEnum.head.name().equals(mode)) {
			return confirmEntries.stream()
					.collect(Collectors.toMap(entry -> Long.valueOf(entry.getLong("g_sourcebillid")), entry -> entry));
		}
		if (ConfirmModeEnum.planEntry.name().equals(mode)) {
			return confirmEntries.stream()
					.collect(Collectors.toMap(entry -> Long.valueOf(entry.getLong("p_srcplanentryid")), entry -> entry));
		}
		if (ConfirmModeEnum.entry.name().equals(mode)) {
			return confirmEntries.stream()
					.collect(Collectors.toMap(entry -> Long.valueOf(entry.getLong("e_srcentryid")), entry -> entry));
		}
		// Any other mode stops the operation with the same message used when the conversion fails.
		throw new KDBizException(ResManager.loadKDString("坏账损失单生成失败。", "BaddebtConfirmOp_0",
				"fi-ar-opplugin", new Object[0]));
	}
}
