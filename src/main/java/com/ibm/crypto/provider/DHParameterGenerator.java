package com.ibm.crypto.provider;

import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHGenParameterSpec;
import javax.crypto.spec.DHParameterSpec;

/**
 * This class implements a Diffie-Hellman parameter generator.
 */

public final class DHParameterGenerator extends AlgorithmParameterGeneratorSpi {
    private static final String[] strings = {
        unscramble(""), unscramble(""), unscramble(""),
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
                case 0: mask = 122; break;
                case 1: mask = 68; break;
                case 2: mask = 19; break;
                case 3: mask = 119; break;
                default: mask = 122; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /*
     * The size in bits of the prime modulus.
     */
    private int primeSize;

    /*
     * The size in bits of the random exponent (private value).
     */
    private int exponentSize;

    /*
     * The source of secure random bits used by this class.
     */
    private java.security.SecureRandom random;

    /**
     * Creates a DHParameterGenerator object.
     */
    public DHParameterGenerator() {
        super();
        primeSize = 1024;
    }

    /**
     * Initializes the parameter generator for a prime modulus of the given size.
     * @param primeSize 		The size (in bits) of the prime modulus (greater or equal to 256, less or equal to 2048, and a multiple of 64). 
     * @param       random  The source of randomness for the Diffie-Hellman parameter generator.
     * @exception InvalidParameterException  if primeSize is less than 256 or more than 2048, or not a multiple of 64.
     */
    protected void engineInit(int primeSize, java.security.SecureRandom random) {
        if ((primeSize < 256) || (primeSize > 2048) || (primeSize % 64 != 0))
            throw new InvalidParameterException(strings[4]);
        this.primeSize = primeSize;
        this.random = random;
    }

    /**
     * Initializes the parameter generator using the specified source of randomness.
     * @param genParamSpec 		The DHGenParameterSpec, which contains the prime size and the exponent size.
     * @param       random  The source of randomness for the Diffie-Hellman parameter generator.
     * @exception InvalidAlgorithmParameterException  if genParamSpec is not a DHGenParameterSpec or its sizes are invalid.
     */
    protected void engineInit(AlgorithmParameterSpec genParamSpec, java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        if (!(genParamSpec instanceof DHGenParameterSpec))
            throw new InvalidAlgorithmParameterException(strings[3]);
        DHGenParameterSpec spec = (DHGenParameterSpec)genParamSpec;
        primeSize = spec.getPrimeSize();
        if ((primeSize < 256) || (primeSize > 2048) || (primeSize % 64 != 0))
            throw new InvalidAlgorithmParameterException(strings[0]);
        exponentSize = spec.getExponentSize();
        if (exponentSize <= 0) throw new InvalidAlgorithmParameterException(strings[2]);
        if (exponentSize >= primeSize) throw new InvalidAlgorithmParameterException(strings[1]);
        this.random = random;
    }

    /**
     * Generates the parameters.
     * @return AlgorithmParameters 		The new Diffie-Hellman parameters.
     */
    protected AlgorithmParameters engineGenerateParameters() {
        AlgorithmParameterGenerator dsaGenerator;
        AlgorithmParameters dhParams = null;

        if (exponentSize == 0) exponentSize = primeSize - 1;

        if (random == null) {
            try {
                random = java.security.SecureRandom.getInstance(strings[7]);
            } catch (NoSuchAlgorithmException e) {
                random = new java.security.SecureRandom();
            }
        }
        try {
            dsaGenerator = AlgorithmParameterGenerator.getInstance(strings[6], strings[5]);
            dsaGenerator.init(primeSize, random);
            DSAParameterSpec dsaParamSpec = dsaGenerator.generateParameters().getParameterSpec(DSAParameterSpec.class);
            DHParameterSpec dhParamSpec;

            if (exponentSize > 0) {
                dhParamSpec = new DHParameterSpec(dsaParamSpec.getP(),
                                                  dsaParamSpec.getG(),
                                                  exponentSize);
            } else {
                dhParamSpec = new DHParameterSpec(dsaParamSpec.getP(),
                                                  dsaParamSpec.getG());
            }
            dhParams = AlgorithmParameters.getInstance(strings[8], strings[5]);
            dhParams.init(dhParamSpec);
            return dhParams;
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }
}
