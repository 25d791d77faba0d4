/*
 * Stand-in for AndroidX's androidx.activity.result.ActivityResultRegistry, as ComponentActivity
 * holds it: registers a contract and callback under a key with its own request code, starts the
 * contract's intent for a launch, and hands the parsed result of a launched key to its callback.
 */
package androidx.activity.result;

import android.app.Activity;
import android.content.Intent;

import app.collections.ResultLauncher;
import app.contracts.ActivityContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class ActivityResultRegistry {
    public final Activity activity;
    /** Key to request code. */
    public final LinkedHashMap keyToRequestCode = new LinkedHashMap();
    /** Keys launched and waiting for their result. */
    public final ArrayList launchedKeys = new ArrayList();
    public final HashMap<String, ActivityContract> contracts = new HashMap<>();
    public final HashMap<String, ActivityResultCallback> callbacks = new HashMap<>();

    public ActivityResultRegistry(Activity activity) {
        this.activity = activity;
    }

    public ResultLauncher register(String key, ActivityContract contract, ActivityResultCallback callback) {
        keyToRequestCode.put(key, 0x10000 + keyToRequestCode.size());
        contracts.put(key, contract);
        callbacks.put(key, callback);
        return new ResultLauncher(this, key, contract);
    }

    public void onLaunch(int requestCode, ActivityContract contract, Intent input) {
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
    }

    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        for (Object key : keyToRequestCode.keySet()) {
            if (((Number) keyToRequestCode.get(key)).intValue() == requestCode) {
                if (launchedKeys.remove(key)) {
                    callbacks.get(key).onActivityResult(contracts.get(key).parseResult(resultCode, data));
                }
                return true;
            }
        }
        return false;
    }
}
