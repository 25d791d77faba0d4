/*
 * Picks the single provider factory for the webview package once, when the class is first
 * initialized. It loads an invocation handler through ShellUtils and exposes it as a
 * boundary-interface proxy wrapped in a WebMessageRelay. If the handler's class cannot be found,
 * it uses WebViewFactoryFallback instead.
 */
package app.webview;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import app.update.ShellUtils;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewFactoryLoader {

    public static final WebViewProviderFactory factory;

    static {
        WebViewProviderFactory f;
        try {
            InvocationHandler handler = ShellUtils.loadFactoryHandler();
            f = new WebMessageRelay(
                    (WebViewProviderFactoryBoundaryInterface) ShellUtils.newProxy(
                            WebViewProviderFactoryBoundaryInterface.class, handler));
        } catch (ClassNotFoundException e) {
            // No WebView provider with the support library glue is installed
            f = new WebViewFactoryFallback();
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            // Any reflection failure other than a missing class is rethrown unchecked, so class
            // initialization fails rather than quietly using the fallback.
            throw new RuntimeException(e);
        }
        factory = f;
    }
}
