/*
 * Relays messages posted by page script in a WebView to native commands, and also acts as a
 * general wrapper whose behaviour depends on what the single delegate field holds. onPostMessage
 * unwraps the boundary message and checks that it came from the main frame of the active
 * environment's origin. It then parses a JSON object with id, cmd and args and answers through a
 * BridgeResponder bound to that id. The same class adapts a WebView provider factory, reports
 * ProfileInstaller results, looks up an initializer in an entry array and stores a seen release
 * number in SharedPreferences. Each role casts delegate to a different type, so an instance must
 * be built with the delegate its caller will use.
 */
package app.webview;

import text.StringUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.profileinstaller.ProfileInstallReceiver;

import cc.peltezo.app.MainActivity;

import app.bridge.BridgeResponder;
import app.bridge.BridgeTask;
import app.bridge.ClipboardHelper;
import app.bridge.Environment;
import app.bridge.Snapshot;
import app.bridge.PermissionTask;
import app.bridge.UrlPolicy;
import app.bridge.WebReply;

import app.update.ShellUtils;

import viewmodel.InitializedValue;
import viewmodel.InitializerEntry;
import viewmodel.InitializerRequest;
import viewmodel.ValueInitializer;
import profile.ProfileInstallerCallback;
import compat.WebMessageData;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;
import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface;
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

