/*
 * Checks receivable bills whose source type is import. For each imported bill it validates every
 * entry row's measurement unit against the units allowed for its material, and the configuration
 * code against the material. It then uses dataCheck to check the business date and the
 * opening-bill flag against the org's AR initialisation settings. InitHelper objects are cached
 * per org across the batch, and the material unit map is shared by all bills.
 */
package kd.fi.ar.validator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

public class BusArBillImportValidator extends AbstractValidator {

    /**
     * Formats the initialisation start date shown in dataCheck's messages.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;
        Map<Long, InitHelper> initMap = new HashMap<>();
        // Filled by FormServiceHelper.checkMeasureUnitRange with usable unit ids per material id;
        // the same map is passed for every imported bill, so it accumulates across the batch.
        Map<Long, Set<Long>> measureUnitIds = new HashMap<>();

        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // The org's primary key keys the InitHelper cache below.
            long orgPk = (Long) bill.getDynamicObject("org").getPkValue();

            String billSrctype = bill.getString("billsrctype");
            // Bills from any other source type get no checks at all.
            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {

                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                FormServiceHelper.checkMeasureUnitRange(entries, "e_material", measureUnitIds);//收集物料可用的计量单位
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject row = entries.get(i);
                    DynamicObject material = row.getDynamicObject("e_material");
                    DynamicObject measureUnit = row.getDynamicObject("e_measureunit");
                    // Rows missing either material or unit skip the unit check; row numbers in
                    // messages are 1-based (i + 1).
                    if (material != null && measureUnit != null) {
                        Long materialId = material.getLong("id");
                        Set<Long> usableUnitIds = measureUnitIds.get(materialId);
                        if (!usableUnitIds.contains(measureUnit.getLong("id"))) {
                            addMessage(data, ResManager.loadKDString("第%s行分录，计价单位不在物料可用的计量单位范围内。",
                                            "BusArBillImportValidator_4", "fi-ar-opplugin", i + 1));
                        }
                    }

                    // 配置号校验
                    if (material != null) {
                        String configproperty = material.getString("configproperties");
                        DynamicObject configuredcode = row.getDynamicObject("configuredcode");

                        if ("2".equals(configproperty)) {// 单配置，才需要填写配置号，全配置不需要
                            if (EmptyUtils.isNotEmpty(configuredcode)) {

                                // 校验配置号和物料是否一致
                                String internalMaterialNumber = material.getString("number");
                                String internalConfigNumber = configuredcode.getString("material.number");
                                // Matching is by material number, so a configuration code created
                                // for a different material number is reported against this row.
                                if (!internalMaterialNumber.equals(internalConfigNumber)) {
                                    addMessage(data, String.format(ResManager.loadKDString("明细第%s行，导入的“配置号”与物料不匹配。",
                                                    "BusArBillImportValidator_6", "fi-ar-opplugin"), i + 1));
                                }

                            } else {
                                addMessage(data, String.format(ResManager.loadKDString("明细第%s行“配置号”不能为空。",
                                        "BusArBillImportValidator_7", "fi-ar-opplugin"), i + 1));
                            }
                        } else {// 非单配置物料
                            if (EmptyUtils.isNotEmpty(configuredcode)) {// 若导入了配置号，清理为空
                                // Clearing changes the imported row itself, so a configuration
                                // code is not kept on rows whose material is not
                                // single-configuration.
                                row.set("configuredcode", null);
                            }
                        }
                    }
                }

                InitHelper init = null;
                // Only an InitHelper that has an init id is cached; for an org without one, a new
                // helper is built for each bill and is still passed to dataCheck.
                if (!initMap.containsKey(orgPk)) {
                    init = new InitHelper(orgPk, "ar_init");
                    if (!ObjectUtils.isEmpty(init.getInitId())) {
                        initMap.put(orgPk, init);
                    }
                } else {
                    init = initMap.get(orgPk);
                }
                String message = dataCheck(bill, init);
                if (!StringUtils.isEmpty(message)) {// 有异常加入
                    this.addErrorMessage(data, message);
                }
            }
        }
    }

    /**
     * Returns the first rule broken as a message, or null when the bill passes; each rule throws
     * KDBizException and the single catch turns it into the return value, so later rules are not
     * reached.
     */
    private String dataCheck(DynamicObject bill, InitHelper init) {
        String message = null;
        try {
            Date bizDate = bill.getDate("bizdate");
            // 期初单据判断
            if (bill.getBoolean("isperiod")) {
                DynamicObject billtype = bill.getDynamicObject("billtype");
                // Opening bills with this bill type number are rejected before any date rule is
                // tried.
                if ("arfin_borrowar_BT_S".equals(billtype.getString("number"))) {
                    throw new KDBizException(
                            ResManager.loadKDString("借贷项调整，不能导入期初单据。", "BusArBillImportValidator_8", "fi-ar-opplugin"));
                }
                if (init.isFinishInit()) {
                    throw new KDBizException(
                            ResManager.loadKDString("已结束初始化不允许导入期初单据。", "BusArBillImportValidator_9", "fi-ar-opplugin"));
                }
                // 若为期初单据，这里以业务日期筛选
                if (DateUtils.compareTo(bizDate, init.getStartDate()) >= 0) {
                    // An opening bill must be dated strictly before the start date; a business
                    // date equal to the start date already fails.
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("业务日期不能大于等于启用日期(%s)。", "BusArBillImportValidator_10", "fi-ar-opplugin"),
                            df.format(init.getStartDate())));
                }
            } else {
                // 其他单据，日期不能小于启用时间
                Date startDate = init.getStartDate();
                // For ordinary bills a missing start date skips the check, and a date equal to the
                // start date passes.
                if (!ObjectUtils.isEmpty(startDate) && bizDate.compareTo(startDate) < 0) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("业务日期不能小于启用日期(%s)。", "BusArBillImportValidator_11", "fi-ar-opplugin"),
                            df.format(startDate)));
                }
            }
        } catch (KDBizException e) {
            message = e.getMessage();
        }
        return message;
    }
}
