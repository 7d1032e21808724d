/*
 * Checks, for AR invoices and goods-to-tax-type mappings, that the invoice name fits in 70 GBK
 * bytes and the spec/type text fits in 36. validate picks the fields by entity type name. For
 * ar_invoice it reads them from every row of the entry collection, and for ar_goodslinktaxtype it
 * reads them from the header. Each value goes to a check method that measures it and adds a
 * message worded for that same entity type. Any other entity type is passed over.
 */
package kd.fi.ar.validator;

import java.io.UnsupportedEncodingException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 检查开票名称和规格型号的字符长度（按GBK字节数）并提示
 */
@Deprecated
public class InvSpecTypeValidator extends AbstractValidator {

    /**
     * Receives the exception message when the JVM lacks the GBK charset; the length check for that
     * value is then skipped instead of failing the operation.
     */
    private static final Log logger = LogFactory.getLog(InvSpecTypeValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.getDataEntities();
        for (ExtendedDataEntity data : datas) {
            DynamicObject entity = data.getDataEntity();
            if ("ar_invoice".equals(entity.getDataEntityType().getName())) {
                DynamicObjectCollection entries = entity.getDynamicObjectCollection("entry");
                // Every row is checked on its own, so an invoice with several overlong rows gets
                // one message per row, all with the same text.
                for (DynamicObject entry : entries) {
                    String invName = entry.getString("e_itemname");
                    checkInvName(data, invName);
                    String invspectype = entry.getString("e_invspectype");
                    checkInvSpecType(data, invspectype);
                }
            } else if ("ar_goodslinktaxtype".equals(entity.getDataEntityType().getName())) {
                String invName = entity.getString("invname");
                checkInvName(data, invName);
                String spectype = entity.getString("spectype");
                checkInvSpecType(data, spectype);
            }
        }
    }

    private void checkInvName(ExtendedDataEntity data, String invName) {
        try {
            // Length counts GBK bytes, not characters: a Chinese character takes two bytes and an
            // ASCII one takes one, so 35 Chinese characters (70 bytes) pass while 36 (72 bytes)
            // fail.
            int length = invName.getBytes("GBK").length;
            if (length > 70) {
                DynamicObject entity = data.getDataEntity();
                if ("ar_invoice".equals(entity.getDataEntityType().getName())) {
                    addErrorMessage(data, ResManager.loadKDString("开票单.开票名称需小于等于70个字符，请修改后提交。",
                            "InvSpecTypeValidator_3", "fi-ar-opplugin", new Object[0]));
                } else if ("ar_goodslinktaxtype".equals(entity.getDataEntityType().getName())) {
                    addErrorMessage(data, ResManager.loadKDString("“开票名称”需小于等于70个字符。",
                            "InvSpecTypeValidator_4", "fi-ar-opplugin", new Object[0]));
                    
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
        }
    }

    private void checkInvSpecType(ExtendedDataEntity data, String invspectype) {
        try {
            // Same byte measure with a limit of 36: 18 Chinese characters are exactly 36 bytes and
            // pass, while 12 Chinese characters plus 13 ASCII letters make 37 bytes and fail.
            int length = invspectype.getBytes("GBK").length;
            if (length > 36) {
                DynamicObject entity = data.getDataEntity();
                if ("ar_invoice".equals(entity.getDataEntityType().getName())) {
                    addErrorMessage(data, ResManager.loadKDString("开票单.开票规格型号需小于等于36个字符，请修改后提交。",
                            "InvSpecTypeValidator_0", "fi-ar-opplugin", new Object[0]));
                } else if ("ar_goodslinktaxtype".equals(entity.getDataEntityType().getName())) {
                    addErrorMessage(data, ResManager.loadKDString("“开票规格型号”需小于等于36个字符。",
                            "InvSpecTypeValidator_2", "fi-ar-opplugin", new Object[0]));
                }
            }
        } catch (UnsupportedEncodingException e) {
            logger.error(e.getMessage());
        }
    }

}
