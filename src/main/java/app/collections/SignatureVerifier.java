/*
 * Checks an Ed25519 signature (RFC 8032, pure mode) over the update manifest. Field and group
 * arithmetic use BigInteger on points in extended coordinates; only verification is needed, so
 * speed and constant time do not matter here. A signature holds as S·B = R + k·A, checked by
 * encoding S·B − k·A and comparing it with the R bytes.
 */
package app.collections;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Ed25519 签名校验。 */
public abstract class SignatureVerifier {
    /** The field prime 2^255 − 19. */
    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    /** The order of the base point, 2^252 + 27742317777372353535851937790883648493. */
    private static final BigInteger L = BigInteger.ONE.shiftLeft(252)
            .add(new BigInteger("27742317777372353535851937790883648493"));
    /** The curve constant d = −121665 / 121666. */
    private static final BigInteger D = BigInteger.valueOf(-121665)
            .multiply(BigInteger.valueOf(121666).modInverse(P)).mod(P);
    /** A square root of −1 modulo P: 2^((P − 1) / 4). */
    private static final BigInteger SQRT_M1 = BigInteger.valueOf(2).modPow(
            P.subtract(BigInteger.ONE).shiftRight(2), P);
    /** The base point: y = 4/5 with even x. */
    private static final BigInteger[] BASE = decodePoint(encodeY(
            BigInteger.valueOf(4).multiply(BigInteger.valueOf(5).modInverse(P)).mod(P)));
    /** The neutral point (0, 1) in extended coordinates. */
    private static final BigInteger[] ZERO = {BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO};

    /**
     * True when signature (64 bytes: R then S) is a valid signature by publicKey (32 bytes) over
     * the first length bytes of message. Malformed keys or signatures give false.
     */
    public static boolean verify(byte[] signature, byte[] publicKey, byte[] message, int length) {
        if (signature.length != 64 || publicKey.length != 32) return false;
        BigInteger[] a = decodePoint(publicKey);
        if (a == null) return false;
        byte[] r = Arrays.copyOfRange(signature, 0, 32);
        BigInteger s = littleEndian(Arrays.copyOfRange(signature, 32, 64));
        // A non-reduced S is rejected, so each signature has one accepted form.
        if (s.compareTo(L) >= 0) return false;
        MessageDigest sha512;
        try {
            sha512 = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        sha512.update(r);
        sha512.update(publicKey);
        sha512.update(message, 0, length);
        BigInteger k = littleEndian(sha512.digest()).mod(L);
        // S·B − k·A, where −A negates x (and so t).
        BigInteger[] negA = {P.subtract(a[0]).mod(P), a[1], a[2], P.subtract(a[3]).mod(P)};
        BigInteger[] check = add(multiply(BASE, s), multiply(negA, k));
        return Arrays.equals(encodePoint(check), r);
    }

    /** Reads bytes as an unsigned little-endian integer. */
    private static BigInteger littleEndian(byte[] bytes) {
        byte[] big = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) big[i] = bytes[bytes.length - 1 - i];
        return new BigInteger(1, big);
    }

    /** y as 32 little-endian bytes, with the top bit left for the sign of x. */
    private static byte[] encodeY(BigInteger y) {
        byte[] big = y.toByteArray();
        byte[] out = new byte[32];
        for (int i = 0; i < 32 && i < big.length; i++) out[i] = big[big.length - 1 - i];
        return out;
    }

    private static byte[] encodePoint(BigInteger[] point) {
        BigInteger zInv = point[2].modInverse(P);
        BigInteger x = point[0].multiply(zInv).mod(P);
        BigInteger y = point[1].multiply(zInv).mod(P);
        byte[] out = encodeY(y);
        if (x.testBit(0)) out[31] |= (byte) 0x80;
        return out;
    }

    /** Decodes a 32-byte point to extended coordinates, or null when it is not on the curve. */
    private static BigInteger[] decodePoint(byte[] bytes) {
        byte[] copy = bytes.clone();
        boolean sign = (copy[31] & 0x80) != 0;
        copy[31] &= 0x7f;
        BigInteger y = littleEndian(copy);
        if (y.compareTo(P) >= 0) return null;
        // x² = (y² − 1) / (d·y² + 1)
        BigInteger y2 = y.multiply(y).mod(P);
        BigInteger u = y2.subtract(BigInteger.ONE).mod(P);
        BigInteger v = D.multiply(y2).add(BigInteger.ONE).mod(P);
        BigInteger x2 = u.multiply(v.modInverse(P)).mod(P);
        BigInteger x = x2.modPow(P.add(BigInteger.valueOf(3)).shiftRight(3), P);
        if (!x.multiply(x).subtract(x2).mod(P).equals(BigInteger.ZERO)) {
            x = x.multiply(SQRT_M1).mod(P);
        }
        if (!x.multiply(x).subtract(x2).mod(P).equals(BigInteger.ZERO)) return null;
        if (x.signum() == 0 && sign) return null;
        if (x.testBit(0) != sign) x = P.subtract(x);
        return new BigInteger[] {x, y, BigInteger.ONE, x.multiply(y).mod(P)};
    }

    /** Adds two points in extended coordinates (RFC 8032, 5.1.4); also used for doubling. */
    private static BigInteger[] add(BigInteger[] p, BigInteger[] q) {
        BigInteger a = p[1].subtract(p[0]).multiply(q[1].subtract(q[0])).mod(P);
        BigInteger b = p[1].add(p[0]).multiply(q[1].add(q[0])).mod(P);
        BigInteger c = p[3].multiply(D).shiftLeft(1).multiply(q[3]).mod(P);
        BigInteger d = p[2].shiftLeft(1).multiply(q[2]).mod(P);
        BigInteger e = b.subtract(a);
        BigInteger f = d.subtract(c);
        BigInteger g = d.add(c);
        BigInteger h = b.add(a);
        return new BigInteger[] {
                e.multiply(f).mod(P), g.multiply(h).mod(P), f.multiply(g).mod(P), e.multiply(h).mod(P)};
    }

    /** n·point by double-and-add from the top bit down. */
    private static BigInteger[] multiply(BigInteger[] point, BigInteger n) {
        BigInteger[] result = ZERO;
        for (int i = n.bitLength() - 1; i >= 0; i--) {
            result = add(result, result);
            if (n.testBit(i)) result = add(result, point);
        }
        return result;
    }
}
