/*
 * Implements GCM over AES: gcm_ae encrypts in counter mode and returns a tag, while gcm_ad checks
 * the tag and only then decrypts. initKey must come first, since it keys aes and loads the hash
 * subkey into ghash; setT applies to later calls. The counter block J0 from preCounterBlock is
 * used twice: J0 masks the tag, and inc32(J0) starts the data keystream. One GhashMD serves both
 * the IV hash and the tag hash, so each engineDigest must end one hash before the next starts.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.AEADBadTagException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.ProviderException;

import javax.crypto.IllegalBlockSizeException;

// Galois/Counter Mode over AES as in NIST SP 800-38D: authenticated encryption (gcm_ae) and
// authenticated decryption (gcm_ad), built from the GCTR function and GHASH (GhashMD).
final class GCTR
{
    private static final int BLOCK_SIZE = 16;

    private final AESCrypt aes = new AESCrypt();
    private final GhashMD ghash = new GhashMD();
    private int tagBits = 128;

    GCTR()
    {
    }

    // Sets the AES key and the hash subkey H = CIPH_K(0^128).
    void initKey(Key key) throws InvalidKeyException
    {
        aes.init(key);
        aes.expandKey();
        byte[] h = new byte[BLOCK_SIZE];
        cipherBlock(new byte[BLOCK_SIZE], h);
        ghash.setupH(h);
    }

    // Sets the tag length t in bits; SP 800-38D allows 128, 120, 112, 104, 96, 64 and 32.
    void setT(int tagBits)
    {
        // Accepts 32, 64, 96, 104, 112, 120 and 128; e.g. 100 fails the multiple-of-8 test and 136
        // fails the upper bound.
        if (tagBits != 32 && tagBits != 64 && (tagBits < 96 || tagBits > 128 || tagBits % 8 != 0))
            throw new IllegalArgumentException("Unsupported GCM tag length: " + tagBits + " bits");
        this.tagBits = tagBits;
    }

    // Encrypts plain into cipherOut (of at least plain.length bytes) and returns the tag.
    byte[] gcm_ae(byte[] iv, byte[] plain, byte[] aad, byte[] cipherOut)
    {
        byte[] j0;
        try
        {
            j0 = preCounterBlock(iv);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            // An empty IV surfaces here as an unchecked exception, since gcm_ae declares no
            // checked ones.
            throw new IllegalArgumentException(e.getMessage());
        }
        gctr(inc32(j0), plain, plain.length, cipherOut);
        return tag(j0, aad, cipherOut, plain.length);
    }

    // Checks the tag of cipher and returns the plaintext.
    byte[] gcm_ad(byte[] iv, byte[] cipher, byte[] aad, byte[] tag)
        throws InvalidAlgorithmParameterException, AEADBadTagException
    {
        // A tagBits of 96 requires a 12-byte tag; the length is checked before any hashing.
        if (tag == null || tag.length * 8 != tagBits)
            throw new InvalidAlgorithmParameterException("GCM tag must be " + tagBits + " bits long");
        byte[] j0 = preCounterBlock(iv);
        // The tag is recomputed over the ciphertext and compared before any plaintext is produced,
        // so a mismatch returns nothing decrypted.
        if (!MessageDigest.isEqual(tag(j0, aad, cipher, cipher.length), tag))
            throw new AEADBadTagException("GCM tag mismatch");
        byte[] plain = new byte[cipher.length];
        gctr(inc32(j0), cipher, cipher.length, plain);
        return plain;
    }

    // J0: IV || 0^31 || 1 for a 96-bit IV, else GHASH(IV || 0^(s+64) || [len(IV)]64).
    private byte[] preCounterBlock(byte[] iv) throws InvalidAlgorithmParameterException
    {
        if (iv == null || iv.length == 0)
            throw new InvalidAlgorithmParameterException("GCM IV must not be empty");
        if (iv.length == 12)
        {
            byte[] j0 = new byte[BLOCK_SIZE];
            System.arraycopy(iv, 0, j0, 0, 12);
            j0[BLOCK_SIZE - 1] = 1;
            return j0;
        }
        // For a 20-byte IV, GHASH takes the IV plus 12 zero bytes, then a block whose first 8
        // bytes are zero and whose last 8 hold 160.
        ghashPadded(iv, iv.length);
        byte[] lengths = new byte[BLOCK_SIZE];
        putLength(lengths, 8, iv.length);
        ghash.engineUpdate(lengths, 0, BLOCK_SIZE);
        return ghash.engineDigest();
    }

    // T = MSB_t(GCTR(J0, GHASH(A || 0^v || C || 0^u || [len(A)]64 || [len(C)]64))).
    private byte[] tag(byte[] j0, byte[] aad, byte[] cipher, int cipherLen)
    {
        // A null AAD is treated as empty and adds no GHASH blocks, since ghashPadded feeds nothing
        // for length 0.
        if (aad == null)
            aad = new byte[0];
        ghashPadded(aad, aad.length);
        ghashPadded(cipher, cipherLen);
        byte[] lengths = new byte[BLOCK_SIZE];
        putLength(lengths, 0, aad.length);
        putLength(lengths, 8, cipherLen);
        ghash.engineUpdate(lengths, 0, BLOCK_SIZE);
        byte[] s = ghash.engineDigest();
        byte[] full = new byte[BLOCK_SIZE];
        // Masking S with J0 rather than inc32(J0) keeps the tag keystream apart from the data
        // keystream.
        gctr(j0, s, BLOCK_SIZE, full);
        // Keeps only the leftmost tagBits/8 bytes of the masked hash.
        byte[] t = new byte[tagBits / 8];
        System.arraycopy(full, 0, t, 0, t.length);
        return t;
    }

    // Feeds data to GHASH, followed by zeros up to a whole block.
    private void ghashPadded(byte[] data, int len)
    {
        ghash.engineUpdate(data, 0, len);
        if (len % BLOCK_SIZE != 0)
            ghash.engineUpdate(new byte[BLOCK_SIZE - len % BLOCK_SIZE], 0, BLOCK_SIZE - len % BLOCK_SIZE);
    }

    // Writes the bit length of a byte count as a 64-bit big-endian number.
    private static void putLength(byte[] out, int offset, long byteCount)
    {
        // Example: 20 bytes gives 160 bits, written as seven zero bytes followed by 0xA0.
        long bits = byteCount * 8;
        for (int i = 7; i >= 0; i--)
        {
            out[offset + i] = (byte)bits;
            bits >>>= 8;
        }
    }

    // GCTR_K(ICB, X): X xor CIPH_K(CB_1) || CIPH_K(CB_2) || ..., CB_i+1 = inc32(CB_i); the last block may be partial.
    private void gctr(byte[] icb, byte[] in, int len, byte[] out)
    {
        byte[] counter = icb.clone();
        byte[] keyStream = new byte[BLOCK_SIZE];
        for (int ofs = 0; ofs < len; ofs += BLOCK_SIZE)
        {
            cipherBlock(counter, keyStream);
            // For len 33 the blocks take 16, 16 and 1 bytes; the unused rest of the last keystream
            // block is dropped.
            int n = Math.min(BLOCK_SIZE, len - ofs);
            for (int i = 0; i < n; i++)
                out[ofs + i] = (byte)(in[ofs + i] ^ keyStream[i]);
            counter = inc32(counter);
        }
    }

    // Adds one to the last 32 bits of a block, modulo 2^32.
    private static byte[] inc32(byte[] block)
    {
        byte[] next = block.clone();
        // Carries only within the last four bytes: ...00 FF becomes ...01 00, and FF FF FF FF
        // wraps to zero without touching byte 11.
        for (int i = BLOCK_SIZE - 1; i >= BLOCK_SIZE - 4; i--)
        {
            if (++next[i] != 0)
                break;
        }
        return next;
    }

    private void cipherBlock(byte[] in, byte[] out)
    {
        try
        {
            aes.encrypt(in, 0, BLOCK_SIZE, out, 0);
        }
        catch (IllegalBlockSizeException e)
        {
            // Only whole 16-byte blocks reach this call, so the checked exception is rethrown
            // unchecked.
            throw new ProviderException(e);
        }
    }
}
