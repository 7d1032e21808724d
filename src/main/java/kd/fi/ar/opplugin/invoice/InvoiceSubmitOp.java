/*
 * Handles submitting receivable invoices. The method registers validators and lists the fields
 * they and later steps need. Before the transaction it fills blank serial numbers, repairs amount
 * fields, and brings the text invoice type and the invoice type F7 field into line, filling
 * whichever side is missing. After the transaction it always runs the excess check on invoices
 * with a source bill type, and raises any messages as one error. Once the operation transaction
 * has run, it removes the "appendentryrows" cache entry kept by the save operation for invoices
 * with more than 2000 entries.
 */
package kd.fi.ar.opplugin.invoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.ar.business.piaozone.SerialNoGenerator;
import kd.fi.ar.opplugin.ArBaseOp;
import kd.fi.ar.validator.InvoiceSubmitValidator;
import kd.fi.arapcommon.business.piaozone.kingdee.ConfigCache;
import kd.fi.arapcommon.enums.InvoiceType;
import kd.fi.arapcommon.helper.ArApDataRepairHelper;
import kd.fi.arapcommon.helper.InvoiceTypeHelper;
import kd.fi.arapcommon.opplugin.BaseDataEnableValidator;
import kd.fi.arapcommon.opplugin.BillAppStatusValidator;
import kd.fi.arapcommon.opplugin.MustInputValidator;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.validator.BillPriceValidator;
import kd.fi.arapcommon.validator.DecimalScopeValidator;
import kd.fi.arapcommon.validator.paysecurity.AbstractBusBillPaySecurityValidator;
import kd.fi.arapcommon.validator.paysecurity.ArInvoiceExcessBusValidator;
import kd.fi.arapcommon.validator.paysecurity.BusValidatorResult;

public class InvoiceSubmitOp extends ArBaseOp {
    /**
     * The limit is strict: an invoice with 2000 entries keeps its cache entry, and one with 2001
     * has it removed.
     */
    private static final int rowCountOneBatch = 2000;

