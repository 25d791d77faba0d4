/*
 * Reads a package's full version code, available from API 28.
 */
package update;

import android.content.pm.PackageInfo;

public abstract class PackageVersion {

    /** versionCode with versionCodeMajor in the upper 32 bits. */
    public static long longVersionCode(PackageInfo info) {
        return info.getLongVersionCode();
    }
}
