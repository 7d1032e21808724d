// Replacement for the shared AR/AP library's business mutex inside a transaction.
package kd.fi.arapcommon.service.concurrency;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.MemoryStore;

/**
 * In-process locks per entity, business key and bill id. The holder is the thread running the
 * transaction: it may take its locks again, any other live thread is refused. Locks of ended threads
 * lapse; a store reset clears all.
 */
public final class ConcurrencyCtrlUtil {

    private static final Map<String, Thread> LOCKS = new HashMap<>();

    static {
        MemoryStore.onReset(() -> {
            synchronized (LOCKS) {
                LOCKS.clear();
            }
        });
    }

    public static void addCtrlInTX(final String entity, final String bizKey, final Set<Long> ids) {
        addCtrlInTX(entity, bizKey, ids, false);
    }

    /** Takes the locks on all ids or none; isAsst: the bills are the other side of the business (same lock). */
    public static void addCtrlInTX(final String entity, final String bizKey, final Set<Long> ids, final boolean isAsst) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        synchronized (LOCKS) {
            for (final Long id : ids) {
                if (isHeldByOther(entity, bizKey, id)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据（%1$s，内码%2$s）正在被其他操作（%3$s）处理，请稍后再试。",
                        "ConcurrencyCtrlUtil_0", "fi-arapcommon"), entity, id, bizKey));
                }
            }
            for (final Long id : ids) {
                LOCKS.put(entity + "|" + bizKey + "|" + id, Thread.currentThread());
            }
        }
    }

    /** Whether another live thread holds the lock (any business key when bizKey is null). */
    public static boolean isHeldByOther(final String entity, final String bizKey, final Object id) {
        synchronized (LOCKS) {
            for (final Map.Entry<String, Thread> lock : LOCKS.entrySet()) {
                final String[] k = lock.getKey().split("\\|");
                final Thread holder = lock.getValue();
                if (k[0].equals(entity) && (bizKey == null || k[1].equals(bizKey)) && k[2].equals(String.valueOf(id))
                    && holder != Thread.currentThread() && holder.isAlive()) {
                    return true;
                }
            }
            return false;
        }
    }
}
