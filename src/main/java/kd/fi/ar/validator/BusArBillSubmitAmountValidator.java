/*
 * Sets out, as data, the amount and quantity checks run when a sales business receivable bill is
 * submitted. The checks cover its fee rows ("entry"), its payment plan rows ("planentity"), header
 * totals against row sums, and header fields against each other. Each check is a
 * ValidateAndCorrectParam holding a source field, optional target fields, an optional correct flag
 * and a localized message, and the inherited validator consumes the lists that the overridden
 * builders return. The uninvoiced, invoiced, confirmed and unconfirmed checks are added only when
 * the inherited isInDataBase flag is true, while the write-off and sum checks are added either
 * way. getRequiredFields lists the field keys these checks read.
 */
package kd.fi.ar.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator;
import kd.fi.arapcommon.validator.amount.ValidateAndCorrectParam;

/**
 * <p>
 * 对销售业务应收单费用表体与计划行金额数量进行校验与矫正
 *
 */
public class BusArBillSubmitAmountValidator extends AbstractBillSubmitAmountValidator{

	/* (non-Javadoc)
	 * @see kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator#entryKeys()
	 */
	@Override
	protected List<String> entryKeys() {
		// The keys must match the "entry" and "planentity" keys of the parameter maps below.
		List<String> entryKeys = new ArrayList<String>(2);
		// The same two keys are used as map keys in both builders below and as prefixes of
		// entry.seq and planentity.seq in getRequiredFields.
		entryKeys.add("entry");
		entryKeys.add("planentity");
		return entryKeys;
	}

