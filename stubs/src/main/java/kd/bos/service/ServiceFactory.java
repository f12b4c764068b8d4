// Stand-in for the host platform's service factory: creates the stand-in services by their interface.
package kd.bos.service;

public class ServiceFactory {
    public static <T> T getService(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }
}
