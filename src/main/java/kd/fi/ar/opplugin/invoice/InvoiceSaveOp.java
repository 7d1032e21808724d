/*
 * Handles saving receivable invoices. Before the transaction, when the save option
 * bos_save_appendentryrows is "true", each invoice's six header amounts are raised by totals
 * cached under "appendentryrows" for its id, and the new totals are cached again. Blank serial
 * numbers are then filled and amount fields repaired. After the transaction, unless the setting
 * busPaysecurityUseTolerance is "true", invoices with a source bill type are checked for excess,
 * and any messages are raised as one error. InvoiceSubmitOp removes the same cache entries after
 * submit.
 */
package kd.fi.ar.opplugin.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ar.business.piaozone.SerialNoGenerator;
import kd.fi.ar.opplugin.ArBaseOp;
import kd.fi.ar.validator.InvoiceArBillImportValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.util.StdConfig;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.DecimalScopeValidator;
import kd.fi.arapcommon.validator.paysecurity.AbstractBusBillPaySecurityValidator;
import kd.fi.arapcommon.validator.paysecurity.ArInvoiceExcessBusValidator;
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;

public class InvoiceSaveOp extends ArBaseOp {
    private static final Log logger = LogFactory.getLog(InvoiceSaveOp.class);

    /**
     * Adds the header and entry fields that the validators and transaction steps read to the
     * loaded field set.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> keys = e.getFieldKeys();
        keys.add("org");
        keys.add("billno");
        keys.add("imageno");
        keys.add("creator");
        keys.add("modifier");
        keys.add("createtime");
        keys.add("modifytime");
        keys.add("serialno");
        keys.add("invoicetype");
        keys.add("isincludetax");
        keys.add("e_unitprice");
        keys.add("e_ispresent");
        keys.add("entry.e_invspectype");
        keys.add("billsrctype");
        keys.add("recamount");
        keys.add("expense");
        keys.add("sellername");
        keys.add("sellertin");
        keys.add("buyername");
        keys.add("selleraddr");
        keys.add("selleracct");
        keys.add("basecurrency");//本位币
        keys.add("buyeraddr");//购买方address
        keys.add("buyertin");//购方纳税人识别号
        keys.add("associatedamt");//原币关联金额
        keys.add("entry.e_associatedamt");//关联金额
        keys.add("recamount");//价税合计
        keys.add("tax");//税额
        keys.add("amount");//金额
        keys.add("entry.e_amount"); //金额
        keys.add("entry.e_tax");//税额
        keys.add("entry.e_recamount");//价税合计
        keys.add("asstact");//往来户
        keys.add("duedate");//到期日
        keys.add("bizdate");
        keys.add("entry.e_taxrate");//税率
        keys.add("asstacttype");
        keys.add("invoicetypef7");
        keys.add("sourcebilltype");
    }

    /**
     * Order: header amounts are accumulated first, then serial numbers are filled, then the repair
     * helper runs on the results of both.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        logger.info("InvoiceSaveOp.beginOperationTransaction appendHeadAmt start");
        appendHeadAmt(dataEntities);
        logger.info("InvoiceSaveOp.beginOperationTransaction appendHeadAmt end");

        for (DynamicObject elem : dataEntities) {
            // A serial number made only of spaces counts as blank and is replaced with a new one.
            if (elem.getString("serialno").trim().length() <= 0) {
                elem.set("serialno", SerialNoGenerator.genSerialNo());
            }
        }
        ArApDataRepairHelper.repairArInvoiceAmtField(dataEntities);
    }

    /**
     * Only bills whose sourcebilltype is non-empty are checked. With none, the method returns
     * without calling the validator.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 结算系统配置，走容忍模式时，不进行数量及金额控制
        if (!"true".equals(StdConfig.get("busPaysecurityUseTolerance"))) {
            DynamicObject[] entities = e.getDataEntities();
            List<Long> billIds = new ArrayList<>(16);

            for (DynamicObject bill : entities) {
                String sourceBillType = bill.getString("sourcebilltype");
                if (StringUtils.isEmpty(sourceBillType)) {
                    continue;
                }

                billIds.add(bill.getLong("id"));
            }

            if (billIds.size() == 0) {
                return;
            }

            AbstractBusBillPaySecurityValidator validator = new ArInvoiceExcessBusValidator();
            List<BusValidatorResult> results = validator.validate(billIds, "save");
            List<String> errMessage = new ArrayList<>(16);
            for (BusValidatorResult result : results) {
                String message = result.getMessage();
                errMessage.add(message);
            }

            // Every result returned counts as an error. All messages are joined with line breaks
            // into one exception.
            if (errMessage.size() > 0) {
                throw new KDBizException(org.apache.commons.lang.StringUtils.join(errMessage, "\n"));
            }
        }
    }

    /**
     * Adds the import, decimal-range, price and base-data enable validators after the base class's
     * validators.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvoiceArBillImportValidator());
        e.addValidator(new DecimalScopeValidator());
        e.addValidator(new BillPriceValidator());
        // 增加基础资料禁用启用校验
        e.addValidator(new BaseDataEnableValidator());

    }
	/**
	 * The lock is static, so it is shared by every instance of this class in the same JVM, and
	 * saves that append to the same bill run their read-add-write steps one after another.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	/**
	 * The six header amounts that are both increased from the cache and written back to it.
	 */
	private final String[] fieldKeys = {"recamount","reclocalamt","amount","localamt","tax","associatedamt"};

	//追加金额以增量加到单据头字段上
    private void appendHeadAmt(DynamicObject[] datas) {
		// The append behaviour depends on an operation option, not on the bill's data.
		Map<String, String> paramMap = this.getOption().getVariables();
		String isAppend = paramMap.get("bos_save_appendentryrows");

		if ("true".equals(isAppend)) {
			try {
				//占住锁，防止并发追加相同单据时造成单据金额覆盖问题。
				lock.lock();
				for (DynamicObject data : datas) {
					//读缓存，获取增量追加信息
					String amtJson = ConfigCache.get("appendentryrows", data.getString("id"), String.class);
					Map<String, BigDecimal> amtMap = new HashMap<>(16);
					// Worked case: cached recamount 500 and current recamount 200 give a header
					// value of 700. A key missing from the cached map adds zero.
					if (amtJson != null) {
						amtMap = (Map<String, BigDecimal>) SerializationUtils.fromJsonString(amtJson, Map.class);
						for (String fieldKey : fieldKeys) {
							data.set(fieldKey, data.getBigDecimal(fieldKey).add(amtMap.getOrDefault(fieldKey,BigDecimal.ZERO)));
						}
					}
					// The map is rebuilt from the header values just set, so the cache always
					// holds the running total. On the first batch, with nothing cached, it stores
					// the current values unchanged.
					buildAmtMap(amtMap,data);
					ConfigCache.put("appendentryrows", data.getString("id"), SerializationUtils.toJsonString(amtMap));
				}
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Overwrites each of the six keys with the bill's current header value, replacing any value
	 * already in the map.
	 */
	private void buildAmtMap(Map<String, BigDecimal> amtMap,DynamicObject data){
		for (String fieldKey : fieldKeys) {
			amtMap.put(fieldKey,data.getBigDecimal(fieldKey));
		}
	}
}