	/* (non-Javadoc)
	 * @see kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator#buildEntryValidateParam()
	 */
	@Override
	protected Map<String, List<ValidateAndCorrectParam>> buildEntryValidateParam() {
		
		//entryKey -> ValidateAndCorrectParam
		Map<String, List<ValidateAndCorrectParam>> entryParamMap = new HashMap<String, List<ValidateAndCorrectParam>>();
		
		// The capacity of 10 is only a sizing hint; this list ends up with 11 params when
		// isInDataBase is true (8 conditional plus 3 write-off) and 3 otherwise.
		List<ValidateAndCorrectParam> entryParams = new ArrayList<ValidateAndCorrectParam>(10);
		// The list is put into the map before it is filled, so the adds below reach the map
		// through this same reference.
		entryParamMap.put("entry", entryParams);
		
		// Per their messages, these checks expect each row to be untouched by invoicing and
		// confirmation, e.g. a row with e_recamount 500 needs e_uninvoicedamt 500.
		if(isInDataBase){
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedamt").setTarKeys(new String[]{"e_recamount"})
					.setValidateInfo(ResManager.loadKDString("未开票金额与应收金额不相等，请检查。", "BusArBillSubmitAmountValidator_0", "fi-ar-opplugin", new Object[]{})));
			
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedlocamt").setTarKeys(new String[]{"e_reclocalamt"})
					.setValidateInfo(ResManager.loadKDString("未开票金额(本位币)与应收金额(本位币)不相等，请检查。", "BusArBillSubmitAmountValidator_1", "fi-ar-opplugin", new Object[]{})));
			
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_uninvoicedqty").setTarKeys(new String[]{"e_quantity"})
					.setValidateInfo(ResManager.loadKDString("未开票数量与数量不相等，请检查。", "BusArBillSubmitAmountValidator_2", "fi-ar-opplugin", new Object[]{})));
			
			// No target keys are set here; the message states that the source field alone is
			// expected to equal 0.
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_invoicedamt")
					.setValidateInfo(ResManager.loadKDString("已开票金额应等于0，请检查。", "BusArBillSubmitAmountValidator_3", "fi-ar-opplugin", new Object[]{})));
			
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_invoicedlocamt")
					.setValidateInfo(ResManager.loadKDString("已开票金额(本位币)应等于0，请检查。", "BusArBillSubmitAmountValidator_4", "fi-ar-opplugin", new Object[]{})));
			
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_invoicedqty")
					.setValidateInfo(ResManager.loadKDString("已开票数量应等于0，请检查。", "BusArBillSubmitAmountValidator_5", "fi-ar-opplugin", new Object[]{})));
			
			// Unconfirmed amount is paired with e_amount, not e_recamount as the uninvoiced amount
			// is.
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unconfirmamt").setTarKeys(new String[]{"e_amount"})
					.setValidateInfo(ResManager.loadKDString("未确认金额与金额不相等，请检查。", "BusArBillSubmitAmountValidator_19", "fi-ar-opplugin", new Object[]{})));
			
			entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_confirmedamt")
					.setValidateInfo(ResManager.loadKDString("已确认金额应等于0，请检查。", "BusArBillSubmitAmountValidator_20", "fi-ar-opplugin", new Object[]{})));
		}
		
		// Added regardless of isInDataBase: a row's unwoff figure must match its receivable
		// figure, e.g. e_recamount 500 requires e_unwoffamt 500.
		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffamt").setTarKeys(new String[]{"e_recamount"})
				.setValidateInfo(ResManager.loadKDString("未冲回金额与应收金额不相等，请检查。", "BusArBillSubmitAmountValidator_16", "fi-ar-opplugin", new Object[]{})));
		
		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwoffqty").setTarKeys(new String[]{"e_quantity"})
				.setValidateInfo(ResManager.loadKDString("未冲回数量与数量不相等，请检查。", "BusArBillSubmitAmountValidator_17", "fi-ar-opplugin", new Object[]{})));
		
		entryParams.add(ValidateAndCorrectParam.New().setSrcKey("e_unwofflocamt").setTarKeys(new String[]{"e_reclocalamt"})
				.setValidateInfo(ResManager.loadKDString("未冲回金额(本位币)与应收金额(本位币)不相等，请检查。", "BusArBillSubmitAmountValidator_18", "fi-ar-opplugin", new Object[]{})));
		
		// The planentity key is mapped even when isInDataBase is false, in which case its list
		// stays empty.
		List<ValidateAndCorrectParam> planEntryParams = new ArrayList<ValidateAndCorrectParam>(16);
		entryParamMap.put("planentity", planEntryParams);
		
		if(isInDataBase){
			planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_invoicedamt")
					.setValidateInfo(ResManager.loadKDString("计划行的已开票金额应等于0，请检查。", "BusArBillSubmitAmountValidator_21", "fi-ar-opplugin", new Object[]{})));
			
			// The plan row's uninvoiced amount is compared to planpricetax, which the messages
			// call the plan row's receivable amount.
			planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_uninvoicedamt").setTarKeys(new String[]{"planpricetax"})
					.setValidateInfo(ResManager.loadKDString("计划行的未开票金额与应收金额不相等，请检查。", "BusArBillSubmitAmountValidator_22", "fi-ar-opplugin", new Object[]{})));
			
			planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_invoicedlocamt")
					.setValidateInfo(ResManager.loadKDString("计划行的已开票金额(本位币)应等于0，请检查。", "BusArBillSubmitAmountValidator_23", "fi-ar-opplugin", new Object[]{})));
			
			planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("p_uninvoicedlocamt").setTarKeys(new String[]{"planpricetaxloc"})
					.setValidateInfo(ResManager.loadKDString("计划行的未开票金额(本位币)与应收金额(本位币)不相等，请检查。", "BusArBillSubmitAmountValidator_24", "fi-ar-opplugin", new Object[]{})));
		}
		
		// The map holds exactly the two keys returned by entryKeys.
		return entryParamMap;
	}

	/* (non-Javadoc)
	 * @see kd.fi.arapcommon.validator.amount.AbstractBillSubmitAmountValidator#buildEntrySumValidateParam()
	 */
	@Override
	protected Map<String, List<ValidateAndCorrectParam>> buildEntrySumValidateParam() {
		
		//entryKey -> ValidateAndCorrectParam 汇总数据校验与矫正
		Map<String, List<ValidateAndCorrectParam>> paramMap = new HashMap<String, List<ValidateAndCorrectParam>>();
		
		// Per their messages, each source is a header field and each target is the matching row
		// field summed over all rows, e.g. rows with e_amount 100 and 50 sum to 150, which amount
		// must equal.
		List<ValidateAndCorrectParam> params = new ArrayList<ValidateAndCorrectParam>(10);
		paramMap.put("entry", params);
		
		// All ten header-to-row-sum params set the correct flag to true.
		params.add(ValidateAndCorrectParam.New().setSrcKey("amount").setTarKeys(new String[]{"e_amount"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的金额与分录的金额总和不相等，请检查。", "BusArBillSubmitAmountValidator_6", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("recamount").setTarKeys(new String[]{"e_recamount"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的应收金额与分录的应收金额总和不相等，请检查。", "BusArBillSubmitAmountValidator_7", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedamt").setTarKeys(new String[]{"e_uninvoicedamt"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的未开票金额与分录的未开票金额总和不相等，请检查。", "BusArBillSubmitAmountValidator_8", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("localamt").setTarKeys(new String[]{"e_localamt"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的金额(本位币)与分录的金额(本位币)总和不相等，请检查。", "BusArBillSubmitAmountValidator_9", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("reclocalamt").setTarKeys(new String[]{"e_reclocalamt"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头应收金额(本位币)与分录的应收金额(本位币)总和不相等,请检查。", "BusArBillSubmitAmountValidator_10", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedlocamt").setTarKeys(new String[]{"e_uninvoicedlocamt"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的未开票金额(本位币)与分录的未开票金额(本位币)总和不相等，请检查。", "BusArBillSubmitAmountValidator_11", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("tax").setTarKeys(new String[]{"e_tax"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头的税额与分录的税额总和不相等，请检查。", "BusArBillSubmitAmountValidator_12", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("taxlocamt").setTarKeys(new String[]{"e_taxlocalamt"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头税额(本位币)与分录税额(本位币)总和不相等，请检查。", "BusArBillSubmitAmountValidator_32", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("unwoffamt").setTarKeys(new String[]{"e_unwoffamt"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头未冲回应收金额与分录未冲回应收金额总和不相等，请检查。", "BusArBillSubmitAmountValidator_14", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("unwofflocamt").setTarKeys(new String[]{"e_unwofflocamt"}).setCorrectFlag(true)
				.setValidateInfo(ResManager.loadKDString("表头未冲回应收金额(本位币)与分录未冲回应收金额(本位币)总和不相等，请检查。", "BusArBillSubmitAmountValidator_15", "fi-ar-opplugin", new Object[]{})));
		
		// Plan row checks run in the opposite direction: the source is the header field and the
		// target the plan row field, as the messages word it.
		List<ValidateAndCorrectParam> planEntryParams = new ArrayList<ValidateAndCorrectParam>(16);
		paramMap.put("planentity", planEntryParams);
		
		// The correct flag is false here, unlike the fee row sums above.
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("recamount").setTarKeys(new String[]{"planpricetax"}).setCorrectFlag(false)
				.setValidateInfo(ResManager.loadKDString("计划行的应收金额与表头的应收金额不相等，请检查。", "BusArBillSubmitAmountValidator_25", "fi-ar-opplugin", new Object[]{})));
		
		planEntryParams.add(ValidateAndCorrectParam.New().setSrcKey("reclocalamt").setTarKeys(new String[]{"planpricetaxloc"}).setCorrectFlag(false)
				.setValidateInfo(ResManager.loadKDString("计划行的应收金额(本位币)与表头的应收金额(本位币)不相等，请检查。", "BusArBillSubmitAmountValidator_26", "fi-ar-opplugin", new Object[]{})));
		
		return paramMap;
	}
	
	/**
	 * Builds checks that compare header fields with other fields of the same header; none of them
	 * set the correct flag.
	 */
	@Override
	protected List<ValidateAndCorrectParam> buildTotalValidateParam() {
		
		List<ValidateAndCorrectParam> params = new ArrayList<ValidateAndCorrectParam>(16);
		
		// As on the rows, the uninvoiced header figures are checked only when isInDataBase is
		// true.
		if(isInDataBase){
			params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedamt").setTarKeys(new String[]{"recamount"}).setCorrectFlag(false)
					.setValidateInfo(ResManager.loadKDString("表头的未开票金额与表头的应收金额不相等，请检查。", "BusArBillSubmitAmountValidator_27", "fi-ar-opplugin", new Object[]{})));
			
			params.add(ValidateAndCorrectParam.New().setSrcKey("uninvoicedlocamt").setTarKeys(new String[]{"reclocalamt"}).setCorrectFlag(false)
					.setValidateInfo(ResManager.loadKDString("表头的未开票金额(本位币)与表头的应收金额(本位币)不相等，请检查。", "BusArBillSubmitAmountValidator_28", "fi-ar-opplugin", new Object[]{})));
		}
		
		// The header unwoff amount must equal the header receivable amount, whatever isInDataBase
		// is.
		params.add(ValidateAndCorrectParam.New().setSrcKey("unwoffamt").setTarKeys(new String[]{"recamount"}).setCorrectFlag(false)
				.setValidateInfo(ResManager.loadKDString("表头的未冲回金额与表头的应收金额不相等，请检查。", "BusArBillSubmitAmountValidator_29", "fi-ar-opplugin", new Object[]{})));
		
		params.add(ValidateAndCorrectParam.New().setSrcKey("unwofflocamt").setTarKeys(new String[]{"reclocalamt"}).setCorrectFlag(false)
				.setValidateInfo(ResManager.loadKDString("表头的未冲回金额(本位币)与表头的应收金额(本位币)不相等，请检查。", "BusArBillSubmitAmountValidator_30", "fi-ar-opplugin", new Object[]{})));
		
		// With two target keys, the message states that amount plus tax must equal recamount, e.g.
		// amount 100 and tax 13 require recamount 113.
		params.add(ValidateAndCorrectParam.New().setSrcKey("recamount").setTarKeys(new String[]{"amount","tax"}).setCorrectFlag(false)
				.setValidateInfo(ResManager.loadKDString("表头的金额与税额之和与表头的应收金额不相等，请检查。", "BusArBillSubmitAmountValidator_31", "fi-ar-opplugin", new Object[]{})));
		
		return params;
	}
	
	/** 获取必要字段
	 */
	public static List<String> getRequiredFields(){
		// Collects the header fields, fee row fields and plan row fields read by the checks above,
		// along with billstatus and the row sequence fields.
		List<String> lst = new LinkedList<String>();
		
		lst.add("billstatus");
		
		// Header amount fields, in both transaction and local currency, used as sources in the sum
		// and total checks.
		lst.add("amount");
		lst.add("recamount");
		lst.add("tax");
		lst.add("localamt");
		lst.add("reclocalamt");
		lst.add("taxlocamt");
		lst.add("unwoffamt");
		lst.add("unwofflocamt");
		lst.add("uninvoicedamt");
		lst.add("uninvoicedlocamt");
		// e_unconfirmamt is a fee row field even though it sits among the header keys.
		lst.add("e_unconfirmamt");
		
		// Fee row fields used by the per-row and sum checks.
		lst.add("e_uninvoicedamt");	
		lst.add("e_quantity");
		lst.add("e_amount");
		lst.add("e_tax");
		lst.add("e_recamount");
		lst.add("e_reclocalamt");	
		lst.add("e_localamt");
		
		
		// Invoiced fee row fields are only read by the checks built when isInDataBase is true.
		lst.add("e_invoicedamt");
		lst.add("e_invoicedlocamt");
		lst.add("e_uninvoicedlocamt");
		
		lst.add("e_invoicedqty");
		lst.add("e_uninvoicedqty");
		
		// The sequence field is qualified with its entry key, matching the "entry" key from
		// entryKeys.
		lst.add("entry.seq");
		
		lst.add("e_taxlocalamt");
		lst.add("e_unwoffamt");
		
		// Plan row sequence plus the plan receivable amounts, which are the targets of the header
		// and plan row checks.
		lst.add("planentity.seq");
		lst.add("planpricetax");
		lst.add("planpricetaxloc");
		
		// Plan row invoicing fields, checked only when isInDataBase is true.
		lst.add("p_invoicedamt");
		lst.add("p_uninvoicedamt");
		lst.add("p_invoicedlocamt");
		lst.add("p_uninvoicedlocamt");
		
		// Write-off fee row fields, which are paired with e_reclocalamt and e_quantity in the
		// per-row checks.
		lst.add("e_unwofflocamt");
		lst.add("e_unwoffqty");
		lst.add("e_unwofflocamt");
		
		// e_confirmedamt pairs with e_unconfirmamt in the confirmation checks.
		lst.add("e_confirmedamt");
		
		return lst;
	}
}
