/*
 * Runs one of four deferred activity operations, selected by an action code fixed at construction.
 */
package app.bridge;

import cc.peltezo.app.MainActivity;
import cc.peltezo.app.R;

/**
 * Generic action runnable dispatched via Handler for deferred MainActivity operations.
 */
public final class ActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public ActionRunnable(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            // The finishing, destroyed and TEST checks matter because this runs later than it was
            // posted. By then the activity may have closed or already left the test environment.
            case 0:
                // Leave the test environment if it is still active
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()
                        && mainActivity.currentEnv() == Environment.TEST) {
                    mainActivity.leaveStaging();
                    String string = mainActivity.getString(R.string.env_staging_auto_left);
                    mainActivity.toast(string);
                    return;
                }
                return;
            case 1:
                mainActivity.showEnvDialog();
                return;
            case 2:
                mainActivity.leaveStaging();
                return;
            default:
                // Code 3, posted by NetworkAvailabilityCallback, and every higher code land here.
                // Both the showingError flag and views.errorShown must be true, so a network
                // change on a healthy page does nothing.
                if (mainActivity.showingError && mainActivity.views.errorShown) {
                    MainActivity.retry(mainActivity);
                }
                return;
        }
    }
}
