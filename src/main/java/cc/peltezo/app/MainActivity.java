/*
 * Hosts one full-screen WebView that loads the start page of the Environment chosen in the "shell"
 * preferences, with overlay views for a splash screen, an error panel and environment controls.
 * onCreate builds everything in a fixed order: preferences first because currentEnv reads them,
 * then the save, clipboard and update helpers, then the WebView, overlays, window and display
 * setup, and the network and WebView-version checks. Public methods handle downloads, external
 * links, theme colour, errors and environment switches against the current page URL and
 * environment. The lifecycle hooks pause and resume the WebView and schedule the recheck and
 * update work, and onDestroy releases callbacks, views and executors.
 */
package cc.peltezo.app;

import app.bridge.ActivityAction;
import app.bridge.ActionRunnable;
import app.bridge.ApkCleanupTask;
import app.bridge.ClipboardHelper;
import app.bridge.DownloadStartListener;
import app.bridge.Environment;
import app.bridge.DownloadManager;
import app.bridge.FileUtils;
import app.bridge.InsetsListener;
import app.bridge.InstallerRunnable;
import app.bridge.KeyActivityListener;
import app.bridge.ListenerRegistry;
import app.bridge.MainWebViewClient;
import app.bridge.MessageCallback;
import app.bridge.MultiDialogClick;
import app.bridge.MultiWindowChromeClient;
import app.bridge.NetworkAvailabilityCallback;
import app.bridge.OverlayViews;
import app.bridge.UrlContent;
import app.bridge.PeriodicRefresher;
import app.bridge.PostedAction;
import app.bridge.ResultHandler;
import app.bridge.ThemeColorCallback;
import bridge.ThemeUtil;
import app.bridge.TouchActivityListener;
import app.bridge.UpdateInstaller;
import app.bridge.UpdateManifest;
import app.bridge.UrlPolicy;
import app.bridge.UrlTarget;
import app.bridge.ViewAction;
import compat.LegacyInsetsController;
import compat.ModernInsetsController;
import compat.SystemBars;
import compat.ViewInsets;
import compat.WindowAttrs;
import app.contracts.ActivityContract;
import compat.ContextColors;
import app.update.ReflectiveHandler;
import app.update.ShellUtils;
import app.webview.FeatureFlags;
import app.webview.WebMessageRelay;
import app.webview.WebViewFactoryLoader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.graphics.drawable.IconCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import update.ShortcutBuilder;
import update.UpdateHelper;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.json.JSONObject;

/**
 * 单 Activity 外壳：全屏 WebView 加载当前环境的页面。
 */
public final class MainActivity extends ComponentActivity {

    public static final int defaultTheme = 0;

    /**
     * Saves downloaded and data: URL content; created in onCreate with a toast callback, and its
     * executor is shut down in onDestroy.
     */
    public DownloadManager   saver;
    public String            webViewVersion;
    /**
     * The one extra WebView tracked beside the main one; removePopup acts only on the view held
     * here.
     */
    public WebView           popupView;
    /** 最近一次触摸/按键交互的时刻（elapsedRealtime）。 */
    public long              lastInteractionTime;
    /** 当前主题底色，用于根布局、对话框与系统栏样式。 */
    public int               themeBg;
    /**
     * Set by showError and cleared by retry and switchEnv, mirroring the overlay's own errorShown
     * flag.
     */
    public boolean           showingError;
    /**
     * Set by switchEnv whenever the environment really changes.
     */
    public boolean           envChanged;
    /**
     * Pending file-chooser result; onDestroy completes it with null so the page's chooser request
     * does not stay open.
     */
    public ValueCallback<Uri[]> fileChooserCallback;
    /**
     * Holds the callback only after registerDefaultNetworkCallback succeeds, so onDestroy
     * unregisters only a callback that was actually registered.
     */
    public NetworkAvailabilityCallback networkCallback;
    public boolean           stagingCheckPending;
    /**
     * Wraps the "shell" SharedPreferences in its delegate; every read casts delegate back to
     * SharedPreferences, so it must be set before currentEnv is called.
     */
    public WebMessageRelay   prefs;
    public FrameLayout       rootLayout;
    public WebView           webView;
    public OverlayViews      views;
    public ClipboardHelper   bridge;
    public UpdateInstaller   updater;
    public WebMessageRelay   contextRelay;
    /**
     * Posts to the UI thread; onDestroy clears every callback and message on it so nothing posted
     * here runs after teardown.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 3 seconds after each onResume and removed in onPause, so it only runs while the
     * activity is in the foreground.
     */
    public final PeriodicRefresher recheckTask = new PeriodicRefresher(this);
    /**
     * Registered in a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity reaches STARTED.
     */
    public final ActivityResultLauncher filePicker = registerForActivityResult(
            new ActivityContract(1),
            new ResultHandler(1, this));
    /** 返回键回调。 */
    public final ListenerRegistry backCallback = new ListenerRegistry(this);

