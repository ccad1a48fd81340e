/*
 * Implements the DES block function on 64-bit blocks held in longs. load reads 8 bytes big-endian,
 * crypt applies the initial permutation, 16 Feistel rounds with f and the final permutation, and
 * store writes the result back. expandKey turns 8 key bytes into the 16 round keys that every
 * block call reads, so init or expandKey must run first. blocks handles plain block calls, and
 * processChained adds CBC chaining over a chain buffer that the caller holds.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;

/**
 * The DES block core (FIPS 46-3): 8-byte blocks, 8-byte keys whose parity bits are ignored.
 */
class CipherState extends CipherMode {

    // initial permutation; the final permutation is its inverse
    private static final byte[] IP = {
        58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
        62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
        57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7 };

    /**
     * Filled in the static block as the inverse of IP.
     */
    private static final byte[] FP = new byte[64];

    // expansion of the 32-bit half block to 48 bits
    private static final byte[] E = {
        32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
        16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1 };

    // permutation of the S-box output
    private static final byte[] P = {
        16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
        2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25 };

    // permuted choice 1: the 56 key bits
    private static final byte[] PC1 = {
        57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
        10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
        14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4 };

    // permuted choice 2: the 48 bits of a round key
    private static final byte[] PC2 = {
        14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    // left shifts of the key halves per round
    private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    /**
     * The eight S-boxes, each 4 rows of 16 entries in row-major order, indexed in f as row * 16 +
     * column.
     */
    private static final byte[][] S = {
        { 14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7,
          0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
          4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0,
          15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13 },
        { 15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10,
          3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
          0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15,
          13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9 },
        { 10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8,
          13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
          13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7,
          1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12 },
        { 7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15,
          13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
          10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4,
          3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14 },
        { 2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9,
          14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
          4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14,
          11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3 },
        { 12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11,
          10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
          9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6,
          4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13 },
        { 4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1,
          13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
          1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2,
          6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12 },
        { 13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7,
          1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
          7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8,
          2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11 } };

    static {
        // IP moves input bit IP[i] to output bit i+1, so FP moves bit i+1 back to IP[i]; for
        // example IP[0] = 58, so FP[57] = 1.
        for (int i = 0; i < 64; i++)
            FP[IP[i] - 1] = (byte) (i + 1);
    }

    // the 16 round keys, 48 bits each
    private long[] roundKeys;

    @Override
    int getBlockSize() {
        return 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException {
        byte[] raw = key == null ? null : key.getEncoded();
        // Only the first 8 bytes are used.
        if (raw == null || raw.length < 8)
            throw new InvalidKeyException("DES key must be at least 8 bytes long");
        expandKey(raw, 0);
        // Zeroes the array that getEncoded returned, once the round keys exist.
        Arrays.fill(raw, (byte) 0);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException {
        init(key);
    }

    // Each call names its own direction, so there is no key order to switch.
    void setEncrypting(boolean encrypting) {
    }

    // Makes the round keys from the 8 key bytes at off.
    void expandKey(byte[] key, int off) {
        // PC1 picks 56 of the 64 bits and never the low bit of a byte, so parity bits have no
        // effect; c takes the upper 28 bits and d the lower 28.
        long cd = permute(load(key, off), 64, PC1);
        long c = cd >>> 28, d = cd & 0xFFFFFFFL;
        roundKeys = new long[16];
        for (int i = 0; i < 16; i++) {
            // A 28-bit left rotate by SHIFTS[i]; the shifts total 28, so both halves are back
            // where they began after round 16.
            c = ((c << SHIFTS[i]) | (c >>> (28 - SHIFTS[i]))) & 0xFFFFFFFL;
            d = ((d << SHIFTS[i]) | (d >>> (28 - SHIFTS[i]))) & 0xFFFFFFFL;
            // PC2 takes 48 of the 56 bits as round key i.
            roundKeys[i] = permute((c << 28) | d, 56, PC2);
        }
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        blocks(true, in, inOff, len, out, outOff);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalBlockSizeException {
        blocks(false, in, inOff, len, out, outOff);
    }

    /**
     * CBC over whole blocks: chain holds the previous ciphertext block (the IV at first) and is left
     * holding the last ciphertext block. Input and output may be the same array.
     */
    void processChained(boolean encrypt, byte[] in, int inOff, int len, byte[] out, int outOff, byte[] chain)
        throws IllegalBlockSizeException {
        // Whole blocks only; a length of 0 leaves chain unchanged.
        checkLength(len);
        long prev = load(chain, 0);
        for (int i = 0; i < len; i += 8) {
            // Each block is loaded before its output is stored, so in and out may alias at the
            // same offset.
            long block = load(in, inOff + i);
            if (encrypt) {
                // Encrypting: C = E(P ^ prev), and C becomes the new prev.
                prev = crypt(true, block ^ prev);
                store(prev, out, outOff + i);
            } else {
                // Decrypting: P = D(C) ^ prev, and prev then takes the ciphertext block that was
                // loaded before the store.
                store(crypt(false, block) ^ prev, out, outOff + i);
                prev = block;
            }
        }
        // Writing prev back lets the next call continue the same chain.
        store(prev, chain, 0);
    }

    private void blocks(boolean encrypt, byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException {
        checkLength(len);
        // Plain DES block by block, with no chaining.
        for (int i = 0; i < len; i += 8)
            store(crypt(encrypt, load(in, inOff + i)), out, outOff + i);
    }

    private static void checkLength(int len) throws IllegalBlockSizeException {
        if (len % 8 != 0)
            throw new IllegalBlockSizeException("DES input length " + len + " is not a multiple of 8");
    }

    // One block through the 16 rounds, with the round keys in reverse order for decryption.
    private long crypt(boolean encrypt, long block) {
        long x = permute(block, 64, IP);
        // After IP, l is the upper 32 bits and r the lower 32.
        long l = x >>> 32, r = x & 0xFFFFFFFFL;
        for (int i = 0; i < 16; i++) {
            // Round keys run 0..15 to encrypt and 15..0 to decrypt; this is the only difference
            // between the two directions.
            long t = l ^ f(r, roundKeys[encrypt ? i : 15 - i]);
            l = r;
            r = t;
        }
        // After the last round the halves are swapped back, r above l, before FP.
        return permute((r << 32) | l, 64, FP);
    }

    private static long f(long r, long roundKey) {
        // E expands r to 48 bits, which are then XORed with the round key.
        long e = permute(r, 32, E) ^ roundKey;
        long s = 0;
        for (int j = 0; j < 8; j++) {
            // Group j is bits 47-6j down to 42-6j of e, so j = 0 takes the top six bits.
            int six = (int) (e >>> (42 - 6 * j)) & 0x3F;
            // The row is the two outer bits and the column the middle four; for six = 39 (100111
            // binary), row = 3 and column = 3, giving S[j][51].
            int row = ((six >> 4) & 2) | (six & 1);
            // Each S-box gives 4 bits, appended so that S-box 0 ends up in the top nibble of the
            // 32-bit result.
            s = (s << 4) | S[j][row * 16 + ((six >> 1) & 0xF)];
        }
        return permute(s, 32, P);
    }

    // Bit i of the result (from the top) is bit table[i] of x, counted from 1 at the top of width bits.
    private static long permute(long x, int width, byte[] table) {
        long r = 0;
        for (byte p : table)
            r = (r << 1) | ((x >>> (width - p)) & 1);
        return r;
    }

    private static long load(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++)
            v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    private static void store(long v, byte[] b, int off) {
        // Writes from the last byte backwards, shifting v down by 8 each time; the inverse of
        // load.
        for (int i = 7; i >= 0; i--, v >>>= 8)
            b[off + i] = (byte) v;
    }
}
