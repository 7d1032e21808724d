// Stand-in for the host platform's coding-rule service (bill numbers).
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.MemoryQuery;
import kd.bos.orm.query.QFilter;

/**
 * Coding rules are {@code bos_coderule} records: {@code bizobject} (entity name), optional
 * {@code org}, {@code prefix}. Without a rule an entity is still numbered with its upper-cased name.
 */
public class CodeRuleServiceHelper {

    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    static {
        MemoryStore.onReset(() -> {
            synchronized (COUNTERS) {
                COUNTERS.clear();
            }
        });
    }

    private static DynamicObject rule(final String entityNumber, final String orgId) {
        for (final DynamicObject rule : MemoryQuery.find("bos_coderule",
                new QFilter[] {new QFilter("bizobject", "=", entityNumber)}, null)) {
            final long org = rule.getLong("org");
            if (org == 0L || orgId == null || orgId.equals(String.valueOf(org))) {
                return rule;
            }
        }
        return null;
    }

    /** Whether a coding rule exists for the entity (and org). */
    public static boolean isExist(final String entityNumber, final DynamicObject dataEntity, final String orgId) {
        return rule(entityNumber, orgId) != null;
    }

    /** The next number: the rule's prefix (or the entity name) and a six-digit counter per prefix. */
    public static String getNumber(final String entityNumber, final DynamicObject dataEntity, final String orgId) {
        final DynamicObject rule = rule(entityNumber, orgId);
        final String prefix = rule != null ? rule.getString("prefix") : entityNumber.toUpperCase() + "-";
        synchronized (COUNTERS) {
            final int next = COUNTERS.getOrDefault(prefix, 0) + 1;
            COUNTERS.put(prefix, next);
            return prefix + String.format("%06d", next);
        }
    }
}
