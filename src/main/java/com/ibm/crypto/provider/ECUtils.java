/*
 * Adds and multiplies points on prime-field elliptic curves in affine form; scalarMultiply builds
 * k times P from repeated calls to addPoints. Inputs are expected to be points on curve c with
 * coordinates already reduced modulo the field prime.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Point arithmetic on elliptic curves over prime fields, in affine coordinates, with
 * {@link ECPoint#POINT_INFINITY} as the neutral element.
 */
final class ECUtils
{
  private ECUtils()
  {
  }

  /** Returns k times the point p on curve c (double and add). */
  static ECPoint scalarMultiply(BigInteger k, ECPoint p, EllipticCurve c)
  {
    ECPoint result = ECPoint.POINT_INFINITY;
    // Scans k from its top bit. For k = 5 (binary 101) the result goes P, 2P, 4P, 5P, and k = 0
    // gives the point at infinity.
    for (int i = k.bitLength() - 1; i >= 0; i--)
    {
      result = addPoints(result, result, c);
      if (k.testBit(i))
        result = addPoints(result, p, c);
    }
    return result;
  }

  /** Returns p + q on curve c; p and q may be the same point. */
  static ECPoint addPoints(ECPoint p, ECPoint q, EllipticCurve c)
  {
    if (ECPoint.POINT_INFINITY.equals(p))
      return q;
    if (ECPoint.POINT_INFINITY.equals(q))
      return p;
    // The cast fails for curves whose field is not an ECFieldFp.
    BigInteger prime = ((ECFieldFp) c.getField()).getP();
    BigInteger x1 = p.getAffineX(), y1 = p.getAffineY();
    BigInteger x2 = q.getAffineX(), y2 = q.getAffineY();
    BigInteger lambda;
    if (x1.equals(x2))
    {
      // q is p (doubling) or -p (sum at infinity)
      if (!y1.equals(y2) || y1.signum() == 0)
        return ECPoint.POINT_INFINITY;
      // Doubling uses the tangent slope (3x² + a) / 2y mod p.
      lambda = x1.multiply(x1).multiply(BigInteger.valueOf(3)).add(c.getA())
               .multiply(y1.shiftLeft(1).modInverse(prime)).mod(prime);
    }
    else
    {
      lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(prime)).mod(prime);
    }
    BigInteger x3 = lambda.multiply(lambda).subtract(x1).subtract(x2).mod(prime);
    BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(prime);
    return new ECPoint(x3, y3);
  }
}
