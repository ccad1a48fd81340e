/*
 * Runs triple DES on 8-byte blocks through three DES cores. init expands each 8-byte third of the
 * key into its own core, and encrypt and decrypt pass every block through all three, working in
 * place in out. Decryption applies the cores in reverse order with the opposite direction.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;

/**
 * The triple DES block core (EDE): a 24-byte key, three DES keys; encryption is
 * encrypt with the first, decrypt with the second, encrypt with the third.
 */
class CipherCore extends CipherMode {

    /**
     * Core i holds key bytes 8i to 8i+7.
     */
    private final CipherState[] des = { new CipherState(), new CipherState(), new CipherState() };

    @Override
    int getBlockSize() {
        return 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        byte[] raw = key == null ? null : key.getEncoded();
        if (raw == null || raw.length < 24)
            throw new InvalidKeyException("DESede key must be at least 24 bytes long");
        // Bytes past the first 24 are ignored.
        for (int i = 0; i < 3; i++)
            des[i].expandKey(raw, 8 * i);
        // Zeroes the array that getEncoded returned, after the round keys are made.
        Arrays.fill(raw, (byte) 0);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        init(key);
    }

    // Each call names its own direction, so there is no key order to switch.
    void setDirection(boolean encrypting) {
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        for (int i = 0; i < len; i += 8) {
            des[0].encrypt(in, inOff + i, Math.min(8, len - i), out, outOff + i);
            // The second and third steps work in place on out; when the first and second keys are
            // equal they cancel, leaving single DES under the third key.
            des[1].decrypt(out, outOff + i, 8, out, outOff + i);
            des[2].encrypt(out, outOff + i, 8, out, outOff + i);
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        for (int i = 0; i < len; i += 8) {
            // The inverse of encrypt: the third core is undone first and the first core last.
            des[2].decrypt(in, inOff + i, Math.min(8, len - i), out, outOff + i);
            des[1].encrypt(out, outOff + i, 8, out, outOff + i);
            des[0].decrypt(out, outOff + i, 8, out, outOff + i);
        }
    }
}
