/*
 * Produces secret keys of a set byte length, filled from a SecureRandom and tagged with the
 * algorithm name given at construction. The bit-sized init replaces the constructor's length,
 * converting it to bytes, and then stores the random source. If no source was supplied, one is
 * created on the first key request and kept for later requests. Initialization with a parameter
 * spec is always refused. A static initializer builds the message and algorithm-name table once,
 * when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

class BaseKeyGenerator
  extends KeyGeneratorSpi {
  /**
   * Stays null until an init supplies a source or the first key request creates one; passing null
   * to engineInit brings back the lazy creation.
   */
  private java.security.SecureRandom random = null;
  
  // Key length in bytes
  private int keySize;
  
  private String algorithm;
  
  private static final String[] encodedStrings;
  
  public BaseKeyGenerator(String algorithm, int keySize) {
    this.algorithm = algorithm;
    this.keySize = keySize;
    // Construction fails with a SecurityException whenever IBMJCE.isVerified rejects the runtime
    // class, so subclasses are checked as themselves.
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(encodedStrings[2]); 
  }
  
  @Override
  protected void engineInit(java.security.SecureRandom random) {
    this.random = random;
  }
  
  @Override
  protected void engineInit(AlgorithmParameterSpec spec, java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException(encodedStrings[0]);
  }
  
  @Override
  protected void engineInit(int keyBits, java.security.SecureRandom random) {
    // Rounds bits up to whole bytes: 56 gives 7, 57 gives 8, 128 gives 16. There is no range
    // check, so 0 bits leads to an empty key array, which SecretKeySpec rejects with
    // IllegalArgumentException.
    this.keySize = (keyBits + 7) / 8;
    engineInit(random);
  }
  
  @Override
  protected SecretKey engineGenerateKey() {
    if (this.random == null)
      try {
        // The SecureRandom algorithm name is slot 1 of the string table; a default SecureRandom is
        // the fallback when that algorithm is unavailable.
        this.random = java.security.SecureRandom.getInstance(encodedStrings[1]);
      } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
        this.random = new java.security.SecureRandom();
      }  
    byte[] keyBytes = new byte[this.keySize];
    this.random.nextBytes(keyBytes);
    return new SecretKeySpec(keyBytes, this.algorithm);
  }
  
  static  {
    String[] decoded = new String[3];
    String encoded = "";
    int state = -1;
    String[] target = decoded;
    int index = 0;
    while (true) {
      char[] chars = encoded.toCharArray();
      int pos = 0;
      int length = chars.length;
      while (length > pos) {
        char c = chars[pos];
        // Each character is XORed with one of five constants chosen by its position modulo 5, so
        // the pattern repeats every five characters.
        switch (pos % 5) {
          case 0:
            c = (char)(c ^ 0x4D);
            break;
          case 1:
            c = (char)(c ^ 0x2E);
            break;
          case 2:
            c = (char)(c ^ 0x3B);
            break;
          case 3:
            c = (char)(c ^ 0x2F);
            break;
          default:
            c = (char)(c ^ 0x3);
            break;
        } 
        chars[pos++] = c;
      } 
      String value = (new String(chars)).intern();
      // Three passes fill the table in order: the starting state -1 stores slot 0, state 0 stores
      // slot 1, and state 1 stores slot 2 and leaves the loop.
      switch (state) {
        case 0:
          target[index] = value;
          state = 1;
          target = decoded;
          encoded = "";
          index = 2;
          continue;
        case 1:
          target[index] = value;
          break;
        default:
          target[index] = value;
          state = 0;
          target = decoded;
          encoded = "";
          index = 1;
          continue;
      } 
      break;
    } 
    encodedStrings = decoded;
  }
}
