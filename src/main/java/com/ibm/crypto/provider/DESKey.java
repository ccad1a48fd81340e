/*
 * An 8-byte DES secret key that copies its bytes from a caller's array at an offset, runs
 * DESKeyGenerator.setParity on that copy and hands out only clones. equals compares key bytes
 * through MessageDigest.isEqual against any SecretKey whose algorithm name matches. readObject and
 * finalize manage the life of the private array.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;

class DESKey
  implements SecretKey
{
  static final long serialVersionUID = 3275551846378258804L;
  private byte[] key;
  private static final String[] strings;
  
  DESKey(byte[] keyBytes)
    throws InvalidKeyException
  {
    this(keyBytes, 0);
  }
  
  DESKey(byte[] keyBytes, int offset)
    throws InvalidKeyException
  {
    // At least 8 bytes must remain from offset; any bytes past those 8 are ignored.
    if ((keyBytes == null) || (keyBytes.length - offset < 8)) {
      throw new InvalidKeyException(strings[1]);
    }
    this.key = new byte[8];
    System.arraycopy(keyBytes, offset, this.key, 0, this.key.length);
    DESKeyGenerator.setParity(this.key, 0);
  }
  
  public synchronized byte[] getEncoded()
  {
    // Returns a clone taken under the lock, so callers cannot alter the stored key.
    return this.key.clone();
  }
  
  public String getAlgorithm()
  {
    return strings[0];
  }
  
  public String getFormat()
  {
    return strings[2];
  }
  
  public int hashCode()
  {
    int hash = 0;
    // Starts at index 1, so byte 0 does not count, and bytes are signed. For example, bytes 1 to 7
    // all 0x01 give 1+2+...+7 = 28 before the XOR, while a byte of 0xFF at index j adds -j.
    for (int j = 1; j < this.key.length; j++) {
      hash += this.key[j] * j;
    }
    hash ^= strings[3].hashCode();
    return hash;
  }
  
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SecretKey)) {
      return false;
    }
    if (!((SecretKey)other).getAlgorithm().equalsIgnoreCase(strings[0])) {
      return false;
    }
    byte[] otherKey = ((SecretKey)other).getEncoded();
    boolean equal = MessageDigest.isEqual(this.key, otherKey);
    // The other key's encoded copy is zeroed once the comparison is done.
    Arrays.fill(otherKey, (byte)0);
    return equal;
  }
  
  private void readObject(ObjectInputStream in)
    throws IOException, ClassNotFoundException
  {
    in.defaultReadObject();
    // Replaces the array read from the stream with a clone held only by this object.
    this.key = this.key.clone();
  }
  
  protected void finalize()
  {
    // Zeroes and drops the key bytes when the object is finalized; the check skips a key field
    // that is already null.
    if (this.key != null)
    {
      Arrays.fill(this.key, (byte)0);
      this.key = null;
    }
  }
  
  // Decodes the XOR-masked message strings.
  static
  {
    String[] encoded = { "", "", "", "" };
    strings = new String[encoded.length];
    for (int j = 0; j < encoded.length; j++)
    {
      char[] chars = encoded[j].toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        switch (k % 5)
        {
        case 0: 
          mask = 12;
          break;
        case 1: 
          mask = 80;
          break;
        case 2: 
          mask = 120;
          break;
        case 3: 
          mask = 75;
          break;
        default: 
          mask = 48;
        }
        chars[k] = ((char)(chars[k] ^ mask));
      }
      strings[j] = new String(chars).intern();
    }
  }
}
