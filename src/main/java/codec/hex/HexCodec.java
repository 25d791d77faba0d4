/*
 * Decodes a hex string with one shared decoder. Any failure, including a null argument, becomes a
 * HexException that keeps the original exception as its cause.
 */
package codec.hex;

import text.HexDecoder;

public abstract class HexCodec {

    public static final HexDecoder decoder = new HexDecoder();

    public static byte[] decodeHex(String hex) {
        try {
            return decoder.decode(hex, hex.length());
        } catch (Exception e) {
            HexException hexException = new HexException("exception decoding Hex string: " + e.getMessage());
            hexException.cause = e;
            throw hexException;
        }
    }
}
