/*
 * Keeps the key bytes obtained from a SealKeySpec built on the given data, so that spec's checks
 * decide which data is accepted; it hands out copies and zeroes its own bytes in finalize.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

// The SEAL secret key that SealKeyGenerator makes: 20 bytes of key data
final class SealSecretKey implements SecretKey {
    static final long serialVersionUID = 1L;

    private byte[] key;

    public SealSecretKey(byte[] keyData) throws InvalidKeyException {
        this.key = new SealKeySpec(keyData).getKey();
    }

    public String getAlgorithm() {
        return "SEAL";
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
