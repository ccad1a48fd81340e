/*
 * Checks raw AES key bytes when built and keeps a private copy, and getKey hands out a fresh copy
 * each time.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;

// The key material of an AES key (16, 24 or 32 bytes).
public class AESKeySpec implements KeySpec {

    private byte[] keyBytes;

    public AESKeySpec(byte[] key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("AES key bytes are null");
        } else if (!AESCrypt.isValidKeySize(key.length)) {
            throw new InvalidKeyException("Invalid AES key length: " + key.length + " bytes");
        }

        // Cloning stops later writes to the caller's array from changing the stored key.
        keyBytes = key.clone();
    }

    public byte[] getKey() {
        return keyBytes.clone();
    }
}
