/*
 * IOException carrying an HTTP status, which callers report as http_ plus the code, for example
 * http_503.
 */
package app.bridge;

import java.io.IOException;

public final class HttpException extends IOException {
    public final int code;

    public HttpException(int code) {
        super("HTTP " + code);
        this.code = code;
    }
}
