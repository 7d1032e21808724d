/*
 * Decides whether a bill's date falls in a closed accounting period of its organisation. It
 * returns the refusal text, or an empty string when the bill may go on. The ExtendedDataEntity
 * overload unwraps the bill and delegates to the DynamicObject overload. That overload reads the
 * organisation's ar_init record, and only when initialisation is finished does its currentdate act
 * as the cut-off, compared by calendar day.
 */
package kd.fi.ar.validator.validatorService;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应收校验服务
 */
public class ArValidatorService {

    /**
     * 关账校验：组织已结束初始化且单据日期早于应收初始化上的关账日期（当前日期）时，所在期间已关账
     *
     * @param data      单据
     * @param entityKey 单据标识
     * @param dateField 取日期的字段，如 bookdate
     * @return 期间未关账返回空串，否则返回提示信息
     */
    public String closeAccountValidate(final ExtendedDataEntity data, final String entityKey, final String dateField) {
        return closeAccountValidate(data.getDataEntity(), entityKey, dateField);
    }

    /**
     * Example: with a finished init whose currentdate is 2024-06-15, a bill dated 2024-06-10 gets
     * the message, while one dated 2024-06-15 passes, since the same day is not before.
     */
    public String closeAccountValidate(final DynamicObject bill, final String entityKey, final String dateField) {
        final Date date = bill.getDate(dateField);
        final long orgId = bill.getLong("org.id");
        // A bill with no date or no organisation id is never blocked; with no init record or an
        // unfinished one, closeDate stays null and the bill also passes.
        if (date == null || orgId == 0L) {
            return "";
        }
        final DynamicObject init = QueryServiceHelper.queryOne("ar_init", "id,currentdate,isfinishinit",
                new QFilter[]{new QFilter("org.id", "=", orgId)});
        final Date closeDate = init == null || !init.getBoolean("isfinishinit") ? null : init.getDate("currentdate");
        if (closeDate == null || !dayOf(date).before(dayOf(closeDate))) {
            return "";
        }
        final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        return String.format(ResManager.loadKDString("单据日期%1$s所在期间已关账（关账至%2$s之前），不能操作。",
                "ArValidatorService_0", "fi-ar-business"), fmt.format(date), fmt.format(closeDate));
    }

    /**
     * Drops the time of day in the default time zone, so 2024-06-15 09:30 and 2024-06-15 00:00
     * compare as the same day.
     */
    private static Date dayOf(final Date date) {
        final java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.setTime(date);
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