    /** 关闭错误面板，同源页面直接重载，否则回到当前环境首页。 */
    public static final void retry(MainActivity activity) {
        // The overlay flag, the activity flag and the panel visibility are reset together so the
        // error state does not disagree between them.
        OverlayViews overlay = activity.views;
        overlay.errorPanel.setVisibility(View.GONE);
        overlay.errorShown = false;
        activity.showingError = false;
        // An allowed URL still belongs to the shell and can simply be reloaded; anything else,
        // including a null URL if isAllowedUrl rejects it, falls back to the environment's start
        // page.
        if (UrlPolicy.isAllowedUrl(activity.webView.getUrl())) {
            activity.webView.reload();
        } else {
            activity.webView.loadUrl(activity.currentEnv().startUrl());
        }
    }

    /** 是否有多于一个可切换的环境。 */
    public static boolean hasMultipleEnvs() {
        return Environment.envs.size() > 1;
    }

    /** 按底色亮暗设置系统栏图标样式。 */
    public final void applySystemBarStyle(int bg) {
        // Light bars mean dark icons, so a light background keeps the icons readable; the same
        // flag is used for both the status and navigation bars.
        boolean light = ThemeUtil.isLight(bg);
        Window window = getWindow();
        // API 30 and up uses the newer insets controller; older releases use the legacy one, and
        // both are driven through the legacy controller's type.
        LegacyInsetsController controller = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new ModernInsetsController(window)
            : new LegacyInsetsController(window);
        controller.setLightStatusBars(light);
        controller.setLightNavigationBars(light);
    }

    public final void removePopup(WebView view) {
        // Views other than the tracked popup are ignored, so a stale view cannot clear popupView
        // or be destroyed twice.
        if (view != popupView) {
            return;
        }
        // The field is cleared before the view is detached and destroyed so no later call sees a
        // destroyed popup.
        popupView = null;
        rootLayout.removeView(view);
        view.destroy();
    }

    /** 对话框主题随底色亮暗选择。 */
    public final int getDialogTheme() {
        return ThemeUtil.isLight(themeBg)
                ? android.R.style.Theme_Material_Light_Dialog_Alert
                : android.R.style.Theme_Material_Dialog_Alert;
    }

    /** 读取当前环境：仅在管理员开启 staging 时才为 TEST，否则按保存的 key 查找，缺省为 PROD。 */
    public final Environment currentEnv() {
        // Resolution order: when the saved key is "test" and admin_staging is true, TEST is
        // returned at once; otherwise the saved key is looked up, then "prod", then the PROD
        // constant. For example, a key of "dev" with no match resolves through "prod".
        SharedPreferences sp = (SharedPreferences) prefs.delegate;
        String key = sp.getString("env", null);
        Environment env = Environment.TEST;
        if (!Objects.equals(key, "test") || !sp.getBoolean("admin_staging", false)) {
            env = Environment.findEnvironment(key);
            if (env == null) {
                env = Environment.findEnvironment("prod");
                if (env == null) {
                    env = Environment.PROD;
                }
            }
        }
        return env;
    }

    public final void handleIntent(Intent intent) {
        // A null intent counts as no action; the switch request is ignored when there is only one
        // environment.
        boolean switchRequested = Objects.equals(intent != null ? intent.getAction() : null, "cc.peltezo.app.SWITCH_ENV");
        if (switchRequested && hasMultipleEnvs()) {
            // Posted rather than run inline, so the work happens after the current onCreate or
            // onNewIntent returns.
            mainHandler.post(new ActionRunnable(this, 1));
        }
        if (Objects.equals(intent != null ? intent.getAction() : null, "cc.peltezo.app.LEAVE_STAGING")) {
            mainHandler.post(new ActionRunnable(this, 2));
        }
    }

    /** 退出 staging：清除管理员标记并切回 PROD。 */
    public final void leaveStaging() {
        // A finishing or destroyed activity would try to show UI and write preferences for
        // nothing, so the call does nothing then.
        if (!isFinishing() && !isDestroyed()) {
            if (currentEnv() == Environment.TEST) {
                ((SharedPreferences) prefs.delegate).edit()
                        .putBoolean("admin_staging", false)
                        .putString("env", "prod")
                        .commit();
                // Clearing this flag matches what onCreate derives from currentEnv() == TEST.
                UpdateHelper.stagingMode = false;
                updateShortcuts(false);
                // PROD and TEST always differ, so switchEnv saves the key, clears the error and
                // popup state and loads the PROD start page.
                switchEnv(Environment.PROD, Environment.TEST);
            }
        }
    }

