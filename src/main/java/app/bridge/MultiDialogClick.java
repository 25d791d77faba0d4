/*
 * Handles dialog button clicks for four purposes, chosen by action code. The code decides what
 * owner and value hold.
 */
package app.bridge;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;

import cc.peltezo.app.MainActivity;

import java.util.List;

/**
 * Generic dialog button handler for multiple use cases (cancel, env picker, store link, WebView skip).
 */
public final class MultiDialogClick implements DialogInterface.OnClickListener {
    /**
     * 0 means cancel: owner is the handled object and value is a BridgeResponder. 1 means an
     * environment list: owner is MainActivity and value is a List of Environment. 2 means a store
     * link: value is a PackageInfo. Any other code stores a webview_skip string.
     */
    public final int action;
    public final Object owner;
    public final Object value;

    public MultiDialogClick(Object obj, int i, Object obj2) {
        this.action = i;
        this.owner = obj;
        this.value = obj2;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        final MainActivity mainActivity;
        switch (this.action) {
            case 0:
                ((kotlin.jvm.internal.Ref.BooleanRef) this.owner).element = true;
                ((BridgeResponder) this.value).invoke("cancelled");
                return;
            case 1:
                dialogInterface.dismiss();
                // The clicked position indexes the list directly. For example, the second item
                // selects index 1.
                Environment env = (Environment) ((List) this.value).get(i);
                mainActivity = (MainActivity) this.owner;
                mainActivity.switchEnv(env, mainActivity.currentEnv());
                return;
            case 2:
                String packageName = ((PackageInfo) this.value).packageName;
                mainActivity = (MainActivity) this.owner;
                try {
                    mainActivity.startActivity(new Intent("android.intent.action.VIEW",
                            Uri.parse("market://details?id=".concat(packageName))));
                } catch (ActivityNotFoundException unused) {
                    // No store app installed, open the store page in a browser
                    mainActivity.openExternal("https://play.google.com/store/apps/details?id=".concat(packageName));
                }
                return;
            // Every code above 2 lands here and stores value under "webview_skip" asynchronously.
            default:
                ((SharedPreferences) ((MainActivity) this.owner).prefs.delegate)
                        .edit().putString("webview_skip", (String) this.value).apply();
                return;
        }
    }
}
