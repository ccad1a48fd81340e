/*
 * Wraps a block core in propagating cipher block chaining: setCipher attaches the core and sizes
 * the buffers, init sets the IV and the key, and encrypt or decrypt process whole blocks while
 * carrying the chain from call to call. The chain buffer holds the XOR of the last plaintext and
 * ciphertext blocks, so successive calls continue one message, and reset restores the IV for a new
 * one. setCipher must come first, because init uses both the core and blockSize.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;

/**
 * Mode 4 of the ciphers, propagating cipher block chaining (PCBC): each plaintext block is XORed with
 * the previous plaintext and ciphertext blocks (the IV at first) before it is encrypted. Whole blocks only.
 */
class CTRMode extends CipherMode implements FeedbackCipher {

    private CipherMode cipher;

    /**
     * Value XORed into the next block: P ^ C of the previous block, or the IV at the start.
     */
    private byte[] chain;

    /**
     * Scratch copy of the current input block, kept because writes to out may overwrite in.
     */
    private byte[] block;

    private byte[] iv;

    /**
     * Stays -1 until setCipher succeeds.
     */
    private int blockSize = -1;

    @Override
    public String getFeedback() {
        return "PCBC";
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    @Override
    void setCipher(CipherMode cipher) throws NoSuchAlgorithmException {
        // The assignment inside the condition records the core's block size; a null core, or a
        // size of zero or less, is refused.
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
            throw new NoSuchAlgorithmException("PCBC mode needs a block cipher");
        this.cipher = cipher;
        chain = new byte[blockSize];
        block = new byte[blockSize];
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        cipher.init(key);
        iv = new byte[blockSize];
        // With no parameters a fresh random IV is made, so getIV must be read afterwards for
        // decryption.
        new SecureRandom().nextBytes(iv);
        reset();
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The IV comes from OFBMode.ivOf for this block size; an IvParameterSpec carries only the
        // IV, so the core gets the key alone, while any other spec is passed on to the core's own
        // init.
        iv = OFBMode.ivOf(params, blockSize);
        if (params instanceof IvParameterSpec)
            cipher.init(key);
        else
            cipher.init(key, params);
        reset();
    }

    @Override
    public void reset() {
        // Must run before each new message, or chaining carries on from the last one.
        System.arraycopy(iv, 0, chain, 0, blockSize);
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        checkLength(len);
        for (int done = 0; done < len; done += blockSize) {
            for (int i = 0; i < blockSize; i++) {
                block[i] = in[inOff + done + i];
                // The plaintext is saved in block before out is written, since out may be in;
                // chain becomes P ^ chain, which is the core's input.
                chain[i] ^= block[i];
            }
            cipher.encrypt(chain, 0, blockSize, out, outOff + done);
            for (int i = 0; i < blockSize; i++)
                chain[i] = (byte) (block[i] ^ out[outOff + done + i]);
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        checkLength(len);
        for (int done = 0; done < len; done += blockSize) {
            // The ciphertext is copied first, because writing out may overwrite it.
            System.arraycopy(in, inOff + done, block, 0, blockSize);
            cipher.decrypt(block, 0, blockSize, out, outOff + done);
            for (int i = 0; i < blockSize; i++) {
                out[outOff + done + i] ^= chain[i];
                // P = D(C) ^ chain, then chain = C ^ P for the next block.
                chain[i] = (byte) (block[i] ^ out[outOff + done + i]);
            }
        }
    }

    private void checkLength(int len) throws IllegalBlockSizeException {
        // A length of 0 passes and processes nothing.
        if (len % blockSize != 0)
            throw new IllegalBlockSizeException("PCBC input length " + len + " is not a multiple of " + blockSize);
    }
}
