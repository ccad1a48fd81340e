/*
 * RC4 secret key holding raw key bytes. The offset constructor copies the bytes from offset onward
 * and requires 1 to 256 of them, while the single-argument constructor stores the given array as
 * is and checks only for null. getEncoded returns a copy, and finalize zeroes the bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.util.Arrays;

import javax.crypto.SecretKey;

final class RC4SecretKey implements SecretKey {
    private byte[] key;
    /**
     * Fixed serial version, so that serialized keys stay compatible with this class.
     */
    static final long serialVersionUID = -5823718662294584643L;

    private static final String[] messages = new String[5];

    static {
        messages[0] = "";
        messages[1] = "";
        messages[2] = "";
        messages[3] = "";
        messages[4] = "";
    }

    public RC4SecretKey(byte[] keyData, int offset) throws InvalidKeyException {
        // Rejects null data and offsets that leave no bytes; for example, a 4-byte array with
        // offset 4 leaves 0 bytes.
        if (keyData == null || keyData.length - offset < 1) {
            throw new InvalidKeyException(messages[0]);
        } else if ((keyData.length - offset) > 256) {
            throw new InvalidKeyException(messages[1]);
        }

        int keyLength = keyData.length - offset;
        this.key = new byte[keyLength];
        System.arraycopy(keyData, offset, this.key, 0, keyLength);
    }

    public RC4SecretKey(byte[] keyData) throws InvalidKeyException {
        if (keyData == null) {
            throw new InvalidKeyException(messages[3]);
        }
        // The caller's array is kept without a copy or length check, so later changes by the
        // caller show in this key.
        this.key = keyData;
    }

    public String getAlgorithm() {

        return new String(messages[2]);
    }

    public String getFormat() {
        return new String(messages[4]);
    }

    public byte[] getEncoded() {
        // A copy is returned, so callers cannot alter the stored bytes.
        return key.clone();
    }

    protected void finalize() {
        if (key != null) {
            // The key bytes are zeroed before the reference is dropped.
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }
}
