/*
 * IOException that update checks treat as no update and downloads report as http_404.
 */
package app.bridge;

import java.io.IOException;

public final class NotFoundException extends IOException {
    public NotFoundException(String str) {
        super(str);
    }
}
