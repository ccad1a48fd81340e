/*
 * Holds an EC private key as the scalar s with its curve parameters. It is serialized as a PKCS#8
 * PrivateKeyInfo whose key bytes are an RFC 5915 structure carrying s, an optional named-curve OID
 * and an optional encoded public point. The byte-array and RFC 5915 constructors read any stored
 * point into publicKeyBytes and then run checkPublicKey. getPublicKey finds the public key lazily:
 * it uses the cached object first, then the stored bytes, then s times the generator.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

public final class ECPrivateKey extends PrivateKeyInfo implements
     java.security.interfaces.ECPrivateKey, ECKey, Serializable
{
  static final long serialVersionUID = -6195576206652962695L;

  private BigInteger s;
  private ECParameterSpec params;
  /**
   * Null until the constructor, checkPublicKey or getPublicKey obtains a key.
   */
  private ECPublicKey publicKey = null;

  /**
   * Public point bytes taken from the RFC 5915 structure; null when there were none, and
   * checkPublicKey then does nothing.
   */
  private byte[] publicKeyBytes = null;
  private static final boolean debugPublicKeyBytes = false;

  public ECPrivateKey(byte[] keyEncoding) throws InvalidKeyException
  {
    try
    {
      decode(keyEncoding);
      checkPublicKey();
    }
    catch (IOException x)
    {
      throw new InvalidKeyException(x);
    }
  }

