/*
 * Runs a block cipher in cipher feedback mode: a shift register seeded from the IV is encrypted
 * with the wrapped cipher, and the first bytes of that output are XORed with each input segment of
 * feedbackSize bytes. The resulting ciphertext is then shifted into the register. Callers must
 * call setCipher first, because it fixes blockSize and allocates register and keyBlock, and then
 * one of the init methods to load the key and the IV. encrypt and decrypt share the register and
 * advance it across calls, so consecutive calls continue one stream, and reset rewinds it to the
 * IV.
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

class FeedbackCipherImpl extends CipherMode implements FeedbackCipher {
    /**
     * Messages and a random-number algorithm name, each built once by decodeString in the static
     * block below.
     */
    private static final String[] strings;
    private static final String feedbackMode;

	
	static {
		String[] tmp = new String[4];
		tmp[0] = decodeString(toXorChars(""));
		tmp[1] = decodeString(toXorChars(""));
		tmp[2] = decodeString(toXorChars(""));
		tmp[3] = decodeString(toXorChars(""));
		strings = tmp;
		feedbackMode = decodeString(toXorChars(""));
	}
	
    private CipherMode cipher    = null;
    private byte[] register = null;
    private byte[] iv = null;
    private byte keyBlock[];
    private int blockSize = -1;
    /**
     * Segment size in bytes; setCipher lowers this default of 8 to blockSize when the block is
     * smaller.
     */
    private int feedbackSize = 8;

    FeedbackCipherImpl() {}

    FeedbackCipherImpl(int feedbackSize) {
        this.feedbackSize = feedbackSize;
    }

    @Override
    public String getFeedback() {
        return feedbackMode;
    }

    @Override
    public byte[] getIV() {
        return iv;
    }

    void setCipher(CipherMode cipher) throws NoSuchAlgorithmException {
        // The assignment inside the condition stores the wrapped cipher's block size before it is
        // tested, so a null cipher or a non-positive size is rejected before any array is
        // allocated.
        if (cipher == null || (blockSize = cipher.getBlockSize()) <= 0)
            throw new NoSuchAlgorithmException(strings[0]);
        this.cipher = cipher;
        keyBlock = new byte[blockSize];
        register = new byte[blockSize];
        // Make sure feedbackSize is <= blocksize
        if(feedbackSize > blockSize)    feedbackSize = blockSize;
    }

    @Override
    int getBlockSize() {
        return blockSize;
    }

    /**
     * Reports the segment size in bits; for example, a feedback size of 8 bytes gives 64.
     */
    int getFeedbackBits() {
        return feedbackSize*8;
    }

    @Override
    void init(Key key)
                throws InvalidKeyException {
        cipher.init(key);
        SecureRandom srand = null;
        try {
            // Prefers the named generator and falls back to the default SecureRandom if that
            // algorithm is unavailable, so a missing algorithm does not make init fail.
            srand = SecureRandom.getInstance(strings[1]);
        } catch (NoSuchAlgorithmException e) {
            srand = new SecureRandom();
        }
        iv = new byte[blockSize];
        srand.nextBytes(iv);
        // The register starts as a copy of the IV, so later changes to the register leave iv
        // intact for reset.
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec ivSpec)
                throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipher.init(key);
        if (ivSpec == null || !(ivSpec instanceof IvParameterSpec))
            throw new InvalidAlgorithmParameterException(strings[3]);
        iv = ((IvParameterSpec)ivSpec).getIV();
        // The IV must fill exactly one block, because it is copied whole into the register.
        if (iv == null || iv.length != blockSize)
            throw new InvalidAlgorithmParameterException(strings[2]);
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    public void reset() {
        // reset register
        System.arraycopy(iv, 0, register, 0, blockSize);
    }

    @Override
    void encrypt (byte[] plain, int off, int len,
                   byte[] cipher, int coff)
        throws IllegalBlockSizeException {

        int i,j;
        // Splits the input into whole segments and a tail: with blockSize 16 and feedbackSize 8,
        // bytesLeft is 8, and len 20 gives processLen 2 and remainder 4.
        int bytesLeft      = blockSize - feedbackSize;
        int processLen     = len / feedbackSize;
        int remainder      = len % feedbackSize;

        // When a segment is a full block, the ciphertext replaces the register outright and no
        // shift is needed.
        if(bytesLeft == 0) {
            for(j=0; j < processLen; j++) {
                // Only the forward direction of the wrapped cipher is used here; the encrypted
                // register serves as the keystream for this segment.
                this.cipher.encrypt(register, 0, blockSize, keyBlock, 0);
                for(i=0; i < blockSize; i++)
                    cipher[coff + i] = (byte)(keyBlock[i] ^ plain[off + i]);
                // update iv
                System.arraycopy(cipher, coff, register, 0, blockSize);
                off += feedbackSize;
                coff+= feedbackSize;
            }

            // process leftover bytes
            if(remainder > 0) {
                // A short tail overwrites only the first remainder bytes of the register, and the
                // remaining bytes keep their earlier values for the next call.
                this.cipher.encrypt(register, 0, blockSize, keyBlock, 0);
                for(i=0; i < remainder; i++) {
                    register[i] = (byte)(keyBlock[i] ^ plain[off + i]);
                    cipher[coff + i] = register[i];
                }
            }
        }
        else {

            for(j=0; j < processLen; j++) {
                this.cipher.encrypt(register, 0, blockSize, keyBlock, 0);
                // Shifts the register left by one segment, dropping its oldest feedbackSize bytes,
                // so the new ciphertext can fill the last feedbackSize positions.
                System.arraycopy(register, feedbackSize, register, 0, bytesLeft);
                for(i=0; i < feedbackSize; i++) {
                   register[i+bytesLeft] =  (byte)(keyBlock[i] ^ plain[off + i]);
                   cipher[coff + i] = register[i+bytesLeft];
                }
                off += feedbackSize;
                coff+= feedbackSize;
            }

            // process leftover bytes
            if(remainder != 0) {
                // The tail gets the same shift as a full segment; with feedbackSize 8 and
                // remainder 4, only four of the eight freed positions are refilled, and the other
                // four keep their previous values.
                this.cipher.encrypt(register, 0, blockSize, keyBlock, 0);
                System.arraycopy(register, feedbackSize, register, 0, bytesLeft);
                for(i=0; i < remainder; i++) {
                    register[i + bytesLeft] = (byte)(keyBlock[i] ^ plain[off + i]);
                    cipher[coff + i] = register[i + bytesLeft];
                }
            }
        }
    }

    @Override
    void decrypt (byte[] cipher, int off, int len,
                   byte[] plain, int poff)
        throws IllegalBlockSizeException {

        int i,j;
        int bytesLeft      = blockSize - feedbackSize;
        int processLen     = len / feedbackSize;
        int remainder      = len % feedbackSize;

        if(bytesLeft == 0) {
            for(j=0; j < processLen; j++) {
                // Decryption also runs the wrapped cipher forward, because the same register
                // yields the same keystream that encrypt used.
                this.cipher.encrypt(register, 0, blockSize, keyBlock, 0);
                for(i=0; i < blockSize; i++) {
                    // The register is fed the incoming ciphertext, not the recovered plaintext,
                    // which matches what encrypt stores, so both sides stay in step.
                    register[i] = cipher[off + i];
                    plain[poff + i] = (byte)(cipher[off + i] ^ keyBlock[i]);
                }
                poff += feedbackSize;
                off += feedbackSize;
            }

            // process leftover bytes
            if(remainder > 0) {
                this.cipher.encrypt(register, 0, blockSize, keyBlock, 0);
                for(i=0; i < remainder; i++) {
                    register[i] = cipher[off + i];
                    plain[poff + i] = (byte)(cipher[off + i] ^ keyBlock[i]);
                }
            }
        }
        else {

            for(j=0; j < processLen; j++) {
                this.cipher.encrypt(register, 0, blockSize, keyBlock, 0);
                // The shift is the same as in encrypt, so for matching input the register here
                // ends identical to the encrypting side's register.
                System.arraycopy(register, feedbackSize, register, 0, bytesLeft);
                for(i=0; i < feedbackSize; i++) {
                    register[i + bytesLeft] = cipher[off + i];
                    plain[poff + i] = (byte)(cipher[off + i] ^ keyBlock[i]);
                }
                poff += feedbackSize;
                off += feedbackSize;
            }

            // process leftover bytes
            if(remainder != 0) {
                this.cipher.encrypt(register, 0, blockSize, keyBlock, 0);
                System.arraycopy(register, feedbackSize, register, 0, bytesLeft);
                for(i=0; i < remainder; i++) {
                    register[i+bytesLeft] = cipher[off + i];
                    plain[poff + i] = (byte)(cipher[off + i] ^ keyBlock[i]);
                }
            }
        }
    }
    
    
// first step of the string decoding
private static char[] toXorChars(String str) {
	// Only converts the string to a char array; decodeString then changes that array in place.
	char[] chars = str.toCharArray();
	return chars;
}

// XORs the characters with a repeating five-value key
private static String decodeString(char[] chars) {
	// Each character is XORed with a mask chosen by its index modulo 5, so applying the same pass
	// twice restores the input; the result is interned so equal strings share one instance.
	for (int i = 0, len = chars.length; i < len; i++) {
		int mask;
		switch (i % 5) {
			case 0: mask = 21; break;
			case 1: mask = 98; break;
			case 2: mask = 92; break;
			case 3: mask = 1; break;
			default: mask = 73; break;
		}
		chars[i] ^= mask;
	}
	return new String(chars).intern();
}

}
