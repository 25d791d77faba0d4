/*
 * Runs the app-update flow as a series of AlertDialogs on the main thread, while checks, downloads
 * and installs run as tasks on one single-thread executor. `check` posts an UpdateCheckTask.
 * `showUpdatePrompt`, `installUpdate`, `download` and `showFailure` each replace the current
 * dialog through `showDialog`, and each button is wired to a listener with a mode number. The
 * `checking` flag is the shared guard: every step sets it, and among these methods only
 * `snoozeUpdate` clears it. While it is set, new checks are answered with busy.
 */
package app.bridge;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.widget.TextView;

import app.webview.WebMessageRelay;
import update.UpdateHelper;

import cc.peltezo.app.MainActivity;
import cc.peltezo.app.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用更新:检查、提示、下载与安装各步骤的对话框流程。
 */
public final class UpdateInstaller {

  private static final String TAG = "AppUpdate";

  public final MainActivity activity;
  public final WebMessageRelay prefs;
  public final MainActivity host;

  /**
   * Bound to the main looper, so work posted here can touch views and dialogs.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A single worker runs posted tasks one at a time, in the order they were submitted.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  /** 当前显示的对话框。 */
  public AlertDialog dialog;
  /** 每次开始下载前复位;下载任务在后台线程读取。 */
  public volatile boolean cancelled;
  public UpdateManifest downloadInfo;

  public boolean downloadCancelled;

  public UpdateManifest pendingUpdate;

  /** 检查或更新对话框流程进行中;为 true 时新的检查直接回 busy。 */
  public boolean checking;

  public int installSessionId = -1;

  public final java.io.File updatesDir;

  public boolean firstAttempt;

  public UpdateInstaller(MainActivity activity, WebMessageRelay prefs, MainActivity host) {
    this.activity = activity;
    this.prefs = prefs;
    this.host = host;
    firstAttempt = true;
    // Under the app's internal files directory. `download` creates it on demand and confines
    // package files to it.
    updatesDir = new java.io.File(activity.getFilesDir(), "updates");
  }

  public void post(kotlin.jvm.functions.Function0 task) {
    // 线程池已关闭则丢弃
    if (executor.isShutdown()) return;
    // 提交失败时静默丢弃
    try {
      // The task goes to the worker wrapped in an InstallerRunnable with mode 3. After `shutdown`, or if
      // execution is rejected, nothing runs and the caller is not told.
      executor.execute(new InstallerRunnable(3, task));
    } catch (Throwable ignored) {}
  }

  /** 记下这一版并在 24 小时内不再提示;强制更新则重新弹出提示。 */
  public void snoozeUpdate(UpdateManifest m) {
    checking = false;
    // A minimum version code above 6 makes the update mandatory. In that case nothing is stored,
    // and the prompt comes back after `checking` was just cleared.
    if (6 < m.minVersionCode) {
      showUpdatePrompt(m); // 暂停不了强制版
    } else {
      ((SharedPreferences) prefs.delegate).edit().putLong("update_snooze_code", m.versionCode).apply();
      ((SharedPreferences) prefs.delegate).edit()
          .putLong("update_snooze_until", System.currentTimeMillis() + /* 24h */ 24 * 3600_000L).apply();
    }
  }

  /** 开始一次更新检查;已在进行或界面正在关闭时回 busy。 */
  public void check(boolean manual, BridgeResponder reply) {
    // Answers busy and posts nothing while a flow is open or the activity is closing. Without a
    // responder the request is silently dropped.
    if (checking || activity.isFinishing()) {
      // Mask 6 clears both `latest` and `error`, so the reply carries only the status.
      if (reply != null) reply.invoke(new CheckResult("busy", null, null, 6));
      return;
    }
    // Set before posting, so a second `check` arriving before the task runs is answered busy.
    checking = true;
    post(new UpdateCheckTask(this, manual, reply));
  }

