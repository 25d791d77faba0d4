/*
 * A feature that the framework itself offers from API level minSdk on.
 */
package app.webview;

import android.os.Build;

public class ExtendedFeature extends BaseFeature {

    public final int minSdk;

    public ExtendedFeature(String name, String internalName, int minSdk) {
        super(name, internalName);
        this.minSdk = minSdk;
    }

    @Override
    public boolean isSupportedByFramework() {
        return Build.VERSION.SDK_INT >= minSdk;
    }
}
