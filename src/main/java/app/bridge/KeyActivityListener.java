/*
 * Stamps the activity's lastInteractionTime on every key event the view receives.
 */
package app.bridge;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import cc.peltezo.app.MainActivity;

/**
 * Key event listener that records the time of the last key event.
 */
public final class KeyActivityListener implements View.OnKeyListener {
    public final MainActivity activity;

    public KeyActivityListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        this.activity.lastInteractionTime = SystemClock.elapsedRealtime();
        // Returning false passes the key on to normal handling. This listener only observes.
        return false;
    }
}
