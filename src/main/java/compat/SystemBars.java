/*
 * Lets the window draw behind the system bars (API 30 and up).
 */
package compat;

import android.view.Window;

public abstract class SystemBars {

    public static void setDecorFitsSystemWindows(Window window, boolean decorFitsSystemWindows) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows);
    }
}
