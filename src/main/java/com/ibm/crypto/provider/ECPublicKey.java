/*
 * Represents an EC public key as the point W with its curve parameters, wrapped as an X.509 key.
 * Its algid carries the EC OID with the parameters, and its key bits are the encoded point. One
 * constructor encodes a point it is given. The other takes an X.509 encoding, and parseKeyBits
 * then rebuilds params and W from algid and the key bits.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.interfaces.ECKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.InvalidParameterSpecException;

public final class ECPublicKey
  extends X509Key
  implements java.security.interfaces.ECPublicKey, ECKey, Serializable
{
  static final long serialVersionUID = -6195576206652962694L;

  private ECPoint w;
  private ECParameterSpec params;

  public ECPublicKey(byte[] encoding) throws InvalidKeyException
  {
    decode(encoding);
  }

  public ECPublicKey(ECPoint w, ECParameterSpec params) throws InvalidKeyException,
          InvalidParameterSpecException
  {
    this.w = w;
    this.params = params;
    algid = new AlgorithmId(AlgorithmId.EC_oid, ECKeySupport.toAlgorithmParameters(params));
    key = ECKeySupport.encodePoint(w, params.getCurve());
  }

  protected void parseKeyBits() throws InvalidKeyException
  {
    try
    {
      // params must be read first because decoding the point needs the curve.
      params = algid.getAlgParameters().getParameterSpec(ECParameterSpec.class);
      w = ECKeySupport.decodePoint(key, params.getCurve());
    }
    catch (IOException e)
    {
      // Both failure kinds are wrapped with the same message, and the cause is kept.
      throw new InvalidKeyException(strings, e);
    }
    catch (InvalidParameterSpecException e)
    {
      throw new InvalidKeyException(strings, e);
    }
  }

  @Override
  public ECPoint getW()
  {
    return w;
  }

  @Override
  public ECParameterSpec getParams()
  {
    return params;
  }

  /**
   * The single message for parseKeyBits failures, unmasked at class load by XOR with a key chosen
   * by index modulo 5.
   */
  private final static String strings;
  static {
    // reverses the XOR masking of the message
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int k;
      switch (i % 5) {
        case 0: k = 68; break;
        case 1: k = 87; break;
        case 2: k = 83; break;
        case 3: k = 89; break;
        default: k = 82; break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    strings = new String(chars).intern();
  }
}
