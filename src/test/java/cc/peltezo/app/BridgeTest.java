/*
 * Robolectric tests of MainActivity's page bridge commands, its WebView download handling and its
 * file chooser. Each test builds a fresh activity with start(), posts bridge JSON from the
 * production origin through MainActivityTest.post, and reads the answer either from that call or,
 * when the work finishes later, from the reply list the test WebView provider records. Background
 * work is finished with drain on the bridge or saver executor, and the main looper's clock is
 * moved forward with idleFor so that input windows and rate limits come into play. The
 * updateServer field and the update-server system property are the only per-test state, and
 * tearDown clears both.
 */
package cc.peltezo.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    /**
     * Equals the origin that Environment.PROD derives from its host, so posted messages come from
     * the app's own page.
     */
    static final String ORIGIN = "https://app.peltezo.example";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by the update test; tearDown closes it when it is present.
     */
    UpdateServer updateServer;

    @Before
    public void setUp() {
        // Runs before every start(), so each activity is built over the same installed WebView
        // version.
        WebViewHost.install("120.0.6099.230");
    }

    @After
    public void tearDown() {
        // Cleared so that a server origin set by one test cannot reach the next test's activity.
        System.clearProperty("peltezo.updateServer");
        if (updateServer != null) updateServer.close();
    }

    static MainActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN);
        // setup() carries the activity through create, start and resume, then the window gains
        // focus; idle() afterwards runs whatever those steps posted to the main looper.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs only tasks already due on the paused main looper; it does not move the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for what was queued on a single-thread executor, then runs what it posted back. */
    static void drain(ExecutorService executor) throws Exception {
        // Relies on a single worker thread: with more than one, earlier tasks could still be
        // running when this empty task's get() returns.
        executor.submit(() -> {}).get();
        idle();
    }

    /** Moves the clock past the 3000 ms input window and the rate limits counted from time 0, then touches the page. */
    static void touch(MainActivity activity) {
        // Also runs any main-looper task that falls due within those 3000 ms, such as a delayed
        // check queued at start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        long now = SystemClock.uptimeMillis();
        // One ACTION_DOWN at (1, 1) stamped with the advanced clock is the input that later
        // commands count as recent.
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
    }

    /** Answers the last save-location request with a document whose written bytes are returned. */
    static ByteArrayOutputStream pickDocument(MainActivity activity, String title) {
        // Takes the oldest unclaimed start-for-result request, so the save flow must already have
        // launched ACTION_CREATE_DOCUMENT titled with the file name.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals(title, request.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://docs/" + title);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The shadow resolver hands this stream to whoever opens the document for writing, so the
        // test sees exactly the bytes the saver wrote.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        // The OK result carrying the document URI resumes the save; the write itself runs on the
        // saver's executor, which each caller drains afterwards.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        return written;
    }

    // --- bridge commands ---

    @Test
    public void saveFileAsksForALocationAndWritesTheDecodedBytes() throws Exception {
        MainActivity activity = start();
        MainActivityTest.post(activity, ORIGIN,
                "{\"id\":1,\"cmd\":\"saveFile\",\"args\":{\"b64\":\"aGVsbG8=\",\"name\":\"a.txt\",\"mime\":\"text/plain\"}}");
        // The command is handled on the bridge executor, so the save-location request exists only
        // after this drain.
        drain(activity.bridge.executor);
        ByteArrayOutputStream written = pickDocument(activity, "a.txt");
        drain(activity.saver.executor);
        assertEquals("hello", written.toString("UTF-8"));
        assertEquals("Saved a.txt", ShadowToast.getTextOfLatestToast());
        // The recorded replies are in send order; the last one answers this command and is sent
        // only after the write has finished.
        List<String> replies = SupportLibReflectionUtil.providers.get(activity.webView).replies;
        JSONObject reply = new JSONObject(replies.get(replies.size() - 1));
        assertTrue(reply.getJSONObject("data").getBoolean("saved"));
    }

    @Test
    public void saveFileOverTheLimitIsRefusedAsTooBig() throws Exception {
        MainActivity activity = start();
        // 44739249 Base64 characters decode to about 44739249 × 3 / 4 ≈ 33554436 bytes, which the
        // test expects to be refused as too big.
        String b64 = "A".repeat(44739249);
        // The refusal comes straight back from post, with no executor work to drain.
        JSONObject reply = MainActivityTest.post(activity, ORIGIN,
                "{\"id\":2,\"cmd\":\"saveFile\",\"args\":{\"b64\":\"" + b64 + "\",\"name\":\"big.bin\"}}");
        assertEquals("too_big", reply.getString("error"));
        assertEquals("The file is too large to save.", ShadowToast.getTextOfLatestToast());
        // No location request was started, so the size check happens before the document picker is
        // shown.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveFailedShowsThePagesReason() throws Exception {
        MainActivity activity = start();
        // The page's reason text is placed into the toast unchanged, and the command still answers
        // ok.
        JSONObject reply = MainActivityTest.post(activity, ORIGIN, "{\"id\":3,\"cmd\":\"saveFailed\",\"args\":{\"reason\":\"disk full\"}}");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("Save failed: disk full", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readClipboardAnswersTheClipTextAfterATouch() throws Exception {
        MainActivity activity = start();
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "copied"));
        // The clip is set before the touch, so the read that follows has both recent input and
        // content to return.
        touch(activity);
        JSONObject data = MainActivityTest.post(activity, ORIGIN, "{\"id\":4,\"cmd\":\"readClipboard\"}").getJSONObject("data");
        assertEquals("copied", data.getString("text"));
        // isNull is true for a missing key as well as a JSON null, so this passes either way.
        assertTrue(data.isNull("image"));
    }

    @Test
    public void readClipboardNeedsRecentInputAndIsRateLimited() throws Exception {
        MainActivity activity = start();
        String read = "{\"id\":5,\"cmd\":\"readClipboard\"}";
        // The clock moves past the input window without any touch, so there is no recent input for
        // the first read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("no_user_input", MainActivityTest.post(activity, ORIGIN, read).getString("error"));
        touch(activity);
        assertTrue(MainActivityTest.post(activity, ORIGIN, read).getBoolean("ok"));
        // A second read straight after the allowed one is refused even though the touch is still
        // recent.
        assertEquals("rate_limited", MainActivityTest.post(activity, ORIGIN, read).getString("error"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Another 3000 ms without touching makes the touch stale, and the answer is no_user_input
        // rather than rate_limited.
        assertEquals("no_user_input", MainActivityTest.post(activity, ORIGIN, read).getString("error"));
    }

    @Test
    public void readClipboardSkipsANonImageUriAndAnswersTheImage() throws Exception {
        MainActivity activity = start();
        Uri doc = Uri.parse("content://clip/doc.txt");
        Uri png = Uri.parse("content://clip/pic.png");
        // Registers the provider under the clip authority so the resolver can report each URI's
        // type through TypedProvider.
        ShadowContentResolver.registerProviderInternal("clip", new TypedProvider());
        shadowOf(activity.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(new byte[]{9}));
        shadowOf(activity.getContentResolver()).registerInputStream(png, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        // The first item carries the text "note" plus a text/plain URI and the second a .png URI;
        // the expected answer keeps the text, skips the non-image URI and reads the png.
        ClipData clip = new ClipData("l", new String[]{"text/plain", "image/png"}, new ClipData.Item("note", null, doc));
        clip.addItem(new ClipData.Item(png));
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(clip);
        touch(activity);
        MainActivityTest.post(activity, ORIGIN, "{\"id\":6,\"cmd\":\"readClipboard\"}");
        // Reading the image is done on the bridge executor, so the answer arrives as a later reply
        // rather than from post.
        drain(activity.bridge.executor);
        List<String> replies = SupportLibReflectionUtil.providers.get(activity.webView).replies;
        JSONObject data = new JSONObject(replies.get(replies.size() - 1)).getJSONObject("data");
        assertEquals("note", data.getString("text"));
        assertEquals("image/png", data.getJSONObject("image").getString("mime"));
        // "AQID" is the Base64 of the registered png bytes 1, 2, 3.
        assertEquals("AQID", data.getJSONObject("image").getString("b64"));

        // A clip holding only a text/plain URI gives neither text nor image, and this time the
        // answer comes straight back from post.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newRawUri("l", doc));
        touch(activity);
        data = MainActivityTest.post(activity, ORIGIN, "{\"id\":7,\"cmd\":\"readClipboard\"}").getJSONObject("data");
        assertTrue(data.isNull("text"));
        assertTrue(data.isNull("image"));
    }

    @Test
    public void checkUpdateAnswersLatestAndIsRateLimited() throws Exception {
        // The update server runs in the temporary folder over its own TLS context, which becomes
        // the default socket factory for HttpsURLConnection.
        updateServer = new UpdateServer(folder.getRoot(), Set.of());
        HttpsURLConnection.setDefaultSSLSocketFactory(updateServer.sslContext().getSocketFactory());
        // Points the activity's update checks at the local server; tearDown clears it.
        System.setProperty("peltezo.updateServer", updateServer.origin());
        MainActivity activity = start();
        touch(activity);
        // the quiet check the start queues for 3000 ms later finishes first
        UpdateTest.settle(activity.updater);
        String check = "{\"id\":8,\"cmd\":\"checkUpdate\"}";
        MainActivityTest.post(activity, ORIGIN, check);
        // The manual check runs asynchronously too, so its reply and toast exist only once the
        // updater has settled.
        UpdateTest.settle(activity.updater);
        List<String> replies = SupportLibReflectionUtil.providers.get(activity.webView).replies;
        JSONObject data = new JSONObject(replies.get(replies.size() - 1)).getJSONObject("data");
        assertEquals("latest", data.getString("status"));
        // An up-to-date answer carries status "latest" with no newer manifest attached.
        assertTrue(data.isNull("latest"));
        assertEquals(activity.getString(R.string.update_toast_latest, "1.0.3"), ShadowToast.getTextOfLatestToast());
        // A second check right after the first is refused without reaching the server.
        assertEquals("rate_limited", MainActivityTest.post(activity, ORIGIN, check).getString("error"));
    }

    @Test
    public void switchStagingWhileACheckIsPendingIsBusy() throws Exception {
        MainActivity activity = start();
        // Setting the flag directly stands for a staging access check still in flight, so the
        // switch command answers busy instead of starting another.
        activity.stagingCheckPending = true;
        touch(activity);
        JSONObject reply = MainActivityTest.post(activity, ORIGIN, "{\"id\":9,\"cmd\":\"switchStaging\"}");
        assertEquals("busy", reply.getJSONObject("data").getString("status"));
    }

    // --- downloads ---

    @Test
    public void dataUrlDownloadIsDecodedAndSaved() throws Exception {
        MainActivity activity = start();
        // The data URL's body is decoded on the spot and the filename comes from the
        // Content-Disposition header, so the save goes straight to the document picker.
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("data:text/plain;base64,aGk=", "ua", "attachment; filename=\"hi.txt\"", "text/plain", 2);
        ByteArrayOutputStream written = pickDocument(activity, "hi.txt");
        drain(activity.saver.executor);
        assertEquals("hi", written.toString("UTF-8"));
        assertEquals("Saved hi.txt", ShadowToast.getTextOfLatestToast());
        // Non-Base64 data is percent-decoded only: "%20" becomes a space while '+' stays as it is,
        // giving "a b+c".
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("data:text/plain,a%20b+c", "ua", "attachment; filename=\"sum.txt\"", "text/plain", 7);
        written = pickDocument(activity, "sum.txt");
        drain(activity.saver.executor);
        assertEquals("a b+c", written.toString("UTF-8"));
    }

    @Test
    public void dataUrlWithoutABodyIsBadData() {
        MainActivity activity = start();
        // "data:text/plain;base64" has no comma and so no body; it is rejected before any picker
        // is shown.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("data:text/plain;base64", "ua", null, "text/plain", 0);
        assertEquals("The file data is invalid and could not be saved.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void httpsDownloadIsFetchedIntoTheChosenDocument() throws Exception {
        byte[] body = "report body".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free port, which is read back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/report.txt", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // Must run before the download starts, so the production host's https URL is served by
            // this local server.
            routeHttpsToLocalServer(server.getAddress().getPort());
            MainActivity activity = start();
            shadowOf(activity.webView).getDownloadListener()
                    .onDownloadStart(ORIGIN + "/files/report.txt", "ua", null, "text/plain", body.length);
            ByteArrayOutputStream written = pickDocument(activity, "report.txt");
            drain(activity.saver.executor);
            assertArrayEquals(body, written.toByteArray());
            assertEquals("Saved report.txt", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stops the server even when an assertion fails; the stream handler factory stays
            // installed for the rest of the JVM.
            server.stop(0);
        }
    }

    @Test
    public void blobDownloadIsHandedToThePageScript() {
        MainActivity activity = start();
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("blob:" + ORIGIN + "/1f2e", "ua", "attachment; filename=\"b.pdf\"", "application/pdf", 0);
        // A blob URL cannot be fetched outside the page, so it is handed to the page script with
        // the URL and name quoted as JSON strings.
        assertEquals("window.PelteZoApp&&window.PelteZoApp._saveHref(" + JSONObject.quote("blob:" + ORIGIN + "/1f2e") + ",\"b.pdf\")",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    // --- file chooser ---

    @Test
    public void fileChooserDeliversThePickAndTheCancel() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // Holds what each chooser call delivers: slot 0 for the pick, slot 1 for the cancel.
        Uri[][] got = new Uri[2][];
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
        };
        Uri picked = Uri.parse("content://docs/photo.jpg");
        assertTrue(chrome.onShowFileChooser(activity.webView, uris -> got[0] = uris, params));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, got[0]);

        // Pre-filled with an empty array, so assertNull proves the cancel really delivered null
        // rather than delivering nothing.
        got[1] = new Uri[0];
        assertTrue(chrome.onShowFileChooser(activity.webView, uris -> got[1] = uris, params));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[1]);

        // With activity checking on, starting an intent that nothing resolves fails, so the third
        // chooser call cannot launch its picker.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chrome.onShowFileChooser(activity.webView, uris -> got[0] = uris, params));
        assertEquals(activity.getString(R.string.error_file_picker), ShadowToast.getTextOfLatestToast());
        // After that failure the pending callback is dropped, so a later result cannot reach a
        // stale callback.
        assertNull(activity.fileChooserCallback);
    }

    /**
     * Downloads may only come from the app's own https hosts; the JVM's https handler is made to
     * send requests for those hosts to the local server, and any other https URL to its default.
     */
    static synchronized void routeHttpsToLocalServer(int port) throws IOException {
        // setProperty returns the previous value; a non-null value means the factory is already
        // installed, since URL allows only one factory per JVM, and the handler reads the port
        // afresh on each connection.
        String installed = System.setProperty("bridgetest.port", String.valueOf(port));
        if (installed != null) return;
        // Created before the factory is installed, so it keeps the JVM's built-in https handler;
        // new URL(defaults, spec) reuses that handler for any https URL that is not rerouted.
        URL defaults = new URL("https://localhost/");
        // Returning null for every other protocol leaves the JVM's own handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Any host ending in ".peltezo.example" is sent over plain http to localhost on
                // the stored port, keeping the path and query that getFile returns.
                return url.getHost().endsWith(".peltezo.example")
                        ? new URL("http", "localhost", Integer.getInteger("bridgetest.port"), url.getFile()).openConnection()
                        : new URL(defaults, url.toExternalForm()).openConnection();
            }
        });
    }

    /** Answers the clip URIs' types: image/png for a .png path, text/plain otherwise. */
    public static final class TypedProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Only the type matters here: a path ending in ".png" gives image/png, and every other
         * path gives text/plain.
         */
        @Override public String getType(Uri uri) { return uri.getPath().endsWith(".png") ? "image/png" : "text/plain"; }
        /**
         * The remaining provider methods are stubs, since the tests only ask for types and open
         * registered streams.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
