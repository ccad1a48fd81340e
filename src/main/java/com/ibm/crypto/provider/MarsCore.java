package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.IllegalBlockSizeException;

/**
 * The MARS block cipher of the AES-candidate specification (with its revised key
 * schedule): 16-byte blocks, keys of 4 to 14 32-bit words (16 to 56 bytes), all
 * words little-endian. It is the core that Mars's modes run.
 */
final class MarsCore extends CipherMode
{
    /* The S-box: S0 is S[0..255], S1 is S[256..511]. */
    static final int[] S = sbox();

    /* The fixed table B of the key schedule: entries 265 to 268 of the S-box. */
    private static final int[] B = Arrays.copyOfRange(S, 265, 269);

    /* The 40 words of the expanded key. */
    final int[] k = new int[40];

    /* S[5i+j] = SHA-1(5i | c1 | c2 | c3)_j, for i = 0..102 and j = 0..4, with
       c1 and c2 the fractions of e and pi and c3 = 0x02917d59; the SHA-1 input
       and output words are taken little-endian. */
    private static int[] sbox()
    {
        MessageDigest sha;
        try
        {
            sha = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException("SHA-1 not available", e);
        }
        int[] s = new int[515];
        byte[] in = new byte[16];
        int[] words = { 0, 0xb7e15162, 0x243f6a88, 0x02917d59 };
        for (int i = 0; i < 103; i++)
        {
            words[0] = 5 * i;
            for (int w = 0; w < 4; w++)
                putInt(words[w], in, 4 * w);
            byte[] digest = sha.digest(in);
            for (int j = 0; j < 5; j++)
                s[5 * i + j] = getInt(digest, 4 * j);
        }
        return Arrays.copyOf(s, 512);
    }

    @Override
    int getBlockSize()
    {
        return 16;
    }

    @Override
    void init(Key key) throws InvalidKeyException
    {
        if (key == null)
            throw new InvalidKeyException("Key missing");
        byte[] encoded = key.getEncoded();
        int n = encoded == null ? 0 : encoded.length;
        if (n < 16 || n > 56 || n % 4 != 0)
            throw new InvalidKeyException("MARS keys must be 16 to 56 bytes long, in steps of 4");
        n /= 4;

        int[] t = new int[15];
        for (int i = 0; i < n; i++)
            t[i] = getInt(encoded, 4 * i);
        Arrays.fill(encoded, (byte)0);
        t[n] = n;

        for (int j = 0; j < 4; j++)
        {
            for (int i = 0; i < 15; i++)
                t[i] ^= Integer.rotateLeft(t[(i + 8) % 15] ^ t[(i + 13) % 15], 3) ^ (4 * i + j);
            for (int stir = 0; stir < 4; stir++)
                for (int i = 0; i < 15; i++)
                    t[i] = Integer.rotateLeft(t[i] + S[t[(i + 14) % 15] & 511], 9);
            for (int i = 0; i < 10; i++)
                k[10 * j + i] = t[(4 * i) % 15];
        }
        Arrays.fill(t, 0);

        // the multiplication keys get their two lowest bits set and long runs of equal bits broken
        for (int i = 5; i <= 35; i += 2)
        {
            int j = k[i] & 3;
            int w = k[i] | 3;
            int p = Integer.rotateLeft(B[j], k[i - 1] & 31);
            k[i] = w ^ (p & runMask(w));
        }
    }

    /* Bit l is set when bit l of w lies in a run of at least 10 equal bits,
       2 <= l <= 30, and bits l-1 and l+1 equal bit l. */
    static int runMask(int w)
    {
        int mask = 0;
        int start = 0;
        for (int l = 1; l <= 32; l++)
        {
            if (l == 32 || ((w >>> l) & 1) != ((w >>> start) & 1))
            {
                if (l - start >= 10)
                    for (int b = Math.max(start + 1, 2); b <= Math.min(l - 2, 30); b++)
                        mask |= 1 << b;
                start = l;
            }
        }
        return mask;
    }

