/*
 * The two color forms ThemeColorCallback accepts, matched against the whole trimmed text.
 */
package app.bridge;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

public abstract class ColorPatterns {

    /** Group 1 holds the three or six hex digits after the '#'. */
    public static final Regex hex = new Regex("^#([0-9a-fA-F]{6}|[0-9a-fA-F]{3})$");

    /**
     * rgb()/rgba(): groups 1..3 hold the decimal red, green and blue; group 4 the optional alpha
     * as a fraction or a percentage, empty when absent.
     */
    public static final Regex rgb = new Regex(
            "^rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(?:[,/]\\s*([0-9]*\\.?[0-9]+%?)\\s*)?\\)$",
            RegexOption.IGNORE_CASE);
}
