/*
 * Checked exception for update failures that carries an error code beside the message; only the
 * message is required to be non-null.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateException extends Exception {
    @SuppressWarnings("unused")
    public final String errorCode;
    public UpdateException(String code, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
        errorCode = code;
    }
}
