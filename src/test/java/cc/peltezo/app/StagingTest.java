/*
 * Checks the staging environment against a local UpdateServer in a temporary folder: switching via
 * the bridge and a confirmation dialog, leaving via the dynamic shortcut, the bridge or the error
 * panel, and the recheck at startup. The server's SSL socket factory becomes the default for
 * HttpsURLConnection, and a system property points the app at the server's origin. The staging
 * check runs on another thread, so awaitCheck polls and drains the main looper until its result
 * has arrived.
 */
package cc.peltezo.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StagingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    UpdateServer server;

    @Before
    public void setUp() throws Exception {
        WebViewHost.install("120.0.6099.230");
        // The tests set the cookie "session=admin" where staging access should hold, and a
        // different value where it should be refused.
        server = new UpdateServer(folder.getRoot(), Set.of("session=admin"));
        // The default factory is static and so outlives this test. It is set before every test so
        // connections reach this test's own server.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        System.setProperty("peltezo.updateServer", server.origin());
    }

    @After
    public void tearDown() {
        // Cleared, and the server closed, so no later test reaches a stale server.
        System.clearProperty("peltezo.updateServer");
        server.close();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("shell", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the staging check thread has answered. */
    static void awaitCheck(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds. On timeout it returns quietly, and the
        // assertions that follow report the failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void adminSwitchesToStagingAndTheShortcutLeavesIt() throws Exception {
        CookieManager.getInstance().setCookie("https://app.peltezo.example/", "session=admin");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true);
        MainActivity activity = controller.get();
        BridgeTest.touch(activity);
        // The reply is not checked. The switch itself only happens once the dialog is confirmed.
        MainActivityTest.post(activity, "https://app.peltezo.example", "{\"id\":3,\"cmd\":\"switchStaging\"}");
        awaitCheck(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_staging_title), shadowOf(dialog).getTitle().toString());
        // Confirming loads the staging URL, stores admin_staging as true, and publishes a dynamic
        // shortcut whose action leaves staging.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://test.peltezo.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(prefs().getBoolean("admin_staging", false));
        ShortcutManager shortcuts = activity.getSystemService(ShortcutManager.class);
        Intent leave = shortcuts.getDynamicShortcuts().get(0).getIntent();
        assertEquals("cc.peltezo.app.LEAVE_STAGING", leave.getAction());

        // newIntent delivers the shortcut's intent to the running activity. The test expects
        // production again, the flag cleared and the shortcut removed.
        controller.newIntent(leave);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.peltezo.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(prefs().getBoolean("admin_staging", true));
        assertTrue(shortcuts.getDynamicShortcuts().isEmpty());
    }

    @Test
    public void recheckAtStartKeepsStagingOnlyWhileAccessHolds() throws Exception {
        // With staging already saved and a valid cookie, the activity starts directly on the
        // staging URL and shows the "Staging" subtitle.
        prefs().edit().putString("env", "test").putBoolean("admin_staging", true).commit();
        CookieManager.getInstance().setCookie("https://app.peltezo.example/", "session=admin");
        MainActivity kept = MainActivityTest.start(Intent.ACTION_MAIN);
        assertEquals("https://test.peltezo.example/", shadowOf(kept.webView).getLastLoadedUrl());
        assertEquals("Staging", kept.views.subtitleView.getText().toString());

        // With a cookie the test expects to be refused, the next start's recheck falls back to
        // production and shows a toast. The earlier activity keeps its staging URL.
        CookieManager.getInstance().setCookie("https://app.peltezo.example/", "session=expired");
        MainActivity left = MainActivityTest.start(Intent.ACTION_MAIN);
        awaitCheck(() -> left.currentEnv() != app.bridge.Environment.TEST);
        assertEquals("https://app.peltezo.example/", shadowOf(left.webView).getLastLoadedUrl());
        assertEquals(left.getString(R.string.env_staging_auto_left), ShadowToast.getTextOfLatestToast());
        assertEquals("https://test.peltezo.example/", shadowOf(kept.webView).getLastLoadedUrl());
    }

    @Test
    public void inStagingTheBridgeOnlyLeaves() throws Exception {
        prefs().edit().putString("env", "test").putBoolean("admin_staging", true).commit();
        CookieManager.getInstance().setCookie("https://app.peltezo.example/", "session=admin");
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        // While in staging, the bridge refuses info with "not_allowed" but still accepts
        // leaveStaging, which loads production.
        assertEquals("not_allowed", MainActivityTest.post(activity, "https://test.peltezo.example", "{\"id\":1,\"cmd\":\"info\"}").getString("error"));
        assertTrue(MainActivityTest.post(activity, "https://test.peltezo.example", "{\"id\":2,\"cmd\":\"leaveStaging\"}").getBoolean("ok"));
        assertEquals("https://app.peltezo.example/", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void errorPanelInStagingOffersLeavingIt() {
        prefs().edit().putString("env", "test").putBoolean("admin_staging", true).commit();
        CookieManager.getInstance().setCookie("https://app.peltezo.example/", "session=admin");
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        activity.showError("net::ERR_CONNECTION_REFUSED");
        // In staging, the error message names the environment and its host.
        assertTrue(activity.views.errorMessageView.getText().toString().contains("Staging · test.peltezo.example"));
        // The leave button returns to production and clears admin_staging. Idling runs the work it
        // posts.
        activity.views.leaveStagingButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.peltezo.example/", shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(prefs().getBoolean("admin_staging", true));
    }
}
