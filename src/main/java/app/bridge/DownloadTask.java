/*
 * Downloads the update file in the background. It calls UpdateHelper.downloadFile with the
 * progress views and an ApkCleanupTask of kind 0, then turns the outcome into a null or string
 * error code. Finally it posts a PostDownloadHandler of kind 0 to the updater's handler.
 */
package app.bridge;

import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import update.UpdateHelper;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

public final class DownloadTask implements Function0 {
    public final UpdateInstaller updater;
    public final UpdateManifest info;
    public final File file;
    public final ProgressBar progressBar;
    public final TextView statusText;

    public DownloadTask(UpdateInstaller updateInstaller, UpdateManifest updateManifest, File file, ProgressBar progressBar, TextView textView) {
        this.updater = updateInstaller;
        this.info = updateManifest;
        this.file = file;
        this.progressBar = progressBar;
        this.statusText = textView;
    }

    @Override
    public final Object invoke() {
        String str;
        UpdateInstaller updateInstaller = this.updater;
        UpdateManifest updateManifest = this.info;
        File file = this.file;
        ProgressBar progressBar = this.progressBar;
        TextView textView = this.statusText;
        try {
            updateInstaller.getClass();
            DownloadViews downloadViews = new DownloadViews(updateInstaller, progressBar, textView);
            UpdateHelper.downloadFile(updateManifest, file, downloadViews, new ApkCleanupTask(updateInstaller, 0));
            str = null;
        } catch (InterruptedIOException unused) {
            // An interrupted transfer counts as cancelled only once downloadCancelled has been set;
            // otherwise it is reported as network.
            str = updateInstaller.downloadCancelled ? "cancelled" : "network";
        } catch (BadHashException unused2) {
            str = "bad_hash";
        } catch (HttpException e) {
            str = "http_" + e.code;
        } catch (NotFoundException unused3) {
            // These IOException subclasses must be caught before the generic IOException below.
            str = "http_404";
        } catch (IOException e2) {
            String message = e2.getMessage();
            // The message is checked for ENOSPC with StringsKt.indexOf. A result of 0 or more gives
            // no_space; a negative result or a null message gives network.
            str = (message == null || kotlin.text.StringsKt.indexOf(message, "ENOSPC", 0, false) < 0) ? "network" : "no_space";
        } catch (RuntimeException e3) {
            Log.w("PelteZoUpdate", "download", e3);
            // Unexpected runtime failures are logged and reported as network, so
            // PostDownloadHandler still runs.
            str = "network";
        }
        updateInstaller.handler.post(new PostDownloadHandler(updateInstaller, str, updateManifest, file));
        return Unit.INSTANCE;
    }
}
