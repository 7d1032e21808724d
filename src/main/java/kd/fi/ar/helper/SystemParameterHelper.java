package kd.fi.ar.helper;

/**
 * 应收系统参数读取：与公共参数服务读写同一份按组织保存的应收参数
 */
public class SystemParameterHelper {

    /**
     * 读取组织的应收布尔参数，未设置时为 false
     *
     * @param orgId 组织
     * @param key   参数标识，如 ar_005
     */
    public static boolean getParameterBoolean(final long orgId, final String key) {
        // Unset or null reads as false, so callers never get null.
        return Boolean.TRUE.equals(kd.fi.arapcommon.helper.SystemParameterHelper.getARBooleanParam(orgId, key));
    }
}
