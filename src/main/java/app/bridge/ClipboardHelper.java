/*
 * Holds the activity and a single background thread for clipboard work, and builds the
 * text-and-image object the page receives. Because the executor has one thread, submitted tasks
 * run one at a time in submission order.
 */
package app.bridge;

import cc.peltezo.app.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 剪贴板操作的共享状态与单线程执行器。 */
public final class ClipboardHelper {
    public final MainActivity activity;

    public final ExecutorService executor;
    public long lastStagingSwitch;

    public long lastClipboardRead;
    public long lastUpdateCheck;
    public ClipboardHelper(MainActivity activity) {
        this.activity = activity;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Each null part becomes JSON null, and an image becomes an object with mime and b64 keys.
     */
    public static JSONObject buildResultJson(String text, Image image) {
        try {
            return new JSONObject().put("text", text == null ? JSONObject.NULL : text)
                    .put("image", image == null ? JSONObject.NULL
                            : new JSONObject().put("mime", image.mime()).put("b64", image.base64()));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T { throw (T) th; }
}
