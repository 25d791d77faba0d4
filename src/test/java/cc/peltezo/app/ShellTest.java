/*
 * Drives MainActivity's WebViewClient, WebChromeClient, back dispatcher and network callback
 * directly through Robolectric shadows. Each test then checks the visible result: the error panel,
 * started intents, toasts, popup handling, restored URLs and the page-derived theme colour.
 * Activities come from MainActivityTest.start. request builds the WebResourceRequest objects the
 * client callbacks need.
 */
package cc.peltezo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Before
    public void setUp() {
        WebViewHost.install("120.0.6099.230");
    }

    /**
     * A minimal request: always GET, never a redirect, always with a gesture, with no headers.
     * Only the URL and the main-frame flag vary.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void mainFrameErrorShowsPanelUntilTheNetworkReturns() {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // An error on a subresource must not show the panel.
        client.onReceivedError(activity.webView, request("https://app.peltezo.example/x.png", false), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // A 404 on the main frame also leaves the panel hidden, as the assertion below checks,
        // while the 503 that follows shows it.
        client.onReceivedHttpError(activity.webView, request("https://app.peltezo.example/", true),
                new WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, activity.views.errorPanel.getVisibility());
        client.onReceivedHttpError(activity.webView, request("https://app.peltezo.example/", true),
                new WebResourceResponse("text/html", "utf-8", 503, "Unavailable", null, null));
        assertEquals(View.VISIBLE, activity.views.errorPanel.getVisibility());
        assertTrue(activity.views.errorMessageView.getText().toString().contains("503"));
        // The leave-staging button stays hidden outside staging.
        assertEquals(View.GONE, activity.views.leaveStagingButton.getVisibility());
        // Simulates the network coming back. The reaction is posted to the main looper, so it is
        // idled before the panel and the single reload are checked.
        activity.networkCallback.onAvailable(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.views.errorPanel.getVisibility());
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // The panel is shown again and the WebView moved elsewhere. This proves the reset button
        // loads the production start URL rather than reloading the current page.
        activity.showError("net::ERR_TIMED_OUT");
        activity.webView.loadUrl("https://other.example/");
        ArrayList<View> reset = new ArrayList<>();
        activity.views.errorPanel.findViewsWithText(reset, activity.getString(R.string.error_reset_download), View.FIND_VIEWS_WITH_TEXT);
        reset.get(0).performClick();
        assertEquals(View.GONE, activity.views.errorPanel.getVisibility());
        assertEquals("https://app.peltezo.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void linksOfOtherHostsOpenOutside() {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // false means the WebView loads a same-host link itself. A link to another host returns
        // true and is handed to an ACTION_VIEW intent instead.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://app.peltezo.example/shop", true)));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/", true)));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://other.example/", opened.getDataString());
        // A javascript: URL is consumed, and no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("javascript:alert(1)", true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // From here, startActivity fails when no activity resolves the intent, so the mailto link
        // ends in the no-browser toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@other.example", true));
        assertEquals(activity.getString(R.string.toast_no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackThenClosesThePopupThenLeaves() {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        // While the WebView has history, back calls goBack once.
        shadowOf(activity.webView).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        shadowOf(activity.webView).setCanGoBack(false);
        // The message carries a WebViewTransport on a main-looper handler, as WebView passes it.
        // onCreateWindow returning true means the popup was created and placed into the transport.
        Message message = Message.obtain(new Handler(Looper.getMainLooper()));
        message.obj = activity.webView.new WebViewTransport();
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onCreateWindow(activity.webView, false, true, message));
        WebView popup = activity.popupView;
        assertEquals(popup, ((WebView.WebViewTransport) message.obj).getWebView());
        // The second back closes and destroys the popup. The third, with no history and no popup,
        // finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertNull(activity.popupView);
        assertTrue(shadowOf(popup).wasDestroyCalled());
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void allowedUrlIsRestoredAfterRecreation() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The intent has no action here. The URL loaded before recreate is restored in the new
        // instance.
        controller.get().webView.loadUrl("https://app.peltezo.example/orders/7");
        controller.recreate();
        assertEquals("https://app.peltezo.example/orders/7", shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test
    public void pageThemeColourRecoloursTheShellAndIsSaved() {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        // onPageFinished asks the page for its colour. The callback receives the value
        // JSON-encoded, hence the surrounding quotes.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, "https://app.peltezo.example/");
        // "#fafafa" becomes 0xFFFAFAFA, is saved under theme_bg, and selects the light dialog
        // theme.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"#fafafa\"");
        assertEquals(0xFFFAFAFA, activity.themeBg);
        assertEquals(0xFFFAFAFA, activity.getSharedPreferences("shell", Context.MODE_PRIVATE).getInt("theme_bg", 0));
        assertEquals(android.R.style.Theme_Material_Light_Dialog_Alert, activity.getDialogTheme());
        // A colour with alpha 0.5 is ignored, so the previous colour stays.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"rgba(0, 0, 0, 0.5)\"");
        assertEquals(0xFFFAFAFA, activity.themeBg);
        // rgb(16, 32, 48) is 0x10, 0x20, 0x30, giving 0xFF102030. That dark colour switches the
        // dialogs to the dark theme.
        shadowOf(activity.webView).getLastEvaluatedJavascriptCallback().onReceiveValue("\"rgb(16, 32, 48)\"");
        assertEquals(0xFF102030, activity.themeBg);
        assertEquals(android.R.style.Theme_Material_Dialog_Alert, activity.getDialogTheme());
    }
}
