/*
 * Checks an Ed25519 signature (RFC 8032, pure mode) over the update manifest, handing on to
 * Bouncy Castle's Ed25519.
 */
package app.collections;

import org.bouncycastle.math.ec.rfc8032.Ed25519;

/** Ed25519 签名校验。 */
public abstract class SignatureVerifier {
    /**
     * True when signature (64 bytes: R then S) is a valid signature by publicKey (32 bytes) over
     * the first length bytes of message. Malformed keys or signatures give false.
     */
    public static boolean verify(byte[] signature, byte[] publicKey, byte[] message, int length) {
        if (signature.length != 64 || publicKey.length != 32) return false;
        return Ed25519.verify(signature, 0, publicKey, 0, message, 0, length);
    }
}