// WebView 消息中继 + ProfileInstaller 回调 + WebView 提供者适配
public final class WebMessageRelay implements WebMessageListenerBoundaryInterface,
        ProfileInstallerCallback, WebViewProviderFactory {
    /**
     * Untyped backing object that each method casts to its own expected type (ClipboardHelper,
     * ProfileInstallReceiver, provider factory, InitializerEntry[], SharedPreferences or
     * MainActivity); a mismatch throws ClassCastException.
     */
    public Object delegate;

    public WebMessageRelay(Object delegate) {
        this.delegate = delegate;
    }

    /**
     * Mode 2 backs the instance with a CopyOnWriteArrayList, and any other mode uses an
     * insertion-ordered LinkedHashMap.
     */
    public WebMessageRelay(int mode) {
        switch (mode) {
            case 2:
                delegate = new CopyOnWriteArrayList<>();
                new HashMap<>();
                return;
            default:
                delegate = new LinkedHashMap<>();
                return;
        }
    }

    /**
     * Leaves delegate null; onPostMessage builds port wrappers this way and assigns delegate right
     * after.
     */
    public WebMessageRelay() {}

    // --- WebMessageListener 回调 ---

    @Override
    public void onPostMessage(WebView webView, InvocationHandler msgDelegate,
                              Uri sourceOrigin, boolean isMainFrame,
                              InvocationHandler replyProxyDelegate) {
        // Wraps the raw invocation handler in a typed proxy so the boundary methods can be called
        // directly.
        WebMessageBoundaryInterface boundary = (WebMessageBoundaryInterface) ShellUtils.newProxy(
                WebMessageBoundaryInterface.class, msgDelegate);

        // Each transferred port gets its own relay whose delegate is the typed port proxy.
        InvocationHandler[] portHandlers = boundary.getPorts();
        WebMessageRelay[] ports = new WebMessageRelay[portHandlers.length];
        for (int i = 0; i < portHandlers.length; i++) {
            WebMessageRelay portRelay = new WebMessageRelay();
            portRelay.delegate = ShellUtils.newProxy(
                    WebMessagePortBoundaryInterface.class, portHandlers[i]);
            ports[i] = portRelay;
        }

        // 根据 WebView 是否支持消息负载走不同的提取路径
        WebMessageData data;
        // When the WebView exposes typed payloads, type 0 is read as a string and 1 as an
        // ArrayBuffer, and any other type yields null so the message is dropped; older WebViews
        // deliver only a string through getData.
        if (WebViewFeatures.messagePayload.isSupportedByWebView()) {
            WebMessagePayloadBoundaryInterface payload = (WebMessagePayloadBoundaryInterface) ShellUtils.newProxy(
                    WebMessagePayloadBoundaryInterface.class, boundary.getMessagePayload());
            switch (payload.getType()) {
                case 0: data = new WebMessageData(payload.getAsString()); break;
                case 1: data = new WebMessageData(payload.getAsArrayBuffer()); break;
                default: data = null;
            }
        } else {
            data = new WebMessageData(boundary.getData());
        }
        if (data == null) return;

        // getOrCreatePeer returns the peer already attached to this reply proxy and runs the
        // lambda only when none exists, so repeated messages through the same proxy share one
        // ReplyProxyPeer.
        JsReplyProxyBoundaryInterface replyProxy = (JsReplyProxyBoundaryInterface) ShellUtils.newProxy(
                JsReplyProxyBoundaryInterface.class, replyProxyDelegate);
        ReplyProxyPeer peer = (ReplyProxyPeer) replyProxy.getOrCreatePeer(
                () -> new ReplyProxyPeer(replyProxy));

        ClipboardHelper helper = (ClipboardHelper) this.delegate;
        int port = sourceOrigin.getPort();
        String portSuffix = port != -1 && sourceOrigin.getPort() != 443 ? ":" + sourceOrigin.getPort() : "";
        String origin = sourceOrigin.getScheme() + "://" + sourceOrigin.getHost() + portSuffix;
        MainActivity activity = helper.activity;
        Environment env = activity.currentEnv();
        // Subframe posts stop here with no reply at all.
        if (!isMainFrame) return;
        // 确保 UrlPolicy 已初始化
        LinkedHashSet<?> knownOrigins = UrlPolicy.ALLOWED_SCHEMES;
        // The origin must be in the allowed set (compared lower-cased), equal the environment's
        // origin exactly, and match the origin of the page the WebView currently shows; any
        // mismatch drops the message silently.
        if (!Environment.origins.contains(origin.toLowerCase(Locale.ROOT))) return;
        String envOrigin = env.origin;
        if (!origin.equals(envOrigin) || !Objects.equals(UrlPolicy.findSourceUrl(webView.getUrl()), envOrigin)) return;

        int dataType = data.type;
        // Only string payloads go further; an ArrayBuffer payload ends in IllegalStateException
        // instead of a reply.
        if (dataType != 0) {
            throw new IllegalStateException("Wrong data accessor type detected. "
                    + (dataType != 0 ? dataType != 1 ? "Unknown" : "ArrayBuffer" : "String")
                    + " expected, but got " + "String");
        }
        String text = data.text;
        // Null text and text over the length cap are dropped before JSON parsing.
        if (text == null || text.length() > 44743344) return;

        JSONObject message;
        try {
            // Malformed JSON is ignored without a reply, because no id is known to answer to.
            message = new JSONObject(text);
        } catch (JSONException e) {
            return;
        }
        // A missing or negative id drops the message; any id of 0 or more is passed to the
        // responder for the answer.
        long id = message.optLong("id", -1L);
        if (id < 0L) return;

        WebReply responder = new WebReply(webView, peer, id, envOrigin);
        JSONObject args = message.optJSONObject("args");
        // A missing or non-object args becomes an empty object, so the commands' optString calls
        // return empty strings.
        if (args == null) {
            args = new JSONObject();
        }
        // An absent cmd reads as an empty string, which falls through to unknown_command.
        String cmd = message.optString("cmd");

        // 测试环境下只允许离开预发布环境
        if (env == Environment.TEST) {
            if (!"leaveStaging".equals(cmd)) {
                responder.reject("not_allowed");
            } else {
                activity.leaveStaging();
                responder.resolve(null);
            }
            return;
        }

        Executor executor = helper.executor;
        switch (cmd) {
            case "saveFile": {
                String b64 = args.optString("b64");
                // The base64 length cap is checked before any work is queued, so an oversized file
                // gets a toast and too_big. An accepted payload is handed with its name and mime
                // to BridgeTask on the helper's executor, which is left to answer the responder.
                if (b64.length() > 44739248) {
                    String toast = webView.getContext().getString(2131296278);
                    activity.toast(toast);
                    responder.reject("too_big");
                    return;
                }
                String name = args.optString("name");
                String mime = args.optString("mime");
                executor.execute(new BridgeTask(b64, responder, helper, name, mime));
                return;
            }
            case "switchStaging": {
                long now = SystemClock.elapsedRealtime();
                // At most one switch per 3000 ms of elapsed realtime, and only after user input.
                // lastStagingSwitch is set only after both checks pass, so a refused call does not
                // restart the window. For example, a last switch at 10000 and now 12500 gives 2500
                // < 3000, so rate_limited.
                if (now - helper.lastStagingSwitch < 3000L) {
                    responder.reject("rate_limited");
                    return;
                }
                if (!activity.isRecentInteraction()) {
                    responder.reject("no_user_input");
                    return;
                }
                helper.lastStagingSwitch = now;
                BridgeResponder reply = new BridgeResponder(responder, 0);
                // Already in TEST, the reply is switched with no check thread.
                if (activity.currentEnv() == Environment.TEST) {
                    reply.invoke("switched");
                    return;
                }
                // stagingCheckPending is set before the thread starts, so a second request while
                // it is set gets busy, as does a finishing activity. The production cookie is read
                // on the calling thread and handed to the daemon thread, which answers through
                // reply.
                if (!activity.stagingCheckPending && !activity.isFinishing()) {
                    activity.stagingCheckPending = true;
                    String cookie = CookieManager.getInstance().getCookie(Environment.PROD.startUrl());
                    Thread thread = new Thread(new PermissionTask(cookie, activity, reply), "staging-check");
                    thread.setDaemon(true);
                    thread.start();
                    return;
                }
                reply.invoke("busy");
                return;
            }
            case "info": {
                try {
                    // Combines fixed build values, the environment key and the WebView version,
                    // using an empty string when the version is unknown.
                    JSONObject info = new JSONObject()
                            .put("version", "1.0.3").put("versionCode", 6)
                            .put("beta", false).put("env", activity.currentEnv().key);
                    String webViewVersion = activity.webViewVersion;
                    responder.resolve(info.put("webview", webViewVersion != null ? webViewVersion : ""));
                } catch (JSONException e) {
                    // The throw is never reached, because sneakyThrow itself rethrows the
                    // JSONException unchecked.
                    throw sneakyThrow(e);
                }
                return;
            }
            case "saveFailed": {
                Context context = webView.getContext();
                Object[] formatArgs = new Object[1];
                String reason = args.optString("reason");
                // The page-supplied reason goes through StringUtils.truncate with a limit of 80
                // before being formatted into the toast string.
                formatArgs[0] = StringUtils.truncate(reason, 80);
                String toast = context.getString(2131296276, formatArgs);
                activity.toast(toast);
                responder.resolve(null);
                return;
            }
            case "readClipboard": {
                long now = SystemClock.elapsedRealtime();
                // Clipboard reads are limited to one per 250 ms and need user input, and the
                // timestamp is again set only after both checks pass.
                if (now - helper.lastClipboardRead < 250L) {
                    responder.reject("rate_limited");
                    return;
                }
                if (!activity.isRecentInteraction()) {
                    responder.reject("no_user_input");
                    return;
                }
                helper.lastClipboardRead = now;
                WebMessageRelay clipboard = activity.contextRelay;
                // The activity's clipboard relay holds the MainActivity as its delegate, which
                // serves here as the Context for the clipboard service and content resolver.
                Context context = (MainActivity) clipboard.delegate;
                ClipboardManager manager = context.getSystemService(ClipboardManager.class);
                ClipData primaryClip;
                Snapshot snapshot;
                if (manager != null && (primaryClip = manager.getPrimaryClip()) != null) {
                    int itemCount = primaryClip.getItemCount();
                    String clipText = null;
                    Uri imageUri = null;
                    String imageType = null;
                    // Scans every item once: the first non-null text is kept, and so is the first
                    // content URI whose resolved MIME type starts with image/; other schemes and
                    // non-image types are skipped.
                    for (int i = 0; i < itemCount; i++) {
                        ClipData.Item item = primaryClip.getItemAt(i);
                        if (clipText == null) {
                            CharSequence itemText = item.getText();
                            if (itemText != null) {
                                clipText = itemText.toString();
                            } else {
                                clipText = null;
                            }
                        }
                        Uri itemUri = item.getUri();
                        if (imageUri == null && itemUri != null && "content".equals(itemUri.getScheme())) {
                            String type = context.getContentResolver().getType(itemUri);
                            if (type != null && type.startsWith("image/")) {
                                imageUri = itemUri;
                                imageType = type;
                            }
                        }
                    }
                    // 没有文本也没有图片时，尝试把第一项强制转成文本
                    if (clipText == null && imageUri == null && primaryClip.getItemCount() > 0) {
                        // Only a first item without a URI is coerced, so items carrying a URI are
                        // not turned into text here.
                        ClipData.Item first = primaryClip.getItemAt(0);
                        if (first.getUri() == null) {
                            CharSequence coerced = first.coerceToText(context);
                            clipText = coerced != null ? coerced.toString() : null;
                        }
                    }
                    // Text longer than 4194304 (4 × 1024 × 1024) characters is cut to that length.
                    if (clipText != null && clipText.length() > 4194304) {
                        clipText = clipText.substring(0, 4194304);
                    }
                    snapshot = new Snapshot(clipText, imageUri, imageType);
                } else {
                    // No clipboard service or no primary clip gives an empty snapshot, answered
                    // with null text.
                    snapshot = new Snapshot(null, null, null);
                }
                Uri snapshotUri = snapshot.imageUri();
                // An image needs both a URI and a MIME type to be read by BridgeTask on the
                // executor, which then answers; otherwise the text alone is returned at once.
                if (snapshotUri != null) {
                    String mimeType = snapshot.imageMime();
                    if (mimeType != null) {
                        executor.execute(new BridgeTask(helper, snapshotUri, mimeType, responder, snapshot));
                        return;
                    }
                }
                responder.resolve(ClipboardHelper.buildResultJson(snapshot.text(), null));
                return;
            }
            case "checkUpdate": {
                long now = SystemClock.elapsedRealtime();
                // Update checks use the same 3000 ms window and user-input rule, and the updater
                // answers through reply.
                if (now - helper.lastUpdateCheck < 3000L) {
                    responder.reject("rate_limited");
                    return;
                }
                if (!activity.isRecentInteraction()) {
                    responder.reject("no_user_input");
                    return;
                }
                helper.lastUpdateCheck = now;
                BridgeResponder reply = new BridgeResponder(responder, 1);
                activity.updater.check(true, reply);
                return;
            }
            default:
                break;
        }
        // Unknown or empty commands fall out of the switch and get unknown_command.
        responder.reject("unknown_command");
    }

    @Override
    public String[] getSupportedFeatures() {
        // Declares that this listener accepts both string and ArrayBuffer payloads.
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }

    // --- ProfileInstaller 回调 ---

    @Override
    public void onInstallResult(int resultCode, Serializable resultData) {
        // Maps the result code to its name; unlisted codes such as 9 map to an empty name.
        String name;
        switch (resultCode) {
            case 1: name = "RESULT_INSTALL_SUCCESS"; break;
            case 2: name = "RESULT_ALREADY_INSTALLED"; break;
            case 3: name = "RESULT_UNSUPPORTED_ART_VERSION"; break;
            case 4: name = "RESULT_NOT_WRITABLE"; break;
            case 5: name = "RESULT_DESIRED_FORMAT_UNSUPPORTED"; break;
            case 6: name = "RESULT_BASELINE_PROFILE_NOT_FOUND"; break;
            case 7: name = "RESULT_IO_EXCEPTION"; break;
            case 8: name = "RESULT_PARSE_EXCEPTION"; break;
            case 10: name = "RESULT_INSTALL_SKIP_FILE_SUCCESS"; break;
            case 11: name = "RESULT_DELETE_SKIP_FILE_SUCCESS"; break;
            default: name = ""; break;
        }
        // Codes 6, 7 and 8 are logged as errors with resultData as their Throwable, then every
        // code is forwarded to the receiver delegate.
        if (resultCode == 6 || resultCode == 7 || resultCode == 8) {
            Log.e("ProfileInstaller", name, (Throwable) resultData);
        } else {
            Log.d("ProfileInstaller", name);
        }
        ((ProfileInstallReceiver) this.delegate).setResultCode(resultCode);
    }

    @Override
    public void onDiagnostic() {
        // Logs a single fixed diagnostic tag and does not touch delegate.
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    // --- WebView 提供者适配 ---

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webview) {
        // Provider methods forward to the wrapped factory and re-wrap any returned invocation
        // handler as a typed boundary proxy.
        return (WebViewProviderBoundaryInterface) ShellUtils.newProxy(
                WebViewProviderBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).createWebView(webview));
    }

    @Override
    public String[] getWebViewFeatures() {
        // Returns the factory's feature list unchanged, with no proxy wrapping.
        return ((WebViewProviderFactoryBoundaryInterface) this.delegate).getSupportedFeatures();
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        return (StaticsBoundaryInterface) ShellUtils.newProxy(
                StaticsBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).getStatics());
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface) ShellUtils.newProxy(
                WebkitToCompatConverterBoundaryInterface.class,
                ((WebViewProviderFactoryBoundaryInterface) this.delegate).getWebkitToCompatConverter());
    }

    // --- 初始化器查找 ---

    public InitializedValue create(InitializerRequest request) {
        // Every entry is checked, and ValueInitializer.INSTANCE.create runs with the request for
        // each entry whose type is InitializedValue.class, so with duplicates the last result
        // wins; no match, or a null result, throws IllegalArgumentException.
        InitializerEntry[] entries = (InitializerEntry[]) this.delegate;
        InitializedValue result = null;
        for (InitializerEntry entry : entries) {
            if (entry.type.equals(InitializedValue.class)) {
                result = ValueInitializer.INSTANCE.create(request);
            }
        }
        if (result == null) {
            throw new IllegalArgumentException("No initializer set for given class " + InitializedValue.class.getName());
        }
        return result;
    }

    /**
     * apply() writes asynchronously; getSeenCodeRelease returns 0 until a value has been stored.
     */
    public void saveSeenCodeRelease(long release) {
        ((SharedPreferences) delegate).edit().putLong("update_seen_code_release_prod", release).apply();
    }

    public long getSeenCodeRelease() {
        return ((SharedPreferences) delegate).getLong("update_seen_code_release_prod", 0L);
    }

    // 原样重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked at run time, so the exception propagates
        // unchanged; the RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }
}
