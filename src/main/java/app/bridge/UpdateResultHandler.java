/*
 * Runnable posted to the updater's handler, with its mode set by the constructor used. Kind 0
 * receives a hash comparison for an existing file: it posts InstallTask to install the file, or
 * deletes the file and downloads again. Kind 1 finishes an update check: it logs the CheckResult,
 * clears checking, records the check time and replies to the optional dispatcher. It then shows a
 * toast for manual checks, or an update prompt unless that version is snoozed.
 */
package app.bridge;

import android.content.SharedPreferences;
import android.util.Log;

import app.webview.WebMessageRelay;
import cc.peltezo.app.MainActivity;
import cc.peltezo.app.R;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class UpdateResultHandler implements Runnable {
    public final int kind;
    /**
     * A CheckResult for kind 1, an UpdateManifest for kind 0.
     */
    public final Object result;
    /**
     * For kind 0 this holds whether the file's hash matched, not whether the check was manual.
     */
    public final boolean manual;
    /**
     * A BridgeResponder, which may be null, for kind 1; the downloaded File for kind 0.
     */
    public final Object callback;
    public final UpdateInstaller updater;

    public UpdateResultHandler(boolean manual, UpdateInstaller updateInstaller, UpdateManifest updateManifest, File file) {
        this.kind = 0;
        this.manual = manual;
        this.updater = updateInstaller;
        this.result = updateManifest;
        this.callback = file;
    }

    public UpdateResultHandler(UpdateInstaller updateInstaller, CheckResult checkResult, boolean manual, BridgeResponder responderDispatcher) {
        this.kind = 1;
        this.updater = updateInstaller;
        this.result = checkResult;
        this.manual = manual;
        this.callback = responderDispatcher;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                File file = (File) this.callback;
                boolean hashMatches = this.manual;
                UpdateManifest updateManifest = (UpdateManifest) this.result;
                UpdateInstaller updateInstaller = this.updater;
                // A file whose hash did not match, or could not be computed, is deleted before it
                // is downloaded again.
                if (!hashMatches) {
                    file.delete();
                    updateInstaller.download(updateManifest);
                    break;
                } else {
                    updateInstaller.getClass();
                    // A matching file goes straight to InstallTask kind 0, which verifies and
                    // installs it.
                    updateInstaller.post(new InstallTask(updateInstaller, file, updateManifest, 0));
                    break;
                }
            default:
                UpdateInstaller updateInstaller2 = this.updater;
                updateInstaller2.getClass();
                CheckResult checkResult = (CheckResult) this.result;
                String str = checkResult.status();
                UpdateManifest updateManifest2 = checkResult.latest();
                Long valueOf = updateManifest2 != null ? Long.valueOf(updateManifest2.versionCode) : null;
                boolean manual = this.manual;
                Log.i("PelteZoUpdate", "check manual=" + manual + " status=" + str + " latest=" + valueOf + " error=" + checkResult.error());
                updateInstaller2.checking = false;
                MainActivity mainActivity = updateInstaller2.activity;
                // checking has already been cleared, so only the UI steps are skipped for a
                // finishing activity.
                if (mainActivity.isFinishing()) {
                    break;
                } else {
                    boolean equals = str.equals("error");
                    WebMessageRelay webMessageRelay = updateInstaller2.prefs;
                    if (!equals) {
                        ((SharedPreferences) webMessageRelay.delegate).edit().putLong("update_checked_at", System.currentTimeMillis()).apply();
                    }
                    BridgeResponder responderDispatcher = (BridgeResponder) this.callback;
                    if (responderDispatcher != null) {
                        responderDispatcher.invoke(checkResult);
                    }
                    // With no newer manifest, only manual checks give feedback, as a toast for
                    // latest or for an error; background checks stay silent.
                    if (updateManifest2 == null || (!str.equals("available") && !str.equals("forced"))) {
                        MainActivity mainActivity2 = updateInstaller2.host;
                        if (manual && str.equals("latest")) {
                            // The toast shows the fixed label 1.0.3.
                            String string = mainActivity.getString(R.string.update_toast_latest, "1.0.3");
                            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                            mainActivity2.toast(string);
                            break;
                        } else if (manual && str.equals("error")) {
                            mainActivity2.toast(updateInstaller2.describeError(checkResult.error()));
                            break;
                        }
                    } else {
                        // A version counts as snoozed only when the saved snooze code equals its
                        // version code and the deadline is still ahead. Snoozing version 9
                        // silences 9 for a day, but version 10 prompts at once.
                        boolean snoozed = ((SharedPreferences) webMessageRelay.delegate).getLong("update_snooze_code", 0L) == updateManifest2.versionCode && System.currentTimeMillis() < ((SharedPreferences) webMessageRelay.delegate).getLong("update_snooze_until", 0L);
                        // Manual checks and forced updates ignore the snooze.
                        if (manual || str.equals("forced") || !snoozed) {
                            updateInstaller2.showUpdatePrompt(updateManifest2);
                            break;
                        } else {
                            Log.i("PelteZoUpdate", "snoozed " + updateManifest2.versionCode);
                            break;
                        }
                    }
                }
                break;
        }
    }
}
