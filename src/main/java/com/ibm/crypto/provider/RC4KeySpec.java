/*
 * Holds a private copy of RC4 key bytes, taken from a given offset to the end of an array and
 * checked to be 1 to 256 bytes long. getKey returns a fresh copy, and finalize zeroes the bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.KeySpec;
import java.util.Arrays;

public class RC4KeySpec implements KeySpec {

    private byte[] keyBytes;

    private static final String[] messages = new String[4];

    static {
        messages[0] = "";
        messages[1] = "";
        messages[2] = "";
        messages[3] = "";
    }

    public RC4KeySpec(byte[] key) throws InvalidKeyException {
        this(key, 0);
    }

    /**
     * Checks run in order: null, empty, nothing left after offset, then more than 256 bytes.
     */
    public RC4KeySpec(byte[] key, int offset) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException(messages[3]);
        } else if (key.length == 0) {
            throw new InvalidKeyException(messages[1]);
        } else if ((key.length - offset) <= 0) {
            throw new InvalidKeyException(messages[2]);
        } else if ((key.length - offset) > 256) {
            throw new InvalidKeyException(messages[0]);
        }

        keyBytes = new byte[key.length - offset];
        System.arraycopy(key, offset, keyBytes, 0, key.length - offset);
    }

    public byte[] getKey() {
        // A copy is returned, so callers cannot alter the stored key.
        return keyBytes.clone();
    }

    protected void finalize() {
        // The key bytes are zeroed before the reference is dropped.
        if (keyBytes != null) {
            Arrays.fill(keyBytes, (byte) 0);
            keyBytes = null;
        }
    }
}