/**
 * Constructs an EC private key directly from a big integer.
 *
 * @param s BigInteger representing the private key value.
 * @param params ECParameterSpec the curve parameters for this key.
 *
 */
  public ECPrivateKey(BigInteger s, ECParameterSpec params)
          throws InvalidKeyException, InvalidParameterSpecException
  {
    this(s, params, null);
  }

  public ECPrivateKey(BigInteger s, ECParameterSpec params, ECPublicKey publicKey)
          throws InvalidKeyException, InvalidParameterSpecException
  {
    this.s = s;
    this.params = params;
    this.publicKey = publicKey;
    // Derivation runs only when the caller gave no public key.
    if (this.publicKey == null)
    {
    	try
    	{
    		this.publicKey = this.derivePublicKey(s, params);
    	}
    	catch (Exception e)
    	{
    		// derivation failure leaves the public key unset
    	}
    }

    AlgorithmParameters algParams = ECKeySupport.toAlgorithmParameters(params);

    algid = new AlgorithmId(AlgorithmId.EC_oid, algParams);

    // wrap s, params and public key into RFC5915 struct
    try
    {
      byte[] sBytes = ECKeySupport.toKeyBytes(s.toByteArray());
      // oid stays null when params match no named curve, so the structure is written without a
      // curve OID.
      ECNamedCurve curve = ECKeySupport.getNamedCurve(params);
      ObjectIdentifier oid = null;
      if (null != curve)
      {
        oid = ECNamedCurve.getOIDFromName(curve.getName());
      }
      // pub stays null if no public key was given and derivation failed; the structure then has no
      // public point.
      byte[] pub = null;
      if (null != this.publicKey)
    	  {
    	   pub = ECKeySupport.encodePoint(this.publicKey.getW(), this.publicKey.getParams().getCurve());
    	  }
      // publicKeyBytes is not set by this constructor, so getPublicKey relies on the publicKey
      // field.
      com.ibm.security.rfc5915.ECPrivateKey keyContainer = new com.ibm.security.rfc5915.ECPrivateKey(sBytes, oid, pub);
      key = keyContainer.getEncoded();
    }
    catch (IOException x)
    {
      throw new InvalidKeyException(x);
    }
  }

  public ECPrivateKey(RFC5915ECPrivateKeyEncodedKeySpec spec)
    throws InvalidKeyException
  {
    try
    {
      // The bytes are parsed first, so malformed input throws before key or s is assigned.
      com.ibm.security.rfc5915.ECPrivateKey keyContainer = 
        new com.ibm.security.rfc5915.ECPrivateKey(spec.getEncoded());
      key = spec.getEncoded();
      
      s = new BigInteger(1, keyContainer.getKeyBytes());
      ObjectIdentifier namedCurveOID = keyContainer.getNamedCurve();
      // Only named curves are accepted; without an OID the curve parameters could not be found.
      if (null == namedCurveOID)
      {
    	  throw new InvalidKeyException(strings[4]);
      }
      params = ECNamedCurve.paramsFromOID(namedCurveOID);
      publicKeyBytes = keyContainer.getPublicKeyBytes();
      // avoid leaving PrivateKeyInfo.algid null
      algid = new AlgorithmId(AlgorithmId.EC_oid, ECKeySupport.toAlgorithmParameters(params));
      checkPublicKey();
    }
    catch (IOException e)
    {
      throw new InvalidKeyException(e);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new InvalidKeyException(e);
    }
  }

  protected void parseKeyBits() throws IOException
  {
    // perform algid / params checks first
    try
    {
      // params are read from algid before the key bits, because the RFC 5915 structure may have no
      // curve OID.
      AlgorithmParameters algParams = this.algid.getAlgParameters();
      if (null == algParams)
      {
    	  throw new IOException(strings[5]);
      }
      params = algParams.getParameterSpec(ECParameterSpec.class);

      com.ibm.security.rfc5915.ECPrivateKey keyContainer = 
        new com.ibm.security.rfc5915.ECPrivateKey(key);
      s = new BigInteger(1, keyContainer.getKeyBytes());
      publicKeyBytes = keyContainer.getPublicKeyBytes();
    }
    catch (IOException e)
    {
    	// Both failure kinds, including a missing parameter set, become an IOException with one
    	// fixed message and no cause.
    	throw new IOException(strings[4]);
    }
    catch (InvalidParameterSpecException e)
    {
    	throw new IOException(strings[4]);
    }

  }

  @Override
  public BigInteger getS()
  {
    return s;
  }

  @Override
  public ECParameterSpec getParams()
  {
    return params;
  }

  public ECPublicKey getPublicKey()
  {
    // The stored bytes are decoded first, then s times the generator is computed. Each failure is
    // swallowed so that the next source is tried, and the first success is cached.
    if (this.publicKey == null)
    {
      if (this.publicKeyBytes != null)
      {
        try { this.publicKey = new ECPublicKey(ECKeySupport.decodePoint(this.publicKeyBytes, this.params.getCurve()), this.params); }
        catch (Exception e) { }
      }
      
      if (this.publicKey == null)
      {
        try { this.publicKey = derivePublicKey(this.s, this.params); }
        catch (Exception e) { }
      }
      if (this.publicKey == null)
      {
    	throw new RuntimeException(strings[0]);
      }
    }
    return this.publicKey;
  }

  public byte[] getEncoded(String format) {
    // A null format throws NullPointerException. One name returns the inherited getEncoded(), the
    // other returns the RFC 5915 bytes held in key, and any other name throws with the name
    // appended.
    if (format.equals(strings[2]))
        return getEncoded();
    if (format.equals(strings[1]))
        return key;

    throw new InvalidParameterException(strings[3]
        + format);
  }

  private static ECPublicKey derivePublicKey(BigInteger s, ECParameterSpec params)
    throws InvalidKeyException, InvalidParameterSpecException
  {
    return new ECPublicKey(ECUtils.scalarMultiply(s, params.getGenerator(), params.getCurve()), params);
  }

  private void checkPublicKey()
  {
    // When the structure had no public point, publicKey is left as it was.
    if (this.publicKeyBytes == null)
      return; // nothing to do here..

    try
    {
      // Bytes that decode become the public key unless one is already set; on this path they are
      // not compared with s.
      ECPoint point = ECKeySupport.decodePoint(this.publicKeyBytes, this.params.getCurve());
      if (this.publicKey == null)
      {
        this.publicKey = new ECPublicKey(point, this.params);
      }
    }
    catch (Exception e)
    {
      try {
        // derive the public key
        if (this.publicKey == null)
        {
          // Reached only when decoding threw. The derived key's getEncoded() output is compared
          // with the stored bytes, and on a mismatch the method returns and key is left unchanged.
          this.publicKey = derivePublicKey(this.s, this.params);
        }
        // compare with the derived key
        if (!Arrays.equals(this.publicKeyBytes, this.publicKey.getEncoded())) {
          return;
        }
        // matched: rewrite the RFC5915 struct with the encoded public key
        this.publicKeyBytes = ECKeySupport.encodePoint(this.publicKey.getW(), this.publicKey.getParams().getCurve());
        com.ibm.security.rfc5915.ECPrivateKey keyContainer = 
          new com.ibm.security.rfc5915.ECPrivateKey(this.key);
        this.key = new com.ibm.security.rfc5915.ECPrivateKey(keyContainer.getKeyBytes(), keyContainer.getNamedCurve(), this.publicKeyBytes).getEncoded();
      }
      catch (Exception e2)
      {
      }
      return;
    }
  }

  private final static String[] strings;
  static {
    String[] encoded = { "", "", "", "", "", "" };
    strings = new String[encoded.length];
    for (int n = 0; n < encoded.length; n++)
      strings[n] = unmask(encoded[n]);
  }

  // reverses the XOR masking of the string table
  private static String unmask(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int k;
      switch (i % 5) {
        case 0: k = 19; break;
        case 1: k = 102; break;
        case 2: k = 66; break;
        case 3: k = 37; break;
        default: k = 10; break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    return new String(chars).intern();
  }
}
