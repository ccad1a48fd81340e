/*
 * Keeps its own copy of the raw RC2 key bytes: it refuses null or empty data, returns a fresh copy
 * on every getEncoded call, zeroes the bytes in finalize, and leaves the upper length bound to
 * RC2Crypt's key expansion, which takes at most 128 bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * An RC2 key: a copy of the raw key bytes it is given.
 */
final class RC2SecretKey implements SecretKey {
    static final long serialVersionUID = 4265408553962455398L;

    private byte[] key;

    public RC2SecretKey(byte[] keyData) throws InvalidKeyException {
        if (keyData == null || keyData.length == 0) {
            throw new InvalidKeyException("RC2 key data missing");
        }
        this.key = keyData.clone();
    }

    public String getAlgorithm() {
        return "RC2";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        return key.clone();
    }

    protected void finalize() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }
}
