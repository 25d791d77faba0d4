/*
 * Stamps the activity's lastInteractionTime on every touch and gives the touched view focus when a press
 * begins.
 */
package app.bridge;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cc.peltezo.app.MainActivity;

/**
 * Touch event handler — records the time of the last touch and requests focus on touch down.
 */
public final class TouchActivityListener implements View.OnTouchListener {
    public final MainActivity activity;

    public TouchActivityListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Uses elapsedRealtime, which is monotonic and unaffected by changes to the wall clock.
        this.activity.lastInteractionTime = SystemClock.elapsedRealtime();
        // Focus is requested only when the view does not already have it.
        if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN && !view.hasFocus()) {
            view.requestFocus();
        }
        // Returning false leaves the event unconsumed, so the view still handles it normally.
        return false;
    }
}
