/*
 * Answers whether a named flag holds the text true, taking its value from the first of three
 * sources that has one.
 */
package app.sysprop;

import java.security.AccessControlException;
import java.security.AccessController;
import java.util.Map;

public abstract class PropertyFlags {

    /**
     * Per-thread map from name to value, consulted only when the security property is null; an
     * absent or null entry falls through to the system property.
     */
    public static final ThreadLocal overrides = new ThreadLocal();

    // Looks up the security property, then the thread-local overrides, then the system property.
    @SuppressWarnings("unchecked")
    public static boolean isPropertyTrue(String name) {
        String value;
        try {
            value = (String) AccessController.doPrivileged(new PropertyAction(name, 0));
            if (value == null) {
                Map map = (Map) overrides.get();
                if (map == null || (value = (String) map.get(name)) == null) {
                    value = (String) AccessController.doPrivileged(new PropertyAction(name, 1));
                }
            }
            // Case-insensitive match on exactly four letters: TRUE and tRuE count, while yes, 1 or
            // padded values give false.
            if (value != null && value.length() == 4) {
                if ((value.charAt(0) == 't' || value.charAt(0) == 'T') && ((value.charAt(1) == 'r' || value.charAt(1) == 'R') && (value.charAt(2) == 'u' || value.charAt(2) == 'U'))) {
                    return value.charAt(3) == 'e' || value.charAt(3) == 'E';
                }
                return false;
            }
        } catch (AccessControlException e) {
            return false;
        }
        return false;
    }
}
