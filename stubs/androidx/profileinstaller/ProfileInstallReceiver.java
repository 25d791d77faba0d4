/*
 * Stand-in for AndroidX's androidx.profileinstaller.ProfileInstallReceiver. No ahead-of-time
 * profile is installed here; the receiver exists so the manifest entry and its callers resolve.
 */
package androidx.profileinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProfileInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
