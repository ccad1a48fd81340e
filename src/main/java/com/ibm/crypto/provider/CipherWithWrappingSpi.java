/*
 * Gives a CipherSpi subclass key wrapping by running a key's encoding through the subclass's own
 * engineDoFinal. Unwrapping decrypts the same way and rebuilds a private, public or secret key
 * from the resulting bytes. Public and private keys are rebuilt through KeyFactory, first from the
 * provider named by strings[0] and then from any installed provider; secret keys go straight into
 * SecretKeySpec. Both entry points are final, so subclasses supply only the cipher operations, and
 * results depend on how the instance was initialized.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public abstract class CipherWithWrappingSpi
  extends CipherSpi
{
  private static final String[] strings;
  
  protected final byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
  {
    byte[] wrapped = null;
    try
    {
      byte[] encoded = key.getEncoded();
      // A key with no encoding cannot be wrapped, so null or empty output from getEncoded is
      // refused before any cipher work.
      if ((encoded == null) || (encoded.length == 0)) {
        throw new InvalidKeyException(strings[3]);
      }
      wrapped = engineDoFinal(encoded, 0, encoded.length);
    }
    catch (BadPaddingException e) {}
    return wrapped;
  }
  
  protected final Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    try
    {
      wrappedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
    }
    catch (BadPaddingException e)
    {
      // Decryption failures are reported as InvalidKeyException, one of the two checked exceptions
      // this method declares.
      throw new InvalidKeyException();
    }
    catch (IllegalBlockSizeException e)
    {
      throw new InvalidKeyException();
    }
    // The keyType values are Cipher's constants; a value outside these three matches no case, and
    // the method returns null.
    switch (keyType)
    {
    case Cipher.PRIVATE_KEY: 
      key = decodePrivateKey(wrappedKey, algorithm);
      break;
    case Cipher.PUBLIC_KEY: 
      key = decodePublicKey(wrappedKey, algorithm);
      break;
    case Cipher.SECRET_KEY: 
      key = makeSecretKey(wrappedKey, algorithm);
    }
    return key;
  }
  
  private final PublicKey decodePublicKey(byte[] encoded, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    PublicKey publicKey = null;
    try
    {
      // X509EncodedKeySpec carries the SubjectPublicKeyInfo encoding to the factory.
      publicKey = KeyFactory.getInstance(algorithm, strings[0]).generatePublic(new X509EncodedKeySpec(encoded));
    }
    catch (NoSuchAlgorithmException | NoSuchProviderException e)
    {
      try
      {
        publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
      }
      catch (NoSuchAlgorithmException e1)
      {
        // Reached when no installed provider offers a KeyFactory for the algorithm; the message
        // joins strings[2], the algorithm name and strings[1].
        throw new NoSuchAlgorithmException(strings[2] + algorithm + strings[1]);
      }
      catch (InvalidKeySpecException e1) { throw new InvalidKeyException(e1); }
    }
    catch (InvalidKeySpecException e) { throw new InvalidKeyException(e); }
    return publicKey;
  }
  
  private final PrivateKey decodePrivateKey(byte[] encoded, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    PrivateKey privateKey = null;
    try
    {
      // Uses the same two-step lookup as decodePublicKey, with PKCS8EncodedKeySpec for the private
      // key encoding.
      return KeyFactory.getInstance(algorithm, strings[0]).generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }
    catch (NoSuchAlgorithmException | NoSuchProviderException e)
    {
      try
      {
        privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
      }
      catch (NoSuchAlgorithmException e1)
      {
        throw new NoSuchAlgorithmException(strings[2] + algorithm + strings[1]);
      }
      catch (InvalidKeySpecException e1) { throw new InvalidKeyException(e1); }
    }
    catch (InvalidKeySpecException e) { throw new InvalidKeyException(e); }
    return privateKey;
  }
  
  private final SecretKey makeSecretKey(byte[] encoded, String algorithm)
  {
    // The bytes become the key material as they are, with no decoding or algorithm check.
    return new SecretKeySpec(encoded, algorithm);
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
          // Uses the same five-position mask cycle as the other classes, with different values;
          // characters 0, 5 and 10 use 123.
          mask = 123;
          break;
        case 1: 
          mask = 22;
          break;
        case 2: 
          mask = 12;
          break;
        case 3: 
          mask = 37;
          break;
        default: 
          mask = 26;
        }
        chars[k] = ((char)(chars[k] ^ mask));
      }
      strings[j] = new String(chars).intern();
    }
  }
}
