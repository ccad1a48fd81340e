/*
 * Looks up the five named curves once, when the class is initialized, and exposes each curve's
 * prime, b coefficient, order and generator as constants, along with the a coefficient they share.
 * Static fields are set in source order, so the five ECParameterSpec fields must stay above the
 * constants derived from them. The class only holds constants and cannot be instantiated.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * The NIST prime curves P-192, P-224, P-256, P-384 and P-521 that the EC key pair generator uses by key size,
 * read from the JDK's "EC" algorithm parameters at class load.
 */
final class StandardCurves
{
  private static final ECParameterSpec P192 = ECNamedCurve.getECParameterSpec("secp192r1");
  private static final ECParameterSpec P224 = ECNamedCurve.getECParameterSpec("secp224r1");
  private static final ECParameterSpec P256 = ECNamedCurve.getECParameterSpec("secp256r1");
  private static final ECParameterSpec P384 = ECNamedCurve.getECParameterSpec("secp384r1");
  private static final ECParameterSpec P521 = ECNamedCurve.getECParameterSpec("secp521r1");

  static final BigInteger P192_PRIME = prime(P192);
  static final BigInteger P192_B = P192.getCurve().getB();
  static final BigInteger P192_ORDER = P192.getOrder();
  static final ECPoint P192_GENERATOR = P192.getGenerator();

  static final BigInteger P224_PRIME = prime(P224);
  static final BigInteger P224_B = P224.getCurve().getB();
  static final BigInteger P224_ORDER = P224.getOrder();
  static final ECPoint P224_GENERATOR = P224.getGenerator();

  static final BigInteger P256_PRIME = prime(P256);
  static final BigInteger P256_B = P256.getCurve().getB();
  static final BigInteger P256_ORDER = P256.getOrder();
  static final ECPoint P256_GENERATOR = P256.getGenerator();

  static final BigInteger P384_PRIME = prime(P384);
  static final BigInteger P384_B = P384.getCurve().getB();
  static final BigInteger P384_ORDER = P384.getOrder();
  static final ECPoint P384_GENERATOR = P384.getGenerator();

  static final BigInteger P521_PRIME = prime(P521);
  static final BigInteger P521_B = P521.getCurve().getB();
  static final BigInteger P521_ORDER = P521.getOrder();
  static final ECPoint P521_GENERATOR = P521.getGenerator();

  // a is -3 (mod the prime) on all five curves
  static final BigInteger CURVE_A = P256.getCurve().getA().subtract(P256_PRIME);

  private StandardCurves()
  {
  }

  private static BigInteger prime(ECParameterSpec params)
  {
    // The cast holds for these five prime-field curves; a curve over a binary field would fail
    // here with ClassCastException.
    return ((ECFieldFp) params.getCurve().getField()).getP();
  }
}
