/*
 * Produces random triple-DES key material for the JCA KeyGenerator framework. The init methods
 * only record a random source and a key size of 112 or 168 bits. engineGenerateKey then picks a
 * SecureRandom lazily if none was given, fills 24 bytes, and fixes DES parity per 8-byte block
 * through DESKeyGenerator.setParity. It wraps the bytes in a DESedeKey and zeroes its own working
 * buffers.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates triple DES (DESede) keys.
 *
 */

public final class DESedeKeyGenerator extends KeyGeneratorSpi {

    private java.security.SecureRandom random;
    /**
     * Defaults to 168, so a generator used without a size init yields three independent 8-byte
     * keys.
     */
    private int keySize = 168;

    public DESedeKeyGenerator() {
  // Construction fails with SecurityException unless the provider's verification check on this
  // class passes.
  if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(strings[3]);
  }
   }

    @Override
    protected void engineInit(java.security.SecureRandom random) {
 this.random = random;
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params,
         java.security.SecureRandom random)
  throws InvalidAlgorithmParameterException {
 // Parameter specs are never accepted, so callers must use the size or random init instead.
 throw new InvalidAlgorithmParameterException(strings[0]);
    }

    @Override
    protected void engineInit(int keysize, java.security.SecureRandom random) {
  // Only 112 (two-key) and 168 (three-key) pass; a size such as 128 is rejected before the stored
  // size changes.
  if ((keysize != 112) && (keysize != 168)) {
   throw new InvalidParameterException(strings[1]);
  }
  this.keySize = keysize;
  engineInit(random);
    }

    @Override
    protected SecretKey engineGenerateKey() {
  SecretKey skey = null;
  
  // A source created here is kept for later calls; if the named algorithm is unavailable, the
  // default SecureRandom is used.
  if (random == null) {
      try {
    random = java.security.SecureRandom.getInstance(strings[2]);
      } catch (NoSuchAlgorithmException e) {
    random = new java.security.SecureRandom();
      }
  }

  // Both variants produce a 24-byte key, so a 112-bit key is 16 random bytes laid out as K1 K2 K1.
  byte[] keyBytes = new byte[24];
  if(this.keySize != 168) {                // Two-key variant: set parity, the third key repeats the first.
   byte[] twoKeys = new byte[16];
   random.nextBytes(twoKeys);
   // Parity is set before copying, so the repeated third block carries the already adjusted first
   // block.
   DESKeyGenerator.setParity(twoKeys, 0);
   DESKeyGenerator.setParity(twoKeys, 8);
                        System.arraycopy(twoKeys, 0, keyBytes, 0, twoKeys.length);
                        System.arraycopy(twoKeys, 0, keyBytes, 16, 8);
                        Arrays.fill(twoKeys, (byte) 0);
  } else {
   random.nextBytes(keyBytes);               // Set parity always.
   DESKeyGenerator.setParity(keyBytes, 0);
   DESKeyGenerator.setParity(keyBytes, 8);
   DESKeyGenerator.setParity(keyBytes, 16);
  }

  try {
      skey = new DESedeKey(keyBytes);
  } catch (InvalidKeyException e) {
      // DESedeKey rejecting freshly generated bytes is not a caller error, so it surfaces as an
      // unchecked exception.
      throw new RuntimeException(e.getMessage());
  }
  Arrays.fill(keyBytes, (byte) 0);  //clear intermediate copy of the key

  return skey;
    }

    private static final String[] strings;

    static {
 String[] s = new String[4];
 s[0] = decode("");
 s[1] = decode("");
 s[2] = decode("");
 s[3] = decode("");
 strings = s;
    }

    // Reverses the XOR masking applied to the string table.
    private static String decode(String encoded) {
 char[] chars = encoded.toCharArray();
 for (int i = 0; i < chars.length; i++) {
     int mask;
     // The mask cycles with period 5 over character positions; XOR undoes itself, so applying the
     // same masks reverses the encoding.
     switch (i % 5) {
     case 0:
  mask = 50;
  break;
     case 1:
  mask = 77;
  break;
     case 2:
  mask = 92;
  break;
     case 3:
  mask = 53;
  break;
     default:
  mask = 12;
  break;
     }
     chars[i] = (char) (chars[i] ^ mask);
 }
 return new String(chars).intern();
    }
}
