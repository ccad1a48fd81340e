/*
 * Computes an HMAC over streamed data with a MessageDigest looked up by algorithm and provider
 * name, using 64-byte pads. engineInit derives the inner pad (key XOR 0x36) and the outer pad (key
 * XOR 0x5C). Updates lazily prepend the inner pad to the message. engineDoFinal hashes the inner
 * digest again after the outer pad. The ipadPending flag coordinates these steps, and each doFinal
 * or reset leaves the object ready for another message under the same key.
 */
package com.ibm.crypto.provider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public final class HmacSHA256 extends MacSpi
  implements Cloneable
{
  private MessageDigest digest;
  private byte[] ipad;
  private byte[] opad;
  /**
   * Records whether the inner pad still has to go into the digest before any message bytes.
   */
  private boolean ipadPending = true;
  private static final int blockSize = 64;

  public HmacSHA256()
    throws NoSuchAlgorithmException
  {
    try
    {
      // Any lookup failure becomes a RuntimeException that holds only the original message.
      this.digest = MessageDigest.getInstance(strings[0], strings[2]);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(e.getMessage());
    }

    this.ipad = new byte[blockSize];
    this.opad = new byte[blockSize];

    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[1]);
  }

  @Override
  protected int engineGetMacLength()
  {
    // The result is the final digest, so the MAC length follows the digest length.
    return this.digest.getDigestLength();
  }

  @Override
  protected void engineInit(Key key, AlgorithmParameterSpec params)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if ((key != null) && ((key instanceof SecretKey)))
    {
      byte[] encoded = key.getEncoded();
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(strings[4]);
      }
      // The digest is reset before it is reused to hash an oversized key, so no leftover message
      // bytes mix into that key hash.
      engineReset();

      // Keys over 64 bytes are shortened to their digest; shorter ones are zero-filled to 64. For
      // example, a 30-byte key keeps bytes 0 to 29 and gets zeros at 30 to 63.
      if (encoded.length > blockSize) {
        encoded = this.digest.digest(encoded);
      }
      byte[] padded;
      if (encoded.length == blockSize) {
        padded = encoded;
      } else {
        padded = new byte[blockSize];
        System.arraycopy(encoded, 0, padded, 0, encoded.length);
        for (int i = encoded.length; i < blockSize; i++)
          padded[i] = 0;
      }
      for (int i = 0; i < blockSize; i++) {
        this.ipad[i] = ((byte)(padded[i] ^ 0x36));
        this.opad[i] = ((byte)(padded[i] ^ 0x5C));
      }

      // Wipe the key material copies
      for (int i = 0; i < encoded.length; i++)
        encoded[i] = 0;
      // A key of exactly 64 bytes reuses the same array, which is already zeroed, so only a
      // distinct padded copy needs its own wipe.
      if (padded != encoded) {
        for (int i = 0; i < padded.length; i++)
          padded[i] = 0;
      }

      padded = null;
      encoded = null;
    }
    else {
      throw new InvalidKeyException(strings[3]);
    }
  }

  @Override
  protected void engineUpdate(byte input)
  {
    // The first byte of each message triggers feeding the inner pad; later calls skip this.
    if (this.ipadPending) {
      this.digest.update(this.ipad);
      this.ipadPending = false;
    }
    this.digest.update(input);
  }

  @Override
  protected void engineUpdate(byte[] input, int offset, int len)
  {
    if (this.ipadPending) {
      this.digest.update(this.ipad);
      this.ipadPending = false;
    }
    this.digest.update(input, offset, len);
  }

  @Override
  protected byte[] engineDoFinal()
  {
    // Feeding the inner pad here covers an empty message. Either way, ipadPending ends true, so
    // the next message starts with a fresh inner pad.
    if (this.ipadPending)
      this.digest.update(this.ipad);
    else {
      this.ipadPending = true;
    }

    // digest() finishes the inner hash and resets the digest; the outer hash then covers opad
    // followed by that inner result.
    byte[] innerHash = this.digest.digest();
    this.digest.update(this.opad);
    return this.digest.digest(innerHash);
  }

  @Override
  protected void engineReset()
  {
    this.digest.reset();
    this.ipadPending = true;
  }

  @Override
  public Object clone()
  {
    // A deep copy keeps the digest state and pads separate, so updating the clone does not disturb
    // this object.
    Object result = null;
    try {
      HmacSHA256 copy = (HmacSHA256)super.clone();
      copy.digest = ((MessageDigest)this.digest.clone());
      copy.ipad = this.ipad.clone();
      copy.opad = this.opad.clone();
      copy.ipadPending = this.ipadPending;
      return copy;
    }
    catch (CloneNotSupportedException e)
    {
    }
    return result;
  }

    private static final String[] strings;

    // Strings are stored XOR-masked and decoded once at class load.
    static {
        String[] decoded = new String[] { "", "", "", "", "" };
        for (int m = 0; m < decoded.length; m++) {
            char[] arrayOfChar = decoded[m].toCharArray();
            // Each character is XORed with the mask chosen by n % 5.
            for (int n = 0; n < arrayOfChar.length; n++)
                switch (n % 5)
                {
                case 0:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x5F));
                    break;
                case 1:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x41));
                    break;
                case 2:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x6E));
                    break;
                case 3:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0xF));
                    break;
                default:
                    arrayOfChar[n] = ((char)(arrayOfChar[n] ^ 0x1E));
                }
            decoded[m] = new String(arrayOfChar).intern();
        }
        strings = decoded;
    }
}
