/*
 * One named WebView feature. Every instance adds itself to values, the registry that
 * UpdateHelper.hasFeature searches by name. The WebView side counts as supporting it when the
 * loaded provider factory lists the internal name; the framework side supports none by default.
 */
package app.webview;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import webview.Feature;

public class BaseFeature implements Feature {

    public static final Set<Feature> values = new HashSet<>();

    public final String name;
    public final String internalName;

    public BaseFeature(String name, String internalName) {
        this.name = name;
        this.internalName = internalName;
        values.add(this);
    }

    public boolean isSupportedByFramework() {
        return false;
    }

    public boolean isSupportedByWebView() {
        return Arrays.asList(WebViewFactoryLoader.factory.getWebViewFeatures()).contains(internalName);
    }

    public boolean isSupported() {
        return isSupportedByFramework() || isSupportedByWebView();
    }
}
