/*
 * Pads a block cipher's input with random bytes that end in a count byte, and removes that padding
 * after decryption by reading only the count.
 */
package com.ibm.crypto.provider;

import java.security.SecureRandom;

/**
 * ISO 10126 padding: random bytes, the last of which is the number of padding bytes.
 */
final class ISO10126Padding implements Padding {

    private final int blockSize;

    private final SecureRandom random = new SecureRandom();

    ISO10126Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public int padLength(int len) {
        // The result is always 1 to blockSize: with blockSize 8, len 13 gives 3, and len 16 gives
        // a whole extra block of 8.
        return blockSize - len % blockSize;
    }

    @Override
    public void padWithLen(byte[] b, int off, int len) {
        if (len <= 0)
            return;
        byte[] filler = new byte[len - 1];
        random.nextBytes(filler);
        System.arraycopy(filler, 0, b, off, len - 1);
        b[off + len - 1] = (byte) len;
    }

    @Override
    public int unpad(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        int n = b[off + len - 1] & 0xff;
        // Only the count byte and the total length are checked, because the random filler has no
        // fixed value to compare against.
        if (n < 1 || n > blockSize || n > len || len % blockSize != 0)
            return -1;
        return len - n;
    }
}
