package cc.peltezo.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import app.bridge.CheckResult;
import app.bridge.PostDownloadHandler;
import app.bridge.UpdateInstaller;
import app.bridge.UpdateManifest;
import app.bridge.UpdateResultHandler;
import kotlin.jvm.internal.Ref;
import update.UpdateHelper;
import updateserver.UpdateServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Base64;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    UpdateServer server;

    @Before
    public void setUp() throws Exception {
        WebViewHost.install("120.0.6099.230");
        server = new UpdateServer(folder.getRoot(), Set.of("session=ok"));
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        System.setProperty("peltezo.updateServer", server.origin());
    }

    @After
    public void tearDown() {
        System.clearProperty("peltezo.updateServer");
        server.close();
    }

    /** Runs the updater's queued background work and the main-thread steps it posts, until both are done. */
    static void settle(UpdateInstaller updater) throws Exception {
        for (int i = 0; i < 4; i++) {
            updater.executor.submit(() -> {}).get(20, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    UpdateManifest manifest(String apk, byte[] body, String sha256) {
        return new UpdateManifest("cc.peltezo.app", "release", "1.0.4", 7, 1, apk, sha256, body.length, "", Instant.now().plusSeconds(3600));
    }

    byte[] apkBytes(String name) throws Exception {
        byte[] body = new byte[300_000];
        new Random(1).nextBytes(body);
        Files.write(new File(folder.getRoot(), name).toPath(), body);
        return body;
    }

    @Test
    public void checkAnswersLatestRejectsBadManifestsAndOffersNewerVersion() throws Exception {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        UpdateInstaller updater = activity.updater;
        // no latest.json on the server (404) counts as up to date
        updater.check(true, null);
        settle(updater);
        assertEquals(activity.getString(R.string.update_toast_latest, "1.0.3"), ShadowToast.getTextOfLatestToast());

        Files.writeString(new File(folder.getRoot(), "latest.json").toPath(), "not json");
        updater.check(true, null);
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_manifest), ShadowToast.getTextOfLatestToast());

        // a newer manifest that is not signed with the app's key is refused
        String inner = "{\"package\":\"cc.peltezo.app\",\"version_code\":7}";
        Files.writeString(new File(folder.getRoot(), "latest.json").toPath(), "{\"manifest\":\""
                + Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8)) + "\",\"sig\":\"" + "ab".repeat(64) + "\"}");
        updater.check(true, null);
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_signature), ShadowToast.getTextOfLatestToast());

        // a verified newer manifest, as the check task hands it on, opens the update dialog
        UpdateManifest newer = manifest("mixshell-release-7.apk", new byte[10], "00");
        updater.handler.post(new UpdateResultHandler(updater, new CheckResult("available", newer, null, 4), true, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.update_available_title, "1.0.4"), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void oldWebViewWarnsAndSkipIsRemembered() {
        WebViewHost.install("100.0.0.0");
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.webview_old_title), title(dialog));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100.0.0.0", ((SharedPreferences) activity.prefs.delegate).getString("webview_skip", null));
    }

    @Test
    public void downloadStreamsTheApkAndChecksItsHash() throws Exception {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        UpdateInstaller updater = activity.updater;
        ShadowStatFs.registerStats(updater.updatesDir, 100_000, 100_000, 100_000);
        byte[] body = apkBytes("mixshell-release-7.apk");

        updater.download(manifest("mixshell-release-7.apk", body, "0".repeat(64)));
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_hash), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertFalse(new File(updater.updatesDir, "mixshell-release-7.apk.part").exists());

        updater.download(manifest("mixshell-release-8.apk", body, "0".repeat(64)));
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_http, "404"), message(ShadowAlertDialog.getLatestAlertDialog()));

        // the right hash passes the download; the package check then refuses bytes that are no APK
        File apk = new File(folder.getRoot(), "mixshell-release-7.apk");
        updater.download(manifest("mixshell-release-7.apk", body, UpdateHelper.sha256Hex(apk)));
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_package), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void installAsksForPermissionThenCommitsASession() throws Exception {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        UpdateInstaller updater = activity.updater;
        byte[] body = apkBytes("mixshell-release-7.apk");
        File apk = new File(folder.getRoot(), "mixshell-release-7.apk");
        UpdateManifest m = manifest("mixshell-release-7.apk", body, UpdateHelper.sha256Hex(apk));

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        updater.installUpdate(m);
        assertEquals(activity.getString(R.string.update_need_install_permission), title(ShadowAlertDialog.getLatestAlertDialog()));

        // the step InstallTask takes once the APK is verified, and the handler it posts
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        Ref.IntRef session = new Ref.IntRef();
        session.element = UpdateHelper.installApk(activity, apk, m);
        new PostDownloadHandler(null, m, updater, session).run();
        assertEquals(1, installer.getAllSessions().size());

        // the installer's status broadcast for that session reaches UpdateInstallReceiver
        Intent status = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session.element);
        PendingIntent.getBroadcast(activity, session.element, new Intent(activity, UpdateInstallReceiver.class).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).send(activity, 0, status);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.update_download_failed), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void startRemovesStaleApks() throws Exception {
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "updates");
        dir.mkdirs();
        File old = new File(dir, "mixshell-release-6.apk");
        File stray = new File(dir, "other.apk");
        File newer = new File(dir, "mixshell-release-7.apk");
        for (File f : new File[]{old, stray, newer}) assertTrue(f.createNewFile());
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        settle(activity.updater);
        assertFalse(old.exists());
        assertFalse(stray.exists());
        assertTrue(newer.exists());
    }
}
