/*
 * Checked exception whose message is also kept in code, which is used as an error code.
 */
package app.bridge;

public final class InstallException extends Exception {
    public final String code;

    public InstallException(String str) {
        super(str);
        this.code = str;
    }
}
