/*
 * A CipherSpi that owns one DESCipher, built from two fixed strings, and forwards engine calls to
 * it. Only the block size is answered locally. Mode, padding, init, update, final, key size, wrap
 * and unwrap calls pass straight through with the same arguments, so state such as the IV and any
 * buffered input lives in the delegate. javax.crypto.Cipher drives the SPI, calling engineInit
 * before update or final, and the delegate receives the calls in that same order.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class DCNP
  extends CipherSpi
{
  /**
   * Created once in the constructor and used by every forwarding method; it carries all cipher
   * state for this instance.
   */
  private DESCipher delegate;
  private static final String[] strings;
  
  public DCNP()
  {
    try
    {
      // Both constructor arguments come from the decoded strings table, so the delegate has them
      // from construction, before any engineSetMode or engineSetPadding call.
      this.delegate = new DESCipher(strings[1], strings[0]);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    this.delegate.engineSetMode(mode);
  }
  
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    this.delegate.engineSetPadding(padding);
  }
  
  protected int engineGetBlockSize()
  {
    // Fixed at 8 bytes, the DES block size, rather than asked of the delegate.
    return 8;
  }
  
  protected int engineGetOutputSize(int inputLen)
  {
    // Output size depends on the delegate's mode, padding and buffered input, so it is forwarded
    // rather than computed here.
    return this.delegate.engineGetOutputSize(inputLen);
  }
  
  protected byte[] engineGetIV()
  {
    // Returns whatever the delegate returns; no copy is made at this level.
    return this.delegate.engineGetIV();
  }
  
  protected AlgorithmParameters engineGetParameters()
  {
    return this.delegate.engineGetParameters();
  }
  
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    this.delegate.engineInit(opmode, key, random);
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    this.delegate.engineInit(opmode, key, spec, random);
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    this.delegate.engineInit(opmode, key, params, random);
  }
  
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.delegate.engineUpdate(input, inputOffset, inputLen);
  }
  
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    // Returns the count of bytes the delegate wrote into output starting at outputOffset.
    return this.delegate.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.delegate.engineDoFinal(input, inputOffset, inputLen);
  }
  
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws IllegalBlockSizeException, ShortBufferException, BadPaddingException
  {
    return this.delegate.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    return this.delegate.engineGetKeySize(key);
  }
  
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    // Wrap and unwrap use the delegate's implementation and its current initialization.
    return this.delegate.engineWrap(key);
  }
  
  protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    return this.delegate.engineUnwrap(wrappedKey, algorithm, keyType);
  }
  
  // Decodes the XOR-masked mode and padding names.
  static
  {
    String[] encoded = { "", "" };
    strings = new String[encoded.length];
    for (int j = 0; j < encoded.length; j++)
    {
      char[] chars = encoded[j].toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        // This is a five-position mask cycle; index 4 gives 4 % 5 = 4 and takes the default mask
        // 114.
        int mask;
        switch (k % 5)
        {
        case 0: 
          mask = 25;
          break;
        case 1: 
          mask = 32;
          break;
        case 2: 
          mask = 104;
          break;
        case 3: 
          mask = 18;
          break;
        default: 
          mask = 114;
        }
        chars[k] = ((char)(chars[k] ^ mask));
      }
      strings[j] = new String(chars).intern();
    }
  }
}
