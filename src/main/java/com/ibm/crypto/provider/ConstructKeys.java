/*
 * Static helpers that rebuild a Key from unwrapped bytes, given an algorithm name and a Cipher key
 * type. makeKey chooses among the public, private and secret paths. Public and private keys go
 * through KeyFactory, first via the provider named by strings[2] and then via any installed
 * provider, while secret bytes become a SecretKeySpec. Package access lets other classes in this
 * package call them without a cipher instance.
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

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class ConstructKeys
{
  private static final String[] strings;
  
  static final PublicKey decodePublicKey(byte[] encoded, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    PublicKey publicKey = null;
    try
    {
      // Decodes the X.509 SubjectPublicKeyInfo form; an InvalidKeySpecException here is wrapped as
      // InvalidKeyException, and no other provider is tried.
      publicKey = KeyFactory.getInstance(algorithm, strings[2]).generatePublic(new X509EncodedKeySpec(encoded));
    }
    catch (NoSuchAlgorithmException | NoSuchProviderException e)
    {
      try
      {
        publicKey = KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(encoded));
      }
      catch (NoSuchAlgorithmException e1)
      {
        // This surfaces as NoSuchAlgorithmException only when no provider at all has the
        // algorithm.
        throw new NoSuchAlgorithmException(strings[1] + algorithm + strings[0]);
      }
      catch (InvalidKeySpecException e1) { throw new InvalidKeyException(e1); }
    }
    catch (InvalidKeySpecException e) { throw new InvalidKeyException(e); }
    return publicKey;
  }
  
  static final PrivateKey decodePrivateKey(byte[] encoded, String algorithm)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    PrivateKey privateKey = null;
    try
    {
      // Returns directly on success; privateKey is assigned only on the fallback path.
      return KeyFactory.getInstance(algorithm, strings[2]).generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }
    catch (NoSuchAlgorithmException | NoSuchProviderException e)
    {
      try
      {
        privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(encoded));
      }
      catch (NoSuchAlgorithmException e1)
      {
        throw new NoSuchAlgorithmException(strings[1] + algorithm + strings[0]);
      }
      catch (InvalidKeySpecException e1) { throw new InvalidKeyException(e1); }
    }
    catch (InvalidKeySpecException e) { throw new InvalidKeyException(e); }
    return privateKey;
  }
  
  static final SecretKey makeSecretKey(byte[] encoded, String algorithm)
  {
    return new SecretKeySpec(encoded, algorithm);
  }
  
  static final Key makeKey(byte[] encoded, String algorithm, int keyType)
    throws InvalidKeyException, NoSuchAlgorithmException
  {
    Key key = null;
    // keyType is matched against Cipher.PRIVATE_KEY, PUBLIC_KEY and SECRET_KEY; any other value
    // leaves key null.
    switch (keyType)
    {
    case Cipher.PRIVATE_KEY: 
      key = decodePrivateKey(encoded, algorithm);
      break;
    case Cipher.PUBLIC_KEY: 
      key = decodePublicKey(encoded, algorithm);
      break;
    case Cipher.SECRET_KEY: 
      key = makeSecretKey(encoded, algorithm);
    }
    return key;
  }
  
  // Decodes the XOR-masked message strings.
  static
  {
    String[] encoded = { "", "", "" };
    strings = new String[encoded.length];
    for (int j = 0; j < encoded.length; j++)
    {
      char[] chars = encoded[j].toCharArray();
      for (int k = 0; k < chars.length; k++)
      {
        int mask;
        // The mask cycles every five characters; for example, index 8 gives 8 % 5 = 3 and mask 33.
        switch (k % 5)
        {
        case 0: 
          mask = 92;
          break;
        case 1: 
          mask = 71;
          break;
        case 2: 
          mask = 86;
          break;
        case 3: 
          mask = 33;
          break;
        default: 
          mask = 69;
        }
        chars[k] = ((char)(chars[k] ^ mask));
      }
      strings[j] = new String(chars).intern();
    }
  }
}
