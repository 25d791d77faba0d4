/*
 * The features MainActivity needs for the JS bridge. Loading this class loads every feature
 * holder, so BaseFeature.values is complete once DEFAULT_FEATURE has been read.
 */
package app.webview;

import webview.Feature;

public abstract class FeatureFlags {

    public static final BaseFeature webMessageListener = new BaseFeature("WEB_MESSAGE_LISTENER", "WEB_MESSAGE_LISTENER");

    public static final BaseFeature documentStartScript = new BaseFeature("DOCUMENT_START_SCRIPT", "DOCUMENT_START_SCRIPT");

    public static final Feature DEFAULT_FEATURE = WebViewCompat.algorithmicDarkening;

    static {
        WebViewFeatures.multiProcess.getClass();
    }
}
