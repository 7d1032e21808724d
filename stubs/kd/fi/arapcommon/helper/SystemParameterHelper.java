// Replacement for the shared AR/AP library's application parameter helper.
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.MemoryStore;
import kd.fi.arapcommon.util.StdConfig;

/**
 * AR (ar_*) and AP (ap_*) parameters kept per application and org; cleared with
 * MemoryStore.reset(). Switches read as Boolean; a parameter nobody set reads as its plain
 * default: false for the switches, null for the others.
 */
public final class SystemParameterHelper {

    private static final Map<String, Map<String, Object>> PARAMS = new HashMap<>();
    /** Parameters that are on/off switches. */
    private static final Set<String> SWITCHES = new HashSet<>(Arrays.asList("ar_001", "ar_002", "ar_005",
            "ar_011", "ar_013", "ar_016"));

    static {
        MemoryStore.onReset(new Runnable() {
            @Override
            public void run() {
                synchronized (PARAMS) {
                    PARAMS.clear();
                }
            }
        });
    }

    private static String slot(final boolean isAr, final Object orgId) {
        return (isAr ? "ar#" : "ap#") + MemoryStore.key(orgId);
    }

    /** Sets (a copy of) the given parameters of the org, keeping the others. */
    public static void setSystemParameter(final boolean isAr, final Long orgId, final Map<String, Object> params) {
        synchronized (PARAMS) {
            Map<String, Object> org = PARAMS.get(slot(isAr, orgId));
            if (org == null) {
                org = new HashMap<>();
                PARAMS.put(slot(isAr, orgId), org);
            }
            org.putAll(params);
        }
    }

    public static Object getAppParameter(final boolean isAr, final Object orgId, final String key) {
        synchronized (PARAMS) {
            final Map<String, Object> org = PARAMS.get(slot(isAr, orgId));
            final Object v = org == null ? null : org.get(key);
            return SWITCHES.contains(key) ? Boolean.valueOf(toBoolean(v)) : v;
        }
    }

    public static Object getARAppParameter(final Long orgId, final String key) {
        return getAppParameter(true, orgId, key);
    }

    public static boolean getARBooleanParam(final long orgId, final String key) {
        return toBoolean(getAppParameter(true, orgId, key));
    }

    static boolean toBoolean(final Object v) {
        return v instanceof Boolean ? (Boolean) v
                : v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    /** Parameters of each org, keyed by org id then parameter key: switches as Boolean, others as String. */
    public static Map<Long, Map<String, Object>> batchGetAppParameters(final Boolean isAr, final List<Long> orgIds,
            final String[] keys) {
        final Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        for (final Long orgId : orgIds) {
            final Map<String, Object> values = new HashMap<>();
            for (final String key : keys) {
                final Object v = getAppParameter(isAr, orgId, key);
                values.put(key, v == null || v instanceof Boolean ? v : v.toString());
            }
            result.put(orgId, values);
        }
        return result;
    }

    /** Whether the org settles by plan row (settle parameter ar_003/ap_003 = 2). */
    public static boolean isPlanSettle(final long orgId, final boolean isAr) {
        final Object v = getAppParameter(isAr, orgId, isAr ? "ar_003" : "ap_003");
        return v != null && "2".equals(v.toString());
    }

    /** Whether submits force the amount consistency validators (StdConfig switch forceValidateAmt). */
    public static boolean isForceValidateAmt() {
        return "true".equalsIgnoreCase(StdConfig.get("forceValidateAmt"));
    }
}
