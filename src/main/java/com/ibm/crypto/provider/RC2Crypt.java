/*
 * Turns a 1 to 128 byte key into 64 16-bit subkeys, then runs whole 8-byte blocks through the RC2
 * rounds. init must come first, with or without an RC2ParameterSpec: it fills k and
 * effectiveKeyBits, which encrypt and decrypt only read. Each block is read into r as four
 * little-endian 16-bit words, changed in place by encryptBlock or decryptBlock, and written back
 * in the same byte order. decryptBlock runs the rounds of encryptBlock backwards and takes the
 * subkeys from the end.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * The RC2 block cipher of RFC 2268: 8-byte blocks, keys of 1 to 128 bytes and
 * an effective key length of 1 to 1024 bits. It is the core that RC2's modes run.
 */
final class RC2Crypt extends CipherMode
{
    /* PITABLE of RFC 2268, section 2: a permutation of 0..255 based on the digits of pi. */
    private static final int[] PITABLE = {
        0xd9, 0x78, 0xf9, 0xc4, 0x19, 0xdd, 0xb5, 0xed, 0x28, 0xe9, 0xfd, 0x79, 0x4a, 0xa0, 0xd8, 0x9d,
        0xc6, 0x7e, 0x37, 0x83, 0x2b, 0x76, 0x53, 0x8e, 0x62, 0x4c, 0x64, 0x88, 0x44, 0x8b, 0xfb, 0xa2,
        0x17, 0x9a, 0x59, 0xf5, 0x87, 0xb3, 0x4f, 0x13, 0x61, 0x45, 0x6d, 0x8d, 0x09, 0x81, 0x7d, 0x32,
        0xbd, 0x8f, 0x40, 0xeb, 0x86, 0xb7, 0x7b, 0x0b, 0xf0, 0x95, 0x21, 0x22, 0x5c, 0x6b, 0x4e, 0x82,
        0x54, 0xd6, 0x65, 0x93, 0xce, 0x60, 0xb2, 0x1c, 0x73, 0x56, 0xc0, 0x14, 0xa7, 0x8c, 0xf1, 0xdc,
        0x12, 0x75, 0xca, 0x1f, 0x3b, 0xbe, 0xe4, 0xd1, 0x42, 0x3d, 0xd4, 0x30, 0xa3, 0x3c, 0xb6, 0x26,
        0x6f, 0xbf, 0x0e, 0xda, 0x46, 0x69, 0x07, 0x57, 0x27, 0xf2, 0x1d, 0x9b, 0xbc, 0x94, 0x43, 0x03,
        0xf8, 0x11, 0xc7, 0xf6, 0x90, 0xef, 0x3e, 0xe7, 0x06, 0xc3, 0xd5, 0x2f, 0xc8, 0x66, 0x1e, 0xd7,
        0x08, 0xe8, 0xea, 0xde, 0x80, 0x52, 0xee, 0xf7, 0x84, 0xaa, 0x72, 0xac, 0x35, 0x4d, 0x6a, 0x2a,
        0x96, 0x1a, 0xd2, 0x71, 0x5a, 0x15, 0x49, 0x74, 0x4b, 0x9f, 0xd0, 0x5e, 0x04, 0x18, 0xa4, 0xec,
        0xc2, 0xe0, 0x41, 0x6e, 0x0f, 0x51, 0xcb, 0xcc, 0x24, 0x91, 0xaf, 0x50, 0xa1, 0xf4, 0x70, 0x39,
        0x99, 0x7c, 0x3a, 0x85, 0x23, 0xb8, 0xb4, 0x7a, 0xfc, 0x02, 0x36, 0x5b, 0x25, 0x55, 0x97, 0x31,
        0x2d, 0x5d, 0xfa, 0x98, 0xe3, 0x8a, 0x92, 0xae, 0x05, 0xdf, 0x29, 0x10, 0x67, 0x6c, 0xba, 0xc9,
        0xd3, 0x00, 0xe6, 0xcf, 0xe1, 0x9e, 0xa8, 0x2c, 0x63, 0x16, 0x01, 0x3f, 0x58, 0xe2, 0x89, 0xa9,
        0x0d, 0x38, 0x34, 0x1b, 0xab, 0x33, 0xff, 0xb0, 0xbb, 0x48, 0x0c, 0x5f, 0xb9, 0xb1, 0xcd, 0x2e,
        0xc5, 0xf3, 0xdb, 0x47, 0xe5, 0xa5, 0x9c, 0x77, 0x0a, 0xa6, 0x20, 0x68, 0xfe, 0x7f, 0xc1, 0xad,
    };

