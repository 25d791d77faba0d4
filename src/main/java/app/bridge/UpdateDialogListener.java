/*
 * Handles update dialog buttons, picking the action by kind. Kinds 0 and 1 install the manifest's
 * update, and kind 2 silences this version for a day. Kind 3 opens the system screen that lets
 * this app install packages, and any other kind calls snoozeUpdate. All of them act on the shared
 * UpdateInstaller, changing its checking flag or pendingUpdate.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import cc.peltezo.app.MainActivity;

public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final UpdateManifest info;
    public final UpdateInstaller updater;

    public UpdateDialogListener(UpdateInstaller updateInstaller, UpdateManifest updateManifest, int kind) {
        this.kind = kind;
        this.updater = updateInstaller;
        this.info = updateManifest;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                this.updater.installUpdate(this.info);
                break;
            case 1:
                this.updater.installUpdate(this.info);
                break;
            case 2:
                UpdateInstaller updateInstaller = this.updater;
                ((SharedPreferences) updateInstaller.prefs.delegate).edit().putLong("update_snooze_code", this.info.versionCode).apply();
                ((SharedPreferences) updateInstaller.prefs.delegate).edit().putLong("update_snooze_until", 86400000 + System.currentTimeMillis()).apply();
                // Clears checking, as UpdateResultHandler also does when a check ends.
                updateInstaller.checking = false;
                break;
            case 3:
                UpdateInstaller updateInstaller2 = this.updater;
                UpdateManifest updateManifest = this.info;
                // Stored before settings is launched. It is reset to null below if no activity
                // handles the intent, and the failure is then shown with code no_settings.
                updateInstaller2.pendingUpdate = updateManifest;
                MainActivity mainActivity = updateInstaller2.activity;
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName()));
                try {
                    mainActivity.startActivity(intent);
                    break;
                } catch (ActivityNotFoundException unused) {
                    updateInstaller2.pendingUpdate = null;
                    updateInstaller2.showFailure(updateManifest, "no_settings", null);
                    break;
                }
            default:
                this.updater.snoozeUpdate(this.info);
                break;
        }
    }
}
