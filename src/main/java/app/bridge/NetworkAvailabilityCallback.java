/*
 * Turns a network-available event into a deferred reload check on the activity's main handler.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import cc.peltezo.app.MainActivity;

/**
 * Reconnection watcher — when a network becomes available, posts a check on the main thread
 * that reloads the page if the error view is shown.
 */
public final class NetworkAvailabilityCallback extends ConnectivityManager.NetworkCallback {
    public final MainActivity activity;

    public NetworkAvailabilityCallback(MainActivity mainActivity) {
        super();
        this.activity = mainActivity;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onAvailable(Network network) {
        MainActivity mainActivity = this.activity;
        // Code 3 reaches ActionRunnable's default branch, which reloads only while an error is
        // shown. Posting keeps that work on mainHandler, whichever thread calls onAvailable.
        mainActivity.mainHandler.post(new ActionRunnable(mainActivity, 3));
    }
}
