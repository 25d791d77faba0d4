/*
 * Reads a colour resource in the context's theme.
 */
package compat;

import android.content.Context;

public abstract class ContextColors {

    public static int getColor(Context context, int id) {
        return context.getColor(id);
    }
}
