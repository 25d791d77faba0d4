/*
 * Click listener that runs the callback it was given when its button is tapped. OverlayViews
 * builds it with modes 0, 1 and 2 for its reload, switch-environment and leave-staging buttons, and every branch
 * makes the same call.
 */
package app.bridge;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ButtonListener implements View.OnClickListener {
    public final int mode;
    public final Function0 action;
    public ButtonListener(Function0 action, int mode) {
        this.mode = mode; this.action = action;
    }

    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: {
                ((ActivityAction) action).perform();
                break; }
            case 1: {
                ((ActivityAction) action).perform();
                break; }
            default: {
                ((ActivityAction) action).perform();
                break; }
        }
    }
}
