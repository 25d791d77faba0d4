/*
 * Runs a staging access check in two stages that share one class. The String constructor creates
 * the check stage. It calls UpdateHelper.checkStagingAccess and posts a new result-stage task,
 * carrying the VerifyResult, to the activity's mainHandler. The result stage shows a confirmation
 * dialog, or reports denial or error. Each path clears stagingCheckPending, except the dialog path,
 * where DismissListener clears it.
 */
package app.bridge;

import android.app.AlertDialog;

import cc.peltezo.app.MainActivity;
import cc.peltezo.app.R;

import update.UpdateHelper;

/**
 * Checks staging access, then handles the result on the main handler.
 */
public final class PermissionTask implements Runnable {
    /**
     * 0 means the check stage and 1 means the result stage. The constructor used decides which.
     */
    public final int action;
    public final MainActivity activity;
    public final BridgeResponder responder;
    /**
     * Holds the String to check in stage 0 and the VerifyResult in stage 1. run() casts it
     * according to the action code.
     */
    public final Object payload;

    public PermissionTask(String str, MainActivity mainActivity, BridgeResponder bridgeResponder) {
        this.action = 0;
        this.payload = str;
        this.activity = mainActivity;
        this.responder = bridgeResponder;
    }

    public PermissionTask(MainActivity mainActivity, BridgeResponder bridgeResponder, VerifyResult verifyResult) {
        this.action = 1;
        this.activity = mainActivity;
        this.responder = bridgeResponder;
        this.payload = verifyResult;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String string;
        switch (this.action) {
            case 0:
                final MainActivity mainActivity = this.activity;
                final BridgeResponder bridgeResponder = this.responder;
                VerifyResult checkStagingAccess = UpdateHelper.checkStagingAccess((String) this.payload);
                // Passes on the same activity and responder, so the reply reaches whoever started
                // the check.
                mainActivity.mainHandler.post(new PermissionTask(mainActivity, bridgeResponder, checkStagingAccess));
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                BridgeResponder bridgeResponder2 = this.responder;
                // When the activity is closing, no dialog or toast is shown, and the responder
                // gets "cancelled".
                if (mainActivity2.isFinishing() || mainActivity2.isDestroyed()) {
                    mainActivity2.stagingCheckPending = false;
                    bridgeResponder2.invoke("cancelled");
                    return;
                }
                // Ordinal 0 asks for confirmation, 1 reports "denied" and 2 reports "error". Each
                // also shows a toast.
                switch (((VerifyResult) this.payload).ordinal()) {
                    case 0:
                        // The same handled object goes to all three dialog listeners. Both buttons
                        // set its field element to true, and DismissListener replies "cancelled"
                        // only while element is false, so a button click does not produce a
                        // second reply.
                        kotlin.jvm.internal.Ref.BooleanRef handled = new kotlin.jvm.internal.Ref.BooleanRef();
                        new AlertDialog.Builder(mainActivity2, mainActivity2.getDialogTheme())
                                .setTitle(R.string.dialog_staging_title)
                                .setMessage(mainActivity2.getString(R.string.dialog_staging_msg, Environment.TEST.label))
                                .setPositiveButton(R.string.btn_proceed, new StagingDialogClick(handled, mainActivity2, bridgeResponder2))
                                .setNegativeButton(R.string.btn_cancel, new MultiDialogClick(handled, 0, bridgeResponder2))
                                .setOnDismissListener(new DismissListener(handled, mainActivity2, bridgeResponder2))
                                .show();
                        return;
                    case 1:
                        mainActivity2.stagingCheckPending = false;
                        string = mainActivity2.getString(R.string.env_access_denied);
                        mainActivity2.toast(string);
                        bridgeResponder2.invoke("denied");
                        return;
                    case 2:
                        mainActivity2.stagingCheckPending = false;
                        string = mainActivity2.getString(R.string.env_access_error);
                        mainActivity2.toast(string);
                        bridgeResponder2.invoke("error");
                        return;
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                }
        }
    }
}
