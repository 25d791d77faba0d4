/*
 * Decodes hex text into bytes for HexCodec, two digits per byte, either letter case. Bad input
 * throws, and HexCodec wraps the failure in a HexException.
 */
package text;

public final class HexDecoder {

    /** Decodes the first length characters of str; an odd length or a non-hex digit throws. */
    public byte[] decode(String str, int length) {
        if (length % 2 != 0) {
            throw new IllegalArgumentException("odd number of hex digits: " + length);
        }
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(str.charAt(i * 2), 16);
            int low = Character.digit(str.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("invalid hex digit at " + (high < 0 ? i * 2 : i * 2 + 1));
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}
