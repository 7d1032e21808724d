/*
 * Checks each saved receivable bill: its entries must still be fully uninvoiced, and the header
 * totals must match the entry sums. validate walks the bills. For each bill it totals seven entry
 * amounts while checking each entry row, then compares those totals with the header fields. The
 * first failing check for a bill records one message and moves on to the next bill, so a bill
 * never gets more than one error. checkAmountEquals and checkAmountEqualsZero do the comparisons,
 * and the private addErrorMessage adds the row position to entry-level messages.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillStatusEnum;

/**
 * 应收单提交金额校验器
 * 
 * <p>
 * 分录校验不通过时记录错误并跳过该单据的其余校验
 * </p>
 */
@Deprecated
public class BusArBillSubmitAmountValidatorOld extends AbstractValidator {

	/**
	 * Bills not in saved status, or with no entries, pass without any message. Entry totals are
	 * built inside the entry loop, so header totals are compared only after every entry of the
	 * bill has passed its own checks.
	 */
	@Override
	public void validate() {

		ExtendedDataEntity[] datas = this.getDataEntities();
		
		// The label lets a failure inside the inner entry loop skip the remaining entries and all
		// header comparisons for the same bill.
		billLoop:
		for (ExtendedDataEntity data : datas) {
			
			// 单据
			DynamicObject bill = data.getDataEntity();
			
			// 如果当前单据不在校验场景，则跳过校验
			if (!BillStatusEnum.SAVE.getValue().equals(bill.getString("billstatus"))) {
				continue;
			}

			// 表头金额/税额/应收/未开票金额
			BigDecimal amount = bill.getBigDecimal("amount");
			BigDecimal tax = bill.getBigDecimal("tax");
			BigDecimal recamount = bill.getBigDecimal("recamount");
			BigDecimal uninvoicedamt = bill.getBigDecimal("uninvoicedamt");
			
			// 表头本位币金额/应收/未开票金额
			BigDecimal localamt = bill.getBigDecimal("localamt");
			BigDecimal reclocalamt = bill.getBigDecimal("reclocalamt");
			BigDecimal uninvoicedlocamt = bill.getBigDecimal("uninvoicedlocamt");
			
			// 当前单据分录
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entry");
			
			// 如果分录为空，则跳过校验
			if (ObjectUtils.isEmpty(entrys)) {
				continue;
			}
			
			// Running totals start at zero for each bill. After the entry loop, each one is
			// compared with the header field of the same meaning.
			BigDecimal amountSum = BigDecimal.ZERO;
			BigDecimal taxSum = BigDecimal.ZERO;
			BigDecimal recamountSum = BigDecimal.ZERO;
			BigDecimal uninvoicedamtSum = BigDecimal.ZERO;
			
			BigDecimal localamtSum = BigDecimal.ZERO;
			BigDecimal reclocalamtSum = BigDecimal.ZERO;
			BigDecimal uninvoicedlocamtSum = BigDecimal.ZERO;
			
			for (DynamicObject entry : entrys) {
				
				// 分录未开票金额
				BigDecimal e_uninvoicedamt = entry.getBigDecimal("e_uninvoicedamt");
				
				// 分录未开票数量
				BigDecimal e_uninvoicedqty = entry.getBigDecimal("e_uninvoicedqty");
				
				// 分录已开票数量
				BigDecimal e_invoicedqty = entry.getBigDecimal("e_invoicedqty");

				// 分录数量
				BigDecimal e_quantity = entry.getBigDecimal("e_quantity");
				
				// 分录金额
				BigDecimal e_amount = entry.getBigDecimal("e_amount");
				
				// 分录税额
				BigDecimal e_tax = entry.getBigDecimal("e_tax");
				
				// 分录应收金额
				BigDecimal e_recamount = entry.getBigDecimal("e_recamount");
				
				// 分录已开票金额
				BigDecimal e_invoicedamt = entry.getBigDecimal("e_invoicedamt");

				// 分录未开票本币金额
				BigDecimal e_uninvoicedlocamt = entry.getBigDecimal("e_uninvoicedlocamt");

				// 分录已开票本币金额
				BigDecimal e_invoicedlocamt = entry.getBigDecimal("e_invoicedlocamt");

				// 分录本币应收
				BigDecimal e_reclocalamt = entry.getBigDecimal("e_reclocalamt");
				
				// 分录金额本币
				BigDecimal e_localamt = entry.getBigDecimal("e_localamt");
				
				// Amounts are added before the row checks. When a row fails, the bill's validation
				// ends there and the partial totals are simply dropped.
				amountSum = amountSum.add(e_amount);
				recamountSum = recamountSum.add(e_recamount);
				uninvoicedamtSum = uninvoicedamtSum.add(e_uninvoicedamt);
				localamtSum = localamtSum.add(e_localamt);
				reclocalamtSum = reclocalamtSum.add(e_reclocalamt);
				uninvoicedlocamtSum = uninvoicedlocamtSum.add(e_uninvoicedlocamt);
				taxSum  = taxSum.add(e_tax);
				
				// Row checks run in a fixed order. Uninvoiced must equal receivable, first in the
				// original currency and then in local currency. Uninvoiced quantity must equal
				// quantity. Invoiced amount, local invoiced amount and invoiced quantity must each
				// be zero. Only the first failing check is reported for the row.
				if (!this.checkAmountEquals(e_uninvoicedamt, e_recamount)) {
					this.addErrorMessage(data, entry, ResManager.loadKDString("未开票金额与应收金额不相等，请检查。", "BusArBillSubmitAmountValidatorOld_0", "fi-ar-opplugin", new Object[0]));
					continue billLoop;
				}
				
				if (!this.checkAmountEquals(e_uninvoicedlocamt, e_reclocalamt)) {
					this.addErrorMessage(data, entry, ResManager.loadKDString("未开票金额折本币与应收金额折本币不相等，请检查。", "BusArBillSubmitAmountValidatorOld_1", "fi-ar-opplugin", new Object[0]));
					continue billLoop;
				}
				
				if (!this.checkAmountEquals(e_uninvoicedqty, e_quantity)) {
					this.addErrorMessage(data, entry, ResManager.loadKDString("未开票数量与数量不相等，请检查。", "BusArBillSubmitAmountValidatorOld_2", "fi-ar-opplugin", new Object[0]));
					continue billLoop;
				}
				
				if (!this.checkAmountEqualsZero(e_invoicedamt)) {
					this.addErrorMessage(data, entry, ResManager.loadKDString("已开票金额应等于0，请检查。", "BusArBillSubmitAmountValidatorOld_3", "fi-ar-opplugin", new Object[0]));
					continue billLoop;
				}
				
				if (!this.checkAmountEqualsZero(e_invoicedlocamt)) {
					this.addErrorMessage(data, entry, ResManager.loadKDString("已开票折本币应等于0，请检查。", "BusArBillSubmitAmountValidatorOld_4", "fi-ar-opplugin", new Object[0]));
					continue billLoop;
				}
				
				if (!this.checkAmountEqualsZero(e_invoicedqty)) {
					this.addErrorMessage(data, entry, ResManager.loadKDString("已开票数量应等于0，请检查。", "BusArBillSubmitAmountValidatorOld_5", "fi-ar-opplugin", new Object[0]));
					continue billLoop;
				}
			}
			
			// Header comparisons also stop at the first mismatch. The order is amount, receivable,
			// uninvoiced, their three local-currency counterparts, then tax. For example, header
			// amount 300 with entries 100 and 150 reports the amount message, and the tax check is
			// never reached.
			if (!this.checkAmountEquals(amount, amountSum)) {
				this.addErrorMessage(data, ResManager.loadKDString("表头金额与分录金额总和不相等，请检查。", "BusArBillSubmitAmountValidatorOld_6", "fi-ar-opplugin", new Object[0]));
				continue;
			}
			
			if (!this.checkAmountEquals(recamount, recamountSum)) {
				this.addErrorMessage(data, ResManager.loadKDString("表头应收金额与分录应收金额总和不相等，请检查。", "BusArBillSubmitAmountValidatorOld_7", "fi-ar-opplugin", new Object[0]));
				continue;
			}
			
			if (!this.checkAmountEquals(uninvoicedamt, uninvoicedamtSum)) {
				this.addErrorMessage(data, ResManager.loadKDString("表头未开票金额与分录未开票金额总和不相等，请检查。", "BusArBillSubmitAmountValidatorOld_8", "fi-ar-opplugin", new Object[0]));
				continue;
			}
			
			if (!this.checkAmountEquals(localamt, localamtSum)) {
				this.addErrorMessage(data, ResManager.loadKDString("表头金额折本币与分录金额折本币总和不相等，请检查。", "BusArBillSubmitAmountValidatorOld_9", "fi-ar-opplugin", new Object[0]));
				continue;
			}
			
			if (!this.checkAmountEquals(reclocalamt, reclocalamtSum)) {
				this.addErrorMessage(data, ResManager.loadKDString("表头应收金额折本币与分录应收金额折本币总和不相等，请检查。", "BusArBillSubmitAmountValidatorOld_10", "fi-ar-opplugin", new Object[0]));
				continue;
			}
			
			if (!this.checkAmountEquals(uninvoicedlocamt, uninvoicedlocamtSum)) {
				this.addErrorMessage(data, ResManager.loadKDString("表头未开票金额折本币与分录未开票金额折本币总和不相等，请检查。", "BusArBillSubmitAmountValidatorOld_11", "fi-ar-opplugin", new Object[0]));
				continue;
			}
			
			if (!this.checkAmountEquals(tax, taxSum)) {
				this.addErrorMessage(data, ResManager.loadKDString("表头税额与分录税额总和不相等，请检查。", "BusArBillSubmitAmountValidatorOld_12", "fi-ar-opplugin", new Object[0]));
				continue;
			}
		}	
	}
	
