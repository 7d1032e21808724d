/*
 * Declares the amount rules checked when a receivable bill is submitted, for the header and for
 * its two entries, "entry" and "planentity". Each rule is a ValidateAndCorrectParam with a source
 * field, optional target fields, an optional strategy and a localized message. The methods return
 * these rules as one list for the header and as maps keyed by entry name for row rules and row-sum
 * rules. The inherited isInDataBase flag gates the rules that tie each remaining amount to its
 * full amount or require a processed amount to be zero. The sum, total and direction rules are
 * always added. For period bills, a post-process hook removes the confirmed and unconfirmed row
 * checks.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.AmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

/**
 * Every map built below uses exactly the two keys returned by entryKeys, "entry" and "planentity",
 * so a new entry needs a key here and a matching key in the rule maps.
 */
public class FinArBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator {

	/**
	 * Builds a new list on each call, in the order entry then planentity, so a caller may change
	 * it without affecting later calls.
	 */
	protected List<String> entryKeys() {
		List<String> entryKeys = new ArrayList<>(2);
		entryKeys.add("entry");
		entryKeys.add("planentity");
		return entryKeys;
	}

	@Override
	protected void ValidateAndCorrectParamPostProcess(List<ValidateAndCorrectParam> entryParams, ExtendedDataEntity data) {
		// The parent runs first, so any rule it adds or changes is also filtered by the removal
		// below; filtering before this call could let such rules survive.
		super.ValidateAndCorrectParamPostProcess(entryParams, data);
		DynamicObject dataEntity = data.getDataEntity();
		// Reads isperiod from the bill being submitted, so the filtering is decided per bill and
		// not once for the validator.
		boolean isPeriod = dataEntity.getBoolean("isperiod");
		if (isPeriod) {
			// 去除确认金额、未确认金额的判断
			entryParams.removeIf(param -> "e_unconfirmamt".equals(param.getSrcKey()) || "e_confirmedamt".equals(param.getSrcKey()));
		}
	}

