/*
 * IOException with the fixed message sha256, which DownloadTask reports as bad_hash.
 */
package app.bridge;

import java.io.IOException;

public final class BadHashException extends IOException {
    public BadHashException() {
        super("sha256");
    }
}
