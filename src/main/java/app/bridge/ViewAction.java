/*
 * Runnable that either hides the overlay at once (mode 0, used as the fade's end action) or starts
 * the animated hide (any other mode).
 */
package app.bridge;

import android.view.View;

public final class ViewAction implements Runnable {
    public final int mode;
    public final OverlayViews views;
    public ViewAction(OverlayViews panel, int mode) { this.mode = mode; views = panel; }

    @Override public final void run() {
        switch (mode) {
            case 0: views.overlay.setVisibility(View.GONE); break;
            default: views.hideOverlay(true); break;
        }
    }
}
