/*
 * Validates AR invoices whose bill source type is import. For each such bill, validate runs the
 * header checks in checkHeadParams and rejects a special (SP) invoice with any zero-tax-rate row.
 * It then checks the business and due dates against the organisation's AR initialisation. Every
 * check signals failure by throwing KDBizException, which validate catches per bill and turns into
 * an error message, so each bill reports only its first failing rule and the remaining bills are
 * still checked. Bills from other sources pass without any check.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 导入应收单-检验
 * 
 * 
 */
public class InvoiceArBillImportValidator extends AbstractValidator {

    /**
     * Formats the dates placed into the date error messages as year-month-day.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");


    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        // Caches one InitHelper per organisation id, so bills of the same organisation share one
        // lookup.
        Map<Long, InitHelper> initMap = new HashMap<Long, InitHelper>();
        for (ExtendedDataEntity data : datas) {
            DynamicObject dataEntity = data.getDataEntity();
            // The org field has to be filled, because its primary key is read before the source
            // type is tested.
            long orgPk = (Long)dataEntity.getDynamicObject("org").getPkValue();

            String invoiceType = dataEntity.getString("invoicetype");
            String billsrctype = dataEntity.getString("billsrctype");
            // 开票来源为导入
            if(BillSrcTypeEnum.IMPORT.getValue().equals(billsrctype)) {
                try {
                    //校验必录字段合法性
                    checkHeadParams(dataEntity);
                    // 专用发票不支持零税率行开票
                    if ("SP".equals(invoiceType)) {
                        DynamicObjectCollection entryList = (DynamicObjectCollection)dataEntity.get("entry");
                        // Rows whose tax rate is null are ignored; a rate equal to zero by
                        // compareTo, such as 0 or 0.00, makes the row count as zero-rated.
                        Optional<DynamicObject> zeroTaxRateRow = entryList.stream().filter(el -> Objects.nonNull(el.getBigDecimal("e_taxrate"))
                            && BigDecimal.ZERO.compareTo(el.getBigDecimal("e_taxrate")) == 0).findFirst();
                        if (zeroTaxRateRow.isPresent()) {
                            throw new KDBizException(ResManager.loadKDString("专用发票不支持单据体零税率行开票，请填写税率或修改发票类型。",
                                "InvoiceArBillImportValidator_0", "fi-ar-opplugin", new Object[0]));
                        }
                    }
                    //校验日期合法性
                    InitHelper init = null;
                    // An InitHelper whose init id is empty is still used for this bill but is not
                    // cached, so the next bill of the same organisation builds it again.
                    if (!initMap.containsKey(orgPk)) {
                        init = new InitHelper(orgPk, "ar_init");
                        if (!ObjectUtils.isEmpty(init.getInitId())) {
                            initMap.put(orgPk, init);
                        }
                    } else {
                        init = initMap.get(orgPk);
                    }
                    Date bizDate = dataEntity.getDate("bizdate");
                    Date duedate = dataEntity.getDate("duedate");
                    Date currentDate = init.getCurrentDate();
                    // When the init has no current date yet, its start date serves as the lower
                    // bound for the business date.
                    if (ObjectUtils.isEmpty(currentDate)) {
                        currentDate = init.getStartDate();
                    }
                    // A business date equal to the current date passes; only an earlier one is
                    // rejected, and the bound is shown in the message.
                    if (DateUtils.compareTo(bizDate, currentDate) < 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("业务日期应晚于或等于组织月末关账的当前日期“%s”。",
                            "InvoiceArBillImportValidator_1", "fi-ar-opplugin", new Object[0]), df.format(currentDate)));
                    }
                    // The due date is optional; when given, it may equal the business date but may
                    // not fall before it.
                    if (Objects.nonNull(duedate) && DateUtils.compareTo(duedate, bizDate) < 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("最迟收款日期不能小于单据开票日期(%s)。",
                            "InvoiceArBillImportValidator_2", "fi-ar-opplugin", new Object[0]), df.format(bizDate)));
                    }
                }catch(KDBizException e) {
                    this.addErrorMessage(data, e.getMessage());
                }
            }
        }
        
    }
    
    /**
     * Throws on the first missing header value. It tests, in order, the total amount; for OTHER
     * invoices only the expense item; and for all other types the seller name, seller taxpayer
     * number and buyer name, then the seller address and account unless the type number is 26 to
     * 29, and finally the SP buyer address and taxpayer number.
     */
    private void checkHeadParams(DynamicObject invoice) {
        String invoiceType = invoice.getString("invoicetype");
        // 整单价税合计
        if(invoice.getBigDecimal("recamount").compareTo(BigDecimal.ZERO) == 0) {
            throw new KDBizException(ResManager.loadKDString("整单价税合计不能为空。",
                "InvoiceArBillImportValidator_3", "fi-ar-opplugin", new Object[0]));
        }
        //销方相关信息
        if("OTHER".equals(invoiceType)) {
            // OTHER invoices need only the expense item; none of the seller or buyer checks below
            // run for them.
            if(Objects.isNull(invoice.getDynamicObject("expense"))) {
                throw new KDBizException(ResManager.loadKDString("请填写“费用项目”。",
                    "InvoiceArBillImportValidator_4", "fi-ar-opplugin", new Object[0]));
            }
        }else {
            // 销方名称
            if(StringUtils.isEmpty(invoice.getString("sellername"))) {
                throw new KDBizException(ResManager.loadKDString("请补充销售方名称。",
                    "InvoiceArBillImportValidator_5", "fi-ar-opplugin", new Object[0]));
            }
            // 销方纳税人识别号
            if(StringUtils.isEmpty(invoice.getString("sellertin"))) {
                throw new KDBizException(ResManager.loadKDString("请补充销售方纳税人识别号。",
                    "InvoiceArBillImportValidator_6", "fi-ar-opplugin", new Object[0]));
            }
            //购方名称
            if(StringUtils.isEmpty(invoice.getString("buyername"))) {
                throw new KDBizException(ResManager.loadKDString("请补充购买方名称信息。",
                        "InvoiceArBillImportValidator_7", "fi-ar-opplugin", new Object[0]));
            }
            // The seller address and account checks below apply to every type number except the
            // four listed, including an empty number.
            String invoiceTypeNumber = invoice.getString("invoicetypef7.number");
            //发票类型编码为26、27、28、29时不校验销方地址和账号
            if(!"26".equals(invoiceTypeNumber)&&!"27".equals(invoiceTypeNumber)&&!"28".equals(invoiceTypeNumber)&&!"29".equals(invoiceTypeNumber)) {
                // 销方地址电话
                if(StringUtils.isEmpty(invoice.getString("selleraddr"))) {
                    throw new KDBizException(ResManager.loadKDString("请补充销售方地址信息。",
                        "InvoiceArBillImportValidator_8", "fi-ar-opplugin", new Object[0]));
                }
                // 销方银行账号
                if(StringUtils.isEmpty(invoice.getString("selleracct"))) {
                    throw new KDBizException(ResManager.loadKDString("请补充销售方账号信息。",
                        "InvoiceArBillImportValidator_9", "fi-ar-opplugin", new Object[0]));
                }
            }
            // 购买方校验
            if("SP".equals(invoiceType)) {
                // 购方地址电话
                if(StringUtils.isEmpty(invoice.getString("buyeraddr"))) {
                    throw new KDBizException(ResManager.loadKDString("请补充专用发票购买方地址信息。",
                        "InvoiceArBillImportValidator_10", "fi-ar-opplugin", new Object[0]));
                }
                //购方纳税人识别号
                if(StringUtils.isEmpty(invoice.getString("buyertin"))) {
                    throw new KDBizException(ResManager.loadKDString("请补充专用发票购买方纳税人识别号。",
                        "InvoiceArBillImportValidator_12", "fi-ar-opplugin", new Object[0]));
                }
            }
        }
        
    }
}
