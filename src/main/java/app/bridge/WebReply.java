/*
 * Builds the reply envelope for one bridge call, tagged with its call id, and posts it to the
 * WebView's thread for delivery. resolve sends ok true with a data object, and reject sends ok
 * false with an error string.
 */
package app.bridge;

import android.webkit.WebView;

import org.json.JSONObject;

import kotlin.jvm.internal.Intrinsics;
import app.webview.ReplyProxyPeer;

/** 向 WebView 中的调用方回复结果（id、ok、data 或 error）。 */
public final class WebReply {
    public final WebView webView;

    @SuppressWarnings("unused")
    public final ReplyProxyPeer bridge;

    public final long callId;

    public final String handlerName;

    public WebReply(WebView v, ReplyProxyPeer b, long id, String origin) {
        Intrinsics.checkNotNullParameter(v, "view");
        webView = v; bridge = b; callId = id; handlerName = origin;
    }
/**
 * A null data argument becomes JSON null, so the page always receives a data key, e.g.
 * {"id":7,"ok":true,"data":null}.
 */
public final void resolve(JSONObject data) {
    try {
                JSONObject resultObj = new JSONObject().put("id", callId).put("ok", true).put("data", data == null ? JSONObject.NULL : data);
                Intrinsics.checkNotNullExpressionValue(resultObj, "put(...)");
                webView.post(new PostedAction(this, 5, resultObj));
            } catch (Throwable th) { throw rethrow(th); }
    }
    public final void reject(final String error) {
        try { JSONObject errObj = new JSONObject().put("id", callId).put("ok", false).put("error", error);
                Intrinsics.checkNotNullExpressionValue(errObj, "put(...)");
                webView.post(new PostedAction(this, 5, errObj)); } catch (Throwable th) { throw rethrow(th); }
    }
    /**
     * Rethrows any throwable, including the checked JSONException from put, without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T { throw (T) th; }
}
