/*
 * Holds one shared relay built from the converter that the loaded provider factory supplies.
 */
package app.webview;

public abstract class WebViewCompat {

    public static final WebMessageRelay relay = new WebMessageRelay(WebViewFactoryLoader.factory.getWebkitToCompatConverter());
}
