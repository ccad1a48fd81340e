/*
 * Reads the message bytes as an unsigned number below the modulus, raises it to the key's
 * exponent, and writes the result back as exactly as many bytes as the modulus needs. A private
 * key whose five CRT values are all present and positive takes two half-size exponentiations
 * joined by Garner's formula. Any other private key uses the private exponent directly. All
 * methods are static and share no state.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.interfaces.RSAKey;

import javax.crypto.BadPaddingException;

/**
 * Raw RSA: the modular exponentiation with a public or private key, the private one through the Chinese
 * remainder theorem where the key holds its primes.
 */
final class RSACore {

    static int getByteLength(RSAKey key) {
        // Bits are rounded up to whole bytes: a 2048-bit modulus gives 256, and so does a 2047-bit
        // one.
        return (key.getModulus().bitLength() + 7) / 8;
    }

    static byte[] rsa(byte[] msg, java.security.interfaces.RSAPublicKey key) throws BadPaddingException {
        BigInteger n = key.getModulus();
        return toBytes(parse(msg, n).modPow(key.getPublicExponent(), n), getByteLength(key));
    }

    static byte[] rsa(byte[] msg, java.security.interfaces.RSAPrivateKey key) throws BadPaddingException {
        BigInteger n = key.getModulus();
        BigInteger c = parse(msg, n);
        if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
            java.security.interfaces.RSAPrivateCrtKey crtKey = (java.security.interfaces.RSAPrivateCrtKey) key;
            BigInteger p = crtKey.getPrimeP();
            BigInteger q = crtKey.getPrimeQ();
            BigInteger dP = crtKey.getPrimeExponentP();
            BigInteger dQ = crtKey.getPrimeExponentQ();
            BigInteger qInv = crtKey.getCrtCoefficient();
            if (p != null && q != null && dP != null && dQ != null && qInv != null
                    && p.signum() > 0 && q.signum() > 0 && dP.signum() > 0 && dQ.signum() > 0 && qInv.signum() > 0) {
                BigInteger m1 = c.modPow(dP, p);
                BigInteger m2 = c.modPow(dQ, q);
                // m1 - m2 may be negative, but BigInteger.mod always returns a value from 0 to p -
                // 1, so h * q + m2 is the result mod p * q.
                BigInteger h = m1.subtract(m2).multiply(qInv).mod(p);
                return toBytes(h.multiply(q).add(m2), getByteLength(key));
            }
        }
        return toBytes(c.modPow(key.getPrivateExponent(), n), getByteLength(key));
    }

    private static BigInteger parse(byte[] msg, BigInteger n) throws BadPaddingException {
        // Signum 1 reads the bytes as unsigned big-endian, so leading zero bytes are allowed and a
        // high first bit does not make the value negative.
        BigInteger value = new BigInteger(1, msg);
        if (value.compareTo(n) >= 0) {
            throw new BadPaddingException("Message is larger than the modulus");
        }
        return value;
    }

    // Gives the value as exactly len bytes, left-padded with zeros
    private static byte[] toBytes(BigInteger value, int len) {
        // toByteArray may add a zero sign byte, giving for example 257 bytes for a 2048-bit value
        // with its top bit set. Taking the last len bytes drops that byte, and shorter values land
        // at the right end with zeros before them.
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[len];
        int copy = Math.min(bytes.length, len);
        System.arraycopy(bytes, bytes.length - copy, out, len - copy, copy);
        return out;
    }
}
