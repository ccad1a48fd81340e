/*
 * Defines a HASHDRBG variant that passes its parent a fixed digest algorithm name, decoded once in
 * the static block, and a strength of 256.
 */
package com.ibm.crypto.provider;

final class SHA5DRBG extends HASHDRBG {
    private static final long serialVersionUID = 5409852467898802316L;

    protected static final String DEFAULT_DIGEST_ALG;
    protected static final int DEFAULT_STRENGTH = 256;

    // XOR-decode the digest algorithm name
    static {
        char[] chars = "".toCharArray();
        for (int j = 0, length = chars.length; j < length; j++) {
            // Each char is XORed with a five-value key chosen by its position modulo 5.
            switch (j % 5) {
            case 0:
                chars[j] = (char) (chars[j] ^ 0x75);
                continue;
            case 1:
                chars[j] = (char) (chars[j] ^ 0x13);
                continue;
            case 2:
                chars[j] = (char) (chars[j] ^ 0x27);
                continue;
            case 3:
                chars[j] = (char) (chars[j] ^ 0x6B);
                continue;
            default:
                chars[j] = (char) (chars[j] ^ 0x35);
            }
        }
        // Interned, so every instance passes the same String to HASHDRBG.
        DEFAULT_DIGEST_ALG = new java.lang.String(chars).intern();
    }

    public SHA5DRBG() {
        super(DEFAULT_DIGEST_ALG, DEFAULT_STRENGTH);
    }
}
