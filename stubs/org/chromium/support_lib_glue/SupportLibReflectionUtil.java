/*
 * Stand-in for the support-library glue of the Chromium WebView APK (the WebView is the host here
 * and is not rebuilt). It hands out the provider factory, the settings converter, the statics and
 * one provider per WebView as invocation handlers behind the boundary interfaces. A provider keeps
 * the message listener and the document-start scripts it is given; postMessage plays the page's
 * side, delivering a string message to the listener, and the replies the app sends back through
 * the JsReplyProxy are kept in order.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

public final class SupportLibReflectionUtil {

    /** Features this WebView reports through getSupportedFeatures. */
    public static final String[] FEATURES = {"ALGORITHMIC_DARKENING", "WEB_MESSAGE_LISTENER", "DOCUMENT_START_SCRIPT"};

    public static final Map<WebView, Provider> providers = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return FEATURES.clone();
                case "getStatics":
                    return (InvocationHandler) (p, m, a) -> false;
                case "getWebkitToCompatConverter":
                    // convertSettings gives a settings handler that accepts each setter.
                    return (InvocationHandler) (p, m, a) -> (InvocationHandler) (p2, m2, a2) -> null;
                case "createWebView":
                    return providerFor((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    public static synchronized Provider providerFor(WebView view) {
        return providers.computeIfAbsent(view, Provider::new);
    }

    public static final class Provider implements InvocationHandler {
        public final WebView view;
        public String listenerName;
        public String[] listenerOrigins;
        public InvocationHandler listener;
        public final List<String> scripts = new ArrayList<>();
        public final List<String> replies = new ArrayList<>();
        private Object peer;

        Provider(WebView view) {
            this.view = view;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) {
            if (method.getName().equals("addWebMessageListener")) {
                listenerName = (String) args[0];
                listenerOrigins = (String[]) args[1];
                listener = (InvocationHandler) args[2];
                return null;
            }
            scripts.add((String) args[0]);
            return (InvocationHandler) (p, m, a) -> scripts.remove((String) args[0]);
        }

        /** Delivers a string message from a page of the given origin to the app's listener. */
        public void postMessage(String data, Uri sourceOrigin, boolean isMainFrame) {
            InvocationHandler message = (p, m, a) -> m.getName().equals("getPorts") ? new InvocationHandler[0] : data;
            InvocationHandler replyProxy = (p, m, a) -> {
                if (m.getName().equals("getOrCreatePeer")) {
                    if (peer == null) peer = ((Callable<?>) a[0]).call();
                    return peer;
                }
                replies.add((String) a[0]);
                return null;
            };
            WebMessageListenerBoundaryInterface target = (WebMessageListenerBoundaryInterface) Proxy.newProxyInstance(
                    SupportLibReflectionUtil.class.getClassLoader(),
                    new Class[]{WebMessageListenerBoundaryInterface.class}, listener);
            target.onPostMessage(view, message, sourceOrigin, isMainFrame, replyProxy);
        }
    }
}
