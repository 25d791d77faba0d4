/*
 * Stand-in for AndroidX's androidx.core.view.WindowInsetsCompat over the platform WindowInsets;
 * the type masks are the platform's WindowInsets.Type bits.
 */
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public final class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(WindowInsets.CONSUMED);

    public final Impl mImpl;

    private WindowInsetsCompat(WindowInsets insets) {
        mImpl = new Impl(insets);
    }

    /**
     * Null is accepted here, unlike AndroidX, which throws a NullPointerException for a null
     * argument.
     */
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        return new WindowInsetsCompat(insets);
    }

    public WindowInsets toWindowInsets() {
        return mImpl.insets;
    }

    public static final class Impl {
        final WindowInsets insets;

        Impl(WindowInsets insets) {
            this.insets = insets;
        }

        public Insets getInsets(int typeMask) {
            return Insets.toCompatInsets(insets.getInsets(typeMask));
        }
    }
}
