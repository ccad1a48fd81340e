/*
 * Runs a block cipher in ECB mode: the input is cut into whole blocks, and each block goes to the
 * wrapped CipherMode at the same offset in the output. No state links one block to the next.
 * setCipher must run first, because it stores the inner cipher that init forwards to and the block
 * size that the length check and loops divide by.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Electronic codebook mode: each whole block goes through the block core on its own.
 */
class ECBMode extends CipherMode {

    private CipherMode cipher;

    private int blockSize = -1;

    @Override
    void setCipher(CipherMode cipher) throws NoSuchAlgorithmException {
        // The block size is read once here; a size of zero or less is rejected so the length check
        // and the loop step stay positive.
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
            throw new NoSuchAlgorithmException("ECB mode needs a block cipher");
        this.cipher = cipher;
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        cipher.init(key);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(key, params);
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        checkLength(len);
        // With a 16-byte block and len 48, the inner cipher is called at offsets 0, 16 and 32; len
        // 0 makes no call at all.
        for (int i = 0; i < len; i += blockSize)
            cipher.encrypt(in, inOff + i, blockSize, out, outOff + i);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        checkLength(len);
        for (int i = 0; i < len; i += blockSize)
            cipher.decrypt(in, inOff + i, blockSize, out, outOff + i);
    }

    private void checkLength(int len) throws IllegalBlockSizeException {
        if (len % blockSize != 0)
            throw new IllegalBlockSizeException("ECB input length " + len + " is not a multiple of " + blockSize);
    }
}
