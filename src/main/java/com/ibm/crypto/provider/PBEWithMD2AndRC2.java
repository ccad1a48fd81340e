/*
 * Implements a password-based cipher. The encoded bytes of a key are joined with an 8-byte salt
 * and hashed repeatedly with a message digest, and the final digest supplies both the key and the
 * IV for an inner RC2 engine. An engineInit overload must run before any data call. It stores the
 * salt and iteration count in fields, and engineGetParameters later reports them so the other side
 * can decrypt. Data, wrap and unwrap calls all go through the RC2 engine, and messages come from a
 * static string table built when the class loads.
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

public final class PBEWithMD2AndRC2 extends CipherSpi
{
  /**
   * Inner RC2 cipher that does all the block work; it is created in the constructor and
   * re-initialized with the derived key and IV on every engineInit.
   */
  protected RC2 rc2Engine;
  /**
   * Salt from the latest engineInit; it stays null until then, which makes engineGetParameters
   * return null.
   */
  protected byte[] salt;
  /**
   * Count of digest rounds used when engineInit generates the salt itself; a supplied
   * PBEParameterSpec overwrites it.
   */
  protected int iterationCount = 10;

  /**
   * Table filled by the static initializer; callers use fixed indexes, so the constructor, the
   * checks and the exception messages all depend on its order.
   */
  private static final String[] strings;

  public PBEWithMD2AndRC2()
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    // Construction fails with SecurityException unless IBMJCE.isVerified accepts this class.
    if (!IBMJCE.isVerified(getClass()))
    {
      throw new SecurityException(strings[11]);
    }
    // The engine is built with the same mode and padding names that engineSetMode and
    // engineSetPadding accept, so those setters only confirm the configuration and never change
    // it.
    rc2Engine = new RC2(strings[5], strings[0]);
  }

  protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
  {
    // A null mode is accepted and does nothing; any other name must match the engine's mode,
    // ignoring case.
    if ((mode != null) && (!mode.equalsIgnoreCase(strings[5])))
    {
      throw new NoSuchAlgorithmException(strings[4] + mode);
    }
  }

  protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
  {
    if ((padding != null) && (!padding.equalsIgnoreCase(strings[0])))
    {
      throw new NoSuchPaddingException(strings[1] +
        padding);
    }
  }

  protected int engineGetBlockSize()
  {
    return rc2Engine.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen)
  {
    return rc2Engine.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV()
  {
    return rc2Engine.engineGetIV();
  }

  protected AlgorithmParameters engineGetParameters() {
    AlgorithmParameters params = null;
    // Before any init there is no salt to report, so null is returned.
    if (salt == null) {
      return params;
    }
    PBEParameterSpec pbeSpec = new PBEParameterSpec(
      salt, iterationCount);
    try {
      // The parameters come from the same provider, strings[7], as the digest used in key
      // derivation.
      params = AlgorithmParameters.getInstance(strings[8],
        strings[7]);
      params.init(pbeSpec);

      return params;
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(strings[9]);
    } catch (InvalidParameterSpecException e) {
      throw new RuntimeException(pbeSpec.getClass() + strings[6]);
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(strings[10]);
    }
  }

  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    // Without parameters, a decrypt or unwrap could not recover the salt, so these modes are
    // refused here; other modes continue with a generated salt.
    if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
    {
      throw new InvalidKeyException(strings[2]);
    }
    try
    {
      engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
    }
    catch (InvalidAlgorithmParameterException e) {
      // With null params, the 4-argument overload throws this exception only for decrypt or
      // unwrap, which were already rejected above, so it is rethrown unchecked.
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    // Decryption and unwrapping need the salt and iteration count.
    if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && 
      (params == null))
    {
      throw new InvalidAlgorithmParameterException(strings[2]);
    }
    try {
      // The key's algorithm name is uppercased and then checked by prefix, so the match ignores
      // case.
      if ((key == null) || 
        (!key.getAlgorithm().toUpperCase().startsWith(strings[14]))) {
        throw new InvalidKeyException(strings[16]);
      }
      if (params == null) {
        // With no params, a fresh salt comes from the caller's SecureRandom and the current
        // iterationCount is kept: 10 unless an earlier init changed it.
        salt = new byte[8];
        random.nextBytes(salt);
      } else {
        if (!(params instanceof PBEParameterSpec))
          throw new InvalidAlgorithmParameterException(strings[13]);
        salt = ((PBEParameterSpec)params).getSalt();
        // Only 8-byte salts are accepted.
        if (salt.length != 8)
          throw new InvalidAlgorithmParameterException(strings[15]);
        iterationCount = ((PBEParameterSpec)params).getIterationCount();
      }

      byte[] encoded = key.getEncoded();
      // The digest input is the encoded key followed by the salt; for example, a 6-byte encoded
      // key gives a 14-byte buffer.
      byte[] password = new byte[encoded.length + salt.length];
      System.arraycopy(encoded, 0, password, 0, encoded.length);
      // The key's encoded copy is cleared as soon as it has been copied.
      Arrays.fill(encoded, (byte)0);
      System.arraycopy(salt, 0, password, encoded.length, salt.length);

      MessageDigest digester = MessageDigest.getInstance(strings[12],
        strings[7]);

      byte[] result = password;
      // Each round hashes the previous output: round one hashes key plus salt, and later rounds
      // hash the prior digest, so the default count of 10 runs the digest 10 times.
      for (int i = 0; i < iterationCount; ++i) {
        digester.update(result);
        result = digester.digest();
      }
      Arrays.fill(password, (byte)0);

      // The first 8 bytes of the derived block form the key, the next 8 the IV.
      RC2SecretKey rc2key = new RC2SecretKey(result);
      // The IV is read from offset 8 with length 8, so the final digest must hold at least 16
      // bytes.
      IvParameterSpec ivSpec = new IvParameterSpec(result, 8, 8);

      // The caller's opmode is passed through, so the RC2 engine decides between encrypt, decrypt,
      // wrap and unwrap.
      rc2Engine.engineInit(opmode, rc2key, ivSpec, random);
      return;
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new RuntimeException(e.getMessage());
    } catch (NoSuchProviderException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec pbeParams = null;
    if (params != null)
      try {
        // The parameters are converted to a PBEParameterSpec; null params stay null, and the
        // 4-argument overload then applies its mode check.
        pbeParams = params.getParameterSpec(PBEParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(strings[17]);
      }
    engineInit(opmode, key, pbeParams, random);
  }

  protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
  {
    return rc2Engine.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException
  {
    return rc2Engine.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
  }

  protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return rc2Engine.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
  {
    return rc2Engine.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  protected int engineGetKeySize(Key key)
    throws InvalidKeyException
  {
    // Reports 128 whatever the key.
    return 128;
  }

  protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] encKey = null;
    try {
      byte[] keyBytes = key.getEncoded();
      // A key with a null or empty encoding cannot be wrapped.
      if ((keyBytes == null) || (keyBytes.length == 0)) {
        throw new InvalidKeyException(strings[3]);
      }

      // Wrapping is a single doFinal over the key's encoded bytes.
      encKey = engineDoFinal(keyBytes, 0, keyBytes.length);
    }
    catch (BadPaddingException e) {
    }
    return encKey;
  }

  protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlg, int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key unwrappedKey = null;
    byte[] enc = null;
    try
    {
      // The whole wrapped array is decrypted in one doFinal, and padding or block-size failures
      // surface as InvalidKeyException.
      enc = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    } catch (BadPaddingException e) {
      throw new InvalidKeyException();
    } catch (IllegalBlockSizeException e) {
      throw new InvalidKeyException();
    }
    // ConstructKeys rebuilds the decrypted bytes according to the requested type; any type other
    // than the three Cipher constants leaves the result null.
    switch (wrappedKeyType) {
    case Cipher.PUBLIC_KEY:
      unwrappedKey = ConstructKeys.decodePublicKey(enc, wrappedKeyAlg);
      break;
    case Cipher.PRIVATE_KEY:
      unwrappedKey = ConstructKeys.decodePrivateKey(enc,
        wrappedKeyAlg);
      break;
    case Cipher.SECRET_KEY:
      unwrappedKey = ConstructKeys.makeSecretKey(enc, wrappedKeyAlg);
    default:
      break;
    }
    return unwrappedKey;
  }

  // Builds the XOR-masked message table.
  static
  {
    // Holds the 18 decoded entries until the loop finishes, and only then is it assigned to
    // strings.
    String[] tmp = new String[18];
    int z = -1;
    String tmps = "";
    decode:
    while (true)
    {
      char[] d = tmps.toCharArray();
      // Each char is XORed with a mask that cycles through five values by position, i % 5.
      for (int i = 0; i < d.length; ++i)
      {
        char tc;
        switch (i % 5)
        {
        case 0:
          tc = 'w';
          break;
        case 1:
          tc = '\004';
          break;
        case 2:
          tc = 'M';
          break;
        case 3:
          tc = '\r';
          break;
        default:
          tc = '3';
        }
        d[i] = (char)(d[i] ^ tc);
      }
      // z starts at -1, so the first decoded string lands in slot 0 and each pass fills the next
      // slot.
      tmp[(++z)] = new String(d).intern();
      switch (z)
      {
      case 0:
        tmps = "";
        break;
      case 1:
        tmps = "";
        break;
      case 2:
        tmps = "";
        break;
      case 3:
        tmps = "";
        break;
      case 4:
        tmps = "";
        break;
      case 5:
        tmps = "";
        break;
      case 6:
        tmps = "";
        break;
      case 7:
        tmps = "";
        break;
      case 8:
        tmps = "";
        break;
      case 9:
        tmps = "";
        break;
      case 10:
        tmps = "";
        break;
      case 11:
        tmps = "";
        break;
      case 12:
        tmps = "";
        break;
      case 13:
        tmps = "";
        break;
      case 14:
        tmps = "";
        break;
      case 15:
        tmps = "";
        break;
      case 16:
        tmps = "";
        break;
      case 17:
        // After slot 17 is filled the loop ends, so all 18 slots are set before the table is
        // published.
        break decode;
      default:
        tmps = "";
      }
    }
    strings = tmp;
  }
}
