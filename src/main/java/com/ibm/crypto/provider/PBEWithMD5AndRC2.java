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
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithMD5AndRC2
  extends CipherSpi
{
  protected byte[] salt;
  protected RC2 cipher;
  protected int iterationCount = 10;
  private static final String[] strings;
  
  static
  {
    // builds the obfuscated string table, one entry per pass
    String[] arrayOfString = new String[18];
    int i = -1;
    int j = 0;
    String str = "";
    for (;;)
    {
      char[] arrayOfChar = str.toCharArray();
      int m = arrayOfChar.length;
      for (int k = 0; k < m; k++) {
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
  
  protected void engineSetMode(String paramString)
    throws NoSuchAlgorithmException
  {
    if ((paramString != null) && (!paramString.equalsIgnoreCase(strings[6]))) {
      throw new NoSuchAlgorithmException(strings[17] + paramString);
    }
  }
  
  protected void engineSetPadding(String paramString)
    throws NoSuchPaddingException
  {
    if ((paramString != null) && (!paramString.equalsIgnoreCase(strings[7]))) {
      throw new NoSuchPaddingException(strings[15] + paramString);
    }
  }
  
  protected int engineGetBlockSize()
  {
    return this.cipher.engineGetBlockSize();
  }
  
  protected int engineGetOutputSize(int paramInt)
  {
    return this.cipher.engineGetOutputSize(paramInt);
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
    PBEParameterSpec localPBEParameterSpec = new PBEParameterSpec(this.salt, this.iterationCount);
    try
    {
      AlgorithmParameters localAlgorithmParameters = AlgorithmParameters.getInstance(strings[0], strings[4]);
      localAlgorithmParameters.init(localPBEParameterSpec);
      return localAlgorithmParameters;
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new RuntimeException(strings[1]);
    }
    catch (InvalidParameterSpecException localInvalidParameterSpecException)
    {
      throw new RuntimeException(localPBEParameterSpec.getClass() + strings[3]);
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(strings[2]);
    }
  }
  
  protected void engineInit(int paramInt, Key paramKey, SecureRandom paramSecureRandom)
    throws InvalidKeyException
  {
    if ((paramInt == 2) || (paramInt == 4)) {
      throw new InvalidKeyException(strings[11]);
    }
    try
    {
      engineInit(paramInt, paramKey, (AlgorithmParameterSpec)null, paramSecureRandom);
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw new RuntimeException(localInvalidAlgorithmParameterException.getMessage());
    }
  }
  
  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((paramInt == 2) || (paramInt == 4)) && (paramAlgorithmParameterSpec == null)) {
      throw new InvalidAlgorithmParameterException(strings[11]);
    }
    try
    {
      if ((paramKey == null) || (!paramKey.getAlgorithm().toUpperCase().startsWith(strings[8]))) {
        throw new InvalidKeyException(strings[10]);
      }
      if (paramAlgorithmParameterSpec == null)
      {
        this.salt = new byte[8];
        paramSecureRandom.nextBytes(this.salt);
      }
      else
      {
        if (!(paramAlgorithmParameterSpec instanceof PBEParameterSpec)) {
          throw new InvalidAlgorithmParameterException(strings[13]);
        }
        this.salt = ((PBEParameterSpec)paramAlgorithmParameterSpec).getSalt();
        if (this.salt.length != 8) {
          throw new InvalidAlgorithmParameterException(strings[9]);
        }
        this.iterationCount = ((PBEParameterSpec)paramAlgorithmParameterSpec).getIterationCount();
      }
      byte[] arrayOfByte1 = paramKey.getEncoded();
      byte[] arrayOfByte2 = new byte[arrayOfByte1.length + this.salt.length];
      System.arraycopy(arrayOfByte1, 0, arrayOfByte2, 0, arrayOfByte1.length);
      Arrays.fill(arrayOfByte1, (byte)0);
      System.arraycopy(this.salt, 0, arrayOfByte2, arrayOfByte1.length, this.salt.length);
      MessageDigest localMessageDigest = MessageDigest.getInstance(strings[12], strings[4]);
      arrayOfByte1 = arrayOfByte2;
      for (int i = 0; i < this.iterationCount; i++)
      {
        localMessageDigest.update(arrayOfByte1);
        arrayOfByte1 = localMessageDigest.digest();
      }
      Arrays.fill(arrayOfByte2, (byte)0);
      RC2SecretKey localRC2SecretKey = new RC2SecretKey(arrayOfByte1);
      IvParameterSpec localIvParameterSpec = new IvParameterSpec(arrayOfByte1, 8, 8);
      this.cipher.engineInit(paramInt, localRC2SecretKey, localIvParameterSpec, paramSecureRandom);
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException)
    {
      throw new RuntimeException(localNoSuchAlgorithmException.getMessage());
    }
    catch (NoSuchProviderException localNoSuchProviderException)
    {
      throw new RuntimeException(localNoSuchProviderException.getMessage());
    }
  }
  
  protected void engineInit(int paramInt, Key paramKey, AlgorithmParameters paramAlgorithmParameters, SecureRandom paramSecureRandom)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec localPBEParameterSpec = null;
    if (paramAlgorithmParameters != null) {
      try
      {
        localPBEParameterSpec = (PBEParameterSpec)paramAlgorithmParameters.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException localInvalidParameterSpecException)
      {
        throw new InvalidAlgorithmParameterException(strings[14]);
      }
    }
    engineInit(paramInt, paramKey, localPBEParameterSpec, paramSecureRandom);
  }
  
  protected byte[] engineUpdate(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    return this.cipher.engineUpdate(paramArrayOfByte, paramInt1, paramInt2);
  }
  
  protected int engineUpdate(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException
  {
    return this.cipher.engineUpdate(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }
  
  protected byte[] engineDoFinal(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(paramArrayOfByte, paramInt1, paramInt2);
  }
  
  protected int engineDoFinal(byte[] paramArrayOfByte1, int paramInt1, int paramInt2, byte[] paramArrayOfByte2, int paramInt3)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return this.cipher.engineDoFinal(paramArrayOfByte1, paramInt1, paramInt2, paramArrayOfByte2, paramInt3);
  }
  
  protected int engineGetKeySize(Key paramKey)
    throws InvalidKeyException
  {
    return 128;
  }
  
  protected byte[] engineWrap(Key paramKey)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] arrayOfByte1 = null;
    try
    {
      byte[] arrayOfByte2 = paramKey.getEncoded();
      if ((arrayOfByte2 == null) || (arrayOfByte2.length == 0)) {
        throw new InvalidKeyException(strings[16]);
      }
      arrayOfByte1 = engineDoFinal(arrayOfByte2, 0, arrayOfByte2.length);
    }
    catch (BadPaddingException localBadPaddingException) {}
    return arrayOfByte1;
  }
  
  protected Key engineUnwrap(byte[] paramArrayOfByte, String paramString, int paramInt)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key localKey = null;
    byte[] arrayOfByte;
    try
    {
      arrayOfByte = engineDoFinal(paramArrayOfByte, 0, paramArrayOfByte.length);
    }
    catch (BadPaddingException localBadPaddingException)
    {
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException localIllegalBlockSizeException)
    {
      throw new InvalidKeyException();
    }
    switch (paramInt)
    {
    case 1: 
      localKey = ConstructKeys.constructPublicKey(arrayOfByte, paramString);
      break;
    case 2: 
      localKey = ConstructKeys.constructPrivateKey(arrayOfByte, paramString);
      break;
    case 3: 
      localKey = ConstructKeys.constructSecretKey(arrayOfByte, paramString);
    }
    return localKey;
  }
}
