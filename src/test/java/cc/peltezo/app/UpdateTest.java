/*
 * Robolectric tests of the app's updater against a local HTTPS UpdateServer that serves files from
 * a per-test temporary folder. The tests cover the update check on latest.json, the manifest
 * signature check, downloads with hash checks, install with package and signer checks and a
 * committed session, the old-WebView warning, and removal of stale APKs at start. setUp starts the
 * server, routes new HTTPS connections to its SSL context and sets a WebView version, and tearDown
 * undoes the property and closes the server. The helpers write the served APK bytes and matching
 * manifests, and settle() drains the updater's background and main-thread work between steps.
 */
package cc.peltezo.app;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import app.bridge.CheckResult;
import app.bridge.UpdateInstaller;
import app.bridge.UpdateManifest;
import app.bridge.UpdateResultHandler;
import app.collections.SignatureVerifier;
import app.update.ShellUtils;
import update.UpdateHelper;
import updateserver.UpdateServer;

import com.android.apksig.ApkSigner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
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
import org.robolectric.annotation.Config;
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
    /**
     * A new server is made in setUp for each test and closed in tearDown, so each test serves only
     * the files it writes into folder.
     */
    UpdateServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a WebView package at this version; oldWebViewWarnsAndSkipIsRemembered
        // overrides it with an older one before it starts the activity.
        WebViewHost.install("120.0.6099.230");
        server = new UpdateServer(folder.getRoot(), Set.of("session=ok"));
        // This is a static default, so every HttpsURLConnection created afterwards in this JVM
        // uses the server's SSL context.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        System.setProperty("peltezo.updateServer", server.origin());
    }

    @After
    public void tearDown() {
        // The property is cleared before the server closes, so its origin is not left set for the
        // next test.
        System.clearProperty("peltezo.updateServer");
        server.close();
    }

    /** Runs the updater's queued background work and the main-thread steps it posts, until both are done. */
    static void settle(UpdateInstaller updater) throws Exception {
        // Each round waits for a no-op task submitted to the executor, up to 20 seconds (past
        // that, get throws TimeoutException and fails the test), then runs what was posted to the
        // main looper. Four rounds cover work that passes back and forth between the two threads a
        // few times; a longer chain would need more rounds.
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
        // The fields other than file name, hash and size are fixed: version name 1.0.4 with code
        // 7, an empty string where noNotes passes null, and an expiry one hour from now. The size
        // is the body length, so 300,000 for apkBytes.
        return new UpdateManifest("cc.peltezo.app", "release", "1.0.4", 7, 1, apk, sha256, body.length, "", Instant.now().plusSeconds(3600));
    }

    byte[] apkBytes(String name) throws Exception {
        byte[] body = new byte[300_000];
        // Seed 1 gives the same bytes on every run and every call.
        new Random(1).nextBytes(body);
        Files.write(new File(folder.getRoot(), name).toPath(), body);
        return body;
    }

    /**
     * The first three cases each go through check() and read the latest toast, so every case
     * replaces the previous toast text.
     */
    @Test
    public void checkAnswersLatestRejectsBadManifestsAndOffersNewerVersion() throws Exception {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        UpdateInstaller updater = activity.updater;
        // no latest.json on the server (404) counts as up to date
        updater.check(true, null);
        settle(updater);
        assertEquals(activity.getString(R.string.update_toast_latest, "1.0.3"), ShadowToast.getTextOfLatestToast());

        // A body that is not JSON gives the bad-manifest error, not the up-to-date toast.
        Files.writeString(new File(folder.getRoot(), "latest.json").toPath(), "not json");
        updater.check(true, null);
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_manifest), ShadowToast.getTextOfLatestToast());

        // a newer manifest that is not signed with the app's key is refused
        String inner = "{\"package\":\"cc.peltezo.app\",\"version_code\":7}";
        // "ab" repeated 64 times is 128 hex digits, a 64-byte signature of the right length that
        // does not verify. The reported error is therefore the signature error rather than the
        // bad-manifest one.
        Files.writeString(new File(folder.getRoot(), "latest.json").toPath(), "{\"manifest\":\""
                + Base64.getEncoder().encodeToString(inner.getBytes(StandardCharsets.UTF_8)) + "\",\"sig\":\"" + "ab".repeat(64) + "\"}");
        updater.check(true, null);
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_signature), ShadowToast.getTextOfLatestToast());

        // a verified newer manifest, as the check task hands it on, opens the update dialog
        UpdateManifest newer = manifest("peltezo-release-7.apk", new byte[10], "00");
        UpdateManifest noNotes = new UpdateManifest("cc.peltezo.app", "release", "1.0.4", 7, 1, "peltezo-release-7.apk", "00", 10, null, newer.expires);
        // noNotes carries a null field, so this asserts that its hashCode and equals work with
        // that null and that the manifest can be found in a hash set.
        assertTrue(new java.util.HashSet<>(java.util.Set.of(noNotes)).contains(noNotes));
        // This posts the result straight to the updater's handler, skipping the network and the
        // signature check, so the dialog is tested on its own.
        updater.handler.post(new UpdateResultHandler(updater, new CheckResult("available", newer, null, 4), true, null));
        // Running the posted handler happens only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.update_available_title, "1.0.4"), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void manifestSignatureAcceptsRfc8032VectorAndRefusesAChangedBit() {
        // These are the public key and the 64-byte signature of the first RFC 8032 Ed25519 test
        // vector, whose message is empty.
        byte[] key = ShellUtils.hexToBytes("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a");
        byte[] sig = ShellUtils.hexToBytes("e5564300c360ac729086e2cc806e828a84877f1eb8e5d974d873e06522490155"
                + "5fb8821590a33bacc61e39701cf9b46bd25bf5f0595bbe24655141438e7a100b");
        assertTrue(SignatureVerifier.verify(sig, key, new byte[0], 0));
        // Flipping the lowest bit of byte 10 changes a single bit of the signature, and
        // verification must then fail.
        sig[10] ^= 1;
        assertFalse(SignatureVerifier.verify(sig, key, new byte[0], 0));
    }

    @Test
    public void oldWebViewWarnsAndSkipIsRemembered() {
        WebViewHost.install("100.0.0.0");
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.webview_old_title), title(dialog));
        // The negative button is the skip choice; its click handler runs on the main looper, hence
        // the idle before the preference is read.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("100.0.0.0", ((SharedPreferences) activity.prefs.delegate).getString("webview_skip", null));
    }

    @Test
    public void downloadStreamsTheApkAndChecksItsHash() throws Exception {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        UpdateInstaller updater = activity.updater;
        // Robolectric's ShadowStatFs uses 4096-byte blocks, so 100,000 available blocks give
        // 409,600,000 bytes. That is far more than the 300,000-byte APK, so the free-space check
        // does not stop these downloads.
        ShadowStatFs.registerStats(updater.updatesDir, 100_000, 100_000, 100_000);
        byte[] body = apkBytes("peltezo-release-7.apk");

        // Sixty-four zeros cannot be the SHA-256 of the random body, so the streamed file fails
        // the hash check.
        updater.download(manifest("peltezo-release-7.apk", body, "0".repeat(64)));
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_hash), message(ShadowAlertDialog.getLatestAlertDialog()));
        // The rejected partial file must be deleted rather than left in updatesDir.
        assertFalse(new File(updater.updatesDir, "peltezo-release-7.apk.part").exists());

        // No file named peltezo-release-8.apk is written to the folder, so the server answers 404
        // and the error shows that code.
        updater.download(manifest("peltezo-release-8.apk", body, "0".repeat(64)));
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_http, "404"), message(ShadowAlertDialog.getLatestAlertDialog()));

        // the right hash passes the download; the package check then refuses bytes that are no APK
        File apk = new File(folder.getRoot(), "peltezo-release-7.apk");
        // The hash is computed from the served file itself, so this download passes. Random bytes
        // are still not a parseable APK, so the package check refuses them.
        updater.download(manifest("peltezo-release-7.apk", body, UpdateHelper.sha256Hex(apk)));
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_package), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    /** A key and self-signed certificate made by keytool, as a release key would be. */
    KeyStore.PrivateKeyEntry key(String alias) throws Exception {
        // newFile reserves a unique path, and the empty file is deleted so that keytool creates a
        // new keystore there.
        File keystore = folder.newFile(alias + ".p12");
        keystore.delete();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", alias, "-dname", "CN=" + alias, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        // The output is drained before waitFor so that keytool cannot stall on a full pipe; with
        // redirectErrorStream, this includes its error output.
        keytool.getInputStream().readAllBytes();
        // A non-zero exit, for example when keytool is not under java.home, fails the test with an
        // IOException.
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            ks.load(in, "changeit".toCharArray());
        }
        return (KeyStore.PrivateKeyEntry) ks.getEntry(alias, new KeyStore.PasswordProtection("changeit".toCharArray()));
    }

    /** Builds an APK for package pkg, version code 7, with aapt, signs it (schemes v2 and v3) with key and serves it as name. */
    File signedApk(String name, String pkg, KeyStore.PrivateKeyEntry key) throws Exception {
        File dir = folder.newFolder();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + pkg
                + "\" android:versionCode=\"7\" android:versionName=\"1.0.4\"><application/></manifest>");
        File unsigned = new File(dir, "unsigned.apk");
        // This needs the aapt tool on the PATH and the framework resources at this fixed path;
        // without them the test fails with "aapt failed".
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath()).redirectErrorStream(true).start();
        aapt.getInputStream().readAllBytes();
        if (aapt.waitFor() != 0) throw new IOException("aapt failed");
        File apk = new File(folder.getRoot(), name);
        new ApkSigner.Builder(List.of(new ApkSigner.SignerConfig.Builder("release", key.getPrivateKey(),
                        List.of((X509Certificate) key.getCertificate())).build()))
                .setInputApk(unsigned).setOutputApk(apk).setMinSdkVersion(28).setV1SigningEnabled(false).build().sign();
        return apk;
    }

    UpdateManifest manifest(File apk) throws Exception {
        // The hash and length are read from the file at call time. Changing the file afterwards,
        // as the damaged-download case does, makes the served bytes mismatch this manifest.
        return new UpdateManifest("cc.peltezo.app", "release", "1.0.4", 7, 1, apk.getName(), UpdateHelper.sha256Hex(apk), apk.length(), "",
                Instant.now().plusSeconds(3600));
    }

    @Test
    @Config(shadows = {MappedApkSource.class, MappedApkSource.RealSigningInfo.class})
    public void installChecksPackageAndSignerRetriesAndCommitsASession() throws Exception {
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        UpdateInstaller updater = activity.updater;
        PackageManager pm = activity.getPackageManager();
        ShadowStatFs.registerStats(updater.updatesDir, 100_000, 100_000, 100_000);
        KeyStore.PrivateKeyEntry release = key("release");
        // The installed package is given the release certificate as its signer, so an APK signed
        // by any other key fails the certificate check.
        shadowOf(pm).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = new SigningInfo(2,
                List.of(new Signature(release.getCertificate().getEncoded())), List.of(release.getCertificate().getPublicKey()), null);

        // each case has its own file name: under Robolectric a second APK at the same path read back the first one's package
        UpdateManifest other = manifest(signedApk("other-package.apk", "cc.peltezo.other", release));
        // Without install permission, installUpdate shows the permission dialog at once, so no
        // settle is needed before reading its title.
        shadowOf(pm).setCanRequestPackageInstalls(false);
        updater.installUpdate(other);
        assertEquals(activity.getString(R.string.update_need_install_permission), title(ShadowAlertDialog.getLatestAlertDialog()));

        shadowOf(pm).setCanRequestPackageInstalls(true);
        updater.installUpdate(other);
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_package), message(ShadowAlertDialog.getLatestAlertDialog()));

        // The package is right but the key is a fresh one, so only the signer check can refuse
        // this APK.
        updater.installUpdate(manifest(signedApk("other-signer.apk", "cc.peltezo.app", key("other"))));
        settle(updater);
        assertEquals(activity.getString(R.string.update_err_bad_cert), message(ShadowAlertDialog.getLatestAlertDialog()));

        // the server first sends a damaged file; Retry on the failure downloads it again, now whole
        File apk = signedApk("peltezo-release-7.apk", "cc.peltezo.app", release);
        UpdateManifest m = manifest(apk);
        byte[] good = Files.readAllBytes(apk.toPath());
        byte[] damaged = good.clone();
        // Flipping one bit in the middle byte keeps the length but changes the SHA-256, so the
        // download fails the hash check against the manifest made from the good bytes.
        damaged[damaged.length / 2] ^= 1;
        Files.write(apk.toPath(), damaged);
        updater.installUpdate(m);
        settle(updater);
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.update_err_bad_hash), message(failure));
        // The good bytes are restored before Retry, so the second download matches the hash and
        // continues through to the installer session.
        Files.write(apk.toPath(), good);
        failure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(updater);
        PackageInstaller installer = pm.getPackageInstaller();
        // Exactly one PackageInstaller session must exist, and its id must be the one the updater
        // recorded.
        assertEquals(1, installer.getAllSessions().size());
        int session = installer.getAllSessions().get(0).getSessionId();
        assertEquals(session, updater.installSessionId);

        // the installer's status broadcast for that session reaches UpdateInstallReceiver
        Intent status = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session);
        // FLAG_NO_CREATE returns an existing PendingIntent only. It returns null, and send then
        // throws, unless the updater registered one for UpdateInstallReceiver with the session id
        // as its request code. The status intent is filled in as extras when it is sent.
        PendingIntent.getBroadcast(activity, session, new Intent(activity, UpdateInstallReceiver.class).setPackage(activity.getPackageName()),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).send(activity, 0, status);
        shadowOf(Looper.getMainLooper()).idle();
        // A STATUS_FAILURE from the installer ends with the download-failed dialog.
        assertEquals(activity.getString(R.string.update_download_failed), title(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void startRemovesStaleApks() throws Exception {
        // The files are created in the app's updates folder before the activity starts, so the
        // cleanup at start sees them.
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "updates");
        dir.mkdirs();
        File old = new File(dir, "peltezo-release-6.apk");
        File stray = new File(dir, "other.apk");
        File newer = new File(dir, "peltezo-release-7.apk");
        for (File f : new File[]{old, stray, newer}) assertTrue(f.createNewFile());
        MainActivity activity = MainActivityTest.start(Intent.ACTION_MAIN);
        settle(activity.updater);
        // Version 6 and the non-matching other.apk are removed, while version 7 is kept.
        assertFalse(old.exists());
        assertFalse(stray.exists());
        assertTrue(newer.exists());
    }
}
