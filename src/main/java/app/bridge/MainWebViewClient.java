/*
 * Controls navigation, errors and renderer crashes for the activity's WebViews. With
 * directNavigation false it serves the main page: it hides the loading overlay once content shows,
 * clears history after an environment switch, and reports main-frame failures through the
 * activity's error screen. With directNavigation true it serves a popup, which is shown on its
 * first allowed page and removed if it first lands on a disallowed one, and the error callbacks
 * are ignored. firstPageHandled records whether an allowed page has already been reached.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import cc.peltezo.app.MainActivity;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;
    public final boolean directNavigation;
    public boolean firstPageHandled;
    public MainWebViewClient(MainActivity ui, boolean fixed) {
        activity = ui;
        directNavigation = fixed;
    }

    /**
     * Called for each allowed page. Only the first one in direct mode makes the view visible, and
     * only when the view is the popup.
     */
    public final void handleInternalPage(WebView view) {
        if (directNavigation && !firstPageHandled) {
            if (view == activity.popupView) view.setVisibility(View.VISIBLE);
        }
        firstPageHandled = true;
    }

    @Override
    public final void doUpdateVisitedHistory(WebView view, String url, boolean wasReload) {
        Intrinsics.checkNotNullParameter(view, "view");
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Skipped in direct mode and while an error is showing; otherwise it fades the overlay and
        // clears the error panel and its flag.
        if (directNavigation) return;
        if (activity.showingError) return;
        activity.views.hideOverlay(true);
        activity.views.errorPanel.setVisibility(View.GONE);
        activity.views.errorShown = false;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        if (directNavigation) return;
        // Only an allowed URL ends the environment switch, so a disallowed page loaded in between
        // does not clear the history.
        if (activity.envChanged && UrlPolicy.isAllowedUrl(url)) {
            activity.envChanged = false;
            // 环境切换后的首个页面加载完成：清除之前的历史记录
            activity.webView.clearHistory();
        }
        if (!activity.showingError) activity.updateThemeColor();
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Null URLs and about:blank pass through untouched.
        if (url == null || url.equals("about:blank")) return;
        if (!UrlPolicy.isAllowedUrl(url)) {
            view.stopLoading();
            if (UrlPolicy.classifyUrl(url) == UrlTarget.EXTERNAL) {
                activity.openExternal(url);
            }
            // Before the first allowed page in direct mode the view is removed; otherwise the
            // blocked load is undone by going back, when there is history to go back to.
            if (directNavigation && !firstPageHandled) {
                activity.removePopup(view);
            } else if (view.canGoBack()) {
                view.goBack();
            }
        } else {
            handleInternalPage(view);
            // Starting an allowed page clears the error flag in normal mode, which lets
            // onPageCommitVisible and onPageFinished update the UI again.
            if (!directNavigation) activity.showingError = false;
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");
        if (directNavigation) return;
        if (!request.isForMainFrame()) return;
        // Falls back to a fixed message when the WebView gives no description. Subresource
        // failures never reach the error screen.
        String desc = error.getDescription() != null ? error.getDescription().toString() : "网络错误";
        activity.showError(desc);
    }

    @Override
    public final void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(response, "errorResponse");
        if (directNavigation) return;
        if (!request.isForMainFrame()) return;
        int statusCode = response.getStatusCode();
        // For example, 503 shows the message with HTTP 503, while 500 or 404 pages are displayed
        // as served.
        if (502 <= statusCode && statusCode < 505) {
            // 仅 502/503/504 显示错误页
            activity.showError("服务器暂时不可用（HTTP " + response.getStatusCode() + "）");
        }
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(handler, "handler");
        Intrinsics.checkNotNullParameter(error, "error");
        // The handshake is cancelled before the direct-mode check, so certificate errors are
        // refused in both modes; only normal mode shows the error screen.
        handler.cancel(); // 拒绝，不调用 proceed()
        if (directNavigation) return;
        activity.showError("安全连接失败（证书错误）");
    }

    @Override
    public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(detail, "detail");
        // Returning true tells the system the crash is handled so the app keeps running. A crashed
        // popup is discarded, and a crashed main view is rebuilt.
        if (view == activity.popupView) {
            activity.removePopup(view);
        } else if (view == activity.webView) {
            String url = view.getUrl();
            // Reloads the page it was on only if that URL is allowed; otherwise it loads the
            // current environment's start page.
            if (url == null || !UrlPolicy.isAllowedUrl(url)) {
                url = activity.currentEnv().startUrl();
            }
            activity.rootLayout.removeView(activity.webView);
            activity.webView.destroy();
            activity.webView = activity.createWebView();
            // Index 0 puts the new view beneath every other child of the root.
            activity.rootLayout.addView(activity.webView, 0, new FrameLayout.LayoutParams(-1, -1));
            activity.webView.loadUrl(url);
        }
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // Subframe navigations are never intercepted.
        if (!request.isForMainFrame()) return false;
        String s = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(s, "toString(...)");
        // Ordinal 0 loads inside the WebView by returning false; 1 opens the URL externally; 2
        // blocks it silently. Both 1 and 2 fall through to return true, which cancels the load.
        switch (UrlPolicy.classifyUrl(s).ordinal()) {
            case 0: handleInternalPage(view); return false;
            case 1: activity.openExternal(s); break;
            case 2: break;
            default: throw new NoWhenBranchMatchedException();
        }
        if (directNavigation && !firstPageHandled) {
            activity.removePopup(view);
        }
        return true;
    }
}
