/*
 * Starts the Intent it is given and hands back the result code with the returned Intent. Mode 1
 * is the start-for-result contract that MainActivity's file picker and DownloadManager use.
 */
package app.contracts;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public final class ActivityContract {
    public final int mode;

    public ActivityContract(int mode) {
        this.mode = mode;
    }

    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    public ActivityResult parseResult(int resultCode, Intent data) {
        return new ActivityResult(resultCode, data);
    }
}
