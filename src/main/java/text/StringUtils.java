/*
 * String helpers for text that comes from the page.
 */
package text;

public abstract class StringUtils {

    /** Keeps at most max characters from the start of str; a shorter str comes back unchanged. */
    public static String truncate(String str, int max) {
        return str.length() <= max ? str : str.substring(0, max);
    }
}
