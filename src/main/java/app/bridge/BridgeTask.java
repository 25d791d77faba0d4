/*
 * Runs one step of the clipboard-image and save flows, chosen by the constructor used: mode 0
 * decodes Base64 text into bytes, mode 1 reads an image from a content URI, and mode 2 saves
 * bytes. Mode 0 does not save directly; it posts a new mode-2 task to the WebView's thread, so
 * decoding and saving run on different threads. The fields are shared across modes, so value and
 * payload hold different types depending on which constructor ran.
 */
package app.bridge;

import android.net.Uri;
import android.util.Base64;

import cc.peltezo.app.MainActivity;

import kotlin.io.CloseableKt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** 剪贴板图片读取与图片保存的任务，按 mode 分派。 */
public final class BridgeTask implements Runnable {
    public final int mode;
    public final String text;
    public final WebReply reply;
    public final Comparable value;
    public final Object payload;
    public BridgeTask(String text, WebReply reply, ClipboardHelper helper, String name, String mime) { mode = 0; this.text = text; this.reply = reply; owner = helper; value = name; payload = mime; }
    public BridgeTask(ClipboardHelper helper, android.net.Uri uri, String mime, WebReply reply, Snapshot snapshot) { mode = 1; owner = helper; value = uri; this.text = mime; this.reply = reply; payload = snapshot; }
    public BridgeTask(byte[] bytes, WebReply reply, ClipboardHelper helper, String name, String mime) { mode = 2; payload = bytes; this.reply = reply; owner = helper; text = name; value = mime; }
public final ClipboardHelper owner;

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                byte[] bytes;
            // Malformed input throws IllegalArgumentException, which
            // leaves data null and makes the mode-2 task reject with bad_data.
            try { bytes = android.util.Base64.decode(text, android.util.Base64.DEFAULT); }
            catch (IllegalArgumentException ignored) { bytes = null; }
            final byte[] data = bytes;
            final ClipboardHelper helper = owner;
            final String name = (String) value;
            final String mime = (String) payload;
            final WebReply target = reply;
            target.webView.post(new BridgeTask(data, target, helper, name, mime));
            break; }
            case 1: {
                Uri uri = (Uri) value;
            String mime = text;
            Image image = null;
            try {
                InputStream stream = ((MainActivity) owner.activity.contextRelay.delegate).getContentResolver().openInputStream(uri);
                if (stream != null) {
                    Image loaded = null;
                    Throwable failure = null;
                    try {
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                        byte[] chunk = new byte[65536];
                        // Reads in 64 KiB chunks and checks the size only after each write, so the
                        // image is built only if end of stream comes first. For example, 320 full
                        // chunks make exactly 20971520 bytes and still pass, but the 321st makes
                        // 21037056, the check fails, and loaded stays null.
                        do {
                            int read = stream.read(chunk);
                            if (read < 0) {
                                String encoded = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
                                loaded = new Image(mime, encoded);
                                break;
                            }
                            buffer.write(chunk, 0, read);
                        } while (buffer.size() <= 20971520); // 超过 20 MiB 时不返回图片
                    } catch (Throwable t) {
                        failure = t;
                        // Records the failure before rethrowing so closeFinally receives it.
                        // IOException and SecurityException are then caught below, and other
                        // throwables propagate.
                        throw t;
                    } finally {
                        CloseableKt.closeFinally(stream, failure);
                    }
                    image = loaded;
                }
            } catch (IOException | SecurityException ignored) {
                // 读取失败时按无图片回复
            }
            // Always replies, pairing the snapshot's text with the image, or with null when the
            // resolver gave no stream, reading failed or the size limit was hit.
            reply.resolve(ClipboardHelper.buildResultJson(((Snapshot) payload).text(), image));
            break; } default: {
                WebReply target = reply;
            byte[] bytes = (byte[]) payload;
            if (bytes == null) {
                target.reject("bad_data");
            } else {
                ClipboardHelper helper = owner;
                helper.activity.saver.saveData(text, (String) value, bytes, new BridgeResponder(target, 2));
            }
            break; }
        }
    }
}
