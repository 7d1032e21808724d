/*
 * Validates imported receivable bills before they are saved, bill by bill over the batch. For
 * bills whose source type is the plain import value, validate checks each detail row's measurement
 * unit against the units its material allows and applies the configured-code rules. It then looks
 * up the organization's ar_init initialization data and hands the bill to dataCheck, which reports
 * at most one header or amount failure per bill. For the general-ledger import source type,
 * validate only rejects the debit-credit adjustment bill type. Two maps live for one validate call
 * and are shared by every bill in the batch: usable units by material id, and initialization data
 * by organization id.
 */
package kd.fi.ar.validator;

import java.math.BigDecimal;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.enums.BillSrcTypeEnum;
import kd.fi.arapcommon.form.FormServiceHelper;
import kd.fi.arapcommon.helper.InitHelper;
import kd.fi.arapcommon.util.DateUtils;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 财务应收单导入校验
 */
public class FinArBillImportValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(FinArBillImportValidator.class);
    /**
     * Used only to format the initialization start dates quoted in dataCheck's error messages, as
     * year-month-day.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void validate() {
        // The start time is kept so that the elapsed milliseconds for the whole batch can be
        // logged at the end.
        long begin = System.currentTimeMillis();
        ExtendedDataEntity[] datas = this.dataEntities;
        Map<Long, InitHelper> initMap = new HashMap<>();
        //物料id -> 物料可用的计量单位id
        Map<Long, Set<Long>> measureUnitIds = new HashMap<>();
        for (ExtendedDataEntity data : datas) {
            DynamicObject bill = data.getDataEntity();
            // Every bill is expected to have an org; its key selects the cached initialization
            // data further down.
            long orgPk = (Long) bill.getDynamicObject("org").getPkValue();
            String billSrctype = bill.getString("billsrctype");
            // Bills with any other source type, apart from the general-ledger import branch below,
            // pass through this validator without checks.
            if (BillSrcTypeEnum.IMPORT.getValue().equals(billSrctype)) {
                //计价单位校验（计价单位需要在物料可用的计量单位内）
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
                // The map is shared by every bill in the batch and is read below by material id
                // for each row.
                FormServiceHelper.checkMeasureUnitRange(entries, "e_material", measureUnitIds);
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject row = entries.get(i);
                    DynamicObject material = row.getDynamicObject("e_material");
                    DynamicObject measureUnit = row.getDynamicObject("e_measureunit");
                    //明细的计价单位需要在明细物料可用的计量单位范围内，所以取出来计量单位之后，排除物料为空的脏数据
                    if (material != null && measureUnit != null) {
                        Long materialId = material.getLong("id");
                        Set<Long> usableUnitIds = measureUnitIds.get(materialId);
                        if (!usableUnitIds.contains(measureUnit.getLong("id"))) {
                            // Row numbers in messages are 1-based, so the entry at index 2 is
                            // reported as row 3. Checking goes on to the next rows, so one bill
                            // can collect several unit messages.
                            addMessage(data, String.format(ResManager.loadKDString("第%s行分录，计价单位不在物料可用的计量单位范围内。", "FinArBillImportValidator_7",
                                    "fi-ar-opplugin", new Object[]{}), i + 1));
                        }
                    }
                    if (material != null) {
                        //配置属性为2时需要配置号
                        String configproperty = material.getString("configproperties");
                        DynamicObject configuredcode = row.getDynamicObject("configuredcode");
                        //配置属性-有值
                        if ("2".equals(configproperty)) {
                            if (EmptyUtils.isNotEmpty(configuredcode)) {
                                // A configured code is accepted only when the material number it
                                // carries equals the row's material number, so a code that belongs
                                // to another material is reported.
                                if (!material.getString("number").equals(configuredcode.getString("material.number"))) {
                                    addMessage(data, String.format(ResManager.loadKDString("明细第%s行，导入的“配置号”与物料不匹配。","FinArBillImportValidator_9",
                                            "fi-ar-opplugin", new Object[]{}), i + 1));
                                }
                            } else {
                                addMessage(data,String.format(ResManager.loadKDString("明细第%s行“配置号”不能为空。", "FinArBillImportValidator_10",
                                        "fi-ar-opplugin", new Object[]{}), i + 1));
                            }
                        //配置属性-无值
                        } else {
                            if (EmptyUtils.isNotEmpty(configuredcode)) {
                                // For materials that need no configured code, an imported code is
                                // removed from the row instead of being reported, so the row goes
                                // on without one.
                                row.set("configuredcode", null);
                            }
                        }
                    }
                }
                //取得单据对应组织的初始化信息
                InitHelper init = null;
                // An organization's initialization data is loaded once per batch. A lookup whose
                // init id is empty is not cached, so it is built again for the next bill of that
                // organization.
                if (!initMap.containsKey(orgPk)) {
                    init = new InitHelper(orgPk, "ar_init");
                    if (!ObjectUtils.isEmpty(init.getInitId())) {
                        initMap.put(orgPk, init);
                    }
                } else {
                    init = initMap.get(orgPk);
                }
                //期初单据数据校验
                String message = this.dataCheck(bill, init);
                //message不为空,那么就说明校验失败,添加校验失败信息
                if (!StringUtils.isEmpty(message)) {
                    // dataCheck stops at its first failed rule, so this adds at most one error per
                    // bill, after any row messages from the loop above.
                    this.addErrorMessage(data, message);
                }
            } else if (BillSrcTypeEnum.GLIMPT.getValue().equals(billSrctype)) {
                //单据类型为借贷项调整(arfin_borrowar_BT_S)时不允许导入
                DynamicObject billtype = bill.getDynamicObject("billtype");
                // Only this bill type is rejected for the general-ledger import source; dataCheck
                // is not run for this branch.
                if ("arfin_borrowar_BT_S".equals(billtype.getString("number"))) {
                    this.addErrorMessage(data, ResManager.loadKDString("借贷项调整，不能导入期初单据。", "FinArBillImportValidator_0",
                            "fi-ar-opplugin", new Object[]{}));
                }
            }
        }
        // Elapsed milliseconds for the whole batch, logged once per validate call.
        logger.info("------FinArBillImportValidator.validate:" + (System.currentTimeMillis() - begin));
    }

    /**
     * 期初单据数据校验
     *
     * @param bill #ExtendedDataEntity#getDataEntity()
     * @param init 单据对应组织的初始化信息
     * @return message 校验失败信息，校验通过时为null
     */
    private String dataCheck(DynamicObject bill, InitHelper init) {
        // Every rule below throws KDBizException on failure, and the catch at the end turns the
        // first one into the returned message. Later rules are then skipped, and null means that
        // all rules passed.
        String message = null;
        try {
            //业务日期
            Date bizDate = bill.getDate("bizdate");
            // Opening-period bills (isperiod true) and normal bills apply opposite date rules
            // against the initialization start date.
            if (bill.getBoolean("isperiod")) {
                //期初单据:业务日期应早于初始化启用日期
                DynamicObject billtype = bill.getDynamicObject("billtype");
                if ("arfin_borrowar_BT_S".equals(billtype.getString("number"))) {
                    throw new KDBizException(ResManager.loadKDString("借贷项调整，不能导入期初单据。", "FinArBillImportValidator_0",
                            "fi-ar-opplugin", new Object[]{}));
                }
                // Once the organization has finished initialization, no opening bill is accepted,
                // whatever its date.
                if (init.isFinishInit()) {
                    throw new KDBizException(ResManager.loadKDString("已结束初始化，无法导入期初单据。", "FinArBillImportValidator_1",
                            "fi-ar-opplugin", new Object[]{}));
                }
                // A result of 0 or more rejects the bill. So a business date equal to the start
                // date is refused here, while the normal-bill rule below accepts it.
                if (DateUtils.compareTo(bizDate, init.getStartDate()) >= 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据日期应早于初始化启用日期“%s”。", "FinArBillImportValidator_2",
                            "fi-ar-opplugin", new Object[]{}), this.df.format(init.getStartDate())));
                }
            } else {
                //正常单据:业务日期应晚于初始化启用日期
                Date startDate = init.getStartDate();
                // With no start date the normal-bill date check is skipped; otherwise only dates
                // strictly before the start date fail.
                if (!ObjectUtils.isEmpty(startDate) && bizDate.compareTo(startDate) < 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("业务日期应晚于或等于组织月末关账的当前日期“%s”。", "FinArBillImportValidator_3",
                            "fi-ar-opplugin", new Object[]{}), this.df.format(startDate)));
                }
            }
            //是否含税
            boolean isIncludeTax = bill.getBoolean("isincludetax");
            DynamicObjectCollection detailEntries = bill.getDynamicObjectCollection("entry");
            for (int i = 0; i < detailEntries.size(); i++) {
                DynamicObject detailEntry = detailEntries.get(i);
                //格式化一下序号
                int seq = i + 1;
                //明细折扣方式
                String detailDiscountMode = detailEntry.getString("e_discountmode");
                //折扣率
                if (!StringUtils.isEmpty(detailDiscountMode) && detailDiscountMode.equals("PERCENT")) {
                    BigDecimal detailDiscountRate = detailEntry.getBigDecimal("e_discountrate");
                    // Both bounds are inclusive: a rate of 0 or 100 passes, while 100.01 or -1
                    // fails.
                    if (detailDiscountRate.compareTo(BigDecimal.ZERO) < 0 || detailDiscountRate.compareTo(new BigDecimal("100")) > 0) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("“明细”第%s行，“折扣方式“为”折扣率”时，折扣率范围为[0,100]。",
                                        "FinArBillImportValidator_4", "fi-ar-opplugin", new Object[]{}), seq));
                    }
                    // 单位折扣额
                } else if (!StringUtils.isEmpty(detailDiscountMode) && detailDiscountMode.equals("PERUNIT")) {
                    // In per-unit mode the same e_discountrate field holds the discount amount per
                    // unit. Its upper bound depends on whether the bill's prices include tax.
                    BigDecimal detailDiscountRate = detailEntry.getBigDecimal("e_discountrate");
                    //含税
                    if (isIncludeTax) {
                        //含税单价
                        BigDecimal detailTaxUnitPrice = detailEntry.getBigDecimal("e_taxunitprice");
                        // For example, a tax-inclusive unit price of 50 allows a per-unit discount
                        // from 0 to 50, and 50.01 fails.
                        if (detailDiscountRate.compareTo(detailTaxUnitPrice) > 0 ||
                                detailDiscountRate.compareTo(BigDecimal.ZERO) < 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("“明细”第%s行，录入含税单价=是时，单位折扣额需≤含税单价且≥0。",
                                    "FinArBillImportValidator_8", "fi-ar-opplugin", new Object[]{}), seq));
                        }
                        //不含税
                    } else {
                        //不含税单价
                        BigDecimal detailUnitPrice = detailEntry.getBigDecimal("e_unitprice");
                        // The bounds are the same as in the tax-inclusive case, but they are
                        // measured against the tax-exclusive unit price.
                        if (detailDiscountRate.compareTo(detailUnitPrice) > 0 ||
                                detailDiscountRate.compareTo(BigDecimal.ZERO) < 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("“明细”第%s行，录入含税单价=否时，单位折扣额需≤单价且≥0。",
                                    "FinArBillImportValidator_11", "fi-ar-opplugin", new Object[]{}), seq));
                        }

                    }
                }
            }
            //收款计划单据头：应收金额 == 计划分录：计划价款税合计
            Date dueDate = bill.getDate("duedate");
            //收款计划-计划价税合计
            BigDecimal planPricetax = BigDecimal.ZERO;
            // Plan rows are walked once: each due date is checked and the planned price-and-tax is
            // added into planPricetax.
            DynamicObjectCollection planEntries = bill.getDynamicObjectCollection("planentity");
            for (int i = 0; i < planEntries.size(); i++) {
                DynamicObject planEntry = planEntries.get(i);
                int seq = i + 1;
                Date planDuedate = planEntry.getDate("planduedate");
                // The date comparison runs only when both the row and the header have a due date;
                // a plan date equal to the header due date is allowed.
                if (!ObjectUtils.isEmpty(planDuedate) && !ObjectUtils.isEmpty(dueDate)) {
                    if (DateUtils.compareTo(planDuedate, dueDate) > 0) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("“收款计划”第%s行，“收款计划”到期日不能大于到期日。",
                                        "FinArBillImportValidator_5", "fi-ar-opplugin", new Object[]{}), seq));
                    }
                }
                // A bill with no plan rows sums to zero, so it passes the total check only when
                // recamount is zero as well.
                planPricetax = planPricetax.add(planEntry.getBigDecimal("planpricetax"));
            }

            // 应收金额合计需=计划分录:计划价款税合计
            if (planPricetax.compareTo(bill.getBigDecimal("recamount")) != 0) {
                // compareTo ignores scale, so plan rows of 40.00 and 60 match a recamount of 100.
                // Rows of 40 and 50 sum to 90 and fail.
                throw new KDBizException(ResManager.loadKDString("“收款计划”应收金额合计与整单应收金额应保持一致。",
                        "FinArBillImportValidator_6", "fi-ar-opplugin", new Object[]{}));
            }

        } catch (KDBizException e) {
            // Only the message text is kept; the exception does not reach validate.
            message = e.getMessage();
        }
        return message;
    }

}
