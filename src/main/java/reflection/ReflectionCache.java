/*
 * Reflective methods looked up once and shared by all callers.
 */
package reflection;

import java.lang.reflect.Method;

public abstract class ReflectionCache {

    /** Throwable.addSuppressed, or null where the runtime does not have it. */
    public static final Method addSuppressedMethod = find(Throwable.class, "addSuppressed", Throwable.class);

    private static Method find(Class cls, String name, Class... parameterTypes) {
        try {
            return cls.getMethod(name, parameterTypes);
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }
}
