// Stand-in for the host platform's cross-application service dispatch.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.orm.MemoryStore;

/**
 * Other applications are not present: a call runs the handler registered for
 * "app.service.method" (null result without one) and is recorded in {@link #getInvocations()}.
 */
public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();
    private static final List<Object[]> INVOCATIONS = new ArrayList<>();

    static {
        MemoryStore.onReset(() -> {
            synchronized (INVOCATIONS) {
                INVOCATIONS.clear();
            }
        });
    }

    public static Object invokeBizService(final String cloudId, final String appId, final String serviceName,
            final String methodName, final Object... paras) {
        final Function<Object[], Object> handler;
        synchronized (INVOCATIONS) {
            INVOCATIONS.add(new Object[] {appId + "." + serviceName + "." + methodName, paras});
            handler = HANDLERS.get(appId + "." + serviceName + "." + methodName);
        }
        return handler == null ? null : handler.apply(paras);
    }

    /** Registers what a call to "app.service.method" does (stand-in hook for other applications). */
    public static void register(final String appServiceMethod, final Function<Object[], Object> handler) {
        synchronized (INVOCATIONS) {
            HANDLERS.put(appServiceMethod, handler);
        }
    }

    /** Recorded calls: {"app.service.method", Object[] params}. */
    public static List<Object[]> getInvocations() {
        synchronized (INVOCATIONS) {
            return new ArrayList<>(INVOCATIONS);
        }
    }
}
