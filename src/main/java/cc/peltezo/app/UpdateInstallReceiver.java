/*
 * Receives the status broadcast of the PackageInstaller session that UpdateHelper.installApk
 * commits. When the installer needs the user to confirm, its confirmation screen is started;
 * a failure of the session the updater handed over is shown through the updater's failure
 * dialog, with the installer's status message as detail. Success needs nothing here, since the
 * new version replaces this process.
 */
package cc.peltezo.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import app.bridge.UpdateInstaller;
import app.update.ShellUtils;

/** 安装会话结果的广播接收器。 */
public final class UpdateInstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        Log.i("PelteZoUpdate", "install status=" + status + " " + message);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                        : intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (confirm != null) {
                    // Started from a receiver, so the confirmation screen needs a task of its own.
                    context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                return;
            }
            case PackageInstaller.STATUS_SUCCESS:
                return;
            default: {
                // Only the session the live updater handed over is reported; a broadcast from an
                // older session or after the activity is gone is dropped.
                UpdateInstaller updater = ShellUtils.activeUpdater;
                int session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                if (updater == null || updater.downloadInfo == null || session != updater.installSessionId) return;
                updater.showFailure(updater.downloadInfo, "install_failed", message);
            }
        }
    }
}
