/*
 * Lets the window's content reach into the display cutout on the short edges (API 28 and up).
 */
package compat;

import android.view.WindowManager;

public abstract class WindowAttrs {

    public static void apply(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
