/*
 * Background task that abandons the PackageInstaller session with the stored id. Any Throwable
 * from the package manager calls is swallowed, so the task always completes and returns Unit to
 * its caller.
 */
package app.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class AbandonSessionTask implements Function0 {
    public final UpdateInstaller updater;
    public final int sessionId;

    public AbandonSessionTask(UpdateInstaller updateInstaller, int sessionId) {
        this.updater = updateInstaller;
        this.sessionId = sessionId;
    }

    @Override
    public final Object invoke() {
        UpdateInstaller updateInstaller = this.updater;
        try {
            updateInstaller.activity.getPackageManager().getPackageInstaller().abandonSession(this.sessionId);
        } catch (Throwable unused) {
        }
        return Unit.INSTANCE;
    }
}
