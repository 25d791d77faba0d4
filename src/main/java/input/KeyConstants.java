/*
 * Constants for the unhandled key event check in ShellUtils.isKeyReplayed.
 */
package input;

public abstract class KeyConstants {

    /** No flags set. */
    public static final int defaultFlags = 0;
}
