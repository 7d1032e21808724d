// Stand-in for the host platform's thread pools: runs the task at once on the calling thread.
package kd.bos.threads;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class ThreadPools {

    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    /** Runs the task; like a pooled task, its failure is logged and does not reach the caller. */
    public static void executeOnceIncludeRequestContext(final String name, final Runnable task) {
        try {
            task.run();
        } catch (RuntimeException ex) {
            LOG.error("task " + name + " failed", ex);
        }
    }
}
