/*
 * Checks the padding type and minimum size once in getInstance; after that, each unpad call only
 * checks the length and drops zero bytes. The object holds just the expected size and changes
 * nothing between calls. Input of any other size is refused with BadPaddingException before
 * anything is stripped.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;

/**
 * The padding step around raw RSA. Only the PSS type (5) is here: its encoding is done by RSAPSSSignature,
 * so unpad gives the encoded message back without the leading zero bytes of the raw RSA output.
 */
final class RSAPadding {
    static final int PAD_PSS = 5;

    private final int paddedSize;

    private RSAPadding(int paddedSize) {
        this.paddedSize = paddedSize;
    }

    static RSAPadding getInstance(int type, int paddedSize, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (type != PAD_PSS) {
            throw new InvalidAlgorithmParameterException("Unsupported RSA padding type " + type);
        }
        // Sizes below 64 bytes, that is moduli under 512 bits, are refused.
        if (paddedSize < 64) {
            throw new InvalidKeyException("Padded size must be at least 64 bytes");
        }
        return new RSAPadding(paddedSize);
    }

    byte[] unpad(byte[] padded) throws BadPaddingException {
        if (padded.length != this.paddedSize) {
            throw new BadPaddingException("Decrypted value is " + padded.length + " bytes, expected "
                    + this.paddedSize);
        }
        int start = 0;
        // Every leading zero byte is removed, not just one: a 256-byte input starting 00 00 gives
        // 254 bytes, and an input of only zeros gives an empty array.
        while (start < padded.length && padded[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(padded, start, padded.length);
    }
}
