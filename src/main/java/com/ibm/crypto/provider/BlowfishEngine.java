/*
 * Implements the Blowfish block function as a CipherMode core that a mode class drives block by
 * block. The initial P-array and S-boxes are computed once, when the class loads, from pi's
 * fractional digits. init copies them, folds the key into the P-array, then rewrites every table
 * entry by repeatedly encrypting a running block. encrypt and decrypt read each 8-byte block as
 * two big-endian words and run the 16 Feistel rounds with P in opposite orders. init must run
 * before any block call, because p and s start out all zero.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * The Blowfish block cipher (Schneier): 8-byte blocks, keys of 4 to 56 bytes.
 * It is the core that BlowfishCipher's modes run.
 */
final class BlowfishEngine extends CipherMode
{
    private static final int ROUNDS = 16;

    /* The initial P-array (18 words) followed by the four S-boxes (4 x 256 words):
       the hexadecimal digits of the fractional part of pi, in order. */
    private static final int[] PI_WORDS = piFractionWords(18 + 4 * 256);

    /**
     * Per-key state: p holds the 18 subkeys, and s holds the four 256-word S-boxes back to back,
     * at offsets 0, 256, 512 and 768.
     */
    private final int[] p = new int[18];
    private final int[] s = new int[1024];

    /* Returns the first n 32-bit words of pi's fractional part, from Machin's
       formula pi = 16 atan(1/5) - 4 atan(1/239) in fixed point. */
    private static int[] piFractionWords(int n)
    {
        // The 64 extra guard bits absorb the rounding loss of the truncating divisions; for n =
        // 1042 this is 33408 bits.
        int bits = 32 * n + 64;
        BigInteger pi = arctanInverse(5, bits).shiftLeft(4)
            .subtract(arctanInverse(239, bits).shiftLeft(2));
        // Dropping the guard bits leaves pi scaled by 2^(32n), with the integer part 3 sitting
        // above the wanted words.
        BigInteger fraction = pi.shiftRight(64);
        int[] words = new int[n];
        for (int i = 0; i < n; i++)
            words[i] = fraction.shiftRight(32 * (n - 1 - i)).intValue();
        return words;
    }

    /* atan(1/x) * 2^bits, truncated. */
    private static BigInteger arctanInverse(int x, int bits)
    {
        BigInteger xSquared = BigInteger.valueOf((long)x * x);
        // Sums the series atan(1/x) = 1/x - 1/(3x^3) + 1/(5x^5) - ..., starting from 2^bits / x.
        BigInteger term = BigInteger.ONE.shiftLeft(bits).divide(BigInteger.valueOf(x));
        BigInteger sum = term;
        for (int k = 1; term.signum() != 0; k++)
        {
            // term holds 2^bits / x^(2k+1) and stays the running power because the division by
            // 2k+1 goes into t; the loop ends once term truncates to zero.
            term = term.divide(xSquared);
            BigInteger t = term.divide(BigInteger.valueOf(2L * k + 1));
            // Odd k subtracts and even k adds, which gives the series its alternating signs.
            sum = (k & 1) != 0 ? sum.subtract(t) : sum.add(t);
        }
        return sum;
    }

    @Override
    int getBlockSize()
    {
        return 8;
    }

    @Override
    void init(Key key) throws InvalidKeyException
    {
        if (key == null)
            throw new InvalidKeyException("Key missing");
        byte[] k = key.getEncoded();
        if (k == null || k.length < 4 || k.length > 56)
            throw new InvalidKeyException("Blowfish keys must be 4 to 56 bytes long");

        // Copying the pi tables first means a second init starts from the same state, not from the
        // previous key's tables.
        System.arraycopy(PI_WORDS, 0, p, 0, 18);
        System.arraycopy(PI_WORDS, 18, s, 0, 1024);
        for (int i = 0, j = 0; i < 18; i++)
        {
            int w = 0;
            for (int b = 0; b < 4; b++, j++)
                w = (w << 8) | (k[j % k.length] & 0xff);
            p[i] ^= w;
        }
        // Zeroes the array that getEncoded returned, once its bytes have been folded in.
        java.util.Arrays.fill(k, (byte)0);

        // Starting from an all-zero block, each encryption's output becomes the next input and
        // replaces two table words, so later encryptions already use the entries rewritten before
        // them; 9 calls fill P, then 512 calls fill S.
        int[] lr = new int[2];
        for (int i = 0; i < 18; i += 2)
        {
            encryptWords(lr);
            p[i] = lr[0];
            p[i + 1] = lr[1];
        }
        for (int i = 0; i < 1024; i += 2)
        {
            encryptWords(lr);
            s[i] = lr[0];
            s[i + 1] = lr[1];
        }
    }

    @Override
    void init(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // The spec is ignored; Blowfish takes no parameters here.
        init(key);
    }

    private int f(int x)
    {
        // Splits x into four bytes, top byte first, each indexing its own S-box; >>> keeps the top
        // byte in 0..255, and int + and ^ wrap mod 2^32.
        return ((s[x >>> 24] + s[256 | ((x >>> 16) & 0xff)])
                ^ s[512 | ((x >>> 8) & 0xff)]) + s[768 | (x & 0xff)];
    }

    private void encryptWords(int[] lr)
    {
        int l = lr[0], r = lr[1];
        // Two rounds per step, alternating which half changes, use P[0] to P[15].
        for (int i = 0; i < ROUNDS; i += 2)
        {
            l ^= p[i];
            r ^= f(l);
            r ^= p[i + 1];
            l ^= f(r);
        }
        // The output swaps the halves and whitens them with P[17] and P[16].
        lr[0] = r ^ p[17];
        lr[1] = l ^ p[16];
    }

    private void decryptWords(int[] lr)
    {
        int l = lr[0], r = lr[1];
        // Runs the rounds with P[17] down to P[2], then whitens with P[0] and P[1], which undoes
        // encryptWords.
        for (int i = ROUNDS + 1; i > 1; i -= 2)
        {
            l ^= p[i];
            r ^= f(l);
            r ^= p[i - 1];
            l ^= f(r);
        }
        lr[0] = r ^ p[0];
        lr[1] = l ^ p[1];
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
        // Takes whole 8-byte blocks only; a length of 0 passes and writes nothing.
        if (len % 8 != 0)
            throw new IllegalBlockSizeException("Input length must be a multiple of 8 bytes");
        int[] lr = new int[2];
        for (int n = 0; n < len; n += 8)
        {
            // Each block is read in full before its output is written, so in and out may be the
            // same array at the same offset.
            lr[0] = getInt(in, inOff + n);
            lr[1] = getInt(in, inOff + n + 4);
            if (encrypting)
                encryptWords(lr);
            else
                decryptWords(lr);
            putInt(lr[0], out, outOff + n);
            putInt(lr[1], out, outOff + n + 4);
        }
    }

    private static int getInt(byte[] b, int off)
    {
        // The top byte needs no mask, because its sign-extended bits shift out past bit 31.
        return (b[off] << 24) | ((b[off + 1] & 0xff) << 16)
            | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    private static void putInt(int v, byte[] b, int off)
    {
        // Writes v big-endian, the inverse of getInt.
        b[off] = (byte)(v >>> 24);
        b[off + 1] = (byte)(v >>> 16);
        b[off + 2] = (byte)(v >>> 8);
        b[off + 3] = (byte)v;
    }
}