	/**
	 * Builds the per-row rules. A rule with one target compares two fields of the same row. A rule
	 * with several targets compares the source with their sum: e_amount 100, e_tax 13 and
	 * e_adjustamount 0 require e_recamount 113. A rule with no target keys carries a message
	 * asking for zero.
	 */
	protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
		Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<>();
		// 分录的校验规则
		List<ValidateAndCorrectParam> entryParams = new ArrayList<>(15);
		// The list is stored in the map before it is filled, and the map holds that same list, so
		// every later add is visible under "entry".
		entryParamMap.put("entry", entryParams);
		// The rules in this block are added only when the inherited isInDataBase flag is true.
		// When it is false, only the sum and direction rules after the block remain for rows.
		if (isInDataBase) {
			// 未核销金额与金额应该总是相等的
			entryParams.add(
					ValidateAndCorrectParam
							.New()
							.setSrcKey("e_unverifyamt")
							.setTarKeys(new String[] { "e_amount" })
							.setValidateStrategy(AmountValidator.NOTTRANSFER_AND_AMOUNT_EQUALS.instance())
							.setValidateInfo(ResManager
									.loadKDString(
											"未核销金额与金额不相等，请检查。",
											"FinArBillSubmitAmountValidator_0",
											"fi-ar-opplugin",
											new Object[0])));
			// 未核销数量与数量应该总是相等的
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_unverifyqty")
					.setTarKeys(new String[] { "e_quantity" })
					.setValidateStrategy(AmountValidator.NOTTRANSFER_AND_AMOUNT_EQUALS.instance())
					.setValidateInfo(ResManager
							.loadKDString(
									"未核销数量与数量不相等，请检查。",
									"FinArBillSubmitAmountValidator_1",
									"fi-ar-opplugin",
									new Object[0])));
			// 未结算金额与应收金额应该总是对应相等的
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_unsettleamt")
					.setTarKeys(new String[] { "e_recamount" })
					.setValidateInfo(ResManager
							.loadKDString(
									"未结算金额与应收金额不相等，请检查。",
									"FinArBillSubmitAmountValidator_2",
									"fi-ar-opplugin",
									new Object[0])));
			// 未确认金额与金额应该总是相等的
			entryParams.add(
					ValidateAndCorrectParam
							.New()
							.setSrcKey("e_unconfirmamt")
							.setTarKeys(new String[] { "e_amount" })
							.setValidateStrategy(AmountValidator.NOTTRANSFER_AND_AMOUNT_EQUALS.instance())
							.setValidateInfo(ResManager
									.loadKDString(
											"未确认金额与金额不相等，请检查。",
											"FinArBillSubmitAmountValidator_3",
											"fi-ar-opplugin",
											new Object[0])));
			// 未锁定金额与应收金额应该对应相等
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_unlockamt")
					.setTarKeys(new String[] { "e_recamount" })
					.setValidateInfo(ResManager
							.loadKDString(
									"未锁定金额与应收金额不相等，请检查。",
									"FinArBillSubmitAmountValidator_4",
									"fi-ar-opplugin",
									new Object[0])));
			// 本位币校验
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_unsettlelocalamt")
					.setTarKeys(new String[] { "e_reclocalamt" })
					.setValidateInfo(ResManager
							.loadKDString(
									"未结算金额(本位币)与应收金额(本位币)不相等，请检查。",
									"FinArBillSubmitAmountValidator_5",
									"fi-ar-opplugin",
									new Object[0])));

			// 校验已核销金额应该为0
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_verifiedamt")
					.setValidateInfo(ResManager
							.loadKDString(
									"已核销金额应等于0，请检查。",
									"FinArBillSubmitAmountValidator_7",
									"fi-ar-opplugin",
									new Object[0])));
			// 校验已核销数量应该为0
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_verifiedqty")
					.setValidateInfo(ResManager
							.loadKDString(
									"已核销数量应等于0，请检查。",
									"FinArBillSubmitAmountValidator_8",
									"fi-ar-opplugin",
									new Object[0])));
			// 校验已结算金额应该为0
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_settledamt")
					.setValidateInfo(ResManager
							.loadKDString(
									"已结算金额应等于0，请检查。",
									"FinArBillSubmitAmountValidator_9",
									"fi-ar-opplugin",
									new Object[0])));
			// 校验已确认金额应该为0
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_confirmedamt")
					.setValidateInfo(ResManager
							.loadKDString(
									"已确认金额应等于0，请检查。",
									"FinArBillSubmitAmountValidator_10",
									"fi-ar-opplugin",
									new Object[0])));
			// 校验已锁定金额应该为0
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_lockedamt")
					.setValidateInfo(ResManager
							.loadKDString(
									"已锁定金额应等于0，请检查。",
									"FinArBillSubmitAmountValidator_11",
									"fi-ar-opplugin",
									new Object[0])));
			// Local-currency counterpart of the settled-amount rule above. It has no target keys,
			// so its message asks for a settled local amount of zero on each row.
			entryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("e_settledlocalamt")
					.setValidateInfo(ResManager
							.loadKDString(
									"已结算金额(本位币)应等于0，请检查。",
									"FinArBillSubmitAmountValidator_12",
									"fi-ar-opplugin",
									new Object[0])));
		}
		// 应收金额=金额+税额+调整金额 始终校验
		entryParams.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("e_recamount")
				.setTarKeys(new String[] { "e_amount", "e_tax", "e_adjustamount" })
				.setValidateInfo(ResManager
						.loadKDString(
								"金额、税额与抵消金额之和不等于应收金额，请检查。",
								"FinArBillSubmitAmountValidator_37",
								"fi-ar-opplugin",
								new Object[0])));

		// 未开票金额、已开票金额与应收金额应在同一方向
		entryParams.add(
				ValidateAndCorrectParam
						.New(AmountValidator.AMOUNT_SAME_DIRECTION)
						.setSrcKey("e_uninvoicedamt")
						.setTarKeys(new String[] { "e_invoicedamt" })
						.setValidateInfo(ResManager
								.loadKDString(
										"分录的未开票金额、已开票金额应在同一方向，请检查。",
										"FinArBillSubmitAmountValidator_42",
										"fi-ar-opplugin",
										new Object[0])));
		// No rule compares uninvoiced with receivable directly. Chaining this rule after the
		// previous one ties the uninvoiced amount to the receivable's direction through the
		// invoiced amount. The strategy is passed to New instead of setValidateStrategy.
		entryParams.add(
				ValidateAndCorrectParam
						.New(AmountValidator.AMOUNT_SAME_DIRECTION)
						.setSrcKey("e_invoicedamt")
						.setTarKeys(new String[] { "e_recamount" })
						.setValidateInfo(ResManager
								.loadKDString(
										"分录的已开票金额、应收金额应在同一方向，请检查。",
										"FinArBillSubmitAmountValidator_43",
										"fi-ar-opplugin",
										new Object[0])));

		// The plan list is registered even when isInDataBase is false. In that case it stays
		// empty, so planentity rows get no per-row rules.
		List<ValidateAndCorrectParam> planEntryParams = new ArrayList<>(4);
		entryParamMap.put("planentity", planEntryParams);
		// Same gate as the entry block above. Plan rows are held to the same pattern: unsettled
		// and unlocked equal to planpricetax, and the settled and locked amounts at zero.
		if (isInDataBase) {
			// 计划行的未锁定金额与计划行的应收金额相等
			planEntryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("unplanlockamt")
					.setTarKeys(new String[] { "planpricetax" })
					.setValidateInfo(ResManager
							.loadKDString(
									"计划行的未锁定金额与计划行的应收金额不相等，请检查。",
									"FinArBillSubmitAmountValidator_24",
									"fi-ar-opplugin",
									new Object[0])));
			// 计划行的未结算金额与计划行的应收金额应该相等
			planEntryParams.add(
					ValidateAndCorrectParam
							.New()
							.setSrcKey("unplansettleamt")
							.setTarKeys(new String[] { "planpricetax" })
							.setValidateInfo(ResManager
									.loadKDString(
											"计划行的未结算金额与计划行的应收金额不相等，请检查。",
											"FinArBillSubmitAmountValidator_25",
											"fi-ar-opplugin",
											new Object[0])));
			// 计划行的已结算金额应该等于0
			planEntryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("plansettledamt")
					.setValidateInfo(ResManager
							.loadKDString(
									"计划行的已结算金额应等于0，请检查。",
									"FinArBillSubmitAmountValidator_22",
									"fi-ar-opplugin",
									new Object[0])));
			// 计划行的已锁定金额应该等于0
			planEntryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("planlockedamt")
					.setValidateInfo(ResManager
							.loadKDString(
									"计划行的已锁定金额应等于0，请检查。",
									"FinArBillSubmitAmountValidator_23",
									"fi-ar-opplugin",
									new Object[0])));
			// 计划行的已结算金额(本位币)应该等于0
			planEntryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("plansettledlocamt")
					.setValidateInfo(ResManager
							.loadKDString(
									"计划行的已结算金额(本位币)应等于0，请检查。",
									"FinArBillSubmitAmountValidator_40",
									"fi-ar-opplugin",
									new Object[0])));
			// 计划行的金额(本位币)应该等于本位币的未结算金额
			planEntryParams.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("unplansettlelocamt")
					.setTarKeys(new String[] { "planpricetaxloc" })
					.setValidateInfo(ResManager
							.loadKDString(
									"计划行的未结算金额(本位币)与应收金额(本位币)不相等，请检查。",
									"FinArBillSubmitAmountValidator_41",
									"fi-ar-opplugin",
									new Object[0])));
		}

		// Returns a map built fresh on each call, with exactly the keys "entry" and "planentity".
		// Either list may be empty, but neither key is left out.
		return entryParamMap;
	}

	/**
	 * 合计的校验
	 */
	protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
		// Each rule compares a header field, the source key, with the sum of the target field over
		// the rows of the entry it is filed under, as the messages state.
		Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<>();
		List<ValidateAndCorrectParam> params = new ArrayList<>(15);
		// Every rule under "entry" is marked with setCorrectFlag(true). None of the plan-entry sum
		// rules further down sets this flag.
		paramMap.put("entry", params);
		// 表头金额与分录金额总和
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("amount")
				.setTarKeys(new String[] { "e_amount" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的金额与分录的金额总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_13",
								"fi-ar-opplugin",
								new Object[0])));
		// 校验表头应收金额和分录之和一致
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("recamount")
				.setTarKeys(new String[] { "e_recamount" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的应收金额与分录的应收金额总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_14",
								"fi-ar-opplugin",
								new Object[0])));
		// 未结算
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("unsettleamount")
				.setTarKeys(new String[] { "e_unsettleamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的未结算金额与分录的未结算金额总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_15",
								"fi-ar-opplugin",
								new Object[0])));
		// 本位币金额
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("localamt")
				.setTarKeys(new String[] { "e_localamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的金额(本位币)与分录的金额(本位币)总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_16",
								"fi-ar-opplugin",
								new Object[0])));
		// 本位币 - 应收金额
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("reclocalamt")
				.setTarKeys(new String[] { "e_reclocalamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的应收金额(本位币)与分录的应收金额(本位币)总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_17",
								"fi-ar-opplugin",
								new Object[0])));
		// 本位币 - 未结算金额
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("unsettlelocalamt")
				.setTarKeys(new String[] { "e_unsettlelocalamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的未结算金额(本位币)与分录的未结算金额(本位币)总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_18",
								"fi-ar-opplugin",
								new Object[0])));
		// 校验税额和分录之和一致
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("tax")
				.setTarKeys(new String[] { "e_tax" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头税额与分录税额总和不相等,请检查。",
								"FinArBillSubmitAmountValidator_19",
								"fi-ar-opplugin",
								new Object[0])));
		// 校验已结算金额和分录之和一致
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("settleamount")
				.setTarKeys(new String[] { "e_settledamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的已结算金额与分录的已结算金额总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_20",
								"fi-ar-opplugin",
								new Object[0])));
		// 校验已结算金额(本位币)和分录之和一致
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("settlelocalamt")
				.setTarKeys(new String[] { "e_settledlocalamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头已结算金额(本位币)与分录已结算金额(本位币)总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_21",
								"fi-ar-opplugin",
								new Object[0])));
		// 调整金额
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("adjustamount")
				.setTarKeys(new String[] { "e_adjustamount" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的调整金额与分录的调整金额总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_35",
								"fi-ar-opplugin",
								new Object[0])));
		// 调整金额本位币
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("adjustlocalamt")
				.setTarKeys(new String[] { "e_adjustlocalamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头调整金额(本位币)与分录调整金额(本位币)总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_36",
								"fi-ar-opplugin",
								new Object[0])));
		// 未开票金额
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("uninvoicedamt")
				.setTarKeys(new String[] { "e_uninvoicedamt" })
				.setCorrectFlag(true)
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的已开票金额与分录的已开票金额总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_39",
								"fi-ar-opplugin",
								new Object[0])));

		// Every rule below uses a header field as its source. The first three share recamount, so
		// the plan rows' receivable, unlocked and unsettled columns must each sum to the same
		// header total. For example, with header recamount 113 and plan rows of 60 and 53,
		// planpricetax passes. If unplanlockamt on those rows totals 100, that rule fails.
		List<ValidateAndCorrectParam> planParams = new ArrayList<>(4);
		// Unlike the per-row plan rules, these sum rules are not gated by isInDataBase, so they
		// are added for every bill.
		paramMap.put("planentity", planParams);
		// 收款计划的应收金额总和与明细行的应收金额总和
		planParams.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("recamount")
				.setTarKeys(new String[] { "planpricetax" })
				.setValidateInfo(ResManager
						.loadKDString(
								"收款计划的应收金额总和与明细行的应收金额总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_26",
								"fi-ar-opplugin",
								new Object[0])));
		// 收款计划的未锁定金额总和与明细行的应收金额总和
		planParams.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("recamount")
				.setTarKeys(new String[] { "unplanlockamt" })
				.setValidateInfo(ResManager
						.loadKDString(
								"收款计划未锁定金额总和与明细行应收金额总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_28",
								"fi-ar-opplugin",
								new Object[0])));
		// 收款计划的未结算金额总和与明细行的应收金额总和
		planParams.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("recamount")
				.setTarKeys(new String[] { "unplansettleamt" })
				.setValidateInfo(ResManager
						.loadKDString(
								"收款计划的未结算金额总和与明细行的应收金额总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_29",
								"fi-ar-opplugin",
								new Object[0])));
		// 收款计划的应收金额总和与明细行的应收金额总和 - 本币
		planParams.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("reclocalamt")
				.setTarKeys(new String[] { "planpricetaxloc" })
				.setValidateInfo(ResManager
						.loadKDString(
								"收款计划应收金额(本位币)总和与明细行应收金额(本位币)总和不相等，请检查。",
								"FinArBillSubmitAmountValidator_27",
								"fi-ar-opplugin",
								new Object[0])));

		// Returns a fresh map with both entry keys filled. The plan list always holds its four
		// rules.
		return paramMap;
	}

	/**
	 * 表头金额校验规则
	 */
	protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
		// Builds the rules that compare header fields only with other header fields, with no row
		// data involved.
		List<ValidateAndCorrectParam> params = new ArrayList<>(4);
		// The three header pairings in this block are added only when isInDataBase is true. They
		// mirror, at header level, the row rules for unsettled, unverified and local unsettled
		// amounts.
		if (isInDataBase) {
			// 表头的未结算金额与表头应收金额相等
			params.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("unsettleamount")
					.setTarKeys(new String[] { "recamount" })
					.setValidateInfo(ResManager
							.loadKDString(
									"表头的未结算金额与表头的应收金额不相等，请检查。",
									"FinArBillSubmitAmountValidator_30",
									"fi-ar-opplugin",
									new Object[0])));
			// 表头的未核销金额与表头的金额应该相等
			params.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("unverifyamount")
					.setTarKeys(new String[] { "amount" })
					.setValidateStrategy(AmountValidator.NOTTRANSFER_AND_AMOUNT_EQUALS.instance())
					.setValidateInfo(ResManager
							.loadKDString(
									"表头的未核销金额与表头的金额不相等，请检查。",
									"FinArBillSubmitAmountValidator_31",
									"fi-ar-opplugin",
									new Object[0])));
			// 表头的未结算金额(本位币)与表头应收金额(本位币)相等
			params.add(ValidateAndCorrectParam
					.New()
					.setSrcKey("unsettlelocalamt")
					.setTarKeys(new String[] { "reclocalamt" })
					.setValidateInfo(ResManager
							.loadKDString(
									"表头的未结算金额(本位币)与表头的应收金额(本位币)不相等，请检查。",
									"FinArBillSubmitAmountValidator_32",
									"fi-ar-opplugin",
									new Object[0])));
		}
		// 表头的应收金额应该与表头的金额、税额、调整金额一致
		params.add(ValidateAndCorrectParam
				.New()
				.setSrcKey("recamount")
				.setTarKeys(new String[] { "amount", "tax", "adjustamount" })
				.setValidateInfo(ResManager
						.loadKDString(
								"表头的金额、税额与抵消金额之和不等于表头应收金额，请检查。",
								"FinArBillSubmitAmountValidator_38",
								"fi-ar-opplugin",
								new Object[0])));
		// Returns the gated rules first, followed by the always-present recamount rule. With
		// isInDataBase false, the list holds only the recamount rule.
		return params;
	}

	/**
	 * Lists the field names to load for these checks. Every field named as a source or target by a
	 * rule in this class appears here. istransfer and billstatus are also listed, though no rule
	 * here names them.
	 */
	public static List<String> getRequiredFields() {
		LinkedList<String> lst = new LinkedList<String>();
		lst.add("istransfer");
		lst.add("billstatus");
		lst.add("amount");
		lst.add("recamount");
		lst.add("tax");
		lst.add("unsettleamount");
		lst.add("localamt");
		lst.add("reclocalamt");
		lst.add("unsettlelocalamt");
		lst.add("unverifyamount");
		lst.add("adjustamount");
		lst.add("adjustlocalamt");
		lst.add("uninvoicedamt");
		lst.add("e_unverifyamt");
		lst.add("e_unverifyqty");
		lst.add("e_unsettleamt");
		lst.add("e_unconfirmamt");
		lst.add("e_unlockamt");
		lst.add("e_uninvoicedamt");
		lst.add("e_quantity");
		lst.add("e_amount");
		lst.add("e_tax");
		lst.add("e_recamount");
		lst.add("e_verifiedamt");
		lst.add("e_verifiedqty");
		lst.add("e_settledamt");
		lst.add("e_confirmedamt");
		lst.add("e_lockedamt");
		lst.add("e_invoicedamt");
		lst.add("e_unsettlelocalamt");
		lst.add("e_settledlocalamt");
		lst.add("e_reclocalamt");
		lst.add("e_settledamt");
		lst.add("e_localamt");
		lst.add("e_adjustamount");
		lst.add("e_adjustlocalamt");
		lst.add("unplansettleamt");
		lst.add("plansettledamt");
		lst.add("planlockedamt");
		lst.add("unplanlockamt");
		lst.add("planpricetax");
		lst.add("planpricetaxloc");
		lst.add("unplansettlelocamt");
		lst.add("plansettledlocamt");
		lst.add("settleamount");
		lst.add("settlelocalamt");

		// Dotted names reach the seq property inside the two entries named by entryKeys.
		lst.add("entry.seq");
		lst.add("planentity.seq");

		// Builds a new list on each call, so a caller can append its own fields without affecting
		// other callers.
		return lst;
	}
}
