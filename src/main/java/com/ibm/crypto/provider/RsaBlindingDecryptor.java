/*
 * Removes RSA blinding from a value: decrypt multiplies the input by the modular inverse of
 * blindingFactor^exponent mod modulus. The constructor fixes the exponent and modulus, and setA
 * must supply the blinding factor before decrypt is called. computeInverse uses a binary
 * extended-Euclid loop, helped by isEven, and stores its result in the inverse field, which
 * decrypt then reads. Trace output goes through a shared Debug instance only when it exists and
 * tracing is on. The static initializer prepares the trace strings and the halving divisor.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.util.Arrays;

class RsaBlindingDecryptor {
  static byte[] emptyBytes;
  private static final BigInteger two;
  /**
   * Written by computeInverse and read by decrypt right after; it holds no meaning between calls.
   */
  private BigInteger inverse;
  private BigInteger modulus;
  private BigInteger result;
  /**
   * Set by setA; decrypt fails on a null value if setA was never called.
   */
  private BigInteger blindingFactor;
  private BigInteger exponent;
  BigInteger unusedInteger;
  byte[] unusedBuffer;
  int unusedCount;
  private boolean traceEnabled = false;
  private static Debug debugLog;
  private static String className;
  private static final String[] strings;
  
  /**
   * Stores the exponent and modulus as given; no checks are made on them.
   */
  public RsaBlindingDecryptor(BigInteger privateExp, BigInteger mod) {
    if ((debugLog != null) && (traceEnabled)) {
      Object[] args = { privateExp, mod };
      debugLog.entry(16384L, className, strings[1], args);
      debugLog.text(16384L, className, strings[1], strings[0]);
      debugLog.text(16384L, className, strings[1], strings[2]);
    }
    this.exponent = privateExp;
    this.modulus = mod;
    if ((debugLog != null) && (traceEnabled)) {
      debugLog.exit(16384L, className, strings[1]);
    }
  }
  
  public byte[] decrypt(byte[] ciphertext)
  {
    if ((debugLog != null) && (traceEnabled)) {
      Object[] args = new Object[] { ciphertext };
      debugLog.entry(16384L, className, strings[5], args);
      debugLog.text(16384L, className, strings[5], strings[0]);
      debugLog.text(16384L, className, strings[5], strings[2]);
    }
    // One-byte zero prefix that may be put in front of the output.
    byte[] zeroPrefix = new byte[1];
    zeroPrefix[0] = 0;
    
    // Raises the blinding factor to the exponent and inverts the result modulo the modulus; the
    // inverse is then used below to cancel the blinding.
    computeInverse(this.blindingFactor.modPow(this.exponent, this.modulus), this.modulus);
    
    this.result = BigIntegerUtils.toBigInteger(ciphertext);
    this.result = this.result.multiply(this.inverse);
    this.result = this.result.mod(this.modulus);
    
    // toByteArray drops leading zero bytes, so a value whose top byte was zero comes back one byte
    // shorter than the modulus.
    byte[] decoded = this.result.toByteArray();
    byte[] output;
    // When the first byte left is 2, the dropped zero byte is put back in front so the padding
    // layout starts with 0x00 0x02 again.
    if (decoded[0] == 2)
    {
      if ((debugLog != null) && (traceEnabled)) {
        debugLog.text(16384L, className, strings[5], strings[4]);
      }
      output = BigIntegerUtils.concat(zeroPrefix, decoded);
      // The unprefixed copy is zeroed once the prefixed copy exists, so only the returned array
      // keeps the result.
      Arrays.fill(decoded, (byte)0);
    }
    else
    {
      output = decoded;
    }
    if ((debugLog != null) && (traceEnabled)) {
      debugLog.exit(16384L, className, strings[5], output);
    }
    return output;
  }

  /**
   * Replaces the blinding factor used by every later decrypt call.
   */
  public void setA(byte[] bytes) {
    if ((debugLog != null) && (traceEnabled)) {
      Object[] args = new Object[] { bytes };
      debugLog.entry(16384L, className, strings[7], args);
    }
    this.blindingFactor = BigIntegerUtils.toBigInteger(bytes);
    if ((debugLog != null) && (traceEnabled)) {
      debugLog.exit(16384L, className, strings[7]);
    }
  }

  /**
   * getLowestSetBit is 0 only for odd values, so this returns true for even values and also for
   * zero, where the method returns -1.
   */
  private boolean isEven(BigInteger value) {
    if ((debugLog != null) && (traceEnabled)) {
      Object[] args = new Object[] { value };
      debugLog.entry(16384L, className, strings[3], args);
    }
    int lowestSetBit = value.getLowestSetBit();
    if ((debugLog != null) && (traceEnabled)) {
      debugLog.exit(16384L, className, strings[3]);
    }
    return 0 != lowestSetBit;
  }
  
  // Binary extended Euclidean algorithm; leaves its result in inverse.
  private void computeInverse(BigInteger multiplicand, BigInteger modulus)
  {
    if ((debugLog != null) && (traceEnabled)) {
      Object[] args = new Object[] { multiplicand, modulus };
      debugLog.entry(16384L, className, strings[6], args);
    }
    BigInteger x = multiplicand;
    BigInteger y = modulus;
    
    // Orders the pair so that x is not smaller than y before the loop.
    if (x.compareTo(y) == -1)
    {
      BigInteger swap = x;
      x = y;
      y = swap;
    }
    
    // Counts the halvings of the common factor of two, starting at one; the final coefficients are
    // scaled by this count.
    BigInteger halvings = BigInteger.ONE;
    while ((isEven(x)) && (isEven(y)))
    {
      x = x.divide(two);
      y = y.divide(two);
      halvings = halvings.add(BigInteger.ONE);
    }
    
    BigInteger coeffA = BigInteger.ONE;
    BigInteger coeffB = BigInteger.ZERO;
    BigInteger u = x;
    BigInteger coeffC = y;
    // The two triples (coeffA, coeffB, u) and (coeffC, coeffD, v) are stepped together, each
    // coefficient pair tracking its remainder in terms of x and y.
    BigInteger coeffD = x.subtract(BigInteger.ONE);
    BigInteger v = y;
    while (true)
    {
      if (isEven(u))
      {
        if ((!isEven(coeffA)) || (!isEven(coeffB)))
        {
          coeffA = coeffA.add(y);
          coeffB = coeffB.add(x);
        }
        coeffA = coeffA.divide(two);
        coeffB = coeffB.divide(two);
        u = u.divide(two);
      }
      if ((isEven(v)) || (u.compareTo(v) == -1))
      {
        BigInteger swap = coeffA;
        coeffA = coeffC;
        coeffC = swap;
        
        swap = coeffB;
        coeffB = coeffD;
        coeffD = swap;
        
        swap = u;
        u = v;
        v = swap;
      }
      if (!isEven(u))
      {
        while ((coeffA.compareTo(coeffC) == -1) || (coeffB.compareTo(coeffD) == -1))
        {
          coeffA = coeffA.add(y);
          coeffB = coeffB.add(x);
        }
        coeffA = coeffA.subtract(coeffC);
        coeffB = coeffB.subtract(coeffD);
        u = u.subtract(v);
        // The loop ends only when v drops to zero or below; the coefficients are first brought
        // down below y and x.
        if (v.compareTo(BigInteger.ZERO) != 1)
        {
          while ((y.compareTo(coeffA) != 1) && (x.compareTo(coeffB) != 1))
          {
            coeffA = coeffA.subtract(y);
            coeffB = coeffB.subtract(x);
          }
          
          coeffA = coeffA.multiply(halvings);
          coeffB = coeffB.multiply(halvings);
          u = u.multiply(halvings);
          
          // The inverse is taken as x minus the final coeffB.
          this.inverse = x.subtract(coeffB);
          if ((debugLog != null) && (traceEnabled)) {
            debugLog.exit(16384L, className, strings[6]);
          }
          return;
        }
      }
    }
  }
  
  /**
   * Characters go into a mutable array for decodeStrings; single-character input first gets an
   * extra XOR on its only character.
   */
  private static char[] prepareChars(String aString)
  {
    char[] keys = aString.toCharArray();
    if (keys.length < 2) {
      keys[0] = ((char)(keys[0] ^ 0x23));
    }
    return keys;
  }
  
  /**
   * XORs each character in place with a key that cycles through five values by position, and
   * returns the interned string.
   */
  private static String decodeStrings(char[] keys)
  {
    int length = keys.length;
    for (int i = 0; i < length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 111;
          break;
        case 1:
          key = 17;
          break;
        case 2:
          key = 113;
          break;
        case 3:
          key = 54;
          break;
        default:
          key = 35;
          break;
      }
      keys[i] = ((char)(keys[i] ^ key));
    }
    String decoded = new String(keys).intern();
    return decoded;
  }
  
  static {
    String[] decoded = new String[8];
    decoded[0] = decodeStrings(prepareChars(""));
    decoded[1] = decodeStrings(prepareChars(""));
    decoded[2] = decodeStrings(prepareChars(""));
    decoded[3] = decodeStrings(prepareChars(""));
    decoded[4] = decodeStrings(prepareChars(""));
    decoded[5] = decodeStrings(prepareChars(""));
    decoded[6] = decodeStrings(prepareChars(""));
    decoded[7] = decodeStrings(prepareChars(""));
    strings = decoded;
    // Divisor used for every halving step in computeInverse.
    two = new BigInteger("");
    emptyBytes = new byte[0];
    // The Debug instance may be null, which is why every trace call first checks debugLog.
    debugLog = Debug.getInstance(decodeStrings(prepareChars("")));
    className = decodeStrings(prepareChars(""));
  }
}
