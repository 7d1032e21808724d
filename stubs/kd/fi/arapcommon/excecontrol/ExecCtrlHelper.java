// Replacement for the shared AR/AP library's execution-control extension hook.
package kd.fi.arapcommon.excecontrol;

import java.lang.reflect.Method;

import kd.fi.arapcommon.util.StdConfig;

/**
 * Runs the customised service configured for a control number: the StdConfig switch
 * "execctrl.<ctrlNo>" names a class with a public execute(Object, Object[]) method. With no
 * service configured nothing runs.
 */
public final class ExecCtrlHelper {

    public static Object execCustomizeCtrlService(final String ctrlNo, final Object context, final Object[] args) {
        final String className = StdConfig.get("execctrl." + ctrlNo);
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            final Object service = Class.forName(className.trim()).newInstance();
            final Method execute = service.getClass().getMethod("execute", Object.class, Object[].class);
            return execute.invoke(service, context, args);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("execctrl " + ctrlNo + ": " + e.getMessage(), e);
        }
    }
}
