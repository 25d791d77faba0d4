/*
 * Marks a package-installer session as requiring explicit user confirmation before it installs.
 */
package app.bridge;

import android.content.pm.PackageInstaller;

public abstract class InstallSessionConfig {
    public static void requireUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    }
}
