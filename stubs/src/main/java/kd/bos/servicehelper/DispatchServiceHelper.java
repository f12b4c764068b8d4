// Stand-in for the host platform's micro-service dispatch: calls kd.fi.<app>.mservice.<service>Impl in process.
package kd.bos.servicehelper;

import java.lang.reflect.Method;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        try {
            Class<?> type = Class.forName("kd." + cloudId + "." + appId + ".mservice." + serviceName + "Impl");
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " in " + type.getName());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
