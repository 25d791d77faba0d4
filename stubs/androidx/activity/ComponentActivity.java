/*
 * Stand-in for AndroidX's androidx.activity.ComponentActivity (Google's package is not served here):
 * an Activity with the result registry and the back dispatcher that MainActivity calls.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;

import app.contracts.ActivityContract;

public class ComponentActivity extends Activity {
    public final ActivityResultRegistry activityResultRegistry = new ActivityResultRegistry(this);
    private final OnBackPressedDispatcher onBackPressedDispatcher = new OnBackPressedDispatcher(this);

    /**
     * No lifecycle check here; AndroidX throws when registering after the activity has started.
     */
    public final ActivityResultLauncher registerForActivityResult(ActivityContract contract, ActivityResultCallback callback) {
        return activityResultRegistry.register("activity_rq#" + activityResultRegistry.keyToRequestCode.size(), contract, callback);
    }

    public final OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return onBackPressedDispatcher;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!activityResultRegistry.dispatchResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressedDispatcher.onBackPressed();
    }
}
