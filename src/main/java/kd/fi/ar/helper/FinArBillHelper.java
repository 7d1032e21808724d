/*
 * Helpers applied to batches of finance receivable bills before saving. One fills the aging
 * calculation date from an org parameter. The other resolves imported customers and copies them
 * into empty customer fields on the header and its entries.
 */
package kd.fi.ar.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 财务应收单辅助方法
 */
public class FinArBillHelper {

    /** 应收参数：账龄按到期日计算（关闭时按业务日期） */
    public static final String PARAM_ACCTAGE_BY_DUEDATE = "ar_acctagebyduedate";

    /**
     * 按组织参数设置账龄计算日期：参数开启取到期日，否则取业务日期
     *
     * @param bill     财务应收单
     * @param orgCache 组织参数缓存，同一批单据共用
     */
    public static void setAcctAgeCalcDate(final DynamicObject bill, final Map<Long, Boolean> orgCache) {
        final long orgId = bill.getLong("org.id");
        // computeIfAbsent reads the parameter once per org for the whole batch that shares
        // orgCache.
        final boolean byDueDate = orgCache.computeIfAbsent(orgId,
                k -> SystemParameterHelper.getParameterBoolean(orgId, PARAM_ACCTAGE_BY_DUEDATE));
        final Date dueDate = bill.getDate("duedate");
        // A missing due date falls back to the business date, even when the parameter is on.
        bill.set("acctagecalcdate", byDueDate && dueDate != null ? dueDate : bill.getDate("bizdate"));
    }

    /**
     * 导入单据的客户处理：按编码补全往来客户，付款客户及分录的收货、收票客户为空时取往来客户
     *
     * @param bills 往来类型为客户的导入单据
     */
    public static void setImptCustomers(final List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            DynamicObject customer = bill.getDynamicObject("asstact");
            if (customer == null) {
                continue;
            }
            final String number = customer.getString("number");
            // The lookup runs only for a customer that has a number but no id. If no bd_customer
            // matches, the unresolved customer stays on the bill and is still copied below.
            if (customer.getLong("id") == 0L && number != null && !number.isEmpty()) {
                final DynamicObject loaded = BusinessDataServiceHelper.loadSingle("bd_customer", "id,number,name",
                        new QFilter[]{new QFilter("number", "=", number)});
                if (loaded != null) {
                    customer = loaded;
                    bill.set("asstact", customer);
                }
            }
            // Fields that already hold a customer are left unchanged.
            if (bill.getDynamicObject("paymentcustomerid") == null) {
                bill.set("paymentcustomerid", customer);
            }
            for (DynamicObject row : bill.getDynamicObjectCollection("entry")) {
                if (row.getDynamicObject("e_delivercustomerid") == null) {
                    row.set("e_delivercustomerid", customer);
                }
                if (row.getDynamicObject("e_invoicecustomerid") == null) {
                    row.set("e_invoicecustomerid", customer);
                }
            }
        }
    }
}
