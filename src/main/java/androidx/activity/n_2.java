/*
 * A Runnable over an object and an argument (project code, despite the package name). Mode 2: on
 * resume, an install handed to the system whose result never came is abandoned and the update
 * snoozed. Mode 4: the staging recheck with the PROD cookie, leaving staging when access is
 * denied. Mode 5: a bridge reply goes to the page through the call's reply proxy.
 */
package androidx.activity;

import app.bridge.AbandonSessionTask;
import app.bridge.ActionRunnable;
import app.bridge.UpdateInstaller;
import app.bridge.UpdateManifest;
import app.bridge.VerifyResult;
import app.bridge.WebReply;

import cc.peltezo.app.MainActivity;

import org.json.JSONObject;

import update.UpdateHelper;

public final class n_2 implements Runnable {
    public final Object target;
    public final int mode;
    public final Object arg;

    public n_2(Object target, int mode, Object arg) {
        this.target = target;
        this.mode = mode;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 2: {
                UpdateInstaller installer = (UpdateInstaller) target;
                UpdateManifest manifest = (UpdateManifest) arg;
                if (installer.downloadInfo != manifest) return;
                installer.downloadInfo = null;
                installer.post(new AbandonSessionTask(installer, installer.pendingRequest));
                installer.pendingRequest = -1;
                installer.snoozeUpdate(manifest);
                return;
            }
            case 4: {
                MainActivity activity = (MainActivity) arg;
                if (UpdateHelper.checkStagingAccess((String) target) == VerifyResult.DENIED) {
                    activity.mainHandler.post(new ActionRunnable(activity, 0));
                }
                return;
            }
            default: {
                WebReply reply = (WebReply) target;
                reply.bridge.postMessage(((JSONObject) arg).toString());
            }
        }
    }
}
