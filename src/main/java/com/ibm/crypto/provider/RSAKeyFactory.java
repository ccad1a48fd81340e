/*
 * Offers RSA key checks and key conversion as static methods that keep no state. checkKeySize
 * applies this provider's fixed modulus bounds through checkKeyLengths, which callers can also use
 * with their own bounds. toRSAKey returns this package's key classes unchanged and rebuilds any
 * other JCA RSA key from its components.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.interfaces.RSAKey;

/**
 * Checks of RSA key sizes and public exponents, and translation of RSA keys of other providers into this
 * provider's key classes.
 */
final class RSAKeyFactory {
    static final int MIN_MODLEN = 512;
    static final int MAX_MODLEN = 65536;

    // Moduli longer than this take public exponents of at most MAX_RESTRICTED_EXPLEN bits
    private static final int MAX_MODLEN_RESTRICT_EXPONENT = 3072;
    private static final int MAX_RESTRICTED_EXPLEN = 64;

    static void checkKeySize(int modBits, BigInteger e) throws InvalidKeyException {
        checkKeyLengths(modBits, e, MIN_MODLEN, MAX_MODLEN);
    }

    static void checkKeyLengths(int modBits, BigInteger e, int minBits, int maxBits) throws InvalidKeyException {
        if (modBits < minBits) {
            throw new InvalidKeyException("RSA keys must be at least " + minBits + " bits long");
        }
        if (modBits > maxBits) {
            throw new InvalidKeyException("RSA keys must be no longer than " + maxBits + " bits");
        }
        // A null exponent skips all exponent checks, so only the modulus length is tested.
        if (e == null) {
            return;
        }
        // testBit(0) reads the lowest bit, so even exponents such as 4 fail, along with zero and
        // negative values.
        if (e.signum() <= 0 || !e.testBit(0)) {
            throw new InvalidKeyException("RSA public exponent must be a positive odd number");
        }
        // The bound applies only above 3072 bits. A 4096-bit modulus passes with the 17-bit
        // exponent 65537 and is refused with a 65-bit exponent, while a 3072-bit modulus takes any
        // positive odd exponent.
        if (modBits > MAX_MODLEN_RESTRICT_EXPONENT && e.bitLength() > MAX_RESTRICTED_EXPLEN) {
            throw new InvalidKeyException("RSA exponents can be no more than " + MAX_RESTRICTED_EXPLEN
                    + " bits if the modulus is longer than " + MAX_MODLEN_RESTRICT_EXPONENT + " bits");
        }
    }

    static RSAKey toRSAKey(Key key) throws InvalidKeyException {
        // These unqualified names are this package's own key classes; the java.security.interfaces
        // types are spelled out in full below.
        if (key instanceof RSAPublicKey || key instanceof RSAPrivateKey || key instanceof RSAPrivateCrtKey) {
            return (RSAKey) key;
        }
        if (key instanceof java.security.interfaces.RSAPublicKey) {
            java.security.interfaces.RSAPublicKey rsaKey = (java.security.interfaces.RSAPublicKey) key;
            return new RSAPublicKey(rsaKey.getModulus(), rsaKey.getPublicExponent());
        }
        // The CRT test must come before the plain private-key test, because a CRT key is also an
        // RSAPrivateKey and would otherwise lose its primes and exponents.
        if (key instanceof java.security.interfaces.RSAPrivateCrtKey) {
            java.security.interfaces.RSAPrivateCrtKey rsaKey = (java.security.interfaces.RSAPrivateCrtKey) key;
            return new RSAPrivateCrtKey(rsaKey.getModulus(), rsaKey.getPrivateExponent(),
                    rsaKey.getPublicExponent(), rsaKey.getPrimeP(), rsaKey.getPrimeQ(),
                    rsaKey.getPrimeExponentP(), rsaKey.getPrimeExponentQ(), rsaKey.getCrtCoefficient());
        }
        if (key instanceof java.security.interfaces.RSAPrivateKey) {
            java.security.interfaces.RSAPrivateKey rsaKey = (java.security.interfaces.RSAPrivateKey) key;
            return new RSAPrivateKey(rsaKey.getModulus(), rsaKey.getPrivateExponent());
        }
        // A null key fails every instanceof test and reaches this line.
        throw new InvalidKeyException(key == null ? "No RSA key given"
                : "Not an RSA key: " + key.getClass().getName());
    }
}
