/*
 * Runnable posted to the updater's handler to apply a background result, with its mode set by the
 * constructor used. After a download (kind 0) it does nothing if the updater was cancelled.
 * Otherwise it dismisses the dialog and, by error code, starts InstallTask kind 0, snoozes the
 * update or shows the failure. After an install attempt (kind 1) it records the manifest and the
 * int the installer returned, or shows the failure.
 */
package app.bridge;

import android.app.Dialog;
import android.util.Log;

import kotlin.jvm.internal.Ref;

import java.io.File;
import java.io.Serializable;

public final class PostDownloadHandler implements Runnable {
    public final int kind;
    public final String error;
    public final UpdateManifest info;
    public final UpdateInstaller updater;
    /**
     * Holds the downloaded File for kind 0 and the Ref.IntRef filled by InstallTask for kind 1;
     * both types are Serializable.
     */
    public final Serializable installResult;

    public PostDownloadHandler(String str, UpdateManifest updateManifest, UpdateInstaller updateInstaller, Ref.IntRef intRef) {
        this.kind = 1;
        this.error = str;
        this.info = updateManifest;
        this.updater = updateInstaller;
        this.installResult = intRef;
    }

    public PostDownloadHandler(UpdateInstaller updateInstaller, String str, UpdateManifest updateManifest, File file) {
        this.kind = 0;
        this.updater = updateInstaller;
        this.error = str;
        this.info = updateManifest;
        this.installResult = file;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                UpdateInstaller updateInstaller = this.updater;
                // For a cancelled updater the dialog is left alone, and nothing is installed or
                // reported.
                if (!updateInstaller.cancelled) {
                    Dialog dialog = updateInstaller.dialog;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    String str = this.error;
                    UpdateManifest updateManifest = this.info;
                    if (str == null) {
                        // A null error means the download finished, so the file goes to
                        // InstallTask kind 0 to be verified and installed.
                        updateInstaller.post(new InstallTask(updateInstaller, (File) this.installResult, updateManifest, 0));
                        break;
                    } else if (str.equals("cancelled")) {
                        // A cancellation snoozes the update instead of reporting an error.
                        updateInstaller.snoozeUpdate(updateManifest);
                        break;
                    } else {
                        updateInstaller.showFailure(updateManifest, str, null);
                        break;
                    }
                }
                break;
            default:
                String str2 = this.error;
                UpdateManifest updateManifest2 = this.info;
                UpdateInstaller updateInstaller2 = this.updater;
                if (str2 == null) {
                    Log.i("PelteZoUpdate", "verified, handed to installer " + updateManifest2.versionCode);
                    updateInstaller2.downloadInfo = updateManifest2;
                    // The value installApk returned. A null error means installApk completed, so
                    // this is never the initial -1.
                    updateInstaller2.installSessionId = ((Ref.IntRef) this.installResult).element;
                    break;
                } else {
                    updateInstaller2.showFailure(updateManifest2, str2, null);
                    break;
                }
        }
    }
}
