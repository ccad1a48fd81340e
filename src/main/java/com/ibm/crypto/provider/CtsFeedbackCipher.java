/*
 * Completes encryption and decryption of the final data with cipher text stealing over the cipher
 * of the given mode, so output is exactly as long as input even when the length is not a block
 * multiple. Both final methods pass all but the last two blocks through the inherited encrypt or
 * decrypt, then work the last full and partial block directly with the raw cipher and the chain
 * array. Input shorter than one block is refused, and exactly one block passes straight through.
 * For a block multiple, the last two cipher blocks are swapped.
 */
package com.ibm.crypto.provider;

import java.security.NoSuchAlgorithmException;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher text stealing on top of the block cipher of the given mode.
 */
final class CtsFeedbackCipher extends IvCipherMode {      
    private final static String blockSizeMessage = decodeString(""); //$NON-NLS-1$
    private final static String feedbackName = decodeString(""); //$NON-NLS-1$

	CtsFeedbackCipher(CipherMode mode) throws NoSuchAlgorithmException {
	    // This INVOKE is to associate the mode to the underlying cipher
	    // algorithm. It will be used later to call cipher encrypt/decrypt 
	    // methods.
        setCipher(mode);
    }

    @Override
    public String getFeedback() {
        return feedbackName;
    }

    @Override
    void encryptFinal(byte[] input, int inOfs, int len, byte[] output, int outOfs)
        throws IllegalBlockSizeException
    {
        // Stealing needs at least one full block to borrow bytes from.
        if (len < blockSize) {
            throw new IllegalBlockSizeException(blockSizeMessage);
        } else if (len == blockSize) {
            encrypt(input, inOfs, len, output, outOfs);
        } else {
            // Example: blockSize 16 and len 40 give remBytes 8 and sBlkLen 40 - 24 = 16, so the
            // first 16 bytes go through encrypt, leaving one full block plus 8 bytes.
            int remBytes = len % blockSize;
            if (remBytes == 0) {
                encrypt(input, inOfs, len, output, outOfs);
                // With len 32 and outOfs 0, last0 is 16 and last1 is 0, so the two cipher blocks
                // trade places through temp.
                int last0 = outOfs + len - blockSize;
                int last1 = last0 - blockSize;
                byte[] temp = new byte[blockSize];
                System.arraycopy(output, last0, temp, 0, blockSize);
                System.arraycopy(output, last1, output, last0, blockSize);
                System.arraycopy(temp, 0, output, last1, blockSize);
            } else {
                int sBlkLen = len - (blockSize + remBytes);
                if (sBlkLen > 0) {
                    encrypt(input, inOfs, sBlkLen, output, outOfs);
                    inOfs += sBlkLen;
                    outOfs += sBlkLen;
                }
                // The full plaintext block is XORed with chain and encrypted into pad; the first
                // remBytes of pad become the trailing partial cipher block at outOfs + blockSize.
                byte[] sBlk = new byte[blockSize];
                for (int i = 0; i < blockSize; i++) {
                    sBlk[i] = (byte) (input[inOfs + i] ^ chain[i]);
                }
                byte[] pad = new byte[blockSize];
                cipher.encrypt(sBlk, 0, blockSize, pad, 0);
                System.arraycopy(pad, 0, output, outOfs + blockSize, remBytes);
                // The partial plaintext is XORed over the head of pad while its tail is kept, and
                // this block is encrypted as the full block at outOfs, so the output is full block
                // then partial block.
                for (int i = 0; i < remBytes; i++) {
                    pad[i] = (byte)(input[inOfs + blockSize + i] ^ pad[i]);
                } 
                cipher.encrypt(pad, 0, blockSize, output, outOfs);
            }
        }
    }

    @Override
    void decryptFinal(byte[] input, int inOfs, int len, byte[] output, int outOfs)
        throws IllegalBlockSizeException 
    {
        if (len < blockSize) {
            throw new IllegalBlockSizeException(blockSizeMessage);
        } else if (len == blockSize) {
            decrypt(input, inOfs, len, output, outOfs);
        } else {
            int remBytes = len % blockSize;
        
            if (remBytes == 0) {
                // temp holds the last block and then the one before it, undoing the swap made in
                // encryptFinal.
                int last0 = inOfs + len - blockSize;
                int last1 = inOfs + len - blockSize - blockSize;
                byte[] temp = new byte[blockSize*2];
                System.arraycopy(input, last0, temp, 0, blockSize);
                System.arraycopy(input, last1, temp, blockSize, blockSize);

                int sBlkLen = len - blockSize - blockSize;
                decrypt(input, inOfs, sBlkLen, output, outOfs);
                decrypt(temp, 0, blockSize*2, output, outOfs + sBlkLen);
            } else {
                int sBlkLen = len - (blockSize + remBytes);
                if (sBlkLen > 0) {
                    decrypt(input, inOfs, sBlkLen, output, outOfs);
                    inOfs += sBlkLen;
                    outOfs += sBlkLen;
                } 
                // Raw decryption of the full cipher block gives pad, and XORing it with the
                // trailing partial cipher bytes yields the last remBytes of plaintext.
                byte[] pad = new byte[blockSize];
                cipher.decrypt(input, inOfs, blockSize, pad, 0);
                for (int i = 0; i < remBytes; i++) {
                    output[outOfs + blockSize + i] = (byte) (input[inOfs + blockSize + i] ^ pad[i]);
                }
                // The partial last block is completed with the tail of pad
                System.arraycopy(input, inOfs + blockSize, pad, 0, remBytes);
                // pad now holds the partial cipher bytes followed by its own decrypted tail, which
                // rebuilds the block encrypted at outOfs; decrypting it and XORing with chain
                // gives the full plaintext block.
                cipher.decrypt(pad, 0, blockSize, output, outOfs);
                for (int i = 0; i < blockSize; i++) {
                    output[outOfs + i] =  (byte) (output[outOfs + i] ^ chain[i]);
                }
            }
        }
    }

    /**
     * Each character is XORed with one of five constants picked by its index mod 5, and the result
     * is interned.
     */
    private static String decodeString(String str) {
        char[] data = str.toCharArray();
        for (int i = 0; i < data.length; i++) {
            switch (i % 5) {
            case 0:  data[i] ^= 101; break;
            case 1:  data[i] ^= 107; break;
            case 2:  data[i] ^= 52; break;
            case 3:  data[i] ^= 91; break;
            default: data[i] ^= 69; break;
            }
        }
        return new String(data).intern();
    }
}
