/*
 * Handles confirmation of the staging dialog. It records the choice, switches the activity to the
 * TEST environment and replies "switched".
 */
package app.bridge;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import cc.peltezo.app.MainActivity;

import update.UpdateHelper;

/**
 * Staging dialog confirm — switches to TEST environment and notifies callback with "switched".
 */
public final class StagingDialogClick implements DialogInterface.OnClickListener {
    public final kotlin.jvm.internal.Ref.BooleanRef handled;
    public final MainActivity activity;
    public final BridgeResponder responder;

    public StagingDialogClick(kotlin.jvm.internal.Ref.BooleanRef handled, MainActivity mainActivity, BridgeResponder bridgeResponder) {
        this.handled = handled;
        this.activity = mainActivity;
        this.responder = bridgeResponder;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Marks the dialog as handled before the dismiss that follows, so DismissListener sends no
        // "cancelled".
        this.handled.element = true;
        MainActivity mainActivity = this.activity;
        // Read before the preference write, so switchEnv receives the environment that was in
        // effect before confirmation.
        Environment oldEnv = mainActivity.currentEnv();
        ((SharedPreferences) mainActivity.prefs.delegate)
                .edit().putBoolean("admin_staging", true).putString("env", "test").commit();
        UpdateHelper.stagingMode = true;
        mainActivity.updateShortcuts(true);
        mainActivity.switchEnv(Environment.TEST, oldEnv);
        this.responder.invoke("switched");
    }
}
