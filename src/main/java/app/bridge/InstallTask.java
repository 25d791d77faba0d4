/*
 * Background task with two jobs, picked by kind; each ends by posting a Runnable to the updater's
 * handler. Kind 0 checks the APK with ShellUtils.verifyApk and hands it to
 * UpdateHelper.installApk. It then posts a PostDownloadHandler with any error code and the int
 * installApk returned. Any other kind compares the file's SHA-256 hex with the manifest and posts
 * UpdateResultHandler kind 0.
 */
package app.bridge;

import android.util.Log;

import app.update.ShellUtils;
import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;
import update.UpdateHelper;

import java.io.File;

public final class InstallTask implements Function0 {
    public final int kind;
    public final File file;
    public final UpdateManifest info;
    public final UpdateInstaller updater;

    public InstallTask(UpdateInstaller updateInstaller, File file, UpdateManifest updateManifest, int kind) {
        this.kind = kind;
        this.updater = updateInstaller;
        this.file = file;
        this.info = updateManifest;
    }

    @Override
    public final Object invoke() {
        String error;
        Object result;
        switch (this.kind) {
            case 0:
                UpdateInstaller updateInstaller = this.updater;
                Ref.IntRef intRef = new Ref.IntRef();
                // -1 means there is no installer result; it is overwritten only when installApk
                // returns.
                intRef.element = -1;
                File file = this.file;
                UpdateManifest updateManifest = this.info;
                try {
                    ShellUtils.verifyApk(updateInstaller.activity, file, updateManifest);
                    intRef.element = UpdateHelper.installApk(updateInstaller.activity, file, updateManifest);
                    error = null;
                } catch (InstallException e) {
                    // Only an InstallException deletes the file, and its code is passed on as the
                    // error. Other failures keep the file and report install_failed.
                    file.delete();
                    error = e.code;
                } catch (Exception e2) {
                    Log.w("PelteZoUpdate", "install", e2);
                    error = "install_failed";
                }
                updateInstaller.handler.post(new PostDownloadHandler(error, updateManifest, updateInstaller, intRef));
                return Unit.INSTANCE;
            default:
                File file2 = this.file;
                UpdateManifest updateManifest2 = this.info;
                try {
                    // String.equals is case-sensitive, so the hex from sha256Hex must use the same
                    // letter case as the manifest.
                    result = Boolean.valueOf(UpdateHelper.sha256Hex(file2).equals(updateManifest2.sha256));
                } catch (Throwable th) {
                    result = new Result.Failure(th);
                }
                Boolean bool = Boolean.FALSE;
                if (result instanceof Result.Failure) {
                    // Any Throwable while hashing counts as a mismatch, which makes
                    // UpdateResultHandler delete the file and download it again.
                    result = bool;
                }
                boolean booleanValue = ((Boolean) result).booleanValue();
                UpdateInstaller updateInstaller2 = this.updater;
                updateInstaller2.handler.post(new UpdateResultHandler(booleanValue, updateInstaller2, updateManifest2, file2));
                return Unit.INSTANCE;
        }
    }
}
