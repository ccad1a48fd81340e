/*
 * Holds a 24-byte triple DES key with odd parity set on each of its three 8-byte parts, and gives
 * out copies of it. equals compares raw bytes against any SecretKey whose algorithm is DESede in
 * any case, and readObject makes sure a deserialized key owns its array.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * A triple DES key: the first 24 bytes of the given bytes, with DES parity set.
 */
class DESedeKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private byte[] key;

    DESedeKey(byte[] keyBytes) throws InvalidKeyException {
        if (keyBytes == null || keyBytes.length < 24)
            throw new InvalidKeyException("DESede key must be at least 24 bytes long");
        // Bytes past 24 are dropped, and parity is set on the copy, not on the caller's array.
        this.key = Arrays.copyOf(keyBytes, 24);
        for (int i = 0; i < 24; i += 8)
            DESKeyGenerator.setParity(this.key, i);
    }

    public synchronized byte[] getEncoded() {
        return this.key.clone();
    }

    public String getAlgorithm() {
        return "DESede";
    }

    public String getFormat() {
        return "RAW";
    }

    public int hashCode() {
        int hash = 0;
        // A weighted sum of the bytes from index 1 on, each multiplied by its index, then mixed
        // with the hash of a fixed string.
        for (int j = 1; j < this.key.length; j++)
            hash += this.key[j] * j;
        return hash ^ "desede".hashCode();
    }

    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof SecretKey) || !"DESede".equalsIgnoreCase(((SecretKey) other).getAlgorithm()))
            return false;
        byte[] otherKey = ((SecretKey) other).getEncoded();
        boolean equal = MessageDigest.isEqual(this.key, otherKey);
        if (otherKey != null)
            Arrays.fill(otherKey, (byte) 0);
        return equal;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Gives this key an array of its own, apart from any other reference the stream may hold
        // to the same array.
        this.key = this.key.clone();
    }
}