  /** 检查剩余空间,复用已下载的完整文件,否则显示进度窗并开始下载。 */
  public void download(UpdateManifest m) {
    checking = true;
    // The required space is the package plus a 20 MB margin. For example, a 50 MB package needs 70
    // MB available.
    long need = m.size + 20 * 1024 * 1024L; // 包 + 20 MB 余量
    updatesDir.mkdirs();
    // 读不出剩余空间时视为足够
    long free;
    try {
      free = new StatFs(updatesDir.getPath()).getAvailableBytes();
    } catch (Throwable ignored) {
      free = Long.MAX_VALUE;
    }
    if (free < need) {
      showFailure(m, "no_space", null);
      return;
    }
    // The manifest's `apkUrl` is used as a path relative to `updatesDir`, so it may contain
    // separators or `..`.
    var pkg = new java.io.File(updatesDir, m.apkUrl);
    // A name such as `../x.apk` resolves outside the updates directory and is rejected as a bad
    // manifest.
    if (!isInsideUpdatesDir(pkg)) {
      showFailure(m, "bad_manifest", null);
      return;
    }
    // 已有大小相符的完整文件则不再下载
    if (pkg.isFile() && pkg.length() == m.size) {
      // A file whose length equals the manifest size is installed without downloading again. A
      // shorter partial file falls through to a fresh download.
      post(new InstallTask(this, pkg, m, 1));
      return;
    }

    // 进度窗:进度条 + 已下载/总大小文字
    var bar = new android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    // The progress scale is 1000 steps. The bar and text view are handed to DownloadTask below.
    bar.setMax(1000);
    var txt = new TextView(activity);
    txt.setText(activity.getString(R.string.update_dl_progress,
        UpdateHelper.formatMegabytes(0), UpdateHelper.formatMegabytes(m.size), 0));
    // Converts 20 dp to pixels. At density 2.0 the padding is 40 px at the sides and 20 px on top.
    int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
    var col = new android.widget.LinearLayout(activity);
    col.setOrientation(android.widget.LinearLayout.VERTICAL);
    col.setPadding(pad, pad / 2, pad, 0);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the bar fills the width.
    col.addView(bar, new android.widget.LinearLayout.LayoutParams(-1, -2));
    col.addView(txt);

    // Reset before the task is posted, so a cancel from an earlier download cannot stop this one.
    cancelled = false;
    String title = activity.getString(R.string.update_download_title, m.versionName);
    var b = new AlertDialog.Builder(activity, host.getDialogTheme())
        .setTitle(title)
        .setView(col)
        .setCancelable(false)
        .setNegativeButton(R.string.cancel, new CancelDialogListener(this, 1));
    showDialog(b);
    post(new DownloadTask(this, m, pkg, bar, txt));
  }

  /**
   * 错误码 → 提示文案。{@code install_failed} 的详情由调用方追加。
   */
  public String describeError(String code) {
    // A null code is mapped to an empty string first, because switching on a null String throws.
    // It then falls to the unknown-error text.
    return switch (code == null ? "" : code) {
      case "network" -> activity.getString( R.string.update_err_network);
      case "no_space" -> activity.getString(R.string.update_err_no_space);
      case "bad_signature", "bad_key" -> activity.getString(R.string.update_err_bad_signature);
      case "bad_hash" -> activity.getString(R.string.update_err_bad_hash);
      case "bad_cert" -> activity.getString(R.string.update_err_bad_cert);
      case "bad_package" -> activity.getString(R.string.update_err_bad_package);
      case "no_permission" -> activity.getString(R.string.update_err_no_permission);
      case "no_settings" -> activity.getString(R.string.update_err_no_settings);
      case "expired", "bad_manifest", "stale" ->
          activity.getString(R.string.update_err_bad_manifest);
      // For example, `http_404` yields the HTTP message with `404` filled in.
      default -> code != null && code.startsWith("http_")
          ? activity.getString(R.string.update_err_http, code.substring(5))
          : activity.getString(R.string.update_err_unknown);
    };
  }

