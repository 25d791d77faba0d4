package cc.peltezo.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

    static final String ORIGIN = "https://app.peltezo.example";

    @Before
    public void setUp() {
        WebViewHost.install("120.0.6099.230");
    }

    static MainActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_MAIN);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().windowFocusChanged(true).get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for what was queued on a single-thread executor, then runs what it posted back. */
    static void drain(ExecutorService executor) throws Exception {
        executor.submit(() -> {}).get();
        idle();
    }

    /** Moves the clock past the 3000 ms input window and the rate limits counted from time 0, then touches the page. */
    static void touch(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        long now = SystemClock.uptimeMillis();
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0));
    }

    /** Answers the last save-location request with a document whose written bytes are returned. */
    static ByteArrayOutputStream pickDocument(MainActivity activity, String title) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals(title, request.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri document = Uri.parse("content://docs/" + title);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(document, written);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        return written;
    }

    // --- bridge commands ---

    @Test
    public void saveFileAsksForALocationAndWritesTheDecodedBytes() throws Exception {
        MainActivity activity = start();
        MainActivityTest.post(activity, ORIGIN,
                "{\"id\":1,\"cmd\":\"saveFile\",\"args\":{\"b64\":\"aGVsbG8=\",\"name\":\"a.txt\",\"mime\":\"text/plain\"}}");
        drain(activity.bridge.executor);
        ByteArrayOutputStream written = pickDocument(activity, "a.txt");
        drain(activity.saver.executor);
        assertEquals("hello", written.toString("UTF-8"));
        assertEquals("Saved a.txt", ShadowToast.getTextOfLatestToast());
        List<String> replies = SupportLibReflectionUtil.providers.get(activity.webView).replies;
        JSONObject reply = new JSONObject(replies.get(replies.size() - 1));
        assertTrue(reply.getJSONObject("data").getBoolean("saved"));
    }

    @Test
    public void saveFileOverTheLimitIsRefusedAsTooBig() throws Exception {
        MainActivity activity = start();
        String b64 = "A".repeat(44739249);
        JSONObject reply = MainActivityTest.post(activity, ORIGIN,
                "{\"id\":2,\"cmd\":\"saveFile\",\"args\":{\"b64\":\"" + b64 + "\",\"name\":\"big.bin\"}}");
        assertEquals("too_big", reply.getString("error"));
        assertEquals("The file is too large to save.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void saveFailedShowsThePagesReason() throws Exception {
        MainActivity activity = start();
        JSONObject reply = MainActivityTest.post(activity, ORIGIN, "{\"id\":3,\"cmd\":\"saveFailed\",\"args\":{\"reason\":\"disk full\"}}");
        assertTrue(reply.getBoolean("ok"));
        assertEquals("Save failed: disk full", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readClipboardAnswersTheClipTextAfterATouch() throws Exception {
        MainActivity activity = start();
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("l", "copied"));
        touch(activity);
        JSONObject data = MainActivityTest.post(activity, ORIGIN, "{\"id\":4,\"cmd\":\"readClipboard\"}").getJSONObject("data");
        assertEquals("copied", data.getString("text"));
        assertTrue(data.isNull("image"));
    }

    @Test
    public void readClipboardNeedsRecentInputAndIsRateLimited() throws Exception {
        MainActivity activity = start();
        String read = "{\"id\":5,\"cmd\":\"readClipboard\"}";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("no_user_input", MainActivityTest.post(activity, ORIGIN, read).getString("error"));
        touch(activity);
        assertTrue(MainActivityTest.post(activity, ORIGIN, read).getBoolean("ok"));
        assertEquals("rate_limited", MainActivityTest.post(activity, ORIGIN, read).getString("error"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("no_user_input", MainActivityTest.post(activity, ORIGIN, read).getString("error"));
    }

    // --- downloads ---

    @Test
    public void dataUrlDownloadIsDecodedAndSaved() throws Exception {
        MainActivity activity = start();
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("data:text/plain;base64,aGk=", "ua", "attachment; filename=\"hi.txt\"", "text/plain", 2);
        ByteArrayOutputStream written = pickDocument(activity, "hi.txt");
        drain(activity.saver.executor);
        assertEquals("hi", written.toString("UTF-8"));
        assertEquals("Saved hi.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dataUrlWithoutABodyIsBadData() {
        MainActivity activity = start();
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("data:text/plain;base64", "ua", null, "text/plain", 0);
        assertEquals("The file data is invalid and could not be saved.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void httpsDownloadIsFetchedIntoTheChosenDocument() throws Exception {
        byte[] body = "report body".getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/files/report.txt", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            routeHttpsToLocalServer(server.getAddress().getPort());
            MainActivity activity = start();
            shadowOf(activity.webView).getDownloadListener()
                    .onDownloadStart(ORIGIN + "/files/report.txt", "ua", null, "text/plain", body.length);
            ByteArrayOutputStream written = pickDocument(activity, "report.txt");
            drain(activity.saver.executor);
            assertArrayEquals(body, written.toByteArray());
            assertEquals("Saved report.txt", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void blobDownloadIsHandedToThePageScript() {
        MainActivity activity = start();
        shadowOf(activity.webView).getDownloadListener()
                .onDownloadStart("blob:" + ORIGIN + "/1f2e", "ua", "attachment; filename=\"b.pdf\"", "application/pdf", 0);
        assertEquals("window.PelteZoApp&&window.PelteZoApp._saveHref(" + JSONObject.quote("blob:" + ORIGIN + "/1f2e") + ",\"b.pdf\")",
                shadowOf(activity.webView).getLastEvaluatedJavascript());
    }

    // --- file chooser ---

    @Test
    public void fileChooserDeliversThePickAndTheCancel() {
        MainActivity activity = start();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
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

        got[1] = new Uri[0];
        assertTrue(chrome.onShowFileChooser(activity.webView, uris -> got[1] = uris, params));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[1]);
    }

    /**
     * Downloads may only come from the app's own https hosts; the JVM's https handler is made to
     * send requests for those hosts to the local server, and any other https URL to its default.
     */
    static synchronized void routeHttpsToLocalServer(int port) throws IOException {
        String installed = System.setProperty("bridgetest.port", String.valueOf(port));
        if (installed != null) return;
        URL defaults = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return url.getHost().endsWith(".peltezo.example")
                        ? new URL("http", "localhost", Integer.getInteger("bridgetest.port"), url.getFile()).openConnection()
                        : new URL(defaults, url.toExternalForm()).openConnection();
            }
        });
    }
}
