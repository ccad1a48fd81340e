/*
 * Holds static DES key helpers; the private constructor prevents instances.
 */
package com.ibm.crypto.provider;

/**
 * DES key helpers.
 */
final class DESKeyGenerator {

    private DESKeyGenerator() {
    }

    // Sets DES odd parity on the 8 key bytes at off: the low bit of each byte makes its count of ones odd.
    static void setParity(byte[] key, int off) {
        for (int i = off; i < off + 8; i++) {
            int high = key[i] & 0xFE;
            // Example: 0x00 becomes 0x01, while 0x03 becomes 0x02, since 0x02 already has one bit
            // set.
            key[i] = (byte) ((Integer.bitCount(high) & 1) == 0 ? high | 1 : high);
        }
    }
}
