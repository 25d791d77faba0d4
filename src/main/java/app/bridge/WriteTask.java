/*
 * Performs a storage-access-framework save in two stages. Kind 0 writes the item on a worker
 * thread, then posts a kind-1 WriteTask to the main handler. Kind 1 deletes the partial document
 * on error and reports the outcome to the DownloadManager.
 */
package app.bridge;

import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.IOException;
import java.io.OutputStream;

/** SAF 写出。 */
public final class WriteTask implements Runnable {
  public final int kind;
  public final DownloadManager owner;
  public final ContentItem item;
  public final Uri uri;
  public final String text;

  // kind 0:把 item 写入 uri;text 为下载 URL 负载时带的 cookie。
  public WriteTask(DownloadManager owner, Uri uri, ContentItem item, String text) {
    this.kind = 0;
    this.owner = owner;
    this.uri = uri;
    this.item = item;
    this.text = text;
  }

  // kind 1:回到主线程收尾;text 为错误文案,null 表示写入成功。
  public WriteTask(String text, DownloadManager owner, ContentItem item, Uri uri) {
    this.kind = 1;
    this.text = text;
    this.owner = owner;
    this.item = item;
    this.uri = uri;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0 -> {
        var owner = this.owner;
        var uri = this.uri;
        var item = this.item;
        var cookie = this.text;
        String msg;
        // Mode "wt" truncates any existing content, so a reused document is fully overwritten.
        try (OutputStream out = owner.activity.getContentResolver().openOutputStream(uri, "wt")) {
          if (out == null) throw new IOException("无法写入所选位置");
          // An exhaustive switch over the sealed ContentItem: bytes are written directly, while
          // URLs are fetched with the cookie into the stream.
          if (item instanceof ByteContent b) out.write(b.data());
          else if (item instanceof UrlContent img) DownloadManager.downloadTo(img.url(), cookie, img.userAgent(), out);
          msg = null; // null 表示写入成功
        } catch (IOException e) {
          // Exceptions with no message still produce a non-null text, so failure is never mistaken
          // for success.
          msg = e.getMessage() != null ? e.getMessage() : "写入失败";
        } catch (SecurityException e) {
          msg = e.getMessage() != null ? e.getMessage() : "没有写入权限";
        }
        // Hands the result to the main thread, where the kind-1 branch finishes the job.
        owner.mainHandler.post(new WriteTask(msg, owner, item, uri));
      }
      // 失败时删除写了一半的文档,再通知结果
      default -> {
        var uri = this.uri;
        var error = this.text;
        if (error != null) {
          try {
            DocumentsContract.deleteDocument(this.owner.activity.getContentResolver(), uri);
          } catch (Throwable ignored) {
            // 删除失败时忽略
          }
        }
        // Success is reported when no error text was carried over.
        this.owner.onTaskFinished(this.item, error == null, error);
      }
    }
  }
}
