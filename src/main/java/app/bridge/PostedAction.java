/*
 * A Runnable over an object and an argument. Mode 2: on resume, an install handed to the system
 * whose result never came is abandoned and the update snoozed. Mode 4: the staging recheck with
 * the PROD cookie, leaving staging when access is denied. Mode 5: a bridge reply goes to the page
 * through the call's reply proxy.
 */
package app.bridge;

import cc.peltezo.app.MainActivity;

import org.json.JSONObject;

import update.UpdateHelper;

public final class PostedAction implements Runnable {
    public final Object target;
    public final int mode;
    public final Object arg;

    public PostedAction(Object target, int mode, Object arg) {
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
                installer.post(new AbandonSessionTask(installer, installer.installSessionId));
                installer.installSessionId = -1;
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
