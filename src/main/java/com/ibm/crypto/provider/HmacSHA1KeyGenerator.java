/*
 * Produces random secret keys for a MAC. Callers may set the key length and the randomness source
 * through engineInit, and engineGenerateKey fills a new byte array of that length from the source
 * and wraps it in a SecretKeySpec. If no source was supplied, the first generateKey call chooses
 * one and keeps it for later calls.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class HmacSHA1KeyGenerator extends KeyGeneratorSpi
{
  private SecureRandom random = null;
  /**
   * Key length in bytes, not bits; it stays 64 unless engineInit(int, SecureRandom) replaces it.
   */
  private int keySizeBytes = 64;

  public HmacSHA1KeyGenerator()
  {
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(strings[0]);
    }
  }

  @Override
  protected void engineInit(SecureRandom secureRandom)
  {
    this.random = secureRandom;
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom secureRandom)
    throws InvalidAlgorithmParameterException
  {
    // Parameter specs are never accepted, whatever their type and even when null.
    throw new InvalidAlgorithmParameterException(strings[3]);
  }

  @Override
  protected void engineInit(int keySize, SecureRandom secureRandom)
  {
    // Rounds bits up to whole bytes: 128 gives 16, and 100 gives 107 / 8 = 13. A keySize of 0
    // gives an empty key, which SecretKeySpec rejects with IllegalArgumentException at generation
    // time.
    this.keySizeBytes = ((keySize + 7) / 8);
    engineInit(secureRandom);
  }

  @Override
  protected SecretKey engineGenerateKey()
  {
    if (this.random == null) {
      try {
        // Tries the named SecureRandom algorithm first and falls back to the platform default only
        // when that name is not available.
        this.random = SecureRandom.getInstance(strings[1]);
      } catch (NoSuchAlgorithmException e) {
        this.random = new SecureRandom();
      }
    }

    byte[] keyBytes = new byte[this.keySizeBytes];
    this.random.nextBytes(keyBytes);

    return new SecretKeySpec(keyBytes, strings[2]);
  }

    private static final String[] strings;

    // Strings are stored XOR-masked and decoded once at class load.
    static {
        String[] decoded = new String[] { "", "", "", "" };
        for (int m = 0; m < decoded.length; m++) {
            char[] arrayOfChar = decoded[m].toCharArray();
            // Position n % 5 selects one of five mask values, so the mask repeats every fifth
            // character.
            for (int n = 0; n < arrayOfChar.length; n++)
                switch (n % 5)
                {
                case 0:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x21));
                    break;
                case 1:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x54));
                    break;
                case 2:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x4C));
                    break;
                case 3:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x5B));
                    break;
                default:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x73));
                }
            decoded[m] = new String(arrayOfChar).intern();
        }
        strings = decoded;
    }
}
