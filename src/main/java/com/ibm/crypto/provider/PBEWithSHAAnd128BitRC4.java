/*
 * Implements a password-based RC4 cipher. engineInit turns the PBE key's encoded bytes into
 * password chars, and Pkcs12KeyDerivation derives a 16-byte RC4 key from them, the salt and the
 * iteration count. That key re-keys an inner RC4 instance, which then handles every data, wrap and
 * unwrap call, so engineInit must come first. No IV is derived, so the salt and count exposed by
 * engineGetParameters are all a decrypting side needs. Mode and padding can never be set.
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

public final class PBEWithSHAAnd128BitRC4 extends CipherSpi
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
                     };
  /**
   * Inner RC4 engine; created once in the constructor and re-keyed by every engineInit.
   */
  protected RC4 cipher;
  
  /**
   * Starts at 10 and is replaced only by a PBEParameterSpec; a random-salt init keeps the current
   * count.
   */
  protected int iterationCount;
  /**
   * Null until engineInit succeeds, and engineGetParameters returns null while it is null.
   */
  protected byte[] salt;

  /**
   * Throws SecurityException if this class fails the provider's verification check; RC4 is created
   * only after the check passes.
   */
  public PBEWithSHAAnd128BitRC4() 
    throws NoSuchAlgorithmException, NoSuchPaddingException
  {
    iterationCount = 10;

    //is this implementation restricted
    if (!IBMJCE.isVerified(this.getClass()))
      {
        throw new SecurityException(strings[1]);
      }
    cipher = new RC4();
  }

  /**
   * Every call throws, even with null, because RC4 as a stream cipher has no mode to choose.
   */
  protected void engineSetMode(String mode) throws NoSuchAlgorithmException
  {
      throw new NoSuchAlgorithmException(strings[10]);
  }

  /**
   * Every call throws, null included; RC4 processes bytes without padding.
   */
  protected void engineSetPadding(String padding) throws NoSuchPaddingException
  {
      throw new NoSuchPaddingException(strings[9]);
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
   * Reports the current salt and iteration count as AlgorithmParameters from a fixed algorithm and
   * provider name. Lookup and init failures become RuntimeException, since no checked exceptions
   * are declared.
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
        engineParams = AlgorithmParameters.getInstance(strings[7],
          strings[3]);
        engineParams.init(paramSpec);
		} catch (NoSuchAlgorithmException exception) {
			throw new RuntimeException(strings[4]);
		} catch (InvalidParameterSpecException exception) {
			throw new RuntimeException(paramSpec.getClass() + strings[5]);
		} catch (NoSuchProviderException exception) {
			throw new RuntimeException(strings[6]);
		}
        return engineParams;
    }

  /**
   * Decrypt and unwrap are refused without parameters, because they need the sender's salt. Other
   * modes pass a null spec, so a random salt is drawn, and the checked parameter exception is
   * rethrown unchecked.
   */
  protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
  {
    if ((opmode == Cipher.UNWRAP_MODE) || (opmode == Cipher.DECRYPT_MODE))
      {
         throw new InvalidKeyException(strings[0]);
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
		throw new InvalidAlgorithmParameterException(strings[0]);
      }
    try
      {
        // A null key, or a key whose upper-cased algorithm name lacks the required prefix, is
        // rejected with the same message.
        if (key == null)
          {
            throw new InvalidKeyException(strings[13]);
          }
		else if (!key.getAlgorithm().toUpperCase().startsWith(strings[11])) {
			throw new InvalidKeyException(strings[13]);
		}			
        // Take the salt and iteration count from the params
        if (params == null)
          {
		// No params given: generate a random salt
            salt = new byte[8];
            // The 8 random bytes become the salt that engineGetParameters returns for the
            // decrypting side.
            random.nextBytes(salt);
          }
        else if  (params instanceof PBEParameterSpec) 
        {
				// The salt and the count both come from the spec and overwrite the stored values.
				salt = ((PBEParameterSpec) params).getSalt();
				iterationCount = ((PBEParameterSpec) params)
				        .getIterationCount();
		}
		else {
			throw new InvalidAlgorithmParameterException(strings[14]);
		}
        // Rip bits out of the key for the actual secret cypher key
        byte keyData[] = key.getEncoded();
        char password[] = new char[keyData.length];
        byte id = Pkcs12KeyDerivation.ID_KEY;
        String H = strings[12];
		// Only the low 7 bits of each byte are kept; for example, byte 0xFF becomes char 0x7F.
		for (int i = 0; i < password.length; i++) {
			password[i] = (char) (keyData[i] & 0x7F);
        }
            // The encoded key copy is zeroed right after conversion.
            java.util.Arrays.fill(keyData, (byte) 0);
        // 0x80 >> 3 = 128 / 8 = 16 key bytes.
        byte keyBytes[] = Pkcs12KeyDerivation.deriveKey(id,
          H, password, salt, iterationCount, 0x80 >> 3 /*RC4 bits into bytes*/);
        // Only one derivation reads the password here, so it is cleared straight after it.
        java.util.Arrays.fill(password, ' ');

        RC4SecretKey cipherKey = new RC4SecretKey(keyBytes);
        // The init without a parameter spec is used because RC4 gets nothing beyond the key.
        cipher.engineInit(opmode, cipherKey, random);
      }
    catch (NoSuchAlgorithmException exception)
      {
        // A derivation NoSuchAlgorithmException is reported through the declared
        // InvalidKeyException.
        throw new InvalidKeyException(exception.toString());
      }
  }

  /**
   * Extracts a PBEParameterSpec from params; null params stay null, so decrypt and unwrap then
   * fail in the spec overload.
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
			paramSpec = params.getParameterSpec(PBEParameterSpec.class);
          }
        catch (InvalidParameterSpecException exception)
		{
			throw new InvalidAlgorithmParameterException(strings[8]);
          }

      }
    engineInit(opmode, key, paramSpec, random);
  }

  /**
   * Forwarded as is; the inner RC4 keeps its keystream position across update and doFinal calls.
   */
  protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen)
  {
    return cipher.engineUpdate(input, inputOffset, inputLen);
  }

  protected int engineUpdate(byte[] input, int inputOffset,
    int inputLen, byte[] output, int outputOffset) throws ShortBufferException
  {
     return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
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
    return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
  }

  /**
   * The size does not depend on the argument, because the derived key is always 16 bytes.
   */
  protected int engineGetKeySize(Key key) throws InvalidKeyException
  {
    return 0x80; // 128 bits
  }

  /**
   * Encrypts the key's encoding with one doFinal. A missing or empty encoding is refused, and a
   * caught BadPaddingException makes the method return null.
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
            throw new InvalidKeyException(strings[2]);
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
   * Decrypts with one doFinal, mapping padding and block-size errors to InvalidKeyException. It
   * then rebuilds a public, private or secret key through ConstructKeys; any other wrappedKeyType
   * returns null.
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
