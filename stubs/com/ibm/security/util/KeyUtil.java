/*
 * Stand-in for the outside class com.ibm.security.util.KeyUtil: key checks and byte helpers that the key
 * agreements call, written plainly.
 */
package com.ibm.security.util;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public final class KeyUtil {

    private KeyUtil() {
    }

    /**
     * Checks a public key that a key agreement is about to use. A Diffie-Hellman public value y must lie in
     * [2, p-2]; other keys are left to their own checks.
     */
    public static void validate(Key key) throws InvalidKeyException {
        if (key == null)
            throw new NullPointerException("the key to be validated cannot be null");
        if (key instanceof DHPublicKey) {
            DHPublicKey dh = (DHPublicKey) key;
            DHParameterSpec params = dh.getParams();
            BigInteger y = dh.getY();
            BigInteger p = params.getP();
            BigInteger two = BigInteger.valueOf(2);
            if (y.compareTo(two) < 0 || y.compareTo(p.subtract(two)) > 0)
                throw new InvalidKeyException("Diffie-Hellman public key is out of range [2, p-2]");
        }
    }

    /** The bytes without their leading zero bytes (at least one byte is kept). */
    public static byte[] trimZeroes(byte[] b) {
        int i = 0;
        while (i < b.length - 1 && b[i] == 0)
            i++;
        return i == 0 ? b : Arrays.copyOfRange(b, i, b.length);
    }
}