  /** 下载/安装失败:显示错误文案,可重试。 */
  public void showFailure(UpdateManifest m, String code, String resultDetail) {
    Log.i(TAG, "failed " + m.versionCode + " code=" + code);
    checking = true; // 对话框显示期间新的检查回 busy
    String msg = describeError(code);
    // 只有 install_failed 附上详情,最多 200 个字符
    String message;
    if (resultDetail != null && "install_failed".equals(code)) {
      // For example, a 250-character detail keeps only its first 200 characters.
      String detail = resultDetail.length() > 200 ? resultDetail.substring(0, 200) : resultDetail;
      message = msg + "\n（" + detail + "）";
    } else {
      message = msg;
    }
    var b = new AlertDialog.Builder(activity, host.getDialogTheme())
        .setTitle(R.string.update_download_failed)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(R.string.update_retry, new UpdateDialogListener(this, m, 0))
        .setNegativeButton(R.string.update_dismiss, new CancelDialogListener(this, 0));
    showDialog(b);
  }

  /**
   * 更新提示对话框。{@code minVersionCode} 高于 6 时为强制更新:附加提示,且不提供「稍后」。
   */
  public void showUpdatePrompt(UpdateManifest m) {
    checking = true;
    // The same threshold as `snoozeUpdate`, so a prompt that cannot be snoozed also offers no
    // Later button.
    boolean mandatory = m.minVersionCode > 6;
    // 说明为空白时用默认文案
    String notes = m.notes;
    boolean blank = true;
    // Notes count as blank when they are empty or contain only whitespace or space characters.
    for (int i = 0; i < notes.length(); i++) {
      char c = notes.charAt(i);
      if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) {
        blank = false;
        break;
      }
    }
    String displayNotes = blank ? activity.getString(R.string.update_default_desc) : notes;
    String size = UpdateHelper.formatMegabytes(m.size);
    String body = activity.getString(R.string.update_body, displayNotes, size);
    String msg = mandatory ? body + "\n\n" + activity.getString(R.string.update_mandatory_hint) : body;

    var b = new AlertDialog.Builder(activity, host.getDialogTheme())
        .setTitle(activity.getString(R.string.update_available_title, m.versionName))
        .setMessage(msg)
        .setCancelable(false)
        .setPositiveButton(R.string.update_dialog_now, new UpdateDialogListener(this, m, 1));
    if (!mandatory) b.setNegativeButton(R.string.update_dialog_later, new UpdateDialogListener(this, m, 2));
    showDialog(b);
  }

  /**
   * A separator is appended to the base path, so a sibling such as `updates2/...` does not match.
   * The directory itself also fails, and canonicalization errors count as outside.
   */
  private boolean isInsideUpdatesDir(java.io.File file) {
    try {
      String base = updatesDir.getCanonicalPath() + java.io.File.separator;
      return file.getCanonicalPath().startsWith(base);
    } catch (java.io.IOException e) {
      return false;
    }
  }

  public void showDialog(AlertDialog.Builder b) {
    // Nothing is shown once the activity is closing, and the previous dialog reference is kept.
    if (activity.isFinishing() || activity.isDestroyed()) return;
    // Only one dialog is kept open: the previous one is dismissed before the new one replaces the
    // field.
    if (dialog != null) dialog.dismiss();
    dialog = b.show();
  }

  /** 有安装权限则直接下载,否则先提示去系统设置授权。 */
  public void installUpdate(UpdateManifest m) {
    checking = true;
    // Without install-from-unknown-sources permission, a dialog offers to open settings (mode 3)
    // or cancel (mode 4).
    if (activity.getPackageManager().canRequestPackageInstalls()) {
      download(m);
    } else {
      var b = new AlertDialog.Builder(activity, host.getDialogTheme())
          .setTitle(R.string.update_need_install_permission)
          .setMessage(R.string.update_need_install_permission_msg)
          .setCancelable(false)
          .setPositiveButton(R.string.update_go_settings, new UpdateDialogListener(this, m, 3))
          .setNegativeButton(R.string.cancel, new UpdateDialogListener(this, m, 4));
      showDialog(b);
    }
  }

}
