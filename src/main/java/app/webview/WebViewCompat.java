/*
 * Holds one shared relay built from the converter that the loaded provider factory supplies,
 * and the features that ShellUtils.createWebView applies to each WebView's settings.
 */
package app.webview;

public abstract class WebViewCompat {

    public static final WebMessageRelay relay = new WebMessageRelay(WebViewFactoryLoader.factory.getWebkitToCompatConverter());

    public static final DarkeningFeature algorithmicDarkening = new DarkeningFeature();

    public static final ExtendedFeature safeBrowsing = new ExtendedFeature("SAFE_BROWSING_ENABLE", "SAFE_BROWSING_ENABLE", 26);
}