    /**
     * The submit validator is bound to "ar_invoice". The base class's validators are added only
     * after these, since super is called last.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {


        InvoiceSubmitValidator v = new InvoiceSubmitValidator();

        v.setEntityKey("ar_invoice");
        e.addValidator(v);
        e.addValidator(new BillAppStatusValidator());
        e.addValidator(new DecimalScopeValidator());
        e.addValidator(new BillPriceValidator());
        // 增加基础资料禁用启用校验
        e.addValidator(new BaseDataEnableValidator());
        //增加必填项校验
        e.addValidator(new MustInputValidator());
        super.onAddValidators(e);
    }

    /**
     * Adds the header, buyer, seller and entry fields that the submit validators and the type-sync
     * step read; a few keys appear twice.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        List<String> list = e.getFieldKeys();

        list.add("bizdate");
        list.add("biztype");
        list.add("invoicetype");
        list.add("invoicetypef7");
        list.add("recamount");//价税合计
        list.add("amount");//金额
        list.add("localamt");//本位币金额
        list.add("tax");//税额
        list.add("expense");
        list.add("sourcebillid");
        list.add("sourcebilltype");
        list.add("org");
        list.add("billno");
        list.add("imageno");

        list.add("creator");
        list.add("modifier");
        list.add("createtime");
        list.add("modifytime");

        //购买方
        list.add("buyer");
        list.add("buyername");
        list.add("buyeracct");
        list.add("buyertin");//纳税人识别号
        list.add("buyeraddr");//地址
        list.add("buyertel");//电话

        //销售方
        list.add("seller");
        list.add("sellertel");//电话
        list.add("sellertin");//纳税人识别号
        list.add("sellername");
        list.add("selleraddr");//地址
        list.add("selleracct");//开户银行

        list.add("serialno");

        list.add("email");

        list.add("entry");

        list.add("e_material");
        list.add("e_measureunit");
        list.add("e_expenseitem");
        list.add("e_taxclass");
        list.add("e_tax");
        list.add("e_amount");
        list.add("e_localamt");
        list.add("e_recamount");
        list.add("e_taxrate");//税率
        list.add("isincludetax");//是否含税
        list.add("e_unitprice");//单价
        list.add("e_ispresent");//是否赠送
        list.add("e_rowtype");  //添加rowtype
        list.add("e_itemname");
        list.add("entry.e_invspectype");//规格型号
        list.add("entry.e_quantity");//数量
        list.add("entry.e_discountamount");//折扣金额
        list.add("e_corebillno");
        list.add("e_corebillentryseq");
        list.add("corebillid");//核心单据
        list.add("corebillentryid");// 核心单据分录
        list.add("associatedamt");//关联金额 head
        list.add("basecurrency");//本位币
        list.add("entry.e_associatedamt");//关联金额
        list.add("exratetable");//汇率表
        list.add("currency");//币别
        list.add("exchangerate");//汇率
        list.add("asstacttype");
        list.add("asstact");
        list.add("invoicetypef7");
        list.add("e_corebilltype");
        list.add("corebillid");//核心单据
        list.add("corebillentryid");// 核心单据分录
        list.add("e_baseunit");//基本单位
        list.add("e_baseunitqty");//基本单位数量
        list.add("entry.seq");
    }

    /**
     * Serial numbers are filled and amounts repaired before the invoice type fields are brought
     * into line.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject elem : dataEntities) {
            if (elem.getString("serialno").trim().length() <= 0) {
                elem.set("serialno", SerialNoGenerator.genSerialNo());
            }
        }
        // 修复数据
        ArApDataRepairHelper.repairArInvoiceAmtField(dataEntities);

        //同步发票类型文本字段与发票类型F7字段
        Map<String, Long> invoiceTypePKMap = InvoiceTypeHelper.getInvoiceTypePKMap();
        // Either the F7 is filled from the text type, or the text type is refreshed from the F7;
        // an invoice never gets both.
        for (DynamicObject inv : dataEntities) {
            Object invoiceTypeF7 = inv.get("invoicetypef7");
            // An F7 that is absent or holds the id 0 counts as empty.
            if (invoiceTypeF7 == null || invoiceTypeF7.equals(0L)) {
                String invoicetypeStr = inv.getString("invoicetype");
                // A type number with no entry maps to 0 and is stored as 0 in the map returned by
                // the helper, so the F7 stays at id 0.
                Long pk= invoiceTypePKMap.computeIfAbsent(InvoiceType.getTypeNo(invoicetypeStr), v -> 0L);
                inv.set("invoicetypef7", pk);
            }else{
                // Only an F7 loaded as a DynamicObject updates the text type; other non-empty
                // values leave both fields as they are.
                if(invoiceTypeF7 instanceof DynamicObject){
                    String number=((DynamicObject) invoiceTypeF7).getString("number");
                    String value=InvoiceType.getValue(number);
                    // When the F7's number has no known type value, the number itself is written
                    // as the text type.
                    value=value==null?number:value;
                    inv.set("invoicetype",value);

                }
            }
        }


    }

    /**
     * Unlike the save operation, this check runs regardless of any tolerance setting. Only bills
     * with a non-empty sourcebilltype are checked, and with none the validator is not called.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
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
        // Every result counts as an error, and all messages are joined with line breaks into one
        // exception.
        List<BusValidatorResult> results = validator.validate(billIds, "submit");
        List<String> errMessage = new ArrayList<>(16);
        for (BusValidatorResult result : results) {
            String message = result.getMessage();
            errMessage.add(message);
        }

        if (errMessage.size() > 0) {
            throw new KDBizException(org.apache.commons.lang.StringUtils.join(errMessage, "\n"));
        }


    }

    /**
     * The cache cleanup runs only after the operation transaction has executed.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //清除缓存
        removeCache(e.getDataEntities());
    }

    private void removeCache(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            // The entry count is taken from the submitted invoice's "entry" collection; only
            // invoices above 2000 rows have their cached running totals removed.
            if (rowCountOneBatch < dataEntity.getDynamicObjectCollection("entry").size()) {
                ConfigCache.remove("appendentryrows", dataEntity.getString("id"));
            }
        }
    }
}
