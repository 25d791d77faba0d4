/*
 * Features that the message relay and the multi-process check read from the WebView alone.
 */
package app.webview;

public abstract class WebViewFeatures {

    public static final BaseFeature multiProcess = new BaseFeature("MULTI_PROCESS", "MULTI_PROCESS");

    public static final BaseFeature messagePayload = new BaseFeature("WEB_MESSAGE_ARRAY_BUFFER", "WEB_MESSAGE_ARRAY_BUFFER");
}
