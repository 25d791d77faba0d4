/*
 * The activity's result registry (project code, despite the package name): registers a contract
 * and callback under a key with its own request code, starts the contract's intent for a launch,
 * and hands the parsed result of a launched key to its callback.
 */
package androidx.activity;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;

import app.collections.ResultLauncher;
import app.contracts.ActivityContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public final class l_2 {
    public final Activity activity;
    /** Key to request code. */
    public final LinkedHashMap b = new LinkedHashMap();
    /** Keys launched and waiting for their result. */
    public final ArrayList d = new ArrayList();
    public final HashMap<String, ActivityContract> contracts = new HashMap<>();
    public final HashMap<String, ActivityResultCallback> callbacks = new HashMap<>();

    public l_2(Activity activity) {
        this.activity = activity;
    }

    public ResultLauncher register(String key, ActivityContract contract, ActivityResultCallback callback) {
        b.put(key, 0x10000 + b.size());
        contracts.put(key, contract);
        callbacks.put(key, callback);
        return new ResultLauncher(this, key, contract);
    }

    public void b(int requestCode, ActivityContract contract, Intent input) {
        activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
    }

    public boolean dispatchResult(int requestCode, int resultCode, Intent data) {
        for (Object key : b.keySet()) {
            if (((Number) b.get(key)).intValue() == requestCode) {
                if (d.remove(key)) {
                    callbacks.get(key).onActivityResult(contracts.get(key).parseResult(resultCode, data));
                }
                return true;
            }
        }
        return false;
    }
}
