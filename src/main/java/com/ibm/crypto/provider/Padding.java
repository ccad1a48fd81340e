package com.ibm.crypto.provider;

/**
 * A padding scheme for block ciphers.
 */
interface Padding {

    // The number of padding bytes that follow len bytes of data
    int padLength(int len);

    // Writes len padding bytes into b at off
    void padWithLen(byte[] b, int off, int len);

    // Returns the data length of the len padded bytes of b at off, or a negative number when the padding is bad
    int unpad(byte[] b, int off, int len);
}
