/*
 * Unchecked exception for hex decoding failures whose getCause returns the publicly assigned cause
 * field.
 */
package codec.hex;

@SuppressWarnings("serial")
public final class HexException extends IllegalStateException {

    public Exception cause;

    public HexException(String message) {
        super(message);
    }

    @Override
    public final Throwable getCause() {
        return this.cause;
    }
}
