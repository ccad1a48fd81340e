package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements a Diffie-Hellman key pair generator.
 */

public final class DHKeyPairGenerator extends KeyPairGeneratorSpi {
    private static final String[] strings = {
        unscramble(""), unscramble(""), unscramble(""),
        unscramble(""), unscramble(""), unscramble(""),
    };

    /*
     * Reverses the XOR masking applied to the string constants.
     */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 113; break;
                case 1: mask = 78; break;
                case 2: mask = 126; break;
                case 3: mask = 97; break;
                default: mask = 5; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /*
     * The key pair length.
     */
    private int primeSize;

    /*
     * The private value length.
     */
    private int privateLength;

    /*
     * The Diffie-Hellman parameters.
     */
    private DHParameterSpec params;

    /*
     * The source of secure random bits used by this class.
     */
    private java.security.SecureRandom random;

    /**
     * Creates a DHKeyPairGenerator engine object.
     */
    public DHKeyPairGenerator() {
        super();
        primeSize = 1024;
    }

    /**
     * Initializes the key pair generator to a given key size and source of randomness.
     * @param keysize 		The key size for the Diffie-Hellman key pair (greater or equal to 256, less or equal to 2048, and a multiple of 64).
     * @param       random The source of randomness for the Diffie-Hellman key pair generator.
     * @exception InvalidParameterException  if the keysize is less than 256 or more than 2048, or not a multiple of 64.
     */
    public void initialize(int keysize, java.security.SecureRandom random) {
        if ((keysize < 256) || (keysize > 2048) || (keysize % 64 != 0))
            throw new InvalidParameterException(strings[0]);
        primeSize = keysize;
        privateLength = 0;
        this.random = random;
        this.params = null;
    }

    /**
     * Initializes the key pair generator using the specified parameter set and the user-provided source of randomness.
     * @param params 		The algorithm parameters for the generation of the Diffie-Hellman key pair. 
     * @param       random  The source of randomness for the Diffie-Hellman key pair generator.
     * @exception InvalidAlgorithmParameterException  if params is invalid.
     */
    public void initialize(AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(params instanceof DHParameterSpec))
            throw new InvalidAlgorithmParameterException(strings[3]);
        this.params = (DHParameterSpec)params;
        primeSize = this.params.getP().bitLength();
        if ((primeSize < 256) || (primeSize > 2048) || (primeSize %64 != 0))
            throw new InvalidAlgorithmParameterException(strings[1]);
        privateLength = this.params.getL();
        this.random = random;
        if ((privateLength != 0) && (privateLength > primeSize))
            throw new InvalidAlgorithmParameterException(strings[2]); 
    }

    /**
     * Generates a key pair.
     * @return KeyPair 		The generated key pair.
     */
    public KeyPair generateKeyPair() {
        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[4], strings[5]);
            } catch (NoSuchProviderException | NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }

        if (privateLength <= 0) {
            privateLength = primeSize >> 1;
            if (privateLength < 384) privateLength = Math.min(384, primeSize - 1);
        }

        if (params == null) {
            switch (primeSize) {
                case 512 : 
                    params = new DHParameterSpec(DSAParameterGenerator.prime512, 
                                                 DSAParameterGenerator.base512);
                    break;
                case 768 : 
                    params = new DHParameterSpec(DSAParameterGenerator.prime768, 
                                                 DSAParameterGenerator.base768);
                    break;
                case 1024 : 
                    params = new DHParameterSpec(DSAParameterGenerator.prime1024, 
                                                 DSAParameterGenerator.base1024);
                    break;
                case 2048 :
                    params = new DHParameterSpec(DSAParameterGenerator.prime2048,
                                                 DSAParameterGenerator.base2048);
                    break;
                default :
                    try {
                        DHGenParameterSpec genParam = new DHGenParameterSpec(primeSize, privateLength);
                        DHParameterGenerator dhGenerator = new DHParameterGenerator();
                        dhGenerator.engineInit(genParam, random);
                        params = dhGenerator.engineGenerateParameters()
                                            .getParameterSpec(DHParameterSpec.class);
                    } catch (Exception  e) {
                        throw new RuntimeException(e.getMessage());
                    }
            }
        }


        BigInteger prime = params.getP();
        BigInteger base = params.getG();
        BigInteger x;

        BigInteger primeMinus2 = prime.subtract(BigInteger.valueOf(2));

        do { 
            x = new BigInteger(privateLength, random);
        } while ((x.compareTo(BigInteger.ONE) < 0) || (x.compareTo(primeMinus2) > 0) || (x.bitLength() != privateLength));

        BigInteger y = base.modPow(x, prime);

        try {
            DHPublicKey publicKey = new DHPublicKey(y, prime, base, privateLength);
            DHPrivateKey privateKey = new DHPrivateKey(x, prime, base, privateLength);
            return new KeyPair(publicKey, privateKey);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
