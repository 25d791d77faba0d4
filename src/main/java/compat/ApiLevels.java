/*
 * The API level this process runs on, read once.
 */
package compat;

import android.os.Build;

public abstract class ApiLevels {

    public static final int level = Build.VERSION.SDK_INT;
}
