package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * The SEAL key generator.
 *
 */
public final class SealKeyGenerator extends KeyGeneratorSpi
{
    //
    // These are the encoded strings
    //
    private static final String[] strings;
    static
    {
        String encoded[] = { "", "", "", "" };
        String decoded[] = new String[encoded.length];
        char cb[] = null;
        for (int i = 0; i < encoded.length; ++i) {
            cb = encoded[i].toCharArray();
            for (int j = 0; j < cb.length; ++j) {
                switch (j%5) {
                case 0:
                    cb[j] ^= 0x15;
                    break;

                case 1:
                    cb[j] ^= 0x64;
                    break;

                case 2:
                    cb[j] ^= 0x28;
                    break;

                case 3:
                    cb[j] ^= 0x58;
                    break;

                case 4:
                    cb[j] ^= 0x7b;
                    break;
                }
            }
            decoded[i] = new String (cb).intern();
        }
        strings = decoded;
    }

    /* the key size in bits (160 by default) */
    private int keySizeBits = 160;
    private java.security.SecureRandom random = null;


    /**
     * Constructor, checks that this class may be used
     */
    public SealKeyGenerator () {
      if ( !com.ibm.crypto.provider.IBMJCE.isVerified(getClass()) )
      {   throw new SecurityException(strings[0]);    }      
    }

    /**
     * Initializes this key generator with random and a default key length
     * 
     * @param random the random bits source.   
     */
    protected void engineInit(java.security.SecureRandom random) {
        this.random = random;
    }

    /**
     * Initializes this key generator with AlgorithmParamaterSpec and SecureRandom
     * 
     * @param  spec the AlgorithmParameterSpec
     * @param  random the random bits source.   
     * @exception InvalidAlgorithmParameterException always, parameters are not supported.
     */
    protected void engineInit(AlgorithmParameterSpec spec,
                              java.security.SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        throw(new InvalidAlgorithmParameterException(strings[1]));
    }

    /**
     * Initializes this key generator for a certain keysize, using
     * a default parameter set.
     *
     * @param  keySize must be 160.   
     * @param  random the random bits source.   
     */
    protected void engineInit(int keySize, java.security.SecureRandom random) {
        if( keySize != 160) 
	{
            throw(new InvalidParameterException(strings[2]));
	}
        keySizeBits = keySize;
        engineInit(random);
    }

    /**
     * Generates a secret key
     * 
     * @return the newly generated key
     */
    protected SecretKey engineGenerateKey() {
        if (random == null)
        try {
            random = java.security.SecureRandom.getInstance(strings[3]);
        } catch (NoSuchAlgorithmException e) {
            random = new java.security.SecureRandom();
        }
        byte keyBytes[] = new byte[keySizeBits/8];
        random.nextBytes(keyBytes);
        SecretKey secretKey = null;
        try {
            secretKey = new SealSecretKey(keyBytes);
        } catch (InvalidKeyException ike) {/* ignore */}
        return secretKey;
    }
}
