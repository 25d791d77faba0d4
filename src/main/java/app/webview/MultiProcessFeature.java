/*
 * Reports multi-process as supported only when the base WebView check passes, the MULTI_PROCESS
 * feature is present, and the provider statics say multi-process is enabled.
 */
package app.webview;

import update.UpdateHelper;

public final class MultiProcessFeature extends ExtendedFeature {
    public MultiProcessFeature(String name, String internalName, int minSdk) {
        super(name, internalName, minSdk);
    }

    @Override
    public final boolean isSupportedByWebView() {
        if (!super.isSupportedByWebView()) {
            return false;
        }
        if (UpdateHelper.hasFeature("MULTI_PROCESS")) {
            // If the multiProcess feature check fails here, UnsupportedOperationException is
            // thrown instead of returning false.
            if (WebViewFeatures.multiProcess.isSupportedByWebView()) {
                return WebViewFactoryLoader.factory.getStatics().isMultiProcessEnabled();
            }
            throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
        }
        return false;
    }
}
