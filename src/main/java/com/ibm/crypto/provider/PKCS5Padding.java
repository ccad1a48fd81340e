/*
 * Pads with n copies of the value n and, when unpadding, checks every one of those bytes, not just
 * the last.
 */
package com.ibm.crypto.provider;

/**
 * PKCS#5 padding: n bytes of the value n, 1 to the block size.
 */
final class PKCS5Padding implements Padding {

    private final int blockSize;

    PKCS5Padding() {
        // With no size given, the block is 8 bytes.
        this(8);
    }

    PKCS5Padding(int blockSize) {
        this.blockSize = blockSize;
    }

    @Override
    public int padLength(int len) {
        return blockSize - len % blockSize;
    }

    @Override
    public void padWithLen(byte[] b, int off, int len) {
        for (int i = 0; i < len; i++)
            b[off + i] = (byte) len;
    }

    @Override
    public int unpad(byte[] b, int off, int len) {
        if (len == 0)
            return 0;
        int n = b[off + len - 1] & 0xff;
        // The count must be 1 to blockSize and no more than len, and len must be whole blocks; for
        // example, 16 bytes ending in 0x09 fail with blockSize 8.
        if (n < 1 || n > blockSize || n > len || len % blockSize != 0)
            return -1;
        for (int i = len - n; i < len; i++) {
            if ((b[off + i] & 0xff) != n)
                return -1;
        }
        return len - n;
    }
}
