/*
 * Converts between BigInteger values and big-endian byte arrays, where the arrays hold unsigned
 * magnitudes, and provides small array helpers and a hex-dump formatter. toBytes strips the sign
 * byte that BigInteger adds, and toBigInteger puts a zero byte back when the top bit is set, so
 * the number is read as non-negative. Both conversions build their results with copyRange and
 * concat. A static initializer fills a table of six strings, a debug class name and a Debug
 * instance, which toBigInteger and hexDump then use.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;
import com.ibm.misc.HexDumpEncoder;

import java.math.BigInteger;

class BigIntegerUtils {

  // conversions

  protected static byte[] toBytes(BigInteger value) {
    // compute the true length
    byte[] theBuffer = value.toByteArray();
    int skip = 0;

    // skip any leading 0's, keeping the last byte of a zero
    for (; skip < theBuffer.length - 1 && theBuffer[skip] == 0; skip++) {}
    return copyRange(theBuffer, skip, theBuffer.length - skip);

  }

  // Get the index-th bit in the byte array. Return true if the bit is 1.
  protected static boolean testBit(byte[] array, int index) {
    // Bit 0 is the most significant bit of byte 0; for index 10 this reads byte 1 shifted right by
    // 5.
    if (((array[index >>> 3] >>> (7 - (index & 7))) & 1) == 1) {
      return true;
    }
    else
      return false;
  }

  protected static BigInteger toBigInteger(byte[] bytes) {
    // Entry and exit are logged only when a Debug instance exists and debugEnabled is set.
    if ((debugLog != null) && debugEnabled) {
      Object[] parms = new Object[1];
      parms[0] = bytes;
      debugLog.entry(16384L, debugClassName, strings[2], parms);
    }

    // sign extend, i.e. pad with 0
    if (testBit(bytes, 0)) {

      BigInteger theInteger = new BigInteger(concat(new byte[] { 0 }, bytes));
      if ((debugLog != null) && debugEnabled) {
        debugLog.exit(16384L, debugClassName, strings[1],
            theInteger);
      }

      return theInteger;
    }

    BigInteger theInteger = new BigInteger(bytes);
    if ((debugLog != null) && debugEnabled) {
      debugLog.exit(16384L, debugClassName, strings[0],
          theInteger);
    }

    return theInteger;

  }

  // array manipulations

  protected static final byte[] concat(byte[] first, byte[] second) {
    // When one side is null or empty, the other array is returned as is and not copied; two null
    // inputs return null.
    if ((first == null) || (first.length == 0))
      return second;
    if ((second == null) || (second.length == 0))
      return first;

    byte[] theResult = new byte[first.length + second.length];

    System.arraycopy(first, 0, theResult, 0, first.length);
    System.arraycopy(second, 0, theResult, first.length, second.length);

    return theResult;
  }

  protected static final byte[] copyRange(byte[] input, int start, int length) {
    // Throws IndexOutOfBoundsException if start plus length runs past the end of input.
    byte[] theResult = new byte[length];
    System.arraycopy(input, start, theResult, 0, length);
    return theResult;
  }

  protected static String hexDump(String header, byte[] buffer) {
    // The encoded dump is placed between strings from the static table.
    String theResult = strings[5] + header + strings[4];
    HexDumpEncoder theEncoder = new HexDumpEncoder();
    theResult += theEncoder.encodeBuffer(buffer);
    theResult += strings[3];
    return theResult;
  }

  private static Debug debugLog;

  private static String debugClassName;

  /*
   * CHECKSTYLE:OFF
   */
  private static final String[] strings;

  /*
   * Set up the strings values that are used by this class.
   * 
   * CHECKSTYLE:ON
   */
  static {
    // Each table entry is built by decodeChars followed by decodeString.
    String[] str = new String[6];
    str[0] = decodeString(decodeChars(""));
    str[1] = decodeString(decodeChars(""));
    str[2] = decodeString(decodeChars(""));
    str[3] = decodeString(decodeChars(""));
    str[4] = decodeString(decodeChars(""));
    str[5] = decodeString(decodeChars(""));
    strings = str;
    debugLog = Debug.getInstance(decodeString(decodeChars("")));
    debugClassName = decodeString(decodeChars(""));
  }

  private static boolean debugEnabled = false;

  /*
   * CHECKSTYLE:OFF
   */
  private static char[] decodeChars(String compressedString) {
    char[] chars = compressedString.toCharArray();

    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 'E');
    }

    return chars;
  }

  /**
   * XORs each char in place with a five-char key, picked by position modulo 5, then interns the
   * result.
   */
  private static String decodeString(char[] encoded) {
    for (int i = 0, n = encoded.length; i < n; i++) {
      switch (i % 5) {
        case 0:
          encoded[i] = (char) (encoded[i] ^ 'y');
          break;
        case 1:
          encoded[i] = (char) (encoded[i] ^ 'l');
          break;
        case 2:
          encoded[i] = (char) (encoded[i] ^ '\f');
          break;
        case 3:
          encoded[i] = (char) (encoded[i] ^ 'P');
          break;
        default:
          encoded[i] = (char) (encoded[i] ^ 'E');
          break;
      }
    }

    return (new String(encoded)).intern();
  }

}
