/*
 * Launches an Intent through a registry by key. The request code registered for the key is looked
 * up, and an unregistered key fails with IllegalStateException. The key is added to a list held by
 * the registry around the call that starts the launch.
 */
package app.collections;

import android.content.Intent;

import androidx.activity.result.ActivityResultRegistry;

import app.contracts.ActivityContract;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class ResultLauncher extends androidx.activity.result.ActivityResultLauncher<Intent> {

    public final Object registry;
    public final Serializable key;
    public final Object contract;

    public ResultLauncher() {
        this.registry = new int[10];
        this.key = new int[10];
        this.contract = new int[10];
    }

    public ResultLauncher(ActivityResultRegistry registry, String key, ActivityContract activityContract) {
        this.registry = registry;
        this.key = key;
        this.contract = activityContract;
    }

    public void launch(Intent intent) {
        ActivityResultRegistry registry = (ActivityResultRegistry) this.registry;
        LinkedHashMap keyToRequestCode = registry.keyToRequestCode;
        final String launchKey = (String) this.key;
        Object requestCodeValue = keyToRequestCode.get(launchKey);
        ActivityContract activityContract = (ActivityContract) this.contract;
        if (requestCodeValue == null) {
            throw new IllegalStateException("Attempting to launch an unregistered ActivityResultLauncher with contract " + activityContract + " and input " + intent + ". You must ensure the ActivityResultLauncher is registered before calling launch().");
        }
        // The stored value must be a Number.
        int requestCode = ((Number) requestCodeValue).intValue();
        final ArrayList launchedKeys = registry.launchedKeys;
        // The key is added before the registry call and removed again if that call throws, so a
        // failed launch leaves no entry for it. The exception is rethrown unchanged.
        launchedKeys.add(launchKey);
        try {
            registry.onLaunch(requestCode, activityContract, intent);
        } catch (Exception e) {
            launchedKeys.remove(launchKey);
            throw e;
        }
    }
}