    @Override
    void init(Key key, AlgorithmParameterSpec spec)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        init(key);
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
        if (len % 16 != 0)
            throw new IllegalBlockSizeException("Input length must be a multiple of 16 bytes");
        int[] d = new int[4];
        for (int n = 0; n < len; n += 16)
        {
            for (int i = 0; i < 4; i++)
                d[i] = getInt(in, inOff + n + 4 * i);
            if (encrypting)
                encryptBlock(d);
            else
                decryptBlock(d);
            for (int i = 0; i < 4; i++)
                putInt(d[i], out, outOff + n + 4 * i);
        }
    }

    /* (D0, D1, D2, D3) <- (D1, D2, D3, D0) */
    private static void rotateWords(int[] d)
    {
        int d0 = d[0];
        d[0] = d[1];
        d[1] = d[2];
        d[2] = d[3];
        d[3] = d0;
    }

    /* (D0, D1, D2, D3) <- (D3, D0, D1, D2) */
    private static void unrotateWords(int[] d)
    {
        int d3 = d[3];
        d[3] = d[2];
        d[2] = d[1];
        d[1] = d[0];
        d[0] = d3;
    }

    /* The E-function: returns (L, M, R) in lmr. */
    private void e(int in, int key1, int key2, int[] lmr)
    {
        int m = in + key1;
        int r = Integer.rotateLeft(Integer.rotateLeft(in, 13) * key2, 5);
        int l = S[m & 511];
        m = Integer.rotateLeft(m, r);
        l ^= r;
        r = Integer.rotateLeft(r, 5);
        l ^= r;
        l = Integer.rotateLeft(l, r);
        lmr[0] = l;
        lmr[1] = m;
        lmr[2] = r;
    }

    private void encryptBlock(int[] d)
    {
        for (int i = 0; i < 4; i++)
            d[i] += k[i];

        // forward mixing
        for (int i = 0; i < 8; i++)
        {
            int a = d[0];
            d[1] ^= S[a & 0xff];
            d[1] += S[256 + ((a >>> 8) & 0xff)];
            d[2] += S[(a >>> 16) & 0xff];
            d[3] ^= S[256 + (a >>> 24)];
            d[0] = Integer.rotateRight(a, 24);
            if (i == 0 || i == 4)
                d[0] += d[3];
            else if (i == 1 || i == 5)
                d[0] += d[1];
            rotateWords(d);
        }

        // keyed transformation
        int[] lmr = new int[3];
        for (int i = 0; i < 16; i++)
        {
            e(d[0], k[2 * i + 4], k[2 * i + 5], lmr);
            d[0] = Integer.rotateLeft(d[0], 13);
            d[2] += lmr[1];
            if (i < 8)
            {
                d[1] += lmr[0];
                d[3] ^= lmr[2];
            }
            else
            {
                d[3] += lmr[0];
                d[1] ^= lmr[2];
            }
            rotateWords(d);
        }

        // backwards mixing
        for (int i = 0; i < 8; i++)
        {
            if (i == 2 || i == 6)
                d[0] -= d[3];
            else if (i == 3 || i == 7)
                d[0] -= d[1];
            int a = d[0];
            d[1] ^= S[256 + (a & 0xff)];
            d[2] -= S[a >>> 24];
            d[3] -= S[256 + ((a >>> 16) & 0xff)];
            d[3] ^= S[(a >>> 8) & 0xff];
            d[0] = Integer.rotateLeft(a, 24);
            rotateWords(d);
        }

        for (int i = 0; i < 4; i++)
            d[i] -= k[36 + i];
    }

    private void decryptBlock(int[] d)
    {
        for (int i = 0; i < 4; i++)
            d[i] += k[36 + i];

        for (int i = 7; i >= 0; i--)
        {
            unrotateWords(d);
            int a = Integer.rotateRight(d[0], 24);
            d[0] = a;
            d[3] ^= S[(a >>> 8) & 0xff];
            d[3] += S[256 + ((a >>> 16) & 0xff)];
            d[2] += S[a >>> 24];
            d[1] ^= S[256 + (a & 0xff)];
            if (i == 2 || i == 6)
                d[0] += d[3];
            else if (i == 3 || i == 7)
                d[0] += d[1];
        }

        int[] lmr = new int[3];
        for (int i = 15; i >= 0; i--)
        {
            unrotateWords(d);
            d[0] = Integer.rotateRight(d[0], 13);
            e(d[0], k[2 * i + 4], k[2 * i + 5], lmr);
            d[2] -= lmr[1];
            if (i < 8)
            {
                d[1] -= lmr[0];
                d[3] ^= lmr[2];
            }
            else
            {
                d[3] -= lmr[0];
                d[1] ^= lmr[2];
            }
        }

        for (int i = 7; i >= 0; i--)
        {
            unrotateWords(d);
            if (i == 0 || i == 4)
                d[0] -= d[3];
            else if (i == 1 || i == 5)
                d[0] -= d[1];
            int a = Integer.rotateLeft(d[0], 24);
            d[0] = a;
            d[3] ^= S[256 + (a >>> 24)];
            d[2] -= S[(a >>> 16) & 0xff];
            d[1] -= S[256 + ((a >>> 8) & 0xff)];
            d[1] ^= S[a & 0xff];
        }

        for (int i = 0; i < 4; i++)
            d[i] -= k[i];
    }

    private static int getInt(byte[] b, int off)
    {
        return (b[off] & 0xff) | ((b[off + 1] & 0xff) << 8)
            | ((b[off + 2] & 0xff) << 16) | (b[off + 3] << 24);
    }

    private static void putInt(int v, byte[] b, int off)
    {
        b[off] = (byte)v;
        b[off + 1] = (byte)(v >>> 8);
        b[off + 2] = (byte)(v >>> 16);
        b[off + 3] = (byte)(v >>> 24);
    }
}
