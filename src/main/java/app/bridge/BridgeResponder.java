/*
 * Turns the result of an asynchronous callback into a JSON object and resolves the pending WebView
 * reply with it. The mode picks how the untyped result is read: 0 expects a status string, 1 an
 * update-check result, and any other value a Boolean save flag.
 */
package app.bridge;

import kotlin.jvm.functions.Function1;

/** 把回调结果转成 JSON 回复给 WebView。 */
public final class BridgeResponder implements Function1 {
    public final int mode;
    public final WebReply reply;
    public BridgeResponder(WebReply reply, int mode) { this.mode = mode; this.reply = reply; }
    @Override
    public final Object invoke(Object result) {
        try {
        switch (mode) {
            case 0: { String status = (String) result;
            org.json.JSONObject o = new org.json.JSONObject().put("status", status);
            reply.resolve(o); return kotlin.Unit.INSTANCE; }
            case 1: { CheckResult r = (CheckResult) result;
            org.json.JSONObject o = new org.json.JSONObject().put("supported", true)
                    .put("status", r.status())
                    .put("current", new org.json.JSONObject().put("version", "1.0.3")
                            .put("versionCode", 6));
            // A missing latest release becomes JSON null, so the page still gets a latest key.
            Object latestJson = r.latest() == null ? org.json.JSONObject.NULL
                    : new org.json.JSONObject().put("version", r.latest().versionName).put("versionCode", r.latest().versionCode);
            o.put("latest", latestJson)
                    .put("error", r.error() == null ? org.json.JSONObject.NULL : r.error());
            reply.resolve(o); return kotlin.Unit.INSTANCE; }
            default: { boolean saved = (Boolean) result;
            org.json.JSONObject o = new org.json.JSONObject().put("saved", saved);
            reply.resolve(o); return kotlin.Unit.INSTANCE; }
        }
        } catch (Throwable th) { throw rethrow(th); }
    }
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T { throw (T) th; }
}
