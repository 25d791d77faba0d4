/*
 * Forwards each proxied call to a WebMessageRelay. The method is looked up again by
 * declaring-class name and parameter types in the class loader that loaded WebMessageRelay, then
 * invoked there on the delegate.
 */
package app.update;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import app.webview.WebMessageRelay;

public final class ReflectiveHandler implements InvocationHandler {

    public final WebMessageRelay delegate;

    public ReflectiveHandler(WebMessageRelay delegate) {
        this.delegate = delegate;
    }

    // Resolves the called method through this app's class loader and invokes it on the delegate.
    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ClassLoader classLoader = (WebMessageRelay.class).getClassLoader();

        try {
            // Passing true initializes the class. getDeclaredMethod finds only methods declared on
            // that class itself, not inherited ones.
            Class declaringClass = Class.forName(method.getDeclaringClass().getName(), true, classLoader);
            Class[] parameterTypes = method.getParameterTypes();
            return declaringClass.getDeclaredMethod(method.getName(), parameterTypes).invoke(this.delegate, args);
        } catch (InvocationTargetException e) {
            // Unwraps the failure so the caller sees the delegate's own exception instead of the
            // reflection wrapper.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e2) {
            throw new RuntimeException("Reflection failed for method " + method, e2);
        }
    }
}
