/*
 * Generates EC key pairs on prime-field curves, using either a standard curve chosen by key size
 * or curve parameters the caller supplies. The two initialize methods set keySize, random and
 * params. When params is null, generateKeyPair builds the curve from keySize through
 * initCurveParams and keeps it for later calls. Each pair comes from a random private scalar below
 * the curve order, and its public point is that scalar times the generator. With no initialize
 * call, keySize stays 256 and a SecureRandom is created on first use.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

public final class ECKeyPairGenerator extends KeyPairGeneratorSpi
{
  /**
   * Default used when no initialize method is called, which selects the 256-bit standard curve.
   */
  private int keySize = 256;

  /**
   * Stays null until initialize supplies a source or generateKeyPair creates one; passing null to
   * initialize also leads to a new source being made.
   */
  java.security.SecureRandom random = null;
  /**
   * Null means no explicit curve; generateKeyPair then fills it from keySize.
   */
  ECParameterSpec params;

  @Override
  public void initialize(int keysize, java.security.SecureRandom random)
  {
    // Only 192, 224, 256, 384 and 521 pass; a size such as 255 throws the unchecked
    // InvalidParameterException.
    if ((keysize < 192) || (keysize > 521)
      || ((keysize != 192) && (keysize != 224) && (keysize != 256) && (keysize != 384) && (keysize != 521)))
      throw new InvalidParameterException(strings[0]);
    this.keySize = keysize;
    this.random = random;
    this.params = null;	// keysize tells us the curve that the caller wants
  }

 /**
  * This method is called by the KeyPairGenerator engine initialize
  * method.
  */
  @Override
  public void initialize(AlgorithmParameterSpec params,
                         java.security.SecureRandom random)
    throws InvalidAlgorithmParameterException
  {
    if ( params instanceof ECParameterSpec ) {
      ECParameterSpec spec = (ECParameterSpec)params;
      // A curve over a field size outside the five, such as 163 bits, makes
      // InvalidParameterException escape here rather than InvalidAlgorithmParameterException.
      this.initialize(spec.getCurve().getField().getFieldSize(), random);
      // set after the size check, which clears the parameters
      this.params = spec;
    }
    else if ( params instanceof ECGenParameterSpec ) {
      String nistName = ((ECGenParameterSpec)params).getName();
      // retrieve the curve and gen point as well :-
      this.params = ECNamedCurve.getECParameterSpec(nistName);
      // For an unknown name, params is left null and keySize and random keep their previous
      // values.
      if (this.params == null) throw new InvalidAlgorithmParameterException(strings[3]);
      this.random = random;
      // keySize follows the named curve unchecked, because params is already set and
      // initCurveParams will not run.
      this.keySize = this.params.getCurve().getField().getFieldSize();
    }
    else
      throw new InvalidAlgorithmParameterException(strings[2]);
  }

  @Override
  public KeyPair generateKeyPair()
  {
    if (this.random == null) {
      this.random = null;
      try {
        // Tries one named algorithm first and falls back to the platform default SecureRandom if
        // that algorithm is unavailable.
        this.random = java.security.SecureRandom.getInstance(strings[1]);
      } catch(NoSuchAlgorithmException e) {
        this.random = new java.security.SecureRandom();
      }
    }

    if (this.params == null)
      initCurveParams();	// no explicit curve: use the standard curve for keySize

    // pick a random private value below the curve order
    int fieldSize = this.params.getCurve().getField().getFieldSize();
    // new BigInteger(bits, rnd) is uniform in [0, 2^fieldSize), so for a 256-bit field the value
    // can exceed the order.
    BigInteger s = new BigInteger(fieldSize, this.random);
    s = s.abs();
    // Rejection loop: any value equal to or above the order is discarded and drawn again, so the
    // kept s is below the order with no modular bias.
    while (s.compareTo(this.params.getOrder()) != -1) {
      s = new BigInteger(fieldSize, this.random);
      s = s.abs();
    }

    try {
      // Passing pubKey to ECPrivateKey means it does not derive the public point a second time.
      ECPublicKey pubKey = new ECPublicKey(ECUtils.scalarMultiply(s,
                           this.params.getGenerator(), this.params.getCurve()), this.params);
      ECPrivateKey key = new ECPrivateKey(s, this.params, pubKey);
      return new KeyPair(pubKey, key);
    }
    catch (InvalidKeyException e) {
      // generateKeyPair declares no checked exceptions, so construction failures are rethrown
      // unchecked.
      throw new ProviderException(e.getMessage());
    }
    catch (InvalidParameterSpecException e) {
      throw new ProviderException(e.getMessage());
    }
  }




  private void initCurveParams()
  {
    // keySize is always one of the five sizes here, because only initialize(int) clears params and
    // it checks the size, and the default is 256; so one case always matches.
    switch (this.keySize) {
      case 192:
        // The shared CURVE_A is reduced modulo each prime so that it lies in [0, p), as
        // EllipticCurve requires; the cofactor is 1.
        this.params = new ECParameterSpec(
                          new EllipticCurve(new ECFieldFp(StandardCurves.P192_PRIME), StandardCurves.CURVE_A.mod(StandardCurves.P192_PRIME), StandardCurves.P192_B),
                          StandardCurves.P192_GENERATOR, StandardCurves.P192_ORDER, 1);
        break;
      case 224:
        this.params = new ECParameterSpec(
                          new EllipticCurve(new ECFieldFp(StandardCurves.P224_PRIME), StandardCurves.CURVE_A.mod(StandardCurves.P224_PRIME), StandardCurves.P224_B),
                          StandardCurves.P224_GENERATOR, StandardCurves.P224_ORDER, 1);
        break;
      case 256:
        this.params = new ECParameterSpec(
                          new EllipticCurve(new ECFieldFp(StandardCurves.P256_PRIME), StandardCurves.CURVE_A.mod(StandardCurves.P256_PRIME), StandardCurves.P256_B),
                          StandardCurves.P256_GENERATOR, StandardCurves.P256_ORDER, 1);
        break;
      case 384:
        this.params = new ECParameterSpec(
                          new EllipticCurve(new ECFieldFp(StandardCurves.P384_PRIME), StandardCurves.CURVE_A.mod(StandardCurves.P384_PRIME), StandardCurves.P384_B),
                          StandardCurves.P384_GENERATOR, StandardCurves.P384_ORDER, 1);
        break;
      case 521:
        this.params = new ECParameterSpec(
                          new EllipticCurve(new ECFieldFp(StandardCurves.P521_PRIME), StandardCurves.CURVE_A.mod(StandardCurves.P521_PRIME), StandardCurves.P521_B),
                          StandardCurves.P521_GENERATOR, StandardCurves.P521_ORDER, 1);
        break;
    }
  }



  private final static String[] strings;
  static {
    String[] encoded = { "", "", "", "" };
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
        case 0: k = 33; break;
        case 1: k = 32; break;
        case 2: k = 73; break;
        case 3: k = 112; break;
        default: k = 30; break;
      }
      chars[i] = (char) (chars[i] ^ k);
    }
    return new String(chars).intern();
  }
}
