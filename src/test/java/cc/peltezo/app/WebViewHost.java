/*
 * The host's part of the WebView under Robolectric: the real device hands the app the WebView
 * APK's class loader, where the support-library glue lives. Here that glue is the stand-in in
 * stubs/, on the app's own class path, so the WebView factory is made to answer with this class
 * loader; every other call goes to Robolectric's own factory. The installed WebView package
 * has the version given.
 */
package cc.peltezo.app;

import android.content.pm.PackageInfo;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class WebViewHost {

    private WebViewHost() {}

    public static void install(String version) {
        Object robolectricFactory = ReflectionHelpers.callStaticMethod(ShadowWebView.class, "getFactory");
        Object factory = Proxy.newProxyInstance(WebView.class.getClassLoader(), new Class[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getWebViewClassLoader")) return WebViewHost.class.getClassLoader();
                    try {
                        return method.invoke(robolectricFactory, args);
                    } catch (InvocationTargetException e) {
                        throw e.getTargetException();
                    }
                });
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider", factory);
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = version;
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }
}
