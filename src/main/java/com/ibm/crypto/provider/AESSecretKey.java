/*
 * Wraps raw AES key bytes as a SecretKey with algorithm AES and format RAW; the constructor checks
 * only for null, not for length.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;

import javax.crypto.SecretKey;

// An AES key in raw form, made by AESKeyFactory.
final class AESSecretKey implements SecretKey {
    private byte[] key;
    static final long serialVersionUID = 1L;

    public AESSecretKey(byte[] keyData) throws InvalidKeyException {
        if (keyData == null) {
            throw new InvalidKeyException("AES key bytes are null");
        }
        this.key = keyData.clone();
    }

    public String getAlgorithm() {
        return "AES";
    }

    public String getFormat() {
        return "RAW";
    }

    public byte[] getEncoded() {
        // Each call returns a new copy, so callers may clear or change it freely.
        return key.clone();
    }
}
