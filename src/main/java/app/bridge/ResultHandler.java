/*
 * Routes an activity result by `kind`. Kind 0 starts a save-as write on the DownloadManager's
 * executor, or reports failure. Any other kind delivers the chosen URIs to the activity's pending
 * file-chooser callback.
 */
package app.bridge;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import androidx.activity.result.ActivityResult;

import cc.peltezo.app.MainActivity;

/**
 * Activity 结果回调。kind 0:另存为位置已选好,开始写入;其余:把选中的文件交给网页的文件选择回调。
 */
public final class ResultHandler implements androidx.activity.result.ActivityResultCallback {
  public final int kind;
  public final Object target;

  public ResultHandler(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  public void onActivityResult(Object result) {
    ActivityResult r = (ActivityResult) result;
    switch (kind) {
      case 0 -> {
        Intent data = r.getData();
        var uri = data != null ? data.getData() : null;
        var dm = (DownloadManager) target;
        var task = dm.pendingTask;
        // Without a pending task there is nothing to write or report.
        if (task == null) {
          return;
        }
        if (r.getResultCode() == Activity.RESULT_OK && uri != null) {
          // URL 负载下载时带上该地址的 cookie
          String cookie = null;
          if (task instanceof UrlContent urlContent) {
            cookie = CookieManager.getInstance().getCookie(urlContent.url());
          }
          // The write runs off the main thread on the manager's executor, with the cookie passed
          // through.
          dm.executor.execute(new WriteTask(dm, uri, task, cookie));
        } else {
          // A cancelled picker or a missing URI reports the task as failed, with no message.
          dm.onTaskFinished(task, false, null);
        }
      }
      default -> {
        var activity = (MainActivity) target;
        var callback = activity.fileChooserCallback;
        // The callback is cleared before use, so it is invoked at most once per pick.
        activity.fileChooserCallback = null;
        if (callback == null) {
          return;
        }
        // Stays null when the user cancels or no data comes back, and the callback then receives
        // null.
        Uri[] results = null;
        if (r.getResultCode() == Activity.RESULT_OK) {
          Intent data = r.getData();
          if (data != null) {
            ClipData cd = data.getClipData();
            // A multi-select ClipData is preferred, and `getData` is used only when it is absent
            // or empty.
            if (cd != null && cd.getItemCount() > 0) {
              int itemCount = cd.getItemCount();
              var uris = new Uri[itemCount];
              results = uris;
              for (int i = 0; i < itemCount; i++) {
                uris[i] = cd.getItemAt(i).getUri();
              }
            } else {
              var single = data.getData();
              if (single != null) {
                results = new Uri[]{single};
              }
            }
          }
        }
        callback.onReceiveValue(results);
      }
    }
  }
}
