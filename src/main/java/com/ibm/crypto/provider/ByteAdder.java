/*
 * Adds any number of big-endian unsigned byte arrays into one array of a given length. The arrays
 * are aligned at their last byte, and the carry between byte positions moves through a long
 * running sum.
 */
package com.ibm.crypto.provider;

public class ByteAdder
{
  private static final String strings;
  
  public static byte[] add(int length, byte[]... values)
  {
    byte[] result = new byte[length];
    long sum = 0L;
    for (int i = 0; i < length; i++)
    {
      for (byte[] value : values)
      {
        // Null arrays are skipped, and arrays shorter than the current position add zero, so
        // inputs of mixed lengths line up at the right.
        if ((value != null) && (value.length > i))
        {
          long previous = sum;
          sum += (value[(value.length - 1 - i)] & 0xFF);
          if (previous > sum) {
            throw new IllegalStateException(strings);
          }
        }
      }
      result[(length - 1 - i)] = ((byte)sum);
      // Adding {0x01,0xFF} and {0x01} with length 2 gives 0x100 at i=0, which stores 0x00 and
      // carries 1. At i=1 it gives 2, so the result is {0x02,0x00}. A carry left after the last
      // position is dropped.
      sum >>= 8;
    }
    return result;
  }
  
  // Decodes the XOR-masked message string.
  static
  {
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 5)
      {
      case 0: 
        mask = 106;
        break;
      case 1: 
        mask = 91;
        break;
      case 2: 
        mask = 96;
        break;
      case 3: 
        mask = 31;
        break;
      default: 
        mask = 126;
      }
      chars[i] = ((char)(chars[i] ^ mask));
    }
    strings = new String(chars).intern();
  }
  
  private ByteAdder() {}
}
