/*
 * Reads one named property as a PrivilegedAction. Mode 0 returns the java.security Security
 * property and any other mode returns the System property; either may be null.
 */
package app.sysprop;

import java.security.PrivilegedAction;
import java.security.Security;

public final class PropertyAction implements PrivilegedAction {

    public final int mode;
    public final String name;

    public PropertyAction(String name, int mode) {
        this.mode = mode;
        this.name = name;
    }

    @Override
    public final Object run() {
        switch (this.mode) {
            case 0:
                return Security.getProperty(this.name);
            default:
                return System.getProperty(this.name);
        }
    }
}
