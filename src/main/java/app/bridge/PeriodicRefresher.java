/*
 * Refreshes the theme color and reposts itself on mainHandler, so the refresh repeats until the
 * runnable is removed from that handler.
 */
package app.bridge;

import cc.peltezo.app.MainActivity;

/**
 * Periodic theme color refresher — calls updateThemeColor() every 3s and reschedules itself.
 */
public final class PeriodicRefresher implements Runnable {
    public final MainActivity activity;

    public PeriodicRefresher(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        mainActivity.updateThemeColor();
        // Reposts after the update, so each 3000 ms gap is measured from the end of the previous
        // run.
        mainActivity.mainHandler.postDelayed(this, 3000L);
    }
}
