/*
 * Static helpers for an Android WebView shell: building a configured WebView, reaching WebView
 * support-library interfaces through proxies and reflection, trace and key-event checks, and
 * update checks. Updates pass through two stages. First, parseManifest returns an UpdateManifest
 * only after the signature, every field and the expiry check out. Then verifyApk matches a
 * downloaded APK's package name and version code against that manifest, and its signing
 * certificates against the installed app's. The trace reflection caches its tag and method in
 * static fields shared by all callers, and update failures are reported as UpdateException or
 * InstallException codes.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.IntProgression;

import app.collections.SignatureVerifier;

import app.bridge.InsetsListener;
import app.bridge.InstallException;
import app.bridge.UpdateException;
import app.bridge.UpdateInstaller;
import app.bridge.UpdateManifest;

import app.webview.WebViewCompat;

import reflection.ReflectionCache;

import platform.SdkVersion;

import kotlin.text.Charsets;

import input.KeyDispatchState;

import update.PackageVersion;
import update.UpdateHelper;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Trace;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cc.peltezo.app.MainActivity;
import cc.peltezo.app.R;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

import org.chromium.support_lib_boundary.WebSettingsBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ShellUtils {

    public static boolean initialized;
    public static Method fallbackMethod;
    public static long traceTag;
    public static Method isTagEnabledMethod;
    public static volatile UpdateInstaller activeUpdater;

    /**
     * A null handler yields null instead of a proxy. Otherwise the proxy implements only cls, is
     * defined in this class's loader and is cast back to cls.
     */
    public static Object newProxy(Class cls, final InvocationHandler invocationHandler) {
        if (invocationHandler == null) {
            return null;
        }
        return cls.cast(Proxy.newProxyInstance(ShellUtils.class.getClassLoader(), new Class[]{cls}, invocationHandler));
    }

    public static void checkRadix(int radix) {
        // Accepts 2 through 36 inclusive; 1 or 37 throw, with the allowed range in the message.
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntProgression(2, 36, 1));
        }
    }

    public static byte[] copyBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        // Null passes through; otherwise the caller gets a separate copy, so later writes to
        // either array do not affect the other.
        return bytes.clone();
    }

    public static final void closeSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                // With no pending cause, a close failure propagates to the caller.
                if (cause == null) {
                    closeable.close();
                    return;
                }
                // With a pending cause, a close failure is attached to it as suppressed and this
                // method returns normally, leaving the caller to throw the cause.
                try {
                    closeable.close();
                } catch (Throwable closeError) {
                    Intrinsics.checkNotNullParameter(cause, "<this>");
                    Intrinsics.checkNotNullParameter(closeError, "exception");
                    // Self-suppression is skipped because addSuppressed rejects adding an
                    // exception to itself.
                    if (cause != closeError) {
                        Integer version = SdkVersion.version;
                        // An unknown SDK version is treated as new enough for the direct call.
                        // Older versions go through a cached reflective method, which is skipped
                        // when it is null.
                        if (version == null || version.intValue() >= 19) {
                            cause.addSuppressed(closeError);
                            return;
                        }
                        Method method = ReflectionCache.addSuppressedMethod;
                        if (method != null) {
                            method.invoke(cause, closeError);
                        }
                    }
                }
            }
        } catch (Throwable undeclared) {
            // Anything thrown here, checked exceptions included, leaves unchanged. sneakyThrow
            // never returns; the throw keyword only completes the statement for the compiler.
            throw sneakyThrow(undeclared);
        }
    }

    public static WebView createWebView(MainActivity mainActivity, int backgroundColor) {
        Intrinsics.checkNotNullParameter(mainActivity, "context");
        WebView webView = new WebView(mainActivity);
        webView.setBackgroundColor(backgroundColor);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        WebSettings settings = webView.getSettings();
        Intrinsics.checkNotNullExpressionValue(settings, "getSettings(...)");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // MIXED_CONTENT_NEVER_ALLOW: a secure page does not load insecure subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // File and content URL access are switched off, along with file-URL cross-origin
        // permissions, geolocation, saved form data and zoom.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setGeolocationEnabled(false);
        settings.setSaveFormData(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // The user agent is the platform default with the app's token appended after a space.
        settings.setUserAgentString(WebSettings.getDefaultUserAgent(mainActivity) + " PelteZoApp/1.0.3");
        // When the feature is reported, the WebView APK must also support it or
        // UnsupportedOperationException is thrown. The framework settings are then converted to a
        // support-library boundary object and wrapped in a proxy so darkening can be switched off.
        if (UpdateHelper.hasFeature("ALGORITHMIC_DARKENING")) {
            if (!WebViewCompat.algorithmicDarkening.isSupportedByWebView()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            ((WebSettingsBoundaryInterface) newProxy(WebSettingsBoundaryInterface.class,
                    ((WebkitToCompatConverterBoundaryInterface) WebViewCompat.relay.delegate).convertSettings(settings)))
                    .setAlgorithmicDarkeningAllowed(false);
        }
        if (UpdateHelper.hasFeature("SAFE_BROWSING_ENABLE")) {
            WebViewCompat.safeBrowsing.getClass();
            settings.setSafeBrowsingEnabled(true);
        }
        // CookieManager is one process-wide instance, so accepting cookies applies to every
        // WebView, while third-party cookies are refused for this WebView only.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(webView, false);
        return webView;
    }

    public static boolean isKeyReplayed(View view, KeyEvent keyEvent) {
        WeakReference weakReference;
        // From API 28 this always returns false and records nothing.
        if (Build.VERSION.SDK_INT >= 28) {
            return false;
        }
        ArrayList pendingKeys = KeyDispatchState.pendingKeys;
        // Each view keeps its own dispatch state in a view tag, created empty on first use.
        KeyDispatchState keyDispatchState = (KeyDispatchState) view.getTag(R.id.tag_unhandled_key_event_manager);
        if (keyDispatchState == null) {
            keyDispatchState = new KeyDispatchState();
            keyDispatchState.listenerViews = null;
            keyDispatchState.pressedViews = null;
            keyDispatchState.lastEvent = null;
            view.setTag(R.id.tag_unhandled_key_event_manager, keyDispatchState);
        }
        Reference lastEvent = keyDispatchState.lastEvent;
        // The same KeyEvent object seen again returns false. It is held weakly so it can still be
        // garbage-collected.
        if (lastEvent != null && lastEvent.get() == keyEvent) {
            return false;
        }
        keyDispatchState.lastEvent = new WeakReference(keyEvent);
        if (keyDispatchState.pressedViews == null) {
            keyDispatchState.pressedViews = new SparseArray();
        }
        SparseArray pressedViews = keyDispatchState.pressedViews;
        // A release (ACTION_UP) takes the record for its key code out of the map. For other actions the record is read but left in place.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            int keyIndex = pressedViews.indexOfKey(keyEvent.getKeyCode());
            if (keyIndex >= 0) {
                weakReference = (WeakReference) pressedViews.valueAt(keyIndex);
                pressedViews.removeAt(keyIndex);
            } else {
                weakReference = null;
            }
        } else {
            weakReference = null;
        }
        if (weakReference == null) {
            weakReference = (WeakReference) pressedViews.get(keyEvent.getKeyCode());
        }
        // No view recorded for this key code means false.
        if (weakReference == null) {
            return false;
        }
        View targetView = (View) weakReference.get();
        if (targetView != null && targetView.isAttachedToWindow()) {
            ArrayList listeners = (ArrayList) targetView.getTag(R.id.tag_unhandled_key_listeners);
            if (listeners != null) {
                for (int index = listeners.size() - 1; -1 < index; index--) {
                    listeners.get(index).getClass();
                    throw new ClassCastException();
                }
            }
        }
        // True whenever a record was found, even if its view has since been collected or detached.
        return true;
    }

    public static InvocationHandler loadFactoryHandler() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader webViewClassLoader;
        // From API 28 the WebView provider's class loader comes from getWebViewClassLoader.
        // Earlier, the private static WebView.getFactory is made accessible and invoked, the
        // loader of the returned factory is used, and any reflection failure there is wrapped in
        // RuntimeException.
        if (Build.VERSION.SDK_INT >= 28) {
            webViewClassLoader = WebView.getWebViewClassLoader();
        } else {
            Object factory;
            try {
                Method declaredMethod = WebView.class.getDeclaredMethod("getFactory", new Class[0]);
                declaredMethod.setAccessible(true);
                factory = declaredMethod.invoke(null, new Object[0]);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
            webViewClassLoader = factory.getClass().getClassLoader();
        }
        // Class.forName with false does not initialize the glue class, but invoking its static
        // method does. The result is cast to InvocationHandler, and failures here surface as the
        // declared checked exceptions.
        return (InvocationHandler) Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, webViewClassLoader).getDeclaredMethod("createWebViewProviderFactory", new Class[0]).invoke(null, new Object[0]);
    }

    public static byte[] hexToBytes(String hex) {
        // An odd length or any non-hex character yields an empty array instead of an exception, so
        // callers detect failure by length.
        if (hex.length() % 2 != 0) {
            return new byte[0];
        }
        int length = hex.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Character.digit accepts both letter cases and also non-ASCII digit characters.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt((i * 2) + 1), 16);
            if (high < 0 || low < 0) {
                return new byte[0];
            }
            // Example: 0aF3 gives 0x0A and 0xF3, stored as the bytes 10 and -13.
            bytes[i] = (byte) (low | (high << 4));
        }
        return bytes;
    }

    // Falls back to the hidden Trace.isTagEnabled when Trace.isEnabled is unavailable.
    public static boolean isTraceEnabled() {
        boolean enabled = false;
        // Trace.isEnabled is tried only until the reflective method has been cached. On platforms
        // without it, the link error falls through to reflection.
        if (isTagEnabledMethod == null) {
            try {
                return Trace.isEnabled();
            } catch (NoSuchMethodError | NoClassDefFoundError e) {
            }
        }
        try {
            // TRACE_TAG_APP and isTagEnabled(long) are looked up once and kept in the static
            // fields for later calls.
            if (isTagEnabledMethod == null) {
                traceTag = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            enabled = ((Boolean) isTagEnabledMethod.invoke(null, Long.valueOf(traceTag))).booleanValue();
        } catch (Exception e) {
            // Lookup failures are logged at verbose level and report false. An exception thrown
            // inside isTagEnabled is rethrown, unwrapped when it is a RuntimeException.
            if (!(e instanceof InvocationTargetException)) {
                Log.v("Trace", "Unable to call isTagEnabled via reflection", e);
            } else {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(cause);
            }
        }
        return enabled;
    }

    /**
     * Scales expectedSize by the 0.75 load factor and adds one, truncated. Negative input is
     * returned as is, sizes below 3 just add one, and from 2^30 up the result is
     * Integer.MAX_VALUE. Example: 12 gives 12 / 0.75 + 1 = 17, and 2 gives 3.
     */
    public static int tableCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) ((expectedSize / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    public static UpdateManifest parseManifest(byte[] envelope, String publicKeyHex, String expectedPackage, Instant now) throws UpdateException {
        // Envelopes over 65536 bytes are rejected before any parsing.
        if (envelope.length > 65536) {
            throw new UpdateException("bad_manifest", "清单太大");
        }
        JSONObject outerJson;
        try {
            outerJson = new JSONObject(new String(envelope, Charsets.UTF_8));
        } catch (JSONException e) {
            throw new UpdateException("bad_manifest", "清单 JSON 格式不对");
        }
        byte[] manifestBytes;
        try {
            // The manifest field is decoded with the basic base64 decoder. The signature covers
            // these decoded bytes, not the outer JSON, and the fields are later read from them.
            manifestBytes = Base64.getDecoder().decode(outerJson.optString("manifest"));
        } catch (IllegalArgumentException e) {
            throw new UpdateException("bad_manifest", "清单不是 base64");
        }
        String signatureHex = outerJson.optString("sig");
        Intrinsics.checkNotNull(signatureHex);
        // The signature must match SHA512_PATTERN before it is hex-decoded.
        if (!UpdateManifest.SHA512_PATTERN.matches(signatureHex)) {
            throw new UpdateException("bad_signature", "签名格式不对");
        }
        // hexToBytes returns an empty array for malformed hex, so a bad key also fails the 32-byte
        // length check.
        byte[] publicKey = hexToBytes(publicKeyHex);
        if (publicKey.length != 32) {
            throw new UpdateException("bad_key", "公钥格式不对");
        }
        byte[] prefix = "peltezo-android-update-manifest-v1\n".getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(prefix, "getBytes(...)");
        Intrinsics.checkNotNull(manifestBytes);
        // The signed message is the domain prefix followed by the raw manifest bytes.
        byte[] signedData = Arrays.copyOf(prefix, prefix.length + manifestBytes.length);
        System.arraycopy(manifestBytes, 0, signedData, prefix.length, manifestBytes.length);
        Intrinsics.checkNotNull(signedData);
        boolean verified = false;
        try {
            // A RuntimeException from the verifier counts as failed verification and gives the
            // same bad_signature error.
            verified = SignatureVerifier.verify(hexToBytes(signatureHex), publicKey, signedData, signedData.length);
        } catch (RuntimeException e) {
        }
        if (!verified) {
            throw new UpdateException("bad_signature", "清单签名不对");
        }
        JSONObject manifestJson;
        try {
            // Fields are parsed only after verification succeeds, so every value checked below
            // comes from signed bytes.
            manifestJson = new JSONObject(new String(manifestBytes, Charsets.UTF_8));
        } catch (JSONException e) {
            throw new UpdateException("bad_manifest", "清单 JSON 格式不对");
        }
        // Each getter throws bad_manifest when a field is absent or has the wrong JSON type.
        String packageName = getStringField(manifestJson, "package");
        String channel = getStringField(manifestJson, "channel");
        String versionName = getStringField(manifestJson, "version_name");
        long versionCode = getLongField(manifestJson, "version_code");
        long minVersionCode = getLongField(manifestJson, "min_version_code");
        String apk = getStringField(manifestJson, "apk");
        String sha256 = getStringField(manifestJson, "sha256");
        long size = getLongField(manifestJson, "size");
        String notes = getStringField(manifestJson, "notes");
        Instant expires;
        try {
            // expires must be an ISO-8601 instant as accepted by Instant.parse, ending in Z.
            expires = Instant.parse(getStringField(manifestJson, "expires"));
        } catch (DateTimeParseException e) {
            throw new UpdateException("bad_manifest", "expires 时间格式不对");
        }
        // The manifest object is built first but returned only if every check below passes. The
        // first failing field, in this order, is named in the error.
        UpdateManifest updateManifest = new UpdateManifest(packageName, channel, versionName, versionCode, minVersionCode, apk, sha256, size, notes, expires);
        String invalidField;
        if (!UpdateManifest.PACKAGE_NAME_PATTERN.matches(packageName)) {
            invalidField = "package";
        } else if (!channel.equals("beta") && !channel.equals("release")) {
            invalidField = "channel";
        } else if (!UpdateManifest.VERSION_NAME_PATTERN.matches(versionName)) {
            invalidField = "version_name";
        } else if (1 > versionCode || versionCode >= 2100000001) {
            invalidField = "version_code";
        } else if (0 > minVersionCode || minVersionCode > versionCode) {
            invalidField = "min_version_code";
        } else if (!apk.equals("peltezo-" + channel + '-' + versionCode + ".apk")) {
            invalidField = "apk";
        } else if (!UpdateManifest.SHA256_PATTERN.matches(sha256)) {
            invalidField = "sha256";
        } else if (1 > size || size >= 134217729) {
            invalidField = "size";
        } else if (notes.length() > 4000 || notes.codePointCount(0, notes.length()) > 2000) {
            invalidField = "notes";
        } else {
            int i = 0;
            while (true) {
                if (i >= notes.length()) {
                    invalidField = null;
                    break;
                }
                char ch = notes.charAt(i);
                if (ch != '\n' && Character.isISOControl(ch)) {
                    invalidField = "notes";
                    break;
                }
                i++;
            }
        }
        if (invalidField != null) {
            throw new UpdateException("bad_manifest", "清单字段 " + invalidField + " 不合法");
        }
        // Well-formed manifests are still rejected if they name another package or any channel
        // other than release.
        if (!updateManifest.packageName.equals(expectedPackage)) {
            throw new UpdateException("bad_manifest", "清单不是本 App 的");
        }
        if (!updateManifest.channel.equals("release")) {
            throw new UpdateException("bad_manifest", "清单渠道不对");
        }
        // now must be strictly before expires; a manifest whose expiry equals now is already
        // expired.
        if (!now.isBefore(updateManifest.expires)) {
            throw new UpdateException("expired", "清单已过期");
        }
        return updateManifest;
    }

    public static final long getLongField(JSONObject jsonObject, String key) throws UpdateException {
        // Only boxed Integer or Long values are accepted. A fractional number, a numeric string or
        // a missing key all fail with bad_manifest.
        Object value = jsonObject.opt(key);
        if (value instanceof Integer) {
            return ((Number) value).longValue();
        }
        if (value instanceof Long) {
            return ((Number) value).longValue();
        }
        throw new UpdateException("bad_manifest", key.concat(" 不是整数"));
    }

    public static final String getStringField(JSONObject jsonObject, String key) throws UpdateException {
        Object value = jsonObject.opt(key);
        // Only real JSON strings are returned; numbers, JSON null and missing keys produce the
        // missing-field error.
        String text = value instanceof String ? (String) value : null;
        if (text != null) {
            return text;
        }
        throw new UpdateException("bad_manifest", "缺少 ".concat(key));
    }

    public static Set signatureSet(PackageInfo packageInfo) throws IOException, NoSuchAlgorithmException {
        Signature[] apkContentsSigners;
        // From API 28 the signers come from signingInfo, and a null signingInfo gives null.
        // Earlier versions use the signatures array.
        if (Build.VERSION.SDK_INT >= 28) {
            SigningInfo signingInfo = packageInfo.signingInfo;
            apkContentsSigners = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
        } else {
            apkContentsSigners = packageInfo.signatures;
        }
        if (apkContentsSigners == null) {
            return null;
        }
        ArrayList digests = new ArrayList(apkContentsSigners.length);
        for (Signature signature : apkContentsSigners) {
            byte[] certificate = signature.toByteArray();
            Intrinsics.checkNotNullExpressionValue(certificate, "toByteArray(...)");
            // Each certificate is SHA-256 hashed and formatted. The set drops duplicates, so
            // comparing results ignores signer order.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(certificate);
            Intrinsics.checkNotNullExpressionValue(digest, "digest(...)");
            digests.add(ArraysKt.joinToString(digest, "", "", "", -1, "...", new InsetsListener(0)));
        }
        return CollectionsKt.toSet(digests);
    }

    public static void verifyApk(MainActivity mainActivity, File file, UpdateManifest updateManifest) throws IOException, NoSuchAlgorithmException, InstallException {
        Intrinsics.checkNotNullParameter(updateManifest, "m");
        PackageManager packageManager = mainActivity.getPackageManager();
        Intrinsics.checkNotNull(packageManager);
        String path = file.getPath();
        Intrinsics.checkNotNullExpressionValue(path, "getPath(...)");
        // Flag 64 is GET_SIGNATURES and 134217728 is GET_SIGNING_CERTIFICATES; these fill the
        // fields signatureSet reads. API 33 and later pass them through PackageInfoFlags.
        long archiveFlags = 64;
        if (Build.VERSION.SDK_INT >= 28) {
            archiveFlags = 134217728;
        }
        PackageInfo packageArchiveInfo = Build.VERSION.SDK_INT >= 33 ? packageManager.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(archiveFlags)) : packageManager.getPackageArchiveInfo(path, (int) archiveFlags);
        if (packageArchiveInfo == null) {
            throw new InstallException("bad_package");
        }
        // The archive must name the running app's package and carry exactly the manifest's version
        // code, read through PackageVersion.longVersionCode from API 28.
        if (!Intrinsics.areEqual(packageArchiveInfo.packageName, mainActivity.getPackageName()) || (Build.VERSION.SDK_INT >= 28 ? PackageVersion.longVersionCode(packageArchiveInfo) : packageArchiveInfo.versionCode) != updateManifest.versionCode) {
            throw new InstallException("bad_package");
        }
        String packageName = mainActivity.getPackageName();
        Intrinsics.checkNotNullExpressionValue(packageName, "getPackageName(...)");
        long installedFlags = Build.VERSION.SDK_INT >= 28 ? 134217728 : 64;
        PackageInfo packageInfo = null;
        try {
            packageInfo = Build.VERSION.SDK_INT >= 33 ? packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(installedFlags)) : packageManager.getPackageInfo(packageName, (int) installedFlags);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // If the installed package cannot be found, the check fails as bad_cert.
        if (packageInfo == null) {
            throw new InstallException("bad_cert");
        }
        Set installedSigners = signatureSet(packageInfo);
        Set archiveSigners = signatureSet(packageArchiveInfo);
        // Both signer sets must be present, non-empty and equal, so an archive with an added,
        // removed or different signer fails. Returning normally means the APK passed.
        if (installedSigners == null || installedSigners.isEmpty() || archiveSigners == null || archiveSigners.isEmpty() || !installedSigners.equals(archiveSigners)) {
            throw new InstallException("bad_cert");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable escapes unwrapped.
        // The RuntimeException return type lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
