/*
 * Starts MainActivity under Robolectric and checks what it loads, how the splash is coloured, and
 * how the page bridge answers. start builds the activity and drains the main looper. post feeds a
 * message into the bridge provider that SupportLibReflectionUtil keeps for the WebView and returns
 * its newest reply. ShellTest and StagingTest reuse both helpers. Shared preferences written
 * within one test persist across several start calls, which the splash test relies on.
 */
package cc.peltezo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsetsController;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        // Runs before every test, ahead of any activity being built. The info reply later reports
        // this same string as "webview".
        WebViewHost.install("120.0.6099.230");
    }

    static MainActivity start(String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(action);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Without idling, work the activity posts during startup would not have run when the test
        // reads its state.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static JSONObject post(MainActivity activity, String origin, String message) throws Exception {
        SupportLibReflectionUtil.Provider page = SupportLibReflectionUtil.providers.get(activity.webView);
        int before = page.replies.size();
        page.postMessage(message, Uri.parse(origin), true);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the last reply is parsed, which assumes one message yields at most one reply.
        return page.replies.size() == before ? null : new JSONObject(page.replies.get(page.replies.size() - 1));
    }

    @Test
    public void startLoadsProductionAndInjectsBridge() {
        MainActivity activity = start(Intent.ACTION_MAIN);
        // With no saved environment, ACTION_MAIN loads the production start URL.
        assertEquals("https://app.peltezo.example/", shadowOf(activity.webView).getLastLoadedUrl());
        SupportLibReflectionUtil.Provider page = SupportLibReflectionUtil.providers.get(activity.webView);
        assertEquals("PelteZoNative", page.listenerName);
        // The first start script carries the app version and the beta flag as literal source text.
        assertTrue(page.scripts.get(0).contains("version: '1.0.3'"));
        assertTrue(page.scripts.get(0).contains("beta: false"));
    }

    @Test
    public void startShowsTheSplashOnTheSavedThemeColour() {
        MainActivity plain = start(Intent.ACTION_MAIN);
        // With no saved colour, the root background is R.color.background and light status-bar
        // icons are requested.
        assertEquals(plain.getColor(R.color.background), ((ColorDrawable) plain.rootLayout.getBackground()).getColor());
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, plain.getWindow().getDecorView()
                .getWindowInsetsController().getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        // commit writes synchronously, so the second start below reads the saved colour.
        RuntimeEnvironment.getApplication().getSharedPreferences("shell", Context.MODE_PRIVATE).edit()
                .putInt("theme_bg", 0xFF202020).commit();
        MainActivity activity = start(Intent.ACTION_MAIN);
        // The saved colour is used as soon as the activity starts. The test expects the light
        // status-bar flag to be cleared for this dark value.
        assertEquals(0xFF202020, ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
        // On production, the splash overlay shows, the subtitle is gone and the preview marker has
        // no top margin.
        assertEquals(View.VISIBLE, activity.views.overlay.getVisibility());
        assertEquals(View.GONE, activity.views.subtitleView.getVisibility());
        assertEquals(0, ((android.widget.FrameLayout.LayoutParams) activity.views.previewMarker.getLayoutParams()).topMargin);
        assertEquals(0, activity.getWindow().getDecorView().getWindowInsetsController().getSystemBarsAppearance()
                & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    @Test
    public void bridgeAnswersInfoOnlyToTheEnvironmentOrigin() throws Exception {
        MainActivity activity = start(Intent.ACTION_MAIN);
        JSONObject reply = post(activity, "https://app.peltezo.example", "{\"id\":7,\"cmd\":\"info\"}");
        // The id from the request is echoed back, so the page can match replies to calls.
        assertEquals(7, reply.getLong("id"));
        assertEquals("prod", reply.getJSONObject("data").getString("env"));
        assertEquals("120.0.6099.230", reply.getJSONObject("data").getString("webview"));
        assertEquals(null, post(activity, "https://evil.example", "{\"id\":8,\"cmd\":\"info\"}"));
        // An unknown command from the right origin still gets a reply, carrying an "error" field.
        assertEquals("unknown_command", post(activity, "https://app.peltezo.example", "{\"id\":9,\"cmd\":\"nope\"}").getString("error"));
    }
}
