/*
 * Implements a password-based cipher on top of an inner RC2 instance. engineInit turns the PBE
 * key's encoded bytes into password chars. From these, the salt and the iteration count,
 * Pkcs12KeyDerivation derives a 16-byte RC2 key and an 8-byte IV. All later update, doFinal, wrap
 * and unwrap calls go to the re-keyed RC2, so engineInit must run first. Both the
 * AlgorithmParameters overload and the no-params overload feed into the AlgorithmParameterSpec
 * overload. engineGetParameters exposes the salt and count so the other side can rebuild the same
 * key and IV.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd128BitRC2 extends CipherSpi
{
  private static final String strings[] = {"",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      "",
                      ""
                     };
  /**
   * Inner RC2 engine doing the block work; created once in the constructor and re-keyed by every
   * engineInit.
   */
  protected RC2 cipher;

  /**
   * Starts at 10 and changes only when a PBEParameterSpec is supplied; a random-salt init keeps
   * the current value, so a count from an earlier spec stays in effect.
   */
  protected int iterationCount;
  /**
   * Null until engineInit succeeds; while null, engineGetParameters returns null.
   */
  protected byte[] salt;

  /**
   * Throws SecurityException if this class fails the provider's verification check; the inner
   * cipher is created only after that check passes.
   */
  public PBEWithSHAAnd128BitRC2() throws NoSuchAlgorithmException,
    NoSuchPaddingException
  {
    iterationCount = 10;

    //is this implementation restricted
    if (!IBMJCE.isVerified(this.getClass()))
      {
        throw new SecurityException(strings[15]);
      }
    cipher = new RC2(strings[14], strings[12]);
  }

  /**
   * Accepts null or the single mode name the inner RC2 was constructed with; any other name fails,
   * because the mode is fixed at construction.
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException
  {
    if ((mode != null) && (!mode.equalsIgnoreCase(strings[14])))
      {
        throw new NoSuchAlgorithmException(strings[13] + mode);
      }
  }

  /**
   * Accepts null or the single padding name passed to the inner RC2 constructor; any other name
   * fails.
   */
  protected void engineSetPadding(String padding) throws NoSuchPaddingException
  {
    if ((padding != null) && (!padding.equalsIgnoreCase(strings[12])))
      {
        throw new NoSuchPaddingException(strings[11] + padding);
      }
  }

  protected int engineGetBlockSize()
  {
    return cipher.engineGetBlockSize();
  }

  protected int engineGetOutputSize(int inputLen)
  {
    return cipher.engineGetOutputSize(inputLen);
  }

  protected byte[] engineGetIV()
  {
    return cipher.engineGetIV();
  }

  /**
   * Wraps the current salt and iteration count in AlgorithmParameters from a fixed algorithm and
   * provider name. This method declares no checked exceptions, so lookup and init failures are
   * rethrown as RuntimeException.
   */
  protected AlgorithmParameters engineGetParameters()
  {
    AlgorithmParameters engineParams = null;

    if (salt == null)
      {
        // Cant create useful parameters
        return null;
      }
    PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);

    try
      {
        engineParams = AlgorithmParameters.getInstance(strings[3],
          strings[1]);
        engineParams.init(paramSpec);
      }
    catch (NoSuchAlgorithmException exception)
      {
        throw new RuntimeException(strings[2]);
      }
    catch (InvalidParameterSpecException exception)
      {
        throw new RuntimeException(paramSpec.getClass() + strings[0]);
      }
    catch (NoSuchProviderException exception)
      {
        throw new RuntimeException(strings[4]);
      }
    return engineParams;
  }

  /**
   * Decrypt and unwrap need the sender's salt, so they are refused here when no parameters are
   * given. Encrypt and wrap go on with a null spec, which makes the main overload draw a fresh
   * random salt. Its checked parameter exception cannot be declared here and is rethrown
   * unchecked.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if ((opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE))
      {
        throw new InvalidKeyException(strings[8]);
      }
    try
      {
        engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
      }
    catch (InvalidAlgorithmParameterException exception)
      {
        throw new RuntimeException(exception.getMessage());
      }
  }

  protected void engineInit(int opmode, Key key,
    AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    if (((opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE))
    && (params == null))
      {
        throw new InvalidAlgorithmParameterException(strings[8]);
      }
    try
      {
        // A null key, or a key whose upper-cased algorithm name lacks the required prefix, both
        // fail with the same message.
        if (key == null)
          {
            throw new InvalidKeyException(strings[7]);

          }
        else if (!key.getAlgorithm().toUpperCase()
        .startsWith(strings[5]))
          {
            throw new InvalidKeyException(strings[7]);
          }
        // Take the salt and iteration count from the params
        if (params == null)
          {
            // No params given: generate a random salt
            salt = new byte[8];
            // These 8 fresh bytes become the salt that engineGetParameters later reports to the
            // decrypting side.
            random.nextBytes(salt);
          }
        else if (params instanceof PBEParameterSpec)
          {
            // Both the salt and the count come from the spec, replacing any previous values.
            salt = ((PBEParameterSpec) params).getSalt();
            iterationCount = ((PBEParameterSpec) params).getIterationCount();
          }
        else
          {
            throw new InvalidAlgorithmParameterException(strings[9]);

          }
        // Rip bits out of the key for the actual secret cypher key
        byte keyData[] = key.getEncoded();
        char password[] = new char[keyData.length];
        byte id = Pkcs12KeyDerivation.ID_KEY;
        String H = strings[6];
        // Each encoded byte becomes one char holding only its low 7 bits; for example, byte 0xC1
        // becomes char 0x41.
        for (int i = 0; i < password.length; i++)
          {
            password[i] = (char) (keyData[i] & 0x7f);
          }
        // The encoded key copy is zeroed once it has been converted, so the raw bytes are not
        // kept.
        java.util.Arrays.fill(keyData, (byte) 0);
        // 128 >> 3 = 16 bytes of key material for the 128-bit RC2 key.
        byte keyBytes[] = Pkcs12KeyDerivation.deriveKey(id, H, password,
          salt, iterationCount, 128 >> 3);
        RC2SecretKey cipherKey = new RC2SecretKey(keyBytes);
        // Derive IV for cipher
        id = Pkcs12KeyDerivation.ID_IV;
        byte cipherIV[] = Pkcs12KeyDerivation.deriveKey(id, H, password,
          salt, iterationCount, 8);
        // The password is cleared only now, because both the key and the IV derivations read it.
        java.util.Arrays.fill(password, ' ');
        // 128 here is the effective key size in bits, matching the 16 derived bytes and
        // engineGetKeySize.
        RC2ParameterSpec cipherParam = new RC2ParameterSpec(128, cipherIV);
        cipher.engineInit(opmode, cipherKey, cipherParam, random);
      }
    catch (NoSuchAlgorithmException exception)
      {
        // A derivation NoSuchAlgorithmException is reported as InvalidKeyException, one of the
        // declared types.
        throw new InvalidKeyException(exception.toString());
      }
  }

  /**
   * Pulls a PBEParameterSpec out of params; null params pass through as null, so the null rules of
   * the spec overload still apply.
   */
  protected void engineInit(int opmode, Key key,
    AlgorithmParameters params, SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
  {
    PBEParameterSpec paramSpec = null;

    if (params != null)
      {
        try
          {
            paramSpec = params
              .getParameterSpec(PBEParameterSpec.class);
          }
        catch (InvalidParameterSpecException exception)
          {
            throw new InvalidAlgorithmParameterException(strings[10]);
          }

      }
    engineInit(opmode, key, paramSpec, random);
  }

  /**
   * Data calls are forwarded unchanged; the inner RC2 keeps the buffering and padding state
   * between update and doFinal.
   */
  protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
  {
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset,
    int inputLen, byte[] output, int outputOffset) throws ShortBufferException
  {
    return cipher.engineUpdate(input, inputOffset, inputLen, output,
      outputOffset);
  }

  protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen);
  }

  protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
    byte[] output, int outputOffset) throws ShortBufferException,
    IllegalBlockSizeException, BadPaddingException
  {
    return cipher.engineDoFinal(input, inputOffset, inputLen, output,
      outputOffset);
  }

  /**
   * Returns 128 whatever key is passed, since the derived RC2 key is always 16 bytes.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    return 128;
  }

  /**
   * Encrypts the key's encoding in a single doFinal. A missing or empty encoding is refused. A
   * BadPaddingException is caught, leaving the result null, and that null is returned.
   */
  protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
    InvalidKeyException
  {
    byte result[] = null;

    try
      {
        byte encodedKey[] = key.getEncoded();
        if ((encodedKey == null) || (encodedKey.length == 0))
          {
            throw new InvalidKeyException(strings[16]);

          }
        result = engineDoFinal(encodedKey, 0, encodedKey.length);
      }
    catch (BadPaddingException exception)
      {
        // ignored; result stays null
      }
    return result;
  }

  /**
   * Decrypts in a single doFinal, turning padding and block-size failures into
   * InvalidKeyException. It then rebuilds the key through ConstructKeys according to
   * wrappedKeyType. Any other type reaches default and null is returned.
   */
  protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
    int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    byte encodedKey[] = null;

    try
      {
        encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
      }
    catch (BadPaddingException exception)
      {
        throw new InvalidKeyException();
      }
    catch (IllegalBlockSizeException exception)
      {
        throw new InvalidKeyException();
      }

    switch (wrappedKeyType)
      {

      case Cipher.PUBLIC_KEY:
        // Add additional compatible key types here
        key = ConstructKeys.decodePublicKey(encodedKey, algorithm);
        break;

      case Cipher.PRIVATE_KEY:
        // Add additional compatible key types here.
        key = ConstructKeys.decodePrivateKey(encodedKey, algorithm);
        break;

      case Cipher.SECRET_KEY:
        key = ConstructKeys.makeSecretKey(encodedKey, algorithm);
        break;
      default:
        break;
      }
    return key;
  }

}
