/*
 * Runs an update check in the background. It fetches the latest manifest through UpdateHelper and
 * parses it with ShellUtils, then compares its version code with the highest one saved and with
 * this build. Every outcome, each failure included, becomes a CheckResult. That result, the manual
 * flag and the optional reply dispatcher are posted to the updater's handler as an
 * UpdateResultHandler, which does all the UI work.
 */
package app.bridge;

import android.util.Log;

import app.update.ShellUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import update.UpdateHelper;

import java.io.IOException;
import java.time.Instant;

public final class UpdateCheckTask implements Function0 {
    public final BridgeResponder callback;
    public final boolean manual;
    public final UpdateInstaller updater;

    @Override
    public final Object invoke() {
        CheckResult checkResult;
        UpdateInstaller updateInstaller = this.updater;
        try {
            byte[] fetchLatestJson = UpdateHelper.fetchLatestJson();
            UpdateManifest updateManifest = ShellUtils.parseManifest(fetchLatestJson, "947f761dec94736f187e6c721420345333988f9c8a9b7cd3ae035886cee396ee", updateInstaller.activity.getPackageName(), Instant.now());
            long versionCode = updateManifest.versionCode;
            long seenCodeRelease = updateInstaller.prefs.getSeenCodeRelease();
            // A manifest older than the highest saved version code is refused with error code
            // stale, so the saved value can only rise.
            if (versionCode < seenCodeRelease) {
                throw new UpdateException("stale", "清单比见过的旧");
            }
            if (versionCode > seenCodeRelease) {
                updateInstaller.prefs.saveSeenCodeRelease(versionCode);
            }
            // 6 is the version code of this build
            if (versionCode <= 6) {
                checkResult = new CheckResult("latest", updateManifest, null, 4);
            } else {
                // A newer version is forced when this build is below the manifest's
                // minVersionCode. Version 8 with minimum 7 is forced, version 8 with minimum 5 is
                // available, and version 6 or lower is latest.
                checkResult = new CheckResult(6 < updateManifest.minVersionCode ? "forced" : "available", updateManifest, null, 4);
            }
        } catch (NotFoundException unused) {
            // A missing manifest is reported as latest with no manifest, not as an error.
            checkResult = new CheckResult("latest", null, null, 6);
        } catch (UpdateException e) {
            checkResult = new CheckResult("error", null, e.errorCode, 2);
        } catch (HttpException e2) {
            checkResult = new CheckResult("error", null, "http_" + e2.code, 2);
        } catch (IOException unused2) {
            checkResult = new CheckResult("error", null, "network", 2);
        } catch (RuntimeException e3) {
            // Unexpected runtime failures are logged and reported as network, so the result
            // handler still runs.
            Log.w("PelteZoUpdate", "check", e3);
            checkResult = new CheckResult("error", null, "network", 2);
        }
        updateInstaller.handler.post(new UpdateResultHandler(updateInstaller, checkResult, this.manual, this.callback));
        return Unit.INSTANCE;
    }

    public UpdateCheckTask(UpdateInstaller updateInstaller, boolean manual, BridgeResponder responderDispatcher) {
        this.updater = updateInstaller;
        this.manual = manual;
        this.callback = responderDispatcher;
    }
}
