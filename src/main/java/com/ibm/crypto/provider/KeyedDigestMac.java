/*
 * Computes a keyed two-pass digest. The inner pass hashes key, innerPad and the message. The outer
 * pass hashes key, outerPad and the inner result. Feeding the key and inner pad is put off until
 * the first input or doFinal, and the keyPending flag tracks this. init must run before any update
 * or doFinal, since those methods feed the key field into the digest.
 */
package com.ibm.crypto.provider;

import java.nio.ByteBuffer;
import java.security.DigestException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

final class KeyedDigestMac
{
    KeyedDigestMac(String algorithm, byte innerPad[], byte outerPad[])
        throws NoSuchAlgorithmException
    {
        // The algorithm must be available from an installed provider. The pads are kept by
        // reference.
        digest = MessageDigest.getInstance(algorithm);
        this.innerPad = innerPad;
        this.outerPad = outerPad;
        keyPending = true;
    }

    int getDigestLength()
    {
        return digest.getDigestLength();
    }

    void init(Key key, AlgorithmParameterSpec params)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Parameters are refused. The key must be a SecretKey whose encoding is non-null and
        // non-empty.
        if (params != null)
            throw new InvalidAlgorithmParameterException(strings[0]);
        if (!(key instanceof SecretKey))
            throw new InvalidKeyException(strings[1]);
        this.key = key.getEncoded();
        if (this.key == null || this.key.length == 0)
            throw new InvalidKeyException(strings[2]);
        // Resetting throws away any input already fed under an earlier key.
        reset();
    }

    void update(byte input)
    {
        // The first data after init, reset or doFinal is preceded by key and innerPad. The other
        // update overloads follow the same rule.
        if (keyPending)
        {
            digest.update(key);
            digest.update(innerPad);
            keyPending = false;
        }
        digest.update(input);
    }

    void update(byte input[], int offset, int len)
    {
        if (keyPending)
        {
            digest.update(key);
            digest.update(innerPad);
            keyPending = false;
        }
        digest.update(input, offset, len);
    }

    void update(ByteBuffer input)
    {
        if (keyPending)
        {
            digest.update(key);
            digest.update(innerPad);
            keyPending = false;
        }
        digest.update(input);
    }

    byte[] doFinal()
    {
        // When there has been no input, the prefix is still added, so an empty message yields the
        // inner hash of key and innerPad. keyPending ends true either way, because digest() below
        // leaves the engine reset.
        if (keyPending)
        {
            digest.update(key);
            digest.update(innerPad);
        } else
        {
            keyPending = true;
        }
        try
        {
            // digest() returns the inner hash and resets the engine, so the same engine can run
            // the outer pass.
            byte temp[] = digest.digest();
            digest.update(key);
            digest.update(outerPad);
            digest.update(temp);
            // The outer result overwrites temp in place. temp is exactly one digest long, so it
            // fits.
            digest.digest(temp, 0, temp.length);
            return temp;
        }
        catch(DigestException e)
        {
            // A DigestException is wrapped in an unchecked ProviderException.
            throw new ProviderException(e);
        }
    }

    void reset()
    {
        // While keyPending is true the digest has received nothing since it was last reset, so
        // only the other case needs a reset.
        if (!keyPending)
        {
            digest.reset();
            keyPending = true;
        }
    }

    private final MessageDigest digest;
    private final byte innerPad[];
    private final byte outerPad[];
    private byte key[];
    private boolean keyPending;
    private static final String strings[];

    static 
    {
        String as[] = new String[3];
        as[0] = (new String(decode("".toCharArray()))).intern();
        as[1] = (new String(decode("".toCharArray()))).intern();
        as[2] = (new String(decode("".toCharArray()))).intern();
        strings = as;
    }

    // Reverses the XOR obfuscation applied to the embedded strings.
    private static char[] decode(char chars[])
    {
        int k = chars.length;
        for(int l = 0; k > l; l++)
        {
            char c = chars[l];
            switch(l % 5)
            {
            default:
                c ^= 0x58;
                break;

            case 0:
                c ^= 0x4a;
                break;

            case 1:
                c ^= 0x51;
                break;

            case 2:
                c ^= 0x42;
                break;

            case 3:
                c ^= 0x39;
                break;
            }
            chars[l] = c;
        }

        return chars;
    }
}