    /**
     * Left-rotation amounts of the mixing step, indexed by word: r[0] turns by 1, r[1] by 2, r[2]
     * by 3 and r[3] by 5. Decryption turns right by the same amounts.
     */
    private static final int[] SHIFTS = { 1, 2, 3, 5 };

    /* The 64 16-bit words of the expanded key. */
    private final int[] k = new int[64];

    /**
     * The effective key length set by the last init; it stays 0 until a key has been expanded.
     */
    private int effectiveKeyBits;

    int getEffectiveKeyBits()
    {
        return effectiveKeyBits;
    }

    @Override
    int getBlockSize()
    {
        return 8;
    }

    /* Without an RC2ParameterSpec the effective key length is the key's own length in bits. */
    @Override
    void init(Key key) throws InvalidKeyException
    {
        expandKey(key, 0);
    }

    @Override
    void init(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Any other spec, null included, leaves bits at 0, which expandKey reads as the key's own
        // length.
        int bits = 0;
        if (spec instanceof RC2ParameterSpec)
        {
            bits = ((RC2ParameterSpec)spec).getEffectiveKeyBits();
            if (bits < 1 || bits > 1024)
                throw new InvalidAlgorithmParameterException(
                    "RC2 effective key bits must be 1 to 1024");
        }
        expandKey(key, bits);
    }

    private void expandKey(Key key, int bits) throws InvalidKeyException
    {
        if (key == null)
            throw new InvalidKeyException("Key missing");
        byte[] encoded = key.getEncoded();
        // A null encoding counts as length 0, so it fails the same check as an empty key.
        int t = encoded == null ? 0 : encoded.length;
        if (t < 1 || t > 128)
            throw new InvalidKeyException("RC2 keys must be 1 to 128 bytes long");
        // Example: a 16-byte key with no spec gives 128 effective bits, and a 128-byte key gives
        // the maximum of 1024.
        if (bits == 0)
            bits = t * 8;

        int[] l = new int[128];
        for (int i = 0; i < t; i++)
            l[i] = encoded[i] & 0xff;
        // The key bytes now live in l, so the array that getEncoded returned is zeroed.
        Arrays.fill(encoded, (byte)0);
        // Each later byte is looked up from the byte before it and the byte t places back; for t =
        // 1, l[1] is PITABLE[(2 * l[0]) & 0xff].
        for (int i = t; i < 128; i++)
            l[i] = PITABLE[(l[i - 1] + l[i - t]) & 0xff];
        // t8 is the effective length in whole bytes, and tm keeps only the effective bits of the
        // highest of those bytes: 40 bits give t8 = 5 and tm = 0xff, while 63 bits give t8 = 8 and
        // tm = 0xff >> 1 = 0x7f.
        int t8 = (bits + 7) / 8;
        int tm = 0xff >> (8 * t8 - bits);
        // Byte 128 - t8 is cut to tm, and then every byte below it is recomputed from its upper
        // neighbour and the byte t8 above it, so the whole table depends only on the top t8 bytes.
        l[128 - t8] = PITABLE[l[128 - t8] & tm];
        for (int i = 127 - t8; i >= 0; i--)
            l[i] = PITABLE[l[i + 1] ^ l[i + t8]];
        // Byte pairs become little-endian words: l[0] = 0x34 and l[1] = 0x12 give k[0] = 0x1234.
        for (int i = 0; i < 64; i++)
            k[i] = l[2 * i] | (l[2 * i + 1] << 8);
        // The byte table is wiped; only the 64 words in k are kept.
        Arrays.fill(l, 0);
        effectiveKeyBits = bits;
    }

