/*
 * Static helpers that move elliptic-curve keys between the JDK's spec objects and byte encodings.
 * Curve parameters pass through the JDK's "EC" AlgorithmParameters, and getNamedCurve uses that to
 * map a parameter set to an ECNamedCurve. Points are written and read as 04 followed by
 * fixed-width X and Y, with the width taken from the field size by fieldBytes.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

/**
 * Encodings for the EC keys: curve parameters as the JDK's "EC" algorithm parameters, private values as
 * RFC 5915 octets and points in the SEC 1 uncompressed form.
 */
final class ECKeySupport
{
  private ECKeySupport()
  {
  }

  static AlgorithmParameters toAlgorithmParameters(ECParameterSpec params) throws InvalidParameterSpecException
  {
    try
    {
      AlgorithmParameters algParams = AlgorithmParameters.getInstance("EC");
      algParams.init(params);
      return algParams;
    }
    catch (NoSuchAlgorithmException e)
    {
      // A missing EC parameters implementation is reported as an invalid spec, so callers handle a
      // single exception type.
      throw new InvalidParameterSpecException(e.getMessage());
    }
  }

  /** Returns the unsigned octets of a private value given in two's complement (without its sign byte). */
  static byte[] toKeyBytes(byte[] value)
  {
    // Drops one leading zero: {00, 80} becomes {80}, while a lone {00} is kept. Input that needs
    // no change is returned as the same array, not a copy.
    if (value.length > 1 && value[0] == 0)
      return Arrays.copyOfRange(value, 1, value.length);
    return value;
  }

  /** Returns the named curve with these parameters, or null if they are not those of a named curve. */
  static ECNamedCurve getNamedCurve(ECParameterSpec params)
  {
    try
    {
      // The name the JDK reports for these parameters is passed to forName, which can itself
      // return null.
      return ECNamedCurve.forName(toAlgorithmParameters(params).getParameterSpec(ECGenParameterSpec.class).getName());
    }
    catch (InvalidParameterSpecException e)
    {
      return null;
    }
  }

  /** Returns 04 || X || Y, each coordinate as long as the field elements. */
  static byte[] encodePoint(ECPoint point, EllipticCurve curve)
  {
    int size = fieldBytes(curve);
    byte[] encoding = new byte[1 + 2 * size];
    encoding[0] = 4;
    putCoordinate(point.getAffineX(), encoding, 1, size);
    putCoordinate(point.getAffineY(), encoding, 1 + size, size);
    return encoding;
  }

  static ECPoint decodePoint(byte[] encoding, EllipticCurve curve) throws IOException
  {
    int size = fieldBytes(curve);
    // Compressed points (tag 02 or 03) and wrong lengths are rejected; for a 256-bit field only
    // 65-byte input passes.
    if (encoding.length != 1 + 2 * size || encoding[0] != 4)
      throw new IOException("Not an uncompressed point on this curve");
    return new ECPoint(new BigInteger(1, Arrays.copyOfRange(encoding, 1, 1 + size)),
                       new BigInteger(1, Arrays.copyOfRange(encoding, 1 + size, encoding.length)));
  }

  private static int fieldBytes(EllipticCurve curve)
  {
    // Rounds the field bit size up to whole bytes, e.g. 521 bits gives 66.
    return (curve.getField().getFieldSize() + 7) / 8;
  }

  private static void putCoordinate(BigInteger value, byte[] out, int offset, int size)
  {
    byte[] bytes = toKeyBytes(value.toByteArray());
    // Right-aligns the value so shorter coordinates get leading zeros; e.g. a 31-byte X in a
    // 32-byte field starts at offset 2.
    System.arraycopy(bytes, 0, out, offset + size - bytes.length, bytes.length);
  }
}
