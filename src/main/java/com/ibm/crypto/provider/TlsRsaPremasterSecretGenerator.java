package com.ibm.crypto.provider;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/** 
 * Internal class which generates a TlsRsaPremasterSecret key object from the
 * parameters specified by a TlsRsaPremasterSecretParameterSpec.
 * @see javax.crypto.KeyGenerator
 * @see TlsRsaPremasterSecretParameterSpec
 */
final public class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi {

  private static final String errorMessage;

  private TlsRsaPremasterSecretParameterSpec premasterSpec;
  private SecureRandom random;

  public TlsRsaPremasterSecretGenerator() {
    // Construction is refused unless the provider verifies this class.
    if (!IBMJCE.isVerified(getClass()))
      throw new SecurityException(strings[2]);

  }

  /**
   * A TlsRsaPremasterSecretGenerator cannot be initialized with a SecureRandom object directly.
   */
  @Override
  protected void engineInit(SecureRandom random){
    throw new InvalidParameterException(errorMessage);
  }

  /**
   * Initalizes the TlsRsaPremasterSecretGenerator's algorithm parameters with a
   * TlsRsaPremasterSecretParameterSpec object, and an associated SecureRandom object.
   * 
   * @param params 
   * The <code>AlgorithmParameterSpec</code> object; must be a
   * <code>TlsRsaPremasterSecretParameterSpec</code>.
   * @param random  
   * The <code>SecureRandom</code> object with which to initialize the
   * TlsRsaPremasterSecretGenerator.
   * @throws InvalidAlgorithmParameterException
   */
  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    if (!(params instanceof TlsRsaPremasterSecretParameterSpec)) {
      throw new InvalidAlgorithmParameterException(errorMessage);
    }
    premasterSpec = (TlsRsaPremasterSecretParameterSpec) params;
    this.random = random;
  }

  /**
   * A TlsRsaPremasterSecretGenerator cannot be initialized with a keysize directly.
   */
  @Override
  protected void engineInit(int keysize, SecureRandom random){
    throw new InvalidParameterException(errorMessage);
  }

  @Override
  protected SecretKey engineGenerateKey() {
    if (premasterSpec == null)
      throw new IllegalStateException(strings[0]);

    byte[] encodedSecret = premasterSpec.getEncodedSecret();
    if (encodedSecret == null) {
      if (random == null)
        random = new SecureRandom();
      encodedSecret = new byte[48];
      random.nextBytes(encodedSecret);

      encodedSecret[0] = (byte) premasterSpec.getMajorVersion();
      encodedSecret[1] = (byte) premasterSpec.getMinorVersion();
    }

    return new SecretKeySpec(encodedSecret, strings[1]);
  }

  private static final String[] strings;

  static {
    // Decodes the obfuscated message strings.
    String[] encoded = { "", "", "", "" };
    int[] keys = { 106, 82, 6, 24, 7 };
    String[] decoded = new String[encoded.length];
    for (int i = 0; i < encoded.length; i++) {
      char[] c = encoded[i].toCharArray();
      for (int l = 0, ll = c.length; l < ll; l++) {
        c[l] ^= keys[l % 5];
      }
      decoded[i] = (new String(c)).intern();
    }
    errorMessage = decoded[0];
    strings = new String[] { decoded[1], decoded[2], decoded[3] };
  }
}
