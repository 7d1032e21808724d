// Stand-in for the host platform's cross-application service dispatch.
package kd.bos.servicehelper;

/**
 * Other applications are not present here: a call into one does nothing and returns null.
 */
public class DispatchServiceHelper {

    public static Object invokeBizService(final String cloudId, final String appId, final String serviceName,
            final String methodName, final Object... paras) {
        return null;
    }
}
