/*
 * Does two jobs, picked by kind. As a Kotlin one-argument function, kind 1 accepts a Boolean and
 * returns Unit, and every other kind turns a Byte into two lowercase hex digits. As an insets
 * listener, which ignores kind, it pads the view so its content clears the system bars, the cutout
 * and the keyboard.
 */
package app.bridge;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;

public final class InsetsListener implements Function1, OnApplyWindowInsetsListener {
    public final int kind;

    public InsetsListener(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object value) {
        Object[] objArr;
        switch (this.kind) {
            case 0:
                objArr = new Object[1];
                // The cast and the byteValue call throw on a null or non-Byte argument. %02x
                // prints a Byte as unsigned, so (byte) -1 gives ff and (byte) 10 gives 0a.
                Byte b = (Byte) value;
                objArr[0] = b;
                b.byteValue();
                return String.format("%02x", Arrays.copyOf(objArr, 1));
            case 1:
                ((Boolean) value).getClass();
                return Unit.INSTANCE;
            default:
                objArr = new Object[1];
                Byte b2 = (Byte) value;
                objArr[0] = b2;
                b2.byteValue();
                return String.format("%02x", Arrays.copyOf(objArr, 1));
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
        Intrinsics.checkNotNullParameter(view, "v");
        WindowInsetsCompat.Impl impl = windowInsetsCompat.mImpl;
        // system bars and display cutout
        Insets insets = impl.getInsets(135);
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        // IME, so the bottom padding also clears the keyboard
        Insets insets2 = impl.getInsets(8);
        Intrinsics.checkNotNullExpressionValue(insets2, "getInsets(...)");
        // The bottom padding takes the larger of the bar inset and the keyboard inset: a 48 px
        // navigation bar under an 800 px keyboard gives 800.
        view.setPadding(insets.left, insets.top, insets.right, Math.max(insets.bottom, insets2.bottom));
        // Returning CONSUMED means descendant views receive no further insets from this dispatch.
        return WindowInsetsCompat.CONSUMED;
    }
}
