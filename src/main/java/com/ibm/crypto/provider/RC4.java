/*
 * Implements the RC4 stream cipher as a JCE CipherSpi, so encrypting and decrypting are the same
 * operation and opmode is ignored. engineInit runs the key schedule into sBox and saves a copy in
 * initialSBox. engineUpdate and engineDoFinal then pass data through transform, which advances the
 * shared i, j and sBox state one byte at a time and XORs each input byte with the next keystream
 * byte. engineDoFinal ends a message by restoring sBox and zeroing the indices, so the next
 * message under the same key starts the keystream again. engineWrap and engineUnwrap run encoded
 * key bytes through engineDoFinal, and engineInit must be called before any of the data methods.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class RC4 extends CipherSpi {

    /**
     * Live cipher state: a permutation of 0..255 that changes with every byte processed.
     */
    private int[] sBox;
    /**
     * Snapshot of sBox taken right after the key schedule, copied back by engineDoFinal.
     */
    private int[] initialSBox;
    /**
     * Keystream indices kept in 0..255 across calls, so a message split over several updates gives
     * the same bytes as one call.
     */
    private short i;
    private short j;

    private static final String[] messages = new String[9];

    static {
        messages[0] = "";
        messages[1] = "";
        messages[2] = "";
        messages[3] = "";
        messages[4] = "";
        messages[5] = "";
        messages[6] = "";
        messages[7] = "";
        messages[8] = "";
    }

    /**
     * Throws SecurityException when the provider's verification check rejects this class.
     */
    public RC4() {
        // the provider must accept this class before it can be used
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(messages[0]);
        }
    }

    /**
     * Only null is accepted; every named mode is rejected.
     */
    public void engineSetMode(String mode) throws NoSuchAlgorithmException {
        if (mode != null)
            throw new NoSuchAlgorithmException(messages[8]);
    }

    public void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException(messages[2]);
    }

    /**
     * A block size of 0 marks this as a stream cipher.
     */
    protected int engineGetBlockSize() {
        return 0;
    }

    /**
     * One output byte per input byte, since nothing is buffered.
     */
    protected int engineGetOutputSize(int inLen) {
        return inLen;
    }

    protected byte[] engineGetIV() {
        return null;
    }

    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        // k is the key repeated to 256 bytes; with a 5-byte key, k[7] is raw[2].
        byte[] k = new byte[256];
        short j = 0;

        if (key == null)
            throw new InvalidKeyException(messages[7]);
        if (!(key.getAlgorithm().equals(messages[5])))
            throw new InvalidKeyException(messages[6]);

        byte[] raw = key.getEncoded();
        // An empty encoding makes ix % keyLen throw ArithmeticException.
        int keyLen = raw.length;

        sBox = new int[256];
        for (short ix = 0; ix < 256; ix++) {
            sBox[ix] = ix;
            k[ix] = raw[ix % keyLen];
        }
        for (short ix = 0; ix < 256; ix++) {
            // k[ix] is a signed byte, so the sum can be negative and positiveMod is needed to keep
            // j in 0..255.
            j = (short) (positiveMod(j + sBox[ix] + k[ix], 256));
            swap(sBox, ix, j);
        }
        initialSBox = sBox.clone();
        // Re-initialising also restarts the keystream indices.
        this.i = 0;
        this.j = 0;
    }

    /**
     * The parameters are ignored because RC4 takes only a key.
     */
    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        engineInit(opmode, key, random);
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {
        engineInit(opmode, key, random);
    }

    /**
     * The buffer is exactly inLen long, so the room check in the overload always passes.
     */
    protected byte[] engineUpdate(byte[] input, int inOffset, int inLen) {
        byte[] out = new byte[inLen];

        try {
            engineUpdate(input, inOffset, inLen, out, 0);
        } catch (ShortBufferException e) {
        }

        return out;
    }

    protected int engineUpdate(byte[] input, int inOffset, int inLen,
            byte[] output, int outOffset) throws ShortBufferException {
        // Throws only when the output lacks room; nothing is written and the state is left
        // unchanged.
        if (inLen > output.length - outOffset) {
            throw new ShortBufferException(messages[1]);
        }

        transform(input, inOffset, inLen, output, outOffset);

        return inLen;
    }

    protected byte[] engineDoFinal(byte[] input, int inOffset, int inLen)
            throws IllegalBlockSizeException, BadPaddingException {
        byte[] output = null;

        try {
            output = new byte[inLen];
            engineDoFinal(input, inOffset, inLen, output, 0);
        } catch (javax.crypto.ShortBufferException e) {
        }

        return output;
    }

    /**
     * With null input nothing is transformed and 0 is returned, but the keystream is still reset.
     */
    protected int engineDoFinal(byte[] input, int inOffset, int inLen,
            byte[] output, int outOffset) throws IllegalBlockSizeException,
            ShortBufferException, BadPaddingException {
        if (input == null) {
            inLen = 0;
        } else {
            if (output.length - outOffset < inLen) {
                throw new ShortBufferException(messages[4]);
            }

            transform(input, inOffset, inLen, output, outOffset);
        }

        // Reset the key stream: the key schedule and the indices
        System.arraycopy(initialSBox, 0, sBox, 0, sBox.length);
        i = 0;
        j = 0;

        return inLen;
    }

    private void transform(byte[] inb, int inOffset, int inLen, byte[] outb,
            int outOffset) {
        byte[] inbCopy = null;

        /*
         * If the input and output regions overlap in the same byte array,
         * work on a copy of the input instead.
         */
        if (inb == outb && (inOffset == outOffset || // same offset
                (inOffset < outOffset && outOffset < inOffset + inLen) || (inOffset > outOffset && inOffset < outOffset
                + engineGetOutputSize(inLen)))) {
            // Example: in one array with inOffset 0, outOffset 2 and inLen 4, writing out[2] at
            // step 0 would overwrite input byte 2 before step 2 reads it, so the input is copied
            // first.
            inbCopy = new byte[inLen];
            System.arraycopy(inb, inOffset, inbCopy, 0, inLen);
            inb = inbCopy;
            // The copy starts at index 0, so the offset must follow it.
            inOffset = 0;
        }

        for (int ix = 0; ix < inLen; ix++) {
            // i and j both stay in 0..255, which keeps them valid indices into the 256-entry sBox.
            i = (short) ((i + 1) % 256);
            j = (short) ((j + sBox[i]) % 256);
            swap(sBox, i, j);

            // XOR the input char w/ next key stream value
            outb[outOffset + ix] = (byte) (inb[inOffset + ix] ^ sBox[(short) ((sBox[i] + sBox[j]) % 256)]);
        }

        if (inbCopy != null) {
            // The temporary copy of the input is zeroed once it has been used.
            Arrays.fill(inbCopy, (byte) 0);
        }
    }

    /**
     * Java's % keeps the sign of the dividend, so -7 % 256 is -7; adding m gives 249.
     */
    private int positiveMod(int x, int m) {
        return (x < 0) ? (x % m) + m : x % m;
    }

    private void swap(int[] state, int i, int j) {
        int t = state[i];
        state[i] = state[j];
        state[j] = t;
    }

    /**
     * Key size in bits, so a 16-byte key reports 128.
     */
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return key.getEncoded().length * 8;
    }

    /**
     * Encrypts the encoded key with engineDoFinal, which also resets the keystream, and rejects a
     * null or empty encoding.
     */
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {
        byte[] result = null;

        try {
            byte[] encodedKey = key.getEncoded();
            if ((encodedKey == null) || (encodedKey.length == 0)) {
                throw new InvalidKeyException(messages[3]);
            }
            result = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException ePadding) {
            /*
             * This should never happen as padding is not used
             */
        }

        return result;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
            int wrappedKeyType) throws InvalidKeyException,
            NoSuchAlgorithmException {
        Key key = null;
        byte[] decryptedKey = null;

        try {
            // Decrypts with engineDoFinal, which resets the keystream afterwards; its checked
            // exceptions are turned into InvalidKeyException.
            decryptedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (javax.crypto.BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (javax.crypto.IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // A wrappedKeyType other than these three leaves key null, and null is returned.
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(decryptedKey,
                    wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(decryptedKey,
                    wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(decryptedKey, wrappedKeyAlgorithm);
            break;
        }

        return key;
    }
}
