/*
 * Generates random secret keys for one of two algorithm names accepted at construction, returning
 * an ARCFOURSecretKey or RC4SecretKey. init sets the size in bits and an optional random source;
 * generateKey creates a SecureRandom on first need and fills keySize / 8 random bytes.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

// This class generates RC4 or ARCFOUR secret keys
final class RC4KeyGenerator2 {
    /**
     * Size in bits; the default 128 yields 16 key bytes.
     */
    private int keySize = 128;
    private java.security.SecureRandom random = null;
    private String algorithm = null;

    private static final String[] strings;
    // Strings are stored XOR-encoded and decoded once at class load
    static
    {
        String[] encoded = {
            "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for(int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for(int i = 0; i < chars.length; i++)
            {
                int key;
                // Each character is XORed with one of five keys chosen by its position modulo 5.
                switch(i % 5)
                {
                    case 0:
                        key = 41;
                        break;
                    case 1:
                        key = 56;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 76;
                        break;
                    default:
                        key = 118;
                        break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    }

    RC4KeyGenerator2(String algorithmName) {
       // The name must exactly match one of two decoded names, case-sensitive; any other name
       // throws InvalidParameterException.
       if ((algorithmName.equals(strings[1])) || (algorithmName.equals(strings[0])))
          algorithm = algorithmName;
       else throw new InvalidParameterException(strings[2] + algorithmName);
    }

    protected void setRandom(java.security.SecureRandom rand) {
       random = rand;
    }

    protected void init(int keysize, java.security.SecureRandom rand) {
       // Only negative sizes are rejected; zero is accepted and produces an empty byte array.
       if (keysize < 0) {
          throw new InvalidParameterException(strings[3]);
       }
       keySize = keysize;
       // Passing null keeps random null, so generateKey creates one later.
       setRandom(rand);
    }

    protected SecretKey generateKey() {

       if (random == null) {
          try {
             // Tries a named algorithm first and falls back to the default SecureRandom
             // constructor if it is unavailable.
             random = java.security.SecureRandom.getInstance(strings[4]);
          } catch (NoSuchAlgorithmException e) {
             random = new java.security.SecureRandom(); // Will find a PRNG
          }
       }

       // Integer division truncates, so 44 bits gives 5 bytes.
       byte [] keyBytes = new byte[keySize/8];
       random.nextBytes(keyBytes);
       SecretKey key = null;
       try {
          if (algorithm.equals(strings[0])) {
             key = new ARCFOURSecretKey(keyBytes);
          } else {
             key = new RC4SecretKey(keyBytes);
          }
       } catch(InvalidKeyException ike) {}

       return key;

    } // generateKey
}