    public final WebView createWebView() {
        try {
            // themeBg and bridge must already be set, since the view is built with the background
            // colour and the message relay captures bridge.
            WebView view = ShellUtils.createWebView(this, themeBg);
            view.setWebViewClient(new MainWebViewClient(this, false));
            view.setWebChromeClient(new MultiWindowChromeClient(this, true));
            view.setDownloadListener(new DownloadStartListener(this, view, 0));
            view.setOnTouchListener(new TouchActivityListener(this));
            view.setOnKeyListener(new KeyActivityListener(this));
            // 支持时注册 JS 消息通道，并在每页文档开始时注入 bridge.js
            if (UpdateHelper.hasFeature("WEB_MESSAGE_LISTENER")
                    && UpdateHelper.hasFeature("DOCUMENT_START_SCRIPT")) {
                // This second check can still fail when the framework and the installed WebView
                // APK disagree; the exception reaches the catch below and is rethrown unchecked.
                if (!FeatureFlags.webMessageListener.isSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                WebViewProviderBoundaryInterface provider = WebViewFactoryLoader.factory.createWebView(view);
                // Messages posted to "PelteZoNative" are accepted only from the hosts in
                // Environment.origins.
                provider.addWebMessageListener("PelteZoNative", Environment.origins.toArray(new String[0]),
                        new ReflectiveHandler(new WebMessageRelay(bridge)));
                InputStream stream = getAssets().open("bridge.js");
                String source;
                // The asset is read in 8 KiB chunks until read returns -1, and try-with-resources
                // closes the reader even when reading fails.
                try (Reader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8), 8192)) {
                    StringWriter writer = new StringWriter();
                    char[] buffer = new char[8192];
                    for (int read = reader.read(buffer); read >= 0; read = reader.read(buffer)) {
                        writer.write(buffer, 0, read);
                    }
                    source = writer.toString();
                }
                // Keeps only ASCII letters, digits, dots and hyphens, so the injected version
                // cannot break out of the script's string; "1.0.3" passes through unchanged.
                Pattern pattern = Pattern.compile("[^0-9A-Za-z.\\-]");
                String version = pattern.matcher("1.0.3").replaceAll("");
                // Both placeholders in bridge.js are filled before injection, so the script sees a
                // concrete version and a beta flag of "false".
                String script = source.replace("__PELTEZO_VERSION__", version)
                        .replace("__PELTEZO_BETA__", "false");
                if (!FeatureFlags.documentStartScript.isSupported()) {
                    throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                }
                // The script is injected only for pages whose origin is in Environment.origins,
                // running before that page's own scripts.
                WebViewFactoryLoader.factory.createWebView(view)
                        .addDocumentStartJavaScript(script, Environment.origins.toArray(new String[0]));
            }
            return view;
        } catch (Throwable thrown) {
            // IOException from the asset read and the unsupported-feature exceptions all leave
            // here unchecked through sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences are set up first because currentEnv, the update installer and the theme
        // lookup all read them.
        WebMessageRelay prefsHolder = new WebMessageRelay();
        prefsHolder.delegate = getSharedPreferences("shell", MODE_PRIVATE);
        prefs = prefsHolder;
        contextRelay = new WebMessageRelay(this);
        MessageCallback toast = new MessageCallback(1, this, MainActivity.class, "toast", "toast(Ljava/lang/String;)V");
        saver     = new DownloadManager(this, toast);
        bridge = new ClipboardHelper(this);
        UpdateInstaller installer = new UpdateInstaller(this, prefs, this);
        updater = installer;
        // The installer is published globally here and removed again in onDestroy only if it is
        // still this instance.
        ShellUtils.activeUpdater = installer;
        // Leftover APK cleanup is queued on the installer at each creation.
        installer.post(new ApkCleanupTask(installer, 1));

        // 用户保存的底色优先，未设置时取主题默认底色
        int userBg = ((SharedPreferences) prefs.delegate).getInt("theme_bg", 0);
        // A stored value of 0 means unset, so 0 itself cannot be saved as a custom background
        // colour.
        themeBg = userBg != 0 ? userBg : ContextColors.getColor(this, R.color.background);
        // Staging mode is fixed at creation from the current environment; the background recheck
        // near the end of onCreate depends on it.
        UpdateHelper.stagingMode = currentEnv() == Environment.TEST;

        rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(themeBg);
        // Turning off padding clipping lets the WebView draw under the system bars once the window
        // goes edge to edge.
        rootLayout.setClipToPadding(false);

        webView = createWebView();
        // 仅恢复属于当前环境 host 的页面，否则加载首页
        String savedUrl = savedInstanceState != null
                ? savedInstanceState.getString("url") : null;
        // A URL saved under another environment's host, for example after switching environments,
        // is dropped so the restored page matches currentEnv.
        if (savedUrl != null && !Objects.equals(UrlPolicy.findSourceUrl(savedUrl), currentEnv().origin)) {
            savedUrl = null;
        }
        webView.loadUrl(savedUrl != null ? savedUrl : currentEnv().startUrl());
        rootLayout.addView(webView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // ---- 覆盖层 ----
        views = new OverlayViews(
                this, rootLayout,
                new ActivityAction(0, this, MainActivity.class, "retry", "retry()V", 2),
                hasMultipleEnvs()
                        ? new ActivityAction(0, this, MainActivity.class, "showEnvDialog", "showEnvDialog()V", 3)
                        : null,
                new ActivityAction(0, this, MainActivity.class, "leaveStaging", "leaveStaging()V", 4));
        views.applyTheme(themeBg);
        views.previewMarker.setVisibility(View.GONE);
        // A fresh start shows the splash overlay fully opaque and schedules a ViewAction on it
        // after 8 seconds; a recreated activity hides the overlay at once.
        if (savedInstanceState == null) {
            OverlayViews overlay = views;
            Environment env = currentEnv();
            TextView subtitle = overlay.subtitleView;
            // Outside TEST the subtitle text is empty, so the next line hides it.
            subtitle.setText(env != Environment.TEST ? "" : env.label);
            subtitle.setVisibility(subtitle.getText().length() != 0 ? View.VISIBLE : View.GONE);
            View overlayView = overlay.overlay;
            overlayView.setAlpha(1.0F);
            overlayView.setVisibility(View.VISIBLE);
            overlayView.postDelayed(new ViewAction(overlay, 1), 8000L);
        } else {
            views.hideOverlay(false);
        }

        Window window = getWindow();
        int sdk = Build.VERSION.SDK_INT;
        // The window is made edge to edge: API 30 and up through setDecorFitsSystemWindows(false),
        // older releases through the layout-stable and layout-fullscreen UI flags.
        if (sdk >= Build.VERSION_CODES.R) {
            SystemBars.setDecorFitsSystemWindows(window, false);
        } else {
            View decor = window.getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if (sdk >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Attributes are edited on a copy and written back with setAttributes, since changing
            // the returned object alone does not update the window.
            WindowAttrs.apply(attributes);
            window.setAttributes(attributes);
        }

        applySystemBarStyle(themeBg);

        ViewInsets.setInsetsListener(rootLayout, new InsetsListener(2));

        // 同分辨率下选刷新率最高的显示模式
        android.view.Display display = sdk >= Build.VERSION_CODES.R
                ? getDisplay() : getWindowManager().getDefaultDisplay();
        if (display != null) {
            android.view.Display.Mode cur = display.getMode();
            android.view.Display.Mode[] modes = display.getSupportedModes();
            android.view.Display.Mode best = null;
            // Only modes with the current physical resolution are considered; best ends as the
            // highest refresh rate among them, which may be the current mode.
            for (android.view.Display.Mode m : modes) {
                if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                        || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                if (best == null || m.getRefreshRate() > best.getRefreshRate()) best = m;
            }
            // The mode is requested if it is over 1 Hz faster or is not already the preferred
            // mode. For example, with 60, 90 and 120 Hz at one resolution and 60 current, 120
            // exceeds 61 and its id is set.
            if (best != null && (best.getRefreshRate() > cur.getRefreshRate() + 1f
                    || getWindow().getAttributes().preferredDisplayModeId != best.getModeId())) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.preferredDisplayModeId = best.getModeId();
                getWindow().setAttributes(lp);
            }
        }

        setContentView(rootLayout);

        // The back callback is removed automatically when this activity is destroyed, since it is
        // tied to the lifecycle.
        getOnBackPressedDispatcher().addCallback(this, backCallback);

        // 注册失败时不记录回调
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        if (cm != null) {
            NetworkAvailabilityCallback cb = new NetworkAvailabilityCallback(this);
            // Any failure leaves networkCallback null, so onDestroy skips unregistering.
            try {
                cm.registerDefaultNetworkCallback(cb);
                networkCallback = cb;
            } catch (Throwable ignored) {
            }
        }

        // 取不到 WebView 包时经 WebViewUpdateService 反射再查一次
        // WebView.getCurrentWebViewPackage exists from API 26; below it only the reflection is tried.
        PackageInfo pkg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WebView.getCurrentWebViewPackage() : null;
        if (pkg == null) {
            try {
                // Reflection on a hidden framework class; every checked failure, including a
                // package name the PackageManager does not know, leaves pkg null.
                String packageName = (String) Class.forName("android.webkit.WebViewUpdateService")
                        .getMethod("getCurrentWebViewPackageName").invoke(null);
                if (packageName != null) {
                    pkg = getPackageManager().getPackageInfo(packageName, 0);
                }
            } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                    | NoSuchMethodException | PackageManager.NameNotFoundException err) {
                pkg = null;
            }
        }
        webViewVersion = pkg != null ? pkg.versionName : null;

        // With no WebView package found, a fixed warning dialog is shown with only an OK button.
        if (pkg == null) {
            new AlertDialog.Builder(this, getDialogTheme())
                    .setTitle(R.string.webview_old_title)
                    .setMessage(2131296316)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            String vs = pkg.versionName;
            // 主版本号：可带正负号的十进制整数，非法或溢出时为 null
            Integer major = null;
            if (vs != null) {
                String trimmed = vs.trim();
                // Only the text before the first dot is parsed; "124.0.6367" gives "124" and a
                // version without dots is parsed whole.
                int dot = trimmed.indexOf('.');
                String majorStr = dot == -1 ? trimmed : trimmed.substring(0, dot);
                int length = majorStr.length();
                if (length != 0) {
                    char first = majorStr.charAt(0);
                    int start = 0;
                    boolean negative = false;
                    int limit = -Integer.MAX_VALUE;
                    boolean valid = true;
                    // A leading character below '0' must be a sign followed by at least one more
                    // character; "+" or "#12" is invalid, while a letter passes this check and
                    // fails on its digit.
                    if (first < '0') {
                        if (length == 1 || (first != '+' && first != '-')) {
                            valid = false;
                        } else {
                            start = 1;
                            if (first == '-') {
                                negative = true;
                                limit = Integer.MIN_VALUE;
                            }
                        }
                    }
                    if (valid) {
                        // The value is built as a negative number so the full negative range fits.
                        // This preliminary bound skips the exact check until result falls below
                        // it; then the precise bound limit / 10 is computed once and reused.
                        int limitBeforeMul = -59652323;
                        int result = 0;
                        for (int idx = start; idx < length; idx++) {
                            int digit = Character.digit(majorStr.charAt(idx), 10);
                            if (digit < 0) {
                                valid = false;
                                break;
                            }
                            if (result < limitBeforeMul) {
                                if (limitBeforeMul != -59652323) {
                                    valid = false;
                                    break;
                                }
                                limitBeforeMul = limit / 10;
                                if (result < limitBeforeMul) {
                                    valid = false;
                                    break;
                                }
                            }
                            result *= 10;
                            // Checks that subtracting the digit stays within limit before doing
                            // it; any digit that would overflow makes the whole string invalid,
                            // giving a null major.
                            if (result < limit + digit) {
                                valid = false;
                                break;
                            }
                            result -= digit;
                        }
                        if (valid) {
                            // For "124" result ends at -124 and major is 124; for "-5" negative is
                            // set, result is -5 and major stays -5.
                            major = negative ? result : -result;
                        }
                    }
                }
            }
            // An unparsable version counts as 0, so it triggers the dialog too; the dialog is
            // suppressed while the saved webview_skip equals this exact versionName.
            if ((major != null ? major : 0) < 111
                    && !Objects.equals(((SharedPreferences) prefs.delegate).getString("webview_skip", null), vs)) {
                new AlertDialog.Builder(this, getDialogTheme())
                        .setTitle(R.string.webview_old_title)
                        .setMessage(getString(R.string.webview_old_message, vs != null ? vs : "?", 111))
                        .setPositiveButton(R.string.webview_old_ack, new MultiDialogClick(this, 2, pkg))
                        .setNegativeButton(R.string.webview_old_skip, new MultiDialogClick(this, 3, vs))
                        .show();
            }
        }

        // The staging toast shows on a fresh start only, not after recreation.
        if (savedInstanceState == null && currentEnv() == Environment.TEST) {
            String msg = getString(R.string.staging_context_env, currentEnv().describe());
            toast(msg);
        }
        // The launching intent is handled here; later intents arrive through onNewIntent.
        handleIntent(getIntent());

        // staging 下在后台线程带 PROD cookie 重新检查
        if (UpdateHelper.stagingMode) {
            // The PROD start page's cookie is read on the UI thread and handed to the daemon
            // thread, which does not keep the process alive.
            String prodCookie = CookieManager.getInstance().getCookie(Environment.PROD.startUrl());
            Thread thread = new Thread(new PostedAction(prodCookie, 4, this), "staging-recheck");
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public final void onDestroy() {
        // Cleared first so no posted action runs against views being destroyed below.
        mainHandler.removeCallbacksAndMessages(null);
        NetworkAvailabilityCallback cb = networkCallback;
        if (cb != null) {
            try {
                ConnectivityManager cm = getSystemService(ConnectivityManager.class);
                if (cm != null) {
                    cm.unregisterNetworkCallback(cb);
                }
            } catch (Throwable ignored) {
            }
        }
        ValueCallback<Uri[]> callback = fileChooserCallback;
        if (callback != null) {
            // Delivering null finishes the pending chooser request before the WebView is
            // destroyed.
            callback.onReceiveValue(null);
        }
        fileChooserCallback = null;
        WebView pop = popupView;
        // The popup is destroyed before the main WebView, which is detached before destroy so the
        // layout no longer references it.
        if (pop != null) {
            removePopup(pop);
        }
        rootLayout.removeView(webView);
        webView.destroy();

        bridge.executor.shutdown();
        // The installer is marked cancelled and its handler emptied before its dialog is
        // dismissed, so no queued step reopens UI.
        updater.cancelled   = true;
        updater.handler.removeCallbacksAndMessages(null);
        updater.downloadCancelled = true;
        Dialog d = updater.dialog;
        if (d != null) d.dismiss();
        // A newer activity may already have replaced the global updater, so only this activity's
        // installer is cleared.
        if (ShellUtils.activeUpdater == updater) ShellUtils.activeUpdater = null;
        updater.executor.shutdown();
        saver.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onPause() {
        // The recheck stops in the background and is posted again from onResume.
        mainHandler.removeCallbacks(recheckTask);
        webView.onPause();
        // Flushing writes in-memory cookies to storage so they survive if the process is killed
        // while paused.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        webView.onResume();
        mainHandler.postDelayed(recheckTask, 3000L);
        final UpdateManifest handedOver = updater.downloadInfo;
        Handler handler = updater.handler;
        // A stored download manifest schedules its follow-up task 2.5 seconds after resuming.
        if (handedOver != null) handler.postDelayed(new PostedAction(updater, 2, handedOver), 2500L);
        // 等待安装权限的更新：回到前台后有权限则继续下载，否则报失败
        UpdateManifest pending = updater.pendingUpdate;
        if (pending != null) {
            // Cleared before acting so the pending update is handled once, even if this resume
            // repeats.
            updater.pendingUpdate = null;
            // This branch needs API 26, where canRequestPackageInstalls exists.
            if (updater.activity.getPackageManager().canRequestPackageInstalls()) {
                updater.download(pending);
            } else {
                updater.showFailure(pending, "no_permission", null);
            }
        } else {
            long checkedAt   = System.currentTimeMillis();
            long lastChecked   = ((SharedPreferences) updater.prefs.delegate).getLong("update_checked_at", 0L);
            boolean first        = updater.firstAttempt;
            // The first-attempt flag is consumed here, so later resumes rely on the timestamp
            // alone.
            updater.firstAttempt = false;

            // 首次、时钟回拨或距上次检查满 6 小时才重新检查更新
            if (first || lastChecked > checkedAt || (checkedAt - lastChecked) >= 21600000L) {
                if (!updater.checking) {
                    handler.postDelayed(new InstallerRunnable(2, updater), 3000L);
                }
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 只保存允许加载的 URL，供重建时恢复
        String url = webView.getUrl();
        if (url != null) {
            // URLs outside the allowed set are not saved, so recreation falls back to the start
            // page.
            String restoreUrl = UrlPolicy.isAllowedUrl(url) ? url : null;
            if (restoreUrl != null) outState.putString("url", restoreUrl);
        }
    }

    /**
     * 处理 WebView 的下载请求：blob 交给页面脚本保存，data 直接解码保存，
     * 允许的 http/https 由 [DownloadManager] 选择位置后下载，其余交系统浏览器。
     * TEST 环境不下载，https 链接交系统浏览器。
     */
    public final void handleDownload(WebView wv, String url, String userAgent,
                                     String contentDisposition, String mimeType) {
        try {
            // In TEST nothing is saved: https links open in the browser and other schemes are
            // dropped.
            if (currentEnv() == Environment.TEST) {
                if (url.startsWith("https://")) {
                    openExternal(url);
                }
                return;
            }
            String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
            // Some downloads report no user agent; the WebView's own is used so the file request
            // matches the page's.
            String ua = userAgent != null ? userAgent : wv.getSettings().getUserAgentString();
            if (url.startsWith("blob:")) {
                String target = url.substring("blob:".length());
                // Both the blob's origin and the current page must be allowed before page script
                // is asked to save it.
                if (UrlPolicy.isAllowedUrl(target)
                        && UrlPolicy.isAllowedUrl(wv.getUrl())) {
                    // JSONObject.quote escapes quotes and backslashes, so neither the URL nor the
                    // filename can end the script's string literals.
                    String js = "window.PelteZoApp&&window.PelteZoApp._saveHref("
                            + JSONObject.quote(url) + ","
                            + JSONObject.quote(filename) + ")";
                    wv.evaluateJavascript(js, null);
                }
            } else if (url.startsWith("data:")) {
                int comma = url.indexOf(',');
                // A data: URL with no comma or longer than 33554432 characters is rejected before
                // any decoding.
                if (comma < 0 || url.length() > 33554432) {
                    String msg = getString(R.string.toast_save_bad_data);
                    toast(msg);
                    return;
                }
                // The text between "data:" and the comma holds the media type and an optional
                // ";base64" flag.
                String meta = url.substring(5, comma);
                String body = url.substring(comma + 1);
                byte[] bytes;
                try {
                    if (meta.endsWith(";base64")) {
                        bytes = Base64.decode(body, Base64.DEFAULT);
                    } else {
                        // Non-base64 bodies are percent-decoded, and '+' stays a plus sign; for
                        // example "data:text/plain,a%20b+c" saves the bytes of "a b+c".
                        String decoded = URLDecoder.decode(body.replace("+", "%2B"), "UTF-8");
                        bytes = decoded.getBytes(StandardCharsets.UTF_8);
                    }
                } catch (IllegalArgumentException err) {
                    String msg = getString(R.string.toast_save_failed, "数据格式不对");
                    toast(msg);
                    return;
                }
                int semicolon = meta.indexOf(';');
                // Parameters after the first semicolon are stripped, so
                // "text/plain;charset=utf-8;base64" is saved as "text/plain".
                String mediaType = semicolon < 0 ? meta : meta.substring(0, semicolon);
                saver.saveData(filename, mediaType, bytes, new InsetsListener(1));
            } else if (UrlPolicy.isAllowedUrl(url)) {
                // One download at a time: while pending is set, a busy message is sent through the
                // notifier and the new request is dropped.
                if (saver.pendingTask != null) {
                    String busy = saver.activity.getString(2131296275);
                    saver.host.invoke(busy);
                } else {
                    String safeName = FileUtils.sanitizeFileName(filename);
                    // The pending download is recorded before asking for a location, so the later
                    // picker result knows what to fetch.
                    saver.pendingTask = new UrlContent(safeName, url, ua);
                    saver.requestSaveFile(safeName, FileUtils.normalizeMimeType(mimeType));
                }
            } else {
                // Any other URL goes to openExternal, which opens it only when it is classified
                // EXTERNAL.
                openExternal(url);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 主 frame 加载失败时显示错误面板。
     */
    public final void showError(String description) {
        showingError = true;
        views.hideOverlay(false);
        Environment env = currentEnv();
        List<Environment> envs = Environment.envs;
        // testOnly holds when TEST is the only environment; it also decides whether the retry
        // button is shown.
        boolean testOnly = envs.size() == 1
                && env == Environment.TEST;

        String tag;
        // The environment label is included only when there is something to tell apart; with a
        // single PROD environment the tag is just describe().
        if (envs.size() > 1
                || testOnly) {
            String desc = env.describe();
            tag = env.label + " · " + desc;
        } else {
            String code = env.describe();
            tag = code;
        }

        TextView tv = views.errorMessageView;
        Object[] args = new Object[] {description, tag};
        String text = views.activity.getString(R.string.error_detail, args);
        tv.setText(text);
        views.leaveStagingButton.setVisibility(testOnly ? View.VISIBLE : View.GONE);
        views.errorPanel.setVisibility(View.VISIBLE);
        views.errorShown = true;
    }

    /**
     * 把外链交给系统浏览器；仅 [UrlPolicy.classifyUrl] 判定为 EXTERNAL 的 URL 才打开。
     */
    public final void openExternal(String url) {
        if (UrlPolicy.classifyUrl(url) != UrlTarget.EXTERNAL) return;
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // The BROWSABLE category limits the target to activities that accept links from a browser.
        Intent webIntent = intent.addCategory("android.intent.category.BROWSABLE");
        try {
            startActivity(webIntent);
        } catch (ActivityNotFoundException err) {
            String msg = getString(R.string.toast_no_browser);
            toast(msg);
        }
    }

    /**
     * 添加或移除"离开 staging"动态快捷方式；失败时静默忽略。
     */
    public final void updateShortcuts(boolean isTest) {
        // Every failure here is swallowed, including a null ShortcutManager, so shortcut errors
        // never affect the environment switch that calls this.
        try {
            if (!isTest) {
                List<String> l1 = Collections.singletonList("leave_staging");
                getSystemService(ShortcutManager.class).removeDynamicShortcuts(l1);
                UpdateHelper.getShortcutSaver(this);
                // 监听器列表非空时无法处理，抛出后由外层忽略
                Iterator<?> listeners = UpdateHelper.getShortcutListeners(this).iterator();
                if (listeners.hasNext()) {
                    if (listeners.next() == null) {
                        throw new NullPointerException();
                    }
                    throw new ClassCastException();
                }
            } else {
                // The shortcut relaunches this activity with the LEAVE_STAGING action, which
                // handleIntent turns into leaveStaging.
                Intent[] intents = new Intent[] {
                        new Intent(this, MainActivity.class).setAction("cc.peltezo.app.LEAVE_STAGING")
                };
                ShortcutBuilder shortcut = new ShortcutBuilder();
                shortcut.context = this;
                shortcut.id = "leave_staging";
                shortcut.label = getString(R.string.shortcut_leave_staging_short);
                shortcut.longLabel = getString(R.string.shortcut_leave_staging_short);
                shortcut.icon = IconCompat.createWithResource(this, android.R.drawable.sym_def_app_icon);
                shortcut.intents = intents;
                // These checks come before publishing, so an empty label or missing intent fails
                // here and is ignored by the outer catch.
                if (TextUtils.isEmpty(shortcut.label)) {
                    throw new IllegalArgumentException("Shortcut must have a non-empty label");
                }
                Intent[] shortcutIntents = shortcut.intents;
                if (shortcutIntents == null || shortcutIntents.length == 0) {
                    throw new IllegalArgumentException("Shortcut must have an intent");
                }
                UpdateHelper.pushShortcut(this, shortcut);
            }
        } catch (Throwable ignored) {
        }
    }

    /** 读取页面 theme-color（或背景色），仅在同源页面上执行。 */
    public final void updateThemeColor() {
        // A page outside the allowed URLs never has script evaluated by this method.
        if (!UrlPolicy.isAllowedUrl(webView.getUrl())) {
            return;
        }
        // The script prefers the meta theme-color, falls back to the root element's computed
        // background and returns an empty string when neither exists; the result goes to
        // ThemeColorCallback.
        webView.evaluateJavascript("(function(){"
                + "var m=document.querySelector('meta[name=\"theme-color\"]');"
                + "var c=m&&m.content;"
                + "if(!c){c=getComputedStyle(document.documentElement).backgroundColor}"
                + "return c||''"
                + "})()",
            new ThemeColorCallback(this));
    }

    /** 窗口有焦点且 3 秒内有过交互。 */
    public final boolean isRecentInteraction() {
        // For example, with focus and the last interaction 1200 ms ago this is true; at 3000 ms or
        // more it is false.
        return hasWindowFocus() && SystemClock.elapsedRealtime() - lastInteractionTime < 3000L;
    }

    /**
     * 切换环境的单选对话框。
     */
    public final void showEnvDialog() {
        // Nothing is shown while finishing or with a single environment.
        if (!isFinishing() && hasMultipleEnvs()) {
            List<Environment> envs = Environment.envs;
            List<String> items = new ArrayList<>(envs.size());
            for (Environment it : envs) {
                // Label and description are joined with an ideographic space.
                items.add(it.label + "　" + it.describe());
            }
            new AlertDialog.Builder(this, getDialogTheme())
                    .setTitle(R.string.env_picker_title)
                    .setSingleChoiceItems(items.toArray(new String[0]),
                            envs.indexOf(currentEnv()), new MultiDialogClick(this, 1, envs))
                    .setNegativeButton(R.string.action_cancel, null)
                    .show();
        }
    }

    /**
     * 切换到环境 [target]：保存选择、关闭错误面板与弹窗并加载新环境首页，最后提示当前环境。
     */
    public final void switchEnv(Environment target, Environment from) {
        // Choosing the current environment skips the save and reload but still hides the preview marker
        // and shows the toast.
        if (target != from) {
            SharedPreferences.Editor edit = ((SharedPreferences) prefs.delegate).edit();
            // apply writes asynchronously; the in-memory value is visible to the next currentEnv
            // call at once.
            edit.putString("env", target.key).apply();
            this.envChanged = true;
            views.errorPanel.setVisibility(View.GONE);
            views.errorShown  = false;
            showingError = false;
            WebView popup = popupView;
            if (popup != null) {
                removePopup(popup);
            }
            // The popup is removed before the new start page loads, so nothing from the old
            // environment stays on screen.
            webView.loadUrl(target.startUrl());
        }
        views.previewMarker.setVisibility(View.GONE);
        String sl = getString(R.string.env_context_staging, target.label, target.describe());
        toast(sl);
    }

    public final void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** 不声明地抛出受检异常。 */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Type erasure leaves this cast unchecked, so the original Throwable propagates unchanged;
        // callers write "throw sneakyThrow(e)" so the compiler treats the path as ending.
        throw (T) thrown;
    }
}