	// 添加错误信息（包含分录行序错误信息）
	private void addErrorMessage(ExtendedDataEntity dataEntity, DynamicObject row, String content) {
		
		// The entity display name is taken in the current locale and seq comes from the row, so
		// the user can find the failing entry line.
		String displayName = row.getDataEntityType().getDisplayName().getLocaleValue();
		Object seq = row.get("seq");
		
		// The format places display name, seq and the check message by explicit position index, so
		// translated patterns may reorder them.
		String message = String.format(ResManager.loadKDString("%1$s第%2$s行，%3$s", "BusArBillSubmitAmountValidatorOld_13", "fi-ar-opplugin", new Object[0]),
				displayName, seq, content);
		
		super.addErrorMessage(dataEntity, message);
	}
	
	/**
	 * 校验两个金额是否一致，如果传入参数存在null，则也认为是一致的
	 * 
	 * @param amount1 待校验金额1
	 * @param amount2 待校验金额2
	 * @return 是否一致
	 */
	public boolean checkAmountEquals(BigDecimal amount1, BigDecimal amount2) {
		
		// Returns false only when both values are non-empty and compareTo reports a difference.
		// compareTo ignores scale, so 100.00 and 100 count as equal, and a null on either side
		// counts as a match.
		if (!ObjectUtils.isEmpty(amount1) 
				&& !ObjectUtils.isEmpty(amount2)
				&& amount1.compareTo(amount2) != 0) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * 校验金额是否等于0，如果传入参数为null，则也认为等于0
	 * 
	 * @param amount 待校验金额
	 * @return 是否等于0
	 */
	public boolean checkAmountEqualsZero(BigDecimal amount) {
		
		// Same rule as checkAmountEquals, applied against zero: 0.00 passes, null passes, and 0.01
		// fails.
		if (!ObjectUtils.isEmpty(amount) 
				&& amount.compareTo(BigDecimal.ZERO) != 0) {
			return false;
		}
		
		return true;
	}
	
	// 获取关联字段
	public static List<String> getRequiredFields() {
		
		// Builds a new LinkedList on every call, so a caller can change the result without
		// affecting later calls. It holds the status key, header total keys, entry amount and
		// quantity keys, and entry.seq for locating rows.
		List<String> lst = new LinkedList<String>();
		
		lst.add("billstatus");
		
		// 封装表头用于校验的字段，用于校验表头与分录金额总和是否相等
		lst.add("amount");
		lst.add("recamount");
		lst.add("tax");
		lst.add("localamt");
		lst.add("reclocalamt");
		lst.add("uninvoicedamt");
		lst.add("uninvoicedlocamt");
		lst.add("e_unconfirmamt");
		lst.add("e_uninvoicedamt");
		
		// 封装分录用于校验的字段，包含未开票/应收/已开票/未开票本币/应收本币/已开票本币相关字段
		lst.add("e_quantity");
		lst.add("e_amount");
		lst.add("e_tax");
		lst.add("e_recamount");
		lst.add("e_reclocalamt");
		lst.add("e_localamt");
		lst.add("e_invoicedamt");
		lst.add("e_invoicedlocamt");
		lst.add("e_uninvoicedlocamt");
		lst.add("e_invoicedqty");
		lst.add("e_uninvoicedqty");
		
		// 封装分录序号字段用于错误定位
		lst.add("entry.seq");
	
		return lst;
	}
}
