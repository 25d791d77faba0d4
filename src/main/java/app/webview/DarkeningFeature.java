/*
 * Reports whether algorithmic darkening is available. The framework side needs API 33. Below API
 * 29, a WebView that claims support must also have a version name whose leading number is at least
 * 105.
 */
package app.webview;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import compat.ApiLevels;

public final class DarkeningFeature extends BaseFeature {

    /**
     * Captures the leading digits of a version name, e.g. 104 from 104.0.5112.
     */
    public final Pattern versionPattern = Pattern.compile("\\A\\d+");

    public DarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isSupportedByFramework() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    public final boolean isSupportedByWebView() {
        boolean supported = super.isSupportedByWebView();
        if (supported && Build.VERSION.SDK_INT < 29) {
            // WebView.getCurrentWebViewPackage exists from API 26; below it, and without a current
            // WebView package, the feature counts as unsupported.
            PackageInfo currentWebViewPackage = ApiLevels.level >= 26 ? WebView.getCurrentWebViewPackage() : null;
            if (currentWebViewPackage == null) {
                return false;
            }
            Matcher matcher = versionPattern.matcher(currentWebViewPackage.versionName);
            // A version name with no leading digits fails find() and also counts as unsupported.
            return matcher.find() && Integer.parseInt(currentWebViewPackage.versionName.substring(matcher.start(), matcher.end())) >= 105;
        }
        return supported;
    }
}
