/*
 * Checks imported receivable bills before saving. For each bill whose source type is import, it
 * reads the org's initialization state through InitHelper. It adds an error when initialization is
 * finished, when the business date is later than the day before the start date, or when an entry
 * row has both a material and an expense item. Bills from any other source are not checked.
 */
package kd.fi.ar.validator;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;

/**
 * @Description: 应收台账导入保存校验器
 */
public class ReceivedBillImportValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            String billSrctype = bill.getString("billsrctype");
            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
                DynamicObject org = bill.getDynamicObject("org");
                Long orgPk = org.getLong("id");
                InitHelper init = new InitHelper(orgPk, "ar_init");
                if (init.isFinishInit()) {
                    // No continue follows this error, so a bill of a finished org still goes
                    // through the date and entry checks and can collect several errors.
                    this.addErrorMessage(data,
                            String.format(ResManager.loadKDString("组织“%s”已经结束初始化，无法导入。", "ReceivedBillImportValidator_0", "fi-ar-opplugin"), org.getLocaleString("name").getLocaleValue()));
                }
                // 业务日期必须<=函数传入时间（启用日期）的前一天
                Date bizDate = bill.getDate("bizdate");
                Date startDate = init.getStartDate();
                //获得启用日期的前一天
                Date previousDayOfStartDate = DateUtils.getDataFormat(DateUtils.getNextDay(startDate, -1), false);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                // An empty business date skips this check. With a start date on the 10th, the
                // limit is the 9th, so a business date on the 10th fails and one on the 9th
                // passes. The message shows the start date itself, not that limit.
                if(!ObjectUtils.isEmpty(bizDate) && DateUtils.compareTo(bizDate, previousDayOfStartDate) > 0){
                    String message = String.format(ResManager.loadKDString("业务日期“%1$s”应早于或等于启用日期“%2$s”的前一天。", "ReceivedBillImportValidator_1", "fi-ar-opplugin"),dateFormat.format(bizDate), dateFormat.format(startDate));
                    this.addErrorMessage(data,message);
                }

                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    if (entry.get("e_material") != null && entry.get("e_expenseitem") != null) {
                        // The row number is shown one-based, so the first entry is reported as row
                        // 1, and each offending row adds its own error.
                        this.addErrorMessage(data,
                                String.format(ResManager.loadKDString("第%s行分录，物料与费用项目不能同时录入。", "ReceivedBillImportValidator_2", "fi-ar-opplugin"), (i + 1)));
                    }
                }
            }
        }
    }

}
