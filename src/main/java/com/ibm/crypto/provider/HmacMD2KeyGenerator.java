/*
 * Produces random secret keys for this provider's HMAC. An optional init call supplies a
 * SecureRandom, a key size in bits, or both. engineGenerateKey then fills a byte array of the
 * current length from that source and wraps it in a SecretKeySpec. With no init, the length is 16
 * bytes and the generator creates its own SecureRandom.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class
HmacMD2KeyGenerator extends KeyGeneratorSpi
{
    /**
     * Stays null until an init call or the first engineGenerateKey sets it; afterwards it is
     * reused for every key.
     */
    private java.security.SecureRandom random = null;

    /**
     * Measured in bytes, not bits.
     */
    private int keyLength = 16;

    public
    HmacMD2KeyGenerator()
    {
        if (! IBMJCE.isVerified (getClass()))
            throw new SecurityException (strings [0]);
    }

    protected void
    engineInit (java.security.SecureRandom random)
    {
        this.random = random;
    }

    protected void
    engineInit (AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidAlgorithmParameterException
    {
        // Parameter specs are rejected outright; only the size and random forms of init set up
        // this generator.
        throw new InvalidAlgorithmParameterException (strings [1]);
    }

    protected void
    engineInit (int keysize, java.security.SecureRandom random)
    {
        // Bits are rounded up to whole bytes: 128 gives 16, and 100 gives (100 + 7) / 8 = 13.
        keyLength = (keysize + 7) / 8;
        engineInit (random);
    }

    protected SecretKey
    engineGenerateKey()
    {
        if (random == null) {
            // With no caller-supplied source, a SecureRandom is created once by the name in
            // strings[2], falling back to the default SecureRandom when that algorithm is
            // unavailable.
            try {
                random = java.security.SecureRandom.getInstance (strings [2]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }
        byte keyMaterial [] = new byte [keyLength];
        random.nextBytes (keyMaterial);
        return new SecretKeySpec (keyMaterial, strings [3]);
    }

    private static final String[] strings;
    // XOR-decodes the masked string table
    static {
        String values[] = new String[4];
        String decodeClass = "";
        int strindex = 0;
        // Slots 0 to 3 are filled in order, and the default branch stops the loop after the
        // fourth.
        do {
            char[] charArray = decodeClass.toCharArray();
            int length = charArray.length;
            for(int i = 0; i < length; i++)
                charArray[i] ^= ((i%5)==0 ? 9 : ((i%5)==1 ? 118 : ((i%5)==2 ? 24 : ((i%5)==3 ? 6 : 38))));
            values[strindex] = new String(charArray).intern();
            switch(strindex) {
            case 0:
                decodeClass = "";
                strindex = 1;
                break;
            case 1:
                decodeClass = "";
                strindex = 2;
                break;
            case 2:
                decodeClass = "";
                strindex = 3;
                break;
            default:
                strindex = -1;
            }
        } while(strindex >= 0);
        strings = values;
    }
}