    @Override
    void encrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException
    {
        process(true, in, inOff, len, out, outOff);
    }

    @Override
    void decrypt(byte[] in, int inOff, int len, byte[] out, int outOff)
        throws IllegalBlockSizeException
    {
        process(false, in, inOff, len, out, outOff);
    }

    private void process(boolean encrypting, byte[] in, int inOff, int len,
                         byte[] out, int outOff) throws IllegalBlockSizeException
    {
        // The check comes before any block is written, so a bad length leaves out untouched; a
        // length of 0 passes and writes nothing.
        if (len % 8 != 0)
            throw new IllegalBlockSizeException("Input length must be a multiple of 8 bytes");
        // One four-word buffer is reused for every block.
        int[] r = new int[4];
        for (int n = 0; n < len; n += 8)
        {
            // Bytes 2i and 2i+1 of the block form word i, low byte first.
            for (int i = 0; i < 4; i++)
                r[i] = (in[inOff + n + 2 * i] & 0xff) | ((in[inOff + n + 2 * i + 1] & 0xff) << 8);
            if (encrypting)
                encryptBlock(r);
            else
                decryptBlock(r);
            for (int i = 0; i < 4; i++)
            {
                // The cast keeps the low byte and the unsigned shift gives the high byte, which
                // reverses the read above.
                out[outOff + n + 2 * i] = (byte)r[i];
                out[outOff + n + 2 * i + 1] = (byte)(r[i] >>> 8);
            }
        }
    }

    /* Five mixing rounds, a mashing round, six mixing rounds, a mashing round, five mixing rounds. */
    private void encryptBlock(int[] r)
    {
        // j walks the subkeys in order, four per mixing round over 16 rounds, so it ends at 64.
        int j = 0;
        for (int round = 0; round < 16; round++)
        {
            for (int i = 0; i < 4; i++)
            {
                // (i + 3) & 3, (i + 2) & 3 and (i + 1) & 3 are the words one, two and three places
                // before i, wrapping so that for i = 0 they are r[3], r[2] and r[1]. The words
                // below i were already updated this round, so the order of i matters.
                int x = r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3])
                    + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
                // The sum is cut to 16 bits before the rotate, so the rotation stays within 16
                // bits.
                x &= 0xffff;
                r[i] = ((x << SHIFTS[i]) | (x >>> (16 - SHIFTS[i]))) & 0xffff;
            }
            // After rounds 4 and 10, the fifth and eleventh mixing rounds, each word adds the
            // subkey picked by the low six bits of the word before it. For i > 0, that word has
            // already been mashed.
            if (round == 4 || round == 10)
                for (int i = 0; i < 4; i++)
                    r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xffff;
        }
    }

    private void decryptBlock(int[] r)
    {
        // Subkeys are used from k[63] down, the reverse of encryptBlock's order.
        int j = 63;
        for (int round = 15; round >= 0; round--)
        {
            // Encryption mashed after these rounds, so decryption undoes the mash before them. It
            // runs from r[3] down so that each word sees the same neighbour value it was mashed
            // with.
            if (round == 4 || round == 10)
                for (int i = 3; i >= 0; i--)
                    r[i] = (r[i] - k[r[(i + 3) & 3] & 63]) & 0xffff;
            for (int i = 3; i >= 0; i--)
            {
                int x = r[i];
                // This rotates right by the same amount to undo the left rotation, and then
                // subtracts what was added. The neighbours read here are the words below i, which
                // are not yet undone and still hold this round's values.
                x = ((x >>> SHIFTS[i]) | (x << (16 - SHIFTS[i]))) & 0xffff;
                r[i] = (x - k[j--] - (r[(i + 3) & 3] & r[(i + 2) & 3])
                        - (~r[(i + 3) & 3] & r[(i + 1) & 3])) & 0xffff;
            }
        }
    }
}
