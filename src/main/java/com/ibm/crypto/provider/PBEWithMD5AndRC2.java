/*
 * Implements a password-based cipher that turns the supplied key's encoded bytes and an 8-byte
 * salt into a key and IV by repeated hashing, then hands all block processing to a wrapped RC2
 * object. Every engineInit overload ends in the one taking an AlgorithmParameterSpec, which sets
 * the salt and iterationCount fields that engineGetParameters later reports. Key material reaches
 * the wrapped cipher only through that init path; update, doFinal, wrap and unwrap simply delegate
 * to it. The constructor refuses to build an instance when the class check fails, and messages and
 * algorithm names come from a static table filled when the class loads.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndRC2
  extends CipherSpi
{
  /**
   * Null until a successful engineInit, after which it always holds 8 bytes; engineGetParameters
   * returns null while it is null.
   */
  protected byte[] salt;
  protected RC2 cipher;
  /**
   * Used when init gets no parameters, so a no-parameter init keeps whatever count an earlier init
   * set, or 10 if none did.
   */
  protected int iterationCount = 10;
  /**
   * Filled once by the static block below and read by index throughout the class for messages and
   * algorithm and provider names.
   */
  private static final String[] strings;
  
  static
  {
    // builds the obfuscated string table, one entry per pass
    String[] arrayOfString = new String[18];
    // i picks the switch branch for the next pass and j is the slot the current string is written
    // to; starting at -1 sends the first pass to default, which fills slot 0.
    int i = -1;
    int j = 0;
    String str = "";
    for (;;)
    {
      char[] arrayOfChar = str.toCharArray();
      int m = arrayOfChar.length;
      for (int k = 0; k < m; k++) {
        // Each character is XORed with a five-character key, and k % 5 reuses it cyclically along
        // the string.
        arrayOfChar[k] = ((char)(arrayOfChar[k] ^ "\rSQ\031+".charAt(k % 5)));
      }
      str = new String(arrayOfChar).intern();
      switch (i)
      {
      case 0: 
        arrayOfString[j] = str;
        j = 2;
        str = "";
        i = 1;
        continue;
      case 1: 
        arrayOfString[j] = str;
        j = 3;
        str = "";
        i = 2;
        continue;
      case 2: 
        arrayOfString[j] = str;
        j = 4;
        str = "";
        i = 3;
        continue;
      case 3: 
        arrayOfString[j] = str;
        j = 5;
        str = "";
        i = 4;
        continue;
      case 4: 
        arrayOfString[j] = str;
        j = 6;
        str = "";
        i = 5;
        continue;
      case 5: 
        arrayOfString[j] = str;
        j = 7;
        str = "";
        i = 6;
        continue;
      case 6: 
        arrayOfString[j] = str;
        j = 8;
        str = "";
        i = 7;
        continue;
      case 7: 
        arrayOfString[j] = str;
        j = 9;
        str = "";
        i = 8;
        continue;
      case 8: 
        arrayOfString[j] = str;
        j = 10;
        str = "";
        i = 9;
        continue;
      case 9: 
        arrayOfString[j] = str;
        j = 11;
        str = "";
        i = 10;
        continue;
      case 10: 
        arrayOfString[j] = str;
        j = 12;
        str = "";
        i = 11;
        continue;
      case 11: 
        arrayOfString[j] = str;
        j = 13;
        str = "";
        i = 12;
        continue;
      case 12: 
        arrayOfString[j] = str;
        j = 14;
        str = "";
        i = 13;
        continue;
      case 13: 
        arrayOfString[j] = str;
        j = 15;
        str = "";
        i = 14;
        continue;
      case 14: 
        arrayOfString[j] = str;
        j = 16;
        str = "";
        i = 15;
        continue;
      case 15: 
        arrayOfString[j] = str;
        j = 17;
        str = "";
        i = 16;
        continue;
      case 16: 
        arrayOfString[j] = str;
        // Case 16 fills slot 17, the last of the 18, and publishes the array; this break leaves
        // only the switch, and the break after it ends the loop.
        strings = arrayOfString;
        break;
      default: 
        arrayOfString[j] = str;
        j = 1;
        str = "";
        i = 0;
        continue;
      }
      break;
    }
  }
  
  public PBEWithMD5AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    if (!IBMJCE.isVerified(getClass())) {
      throw new SecurityException(strings[5]);
    }
    this.cipher = new RC2(strings[6], strings[7]);
  }
  
  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // A null mode is accepted, and any other value must match the mode the wrapped cipher was
    // built with, ignoring case.
    if ((mode != null) && (!mode.equalsIgnoreCase(strings[6]))) {
      throw new NoSuchAlgorithmException(strings[17] + mode);
    }
  }
  
  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    // Same rule as the mode check, against the padding passed to the wrapped cipher.
    if ((padding != null) && (!padding.equalsIgnoreCase(strings[7]))) {
      throw new NoSuchPaddingException(strings[15] + padding);
    }
  }
  
  protected int engineGetBlockSize()
  {
    return this.cipher.engineGetBlockSize();
  }
  
  protected int engineGetOutputSize(int inputLen)
  {
    return this.cipher.engineGetOutputSize(inputLen);
  }
  
  protected byte[] engineGetIV()
  {
    return this.cipher.engineGetIV();
  }
  
  protected AlgorithmParameters engineGetParameters()
  {
    if (this.salt == null) {
      return null;
    }
    PBEParameterSpec pbeSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      // Checked lookup and init failures are rethrown unchecked because this method cannot declare
      // them.
      AlgorithmParameters params = AlgorithmParameters.getInstance(strings[0], strings[4]);
      params.init(pbeSpec);
      return params;
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(strings[1]);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new RuntimeException(pbeSpec.getClass() + strings[3]);
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(strings[2]);
    }
  }
  
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Decryption needs the original salt and count, so an init with no parameters is rejected for
    // those modes.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
      throw new InvalidKeyException(strings[11]);
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
    }
    catch (InvalidAlgorithmParameterException e)
    {
      // This overload cannot declare the checked exception, so it is rethrown unchecked with the
      // same message.
      throw new RuntimeException(e.getMessage());
    }
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null)) {
      throw new InvalidAlgorithmParameterException(strings[11]);
    }
    try
    {
      // A null key or one whose upper-cased algorithm name lacks the expected prefix is rejected
      // before any state changes.
      if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(strings[8]))) {
        throw new InvalidKeyException(strings[10]);
      }
      if (params == null)
      {
        // With no parameters a fresh random salt is drawn and iterationCount is left as it stands.
        this.salt = new byte[8];
        random.nextBytes(this.salt);
      }
      else
      {
        if (!(params instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(strings[13]);
        }
        this.salt = ((PBEParameterSpec)params).getSalt();
        // The length is checked before the count is read, so a bad spec leaves iterationCount
        // unchanged, though salt already holds the rejected array.
        if (this.salt.length != 8) {
          throw new InvalidAlgorithmParameterException(strings[9]);
        }
        this.iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }
      byte[] data = key.getEncoded();
      // The buffer is the encoded key followed by the salt; a 6-byte encoding gives 14 bytes with
      // the salt at offset 6.
      byte[] passwordAndSalt = new byte[data.length + this.salt.length];
      System.arraycopy(data, 0, passwordAndSalt, 0, data.length);
      Arrays.fill(data, (byte)0);
      System.arraycopy(this.salt, 0, passwordAndSalt, data.length, this.salt.length);
      MessageDigest md = MessageDigest.getInstance(strings[12], strings[4]);
      data = passwordAndSalt;
      // Each round hashes the previous output, and digest() also resets md for the next round;
      // with a count of 10, round 1 hashes password plus salt and rounds 2 to 10 each hash the
      // prior digest.
      for (int i = 0; i < this.iterationCount; i++)
      {
        md.update(data);
        data = md.digest();
      }
      // The password-and-salt buffer is wiped once hashing has finished with it.
      Arrays.fill(passwordAndSalt, (byte)0);
      RC2SecretKey rc2Key = new RC2SecretKey(data);
      // The IV is bytes 8 to 15 of the final digest, so the digest must be at least 16 bytes; the
      // key is built from the whole digest array.
      IvParameterSpec iv = new IvParameterSpec(data, 8, 8);
      this.cipher.engineInit(opmode, rc2Key, iv, random);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e.getMessage());
    }
    catch (NoSuchProviderException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }
  
  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Null parameters leave pbeSpec null, which follows the same path as an init without
    // parameters.
    PBEParameterSpec pbeSpec = null;
    if (params != null) {
      try
      {
        pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e)
      {
        throw new InvalidAlgorithmParameterException(strings[14]);
      }
    }
    engineInit(opmode, key, pbeSpec, random);
  }
  
  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen);
  }
  
  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen);
  }
  
  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }
  
  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Returns 128 for any key without inspecting it.
    return 128;
  }
  
  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrapped = null;
    try
    {
      // Wrapping encrypts the key's encoded form in a single doFinal; a null or empty encoding
      // cannot be wrapped.
      byte[] encoded = key.getEncoded();
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(strings[16]);
      }
      wrapped = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException e) {}
    return wrapped;
  }
  
  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte[] encoded;
    try
    {
      // Padding and block-size failures while decrypting surface as an InvalidKeyException with no
      // message.
      encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e)
    {
      throw new InvalidKeyException();
    }
    // Any key type other than public, private or secret leaves key null, which is returned as is.
    switch (wrappedKeyType)
    {
    case Cipher.PUBLIC_KEY: 
      key = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.PRIVATE_KEY: 
      key = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
      break;
    case Cipher.SECRET_KEY: 
      key = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
    }
    return key;
  }
}
