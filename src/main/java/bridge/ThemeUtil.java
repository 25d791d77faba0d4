/*
 * Tells a light colour from a dark one by its luminance, so that text and bar icons on it stay
 * readable.
 */
package bridge;

import android.graphics.Color;

public abstract class ThemeUtil {

    public static boolean isLight(int color) {
        return Color.luminance(color) > 0.5f;
    }
}
