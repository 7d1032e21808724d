// Stand-in for the host platform's tracer: spans are logged at fine level.
package kd.bos.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class Tracer {

    private static final Log LOG = LogFactory.getLog(Tracer.class);

    public static TraceSpan create(final String type, final String name) {
        return new TraceSpan(type + "." + name);
    }

    static void finished(final TraceSpan span, final long nanos) {
        LOG.debug("span " + span.getName() + " took " + nanos / 1000L + " us");
    }
}
