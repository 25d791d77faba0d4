/*
 * A Runnable over one object: mode 2 starts a quiet update check on the UpdateInstaller, mode 3
 * runs the Function0 it holds.
 */
package app.bridge;

public final class InstallerRunnable implements Runnable {
    public final int mode;
    public final Object target;

    public InstallerRunnable(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        if (mode == 2) {
            ((UpdateInstaller) target).check(false, null);
        } else {
            ((kotlin.jvm.functions.Function0) target).invoke();
        }
    }
}
