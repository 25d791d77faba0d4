/*
 * Stand-in for the Chromium WebView support-library boundary interface of the same name (the
 * WebView APK is the host and is not served here): only the members this app calls.
 */
package org.chromium.support_lib_boundary;

import java.util.concurrent.Callable;

public interface JsReplyProxyBoundaryInterface {

    Object getOrCreatePeer(Callable<Object> creationCallable);

    void postMessage(String message);
}
