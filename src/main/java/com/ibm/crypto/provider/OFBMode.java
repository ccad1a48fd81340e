/*
 * Runs a block cipher in output feedback mode. setCipher must come first, to size the buffers; an
 * init then sets the key and the IV. encrypt and decrypt both XOR the data with a key stream made
 * by repeatedly encrypting the shift register, and the register carries over between calls until
 * reset restores the IV.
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
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.RC5ParameterSpec;

/**
 * Output feedback mode with an n-byte feedback: the register, the IV at first, is encrypted, and the
 * first n bytes of the result are both the key stream for n bytes of data and fed back into the register.
 */
class OFBMode extends CipherMode implements FeedbackCipher {

    private CipherMode cipher;

    private byte[] register;

    private byte[] keystream;

    private byte[] iv;

    /**
     * Stays -1 until setCipher supplies the wrapped cipher's block size.
     */
    private int blockSize = -1;

    private int feedbackSize;

    OFBMode(int feedbackBytes) {
        this.feedbackSize = feedbackBytes;
    }

    @Override
    public String getFeedback() {
        return "OFB";
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    @Override
    void setCipher(CipherMode cipher) throws NoSuchAlgorithmException {
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
            throw new NoSuchAlgorithmException("OFB mode needs a block cipher");
        this.cipher = cipher;
        register = new byte[blockSize];
        keystream = new byte[blockSize];
        // A feedback size that is zero, negative or larger than the block falls back to a full
        // block: with a 16-byte block, 0 or 20 becomes 16.
        if (feedbackSize <= 0 || feedbackSize > blockSize)
            feedbackSize = blockSize;
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        cipher.init(key);
        iv = new byte[blockSize];
        // With no parameters, a random IV is made; callers read it back through getIV.
        new SecureRandom().nextBytes(iv);
        reset();
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {
        iv = ivOf(params, blockSize);
        // An IvParameterSpec carries only the IV, while an RC2 or RC5 spec also carries settings
        // for the underlying cipher, so only those specs are passed on.
        if (params instanceof IvParameterSpec)
            cipher.init(key);
        else
            cipher.init(key, params);
        reset();
    }

    // The IV of an IvParameterSpec (one block long), or of an RC2 or RC5 spec (8 bytes) for those ciphers.
    static byte[] ivOf(AlgorithmParameterSpec params, int blockSize) throws InvalidAlgorithmParameterException {
        byte[] iv;
        if (params instanceof IvParameterSpec)
            iv = ((IvParameterSpec) params).getIV();
        else if (params instanceof RC2ParameterSpec)
            iv = ((RC2ParameterSpec) params).getIV();
        else if (params instanceof RC5ParameterSpec)
            iv = ((RC5ParameterSpec) params).getIV();
        else
            throw new InvalidAlgorithmParameterException("an IV parameter spec is needed");
        // An IV that is null or of the wrong length is rejected before any state changes.
        if (iv == null || iv.length != blockSize)
            throw new InvalidAlgorithmParameterException("the IV must be " + blockSize + " bytes long");
        return iv.clone();
    }

    @Override
    public void reset() {
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        // Each pass encrypts the register, shifts it left by feedbackSize bytes and appends the
        // first feedbackSize key stream bytes. With an 8-byte block and feedback 1, tail is 7, so
        // register bytes 1..7 move to 0..6 and key stream byte 0 goes to position 7.
        int tail = blockSize - feedbackSize;
        for (int done = 0; done < len; done += feedbackSize) {
            cipher.encrypt(register, 0, blockSize, keystream, 0);
            System.arraycopy(register, feedbackSize, register, 0, tail);
            System.arraycopy(keystream, 0, register, tail, feedbackSize);
            // On a last, short chunk only the key stream bytes that are needed are used, but the
            // register has already advanced by a full feedbackSize.
            for (int i = 0; i < feedbackSize && done + i < len; i++)
                out[outOff + done + i] = (byte) (in[inOff + done + i] ^ keystream[i]);
        }
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        // XOR with the same key stream undoes itself, so decryption is the same operation as
        // encryption.
        encrypt(in, inOff, len, out, outOff);
    }
}
