/*
 * Turns a string result into an opaque ARGB color and applies it as the activity's theme
 * background. The string passes first through a hex pattern check, then through an rgb pattern
 * check with an optional alpha group. Any value it cannot parse or accept leaves the theme
 * untouched.
 */
package app.bridge;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.webkit.ValueCallback;

import cc.peltezo.app.MainActivity;

import app.update.ShellUtils;

import java.util.ArrayList;

/**
 * Parses a hex or rgb-style color returned by the page and applies it as the theme background.
 */
public final class ThemeColorCallback implements ValueCallback {
    public final MainActivity activity;

    public ThemeColorCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        Integer valueOf;
        Double d;
        parse:
        {
            if (str == null) {
                valueOf = null;
            } else {
                // A null trimChar means there is nothing to parse, and the color is rejected.
                String trimChar = kotlin.text.StringsKt.trim(kotlin.text.StringsKt.trim((CharSequence) str).toString(), '\"');
                if (trimChar == null) {
                    valueOf = null;
                } else {
                    kotlin.text.MatchResult match = ColorPatterns.hex.matchEntire(trimChar);
                    if (match != null) {
                        // The value at index 1 of the hex match holds the digits without the
                        // leading '#'.
                        String str2 = match.getGroupValues().get(1);
                        // Expand the short form (#abc -> #aabbcc)
                        if (str2.length() == 3) {
                            // Doubles each digit. For example, "abc" becomes "aa", "bb", "cc",
                            // combined into "aabbcc".
                            ArrayList arrayList = new ArrayList(str2.length());
                            for (int i = 0; i < str2.length(); i++) {
                                char charAt = str2.charAt(i);
                                arrayList.add("" + charAt + charAt);
                            }
                            str2 = kotlin.collections.CollectionsKt.joinToString(arrayList, "", "", "", -1, "...", null);
                        }
                        ShellUtils.checkRadix(16);
                        // Setting the top byte forces full opacity. For example, "1a2b3c" gives
                        // 0xFF1A2B3C.
                        valueOf = Integer.valueOf(0xFF000000 | Integer.parseInt(str2, 16));
                    } else {
                        kotlin.text.MatchResult match2 = ColorPatterns.rgb.matchEntire(trimChar);
                        if (match2 == null) {
                            valueOf = null;
                        } else {
                            // Index 4 of the rgb match holds the alpha text. An empty string means
                            // no alpha was given, and the color is accepted as opaque.
                            String str3 = match2.getGroupValues().get(4);
                            // Colors that are not (almost) opaque are ignored
                            if (str3.length() > 0) {
                                // A trailing '%' selects the percent branch. Otherwise the whole
                                // text is parsed as a fraction, so "0.995" is accepted and "0.5"
                                // is rejected.
                                if (str3.length() <= 0 || str3.charAt(kotlin.text.StringsKt.getLastIndex(str3)) != '%') {
                                    d = kotlin.text.StringsKt.toDoubleOrNull(str3);
                                } else {
                                    // Drops the final '%' and divides by 100. For example, "99%"
                                    // gives 0.99 and passes, while "98%" gives 0.98 and fails.
                                    int length = str3.length() - 1;
                                    if (length < 0) {
                                        length = 0;
                                    }
                                    Double parseOrNull = kotlin.text.StringsKt.toDoubleOrNull(kotlin.text.StringsKt.take(str3, length));
                                    d = parseOrNull == null ? null : Double.valueOf(parseOrNull.doubleValue() / 100);
                                }
                                // A null d, meaning the number did not parse, rejects the color
                                // the same way a low alpha does. Breaking out of the labeled block
                                // skips the component parsing.
                                if (d == null || d.doubleValue() < 0.99d) {
                                    valueOf = null;
                                    break parse;
                                }
                            }
                            // Read the red, green and blue groups 1..3
                            kotlin.ranges.IntProgression intProgression = new kotlin.ranges.IntProgression(1, 3, 1);
                            ArrayList arrayList2 = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(intProgression, 10));
                            kotlin.collections.IntIterator iterator = intProgression.iterator();
                            while (iterator.hasNext()) {
                                int nextInt = iterator.nextInt();
                                // Components are parsed as decimal integers, in the order of
                                // indices 1, 2 and 3.
                                arrayList2.add(Integer.valueOf(Integer.parseInt(match2.getGroupValues().get(nextInt))));
                            }
                            int intValue = ((Number) arrayList2.get(0)).intValue();
                            int intValue2 = ((Number) arrayList2.get(1)).intValue();
                            int intValue3 = ((Number) arrayList2.get(2)).intValue();
                            // Any component above 255 rejects the whole color instead of clamping
                            // it.
                            if (intValue > 255 || intValue2 > 255 || intValue3 > 255) {
                                valueOf = null;
                            } else {
                                // Packs the components as red, green and blue under an opaque
                                // alpha byte. For example, 255, 128 and 0 give 0xFFFF8000.
                                valueOf = Integer.valueOf(0xFF000000 | (intValue << 16) | (intValue2 << 8) | intValue3);
                            }
                        }
                    }
                }
            }
        }
        // Unparsed or rejected input ends here with no side effects.
        if (valueOf == null) {
            return;
        }
        int intValue4 = valueOf.intValue();
        MainActivity mainActivity = this.activity;
        // Work happens only when the color changes, so repeating the same value writes nothing and
        // repaints nothing.
        if (intValue4 != mainActivity.themeBg) {
            mainActivity.themeBg = intValue4;
            ((SharedPreferences) mainActivity.prefs.delegate)
                    .edit().putInt("theme_bg", intValue4).apply();
            mainActivity.rootLayout.setBackgroundColor(intValue4);
            mainActivity.webView.setBackgroundColor(intValue4);
            mainActivity.getWindow().setBackgroundDrawable(new ColorDrawable(intValue4));
            mainActivity.views.applyTheme(intValue4);
            mainActivity.applySystemBarStyle(intValue4);
        }
    }
}
