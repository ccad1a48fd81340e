/*
 * Performs ElGamal encryption with BigInteger arithmetic. calculateA draws a fresh secret exponent
 * k coprime to p − 1 and returns g^k mod p; encrypt then multiplies the message by peer^k mod p.
 * The secret lives only in this object, so calculateA must run before encrypt, and each later
 * calculateA replaces the k that encrypt uses. Trace output, labelled with entries of the strings
 * table, goes to the shared debugLog only when debugLog exists and debugEnabled is set.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;

class ElGamalCore {

  // ElGamal public key
  private BigInteger peerPublicKey;

  // ElGamal prime modulus P
  private BigInteger modulus;

  // ElGamal generator G
  private BigInteger generator;

  // ElGamal secret key
  private BigInteger secretExponent;

  // ElGamal public value A
  private BigInteger publicValue;

  /**
   * Working values of the most recent encrypt call; they stay set after it returns.
   */
  private BigInteger messageValue;

  private BigInteger cipherValue;

  // length of the modulus in bytes (the caller passes its block size)
  private int keyLength = 0;

  // SecureRandom object
  private java.security.SecureRandom random = null;

  // debug
  private static Debug debugLog;
  private static String debugClassName;

  /*
   * Constructor
   */
  public ElGamalCore(BigInteger peerPublicKey, BigInteger modulus,
      BigInteger generator, int keyLength, java.security.SecureRandom random) {

    if ((debugLog != null) && debugEnabled) {
      Object[] parms = new Object[5];
      parms[0] = peerPublicKey;
      parms[1] = modulus;
      parms[2] = generator;
      parms[3] = Integer.valueOf(keyLength);
      parms[4] = random;
      debugLog.entry(16384L, debugClassName, strings[2],
          parms);
    }

    // The constructor only stores values; no secret exists until calculateA runs.
    this.peerPublicKey = peerPublicKey;
    this.modulus = modulus;
    this.generator = generator;
    this.keyLength = keyLength;
    this.random = random;

    if ((debugLog != null) && debugEnabled) {
      debugLog.exit(16384L, debugClassName, strings[2]);
    }

  }

  /*
   * Encrypter
   */
  public byte[] encrypt(byte[] plainText) {

    if ((debugLog != null) && debugEnabled) {
      Object[] parms = new Object[1];
      parms[0] = plainText;
      debugLog.entry(16384L, debugClassName, strings[12], parms);
    }

    if ((debugLog != null) && debugEnabled) {
      debugLog.text(16384L, debugClassName, strings[12],
          strings[10]);
      debugLog.text(16384L, debugClassName, strings[12],
          strings[13]);
    }

    // convert byte[] to BigInteger
    messageValue = BigIntegerUtils.toBigInteger(plainText);

    // encrypt: shared_secret = peer_public^secexp mod p
    cipherValue = peerPublicKey.modPow(secretExponent, modulus);

    // encrypt: cyphertext = message * sharedsecret mod p
    cipherValue = cipherValue.multiply(messageValue);
    // Reducing after the multiply keeps the result below p, so it needs no more bytes than the
    // modulus.
    cipherValue = cipherValue.mod(modulus);

    // convert BigInteger to byte[] with no leading zeros
    byte[] theBuffer = BigIntegerUtils.toBytes(cipherValue);

    // Keeps the output as long as the input: with 128 plaintext bytes and a 127-byte result, one
    // zero byte is prepended. A result at least as long as the input is returned as is.
    if (plainText.length > theBuffer.length) {
      // result is shorter than the input: pad with leading zeros

      if ((debugLog != null) && debugEnabled) {
        debugLog.text(16384L, debugClassName, strings[12],
            strings[9]);
        debugLog.exit(16384L, debugClassName, strings[11]);
      }

      return BigIntegerUtils.concat(new byte[plainText.length - theBuffer.length], theBuffer);
    }

    if ((debugLog != null) && debugEnabled) {
      debugLog.exit(16384L, debugClassName, strings[8]);
    }

    return theBuffer;

  }

  /*
   * Picks a random secret exponent below p - 1 that is coprime to p - 1.
   */
  private void generateSecret() {

    if ((debugLog != null) && debugEnabled) {
      debugLog.entry(16384L, debugClassName, strings[7]);
      debugLog.text(16384L, debugClassName, strings[7],
          strings[4]);
    }

    // generate randomly the secret key
    try {
      if (random == null) {
        // A SecureRandom is created only when none was passed in, from the algorithm and provider
        // named in the strings table; a failure there becomes ProviderException.
        random = java.security.SecureRandom.getInstance(strings[5], strings[6]);
      }

    }
    catch (Exception e) {
      if ((debugLog != null) && debugEnabled) {
        debugLog.exit(16384L, debugClassName, strings[7]);
        debugLog.exception(16384L, debugClassName, strings[7], e);
      }
      throw new java.security.ProviderException(e);
    }

    // keyLength random bytes give a candidate near the modulus size, which is then made
    // non-negative before the checks.
    byte[] theRandomBytes = new byte[keyLength];

    random.nextBytes(theRandomBytes);
    secretExponent = BigIntegerUtils.toBigInteger(theRandomBytes);
    secretExponent = secretExponent.abs();

    BigInteger theMax = modulus.subtract(BigInteger.ONE);

    // Redraws until k < p − 1 and gcd(k, p − 1) = 1; zero fails for any p above 2, since gcd(0, p
    // − 1) = p − 1. For p = 23, k = 7 is kept and k = 11 is rejected.
    while (!((secretExponent.compareTo(theMax) == -1) && (secretExponent.gcd(
        theMax).compareTo(BigInteger.ONE) == 0))) {
      if ((debugLog != null) && debugEnabled) {
        debugLog.text(16384L, debugClassName, strings[7],
            strings[3]);
      }

      random.nextBytes(theRandomBytes);
      secretExponent = BigIntegerUtils.toBigInteger(theRandomBytes);
      secretExponent = secretExponent.abs();
    }

    if ((debugLog != null) && debugEnabled) {
      debugLog.exit(16384L, debugClassName, strings[7]);
    }

  }

  /*
   * Generates a new secret and returns the public value G^secret mod P.
   */
  public byte[] calculateA() {

    if ((debugLog != null) && debugEnabled) {
      debugLog.entry(16384L, debugClassName, strings[0]);
    }

    // Each call draws a new exponent, so the A returned here pairs only with encryptions made
    // before the next calculateA.
    generateSecret();

    if ((debugLog != null) && debugEnabled) {
      debugLog.text(16384L, debugClassName, strings[0],
          strings[1]);

    }

    publicValue = generator.modPow(secretExponent, modulus);
    byte[] theResult = BigIntegerUtils.toBytes(publicValue);

    if ((debugLog != null) && debugEnabled) {
      debugLog.exit(16384L, debugClassName, strings[0], theResult);
    }

    return theResult;

  }

  /*
   * The strings used by this class.
   * 
   * CHECKSTYLE:OFF
   */
  private static final String[] strings;

  /*
   * Set up the strings values that are used by this class.
   * 
   * CHECKSTYLE:ON
   */
  static {
    // Runs once at class load, before any instance exists, and also sets up debugLog and
    // debugClassName.
    String[] str = new String[14];
    str[0] = decodeString(decodeChars(""));
    str[1] = decodeString(decodeChars(""));
    str[2] = decodeString(decodeChars(""));
    str[3] = decodeString(decodeChars(""));
    str[4] = decodeString(decodeChars(""));
    str[5] = decodeString(decodeChars(""));
    str[6] = decodeString(decodeChars(""));
    str[7] = decodeString(decodeChars(""));
    str[8] = decodeString(decodeChars(""));
    str[9] = decodeString(decodeChars(""));
    str[10] = decodeString(decodeChars(""));
    str[11] = decodeString(decodeChars(""));
    str[12] = decodeString(decodeChars(""));
    str[13] = decodeString(decodeChars(""));
    strings = str;
    debugLog = Debug.getInstance(decodeString(decodeChars("")));
    debugClassName = decodeString(decodeChars(""));
  }

  /**
   * Per-instance flag tested together with debugLog before every trace call.
   */
  private boolean debugEnabled = false;

  /*
   * CHECKSTYLE:OFF
   */
  private static char[] decodeChars(String compressedString) {
    char[] chars = compressedString.toCharArray();

    if (chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 'H');
    }

    return chars;
  }

  /**
   * XORs each char with one of five fixed chars chosen by its position mod 5, then interns the
   * result so equal strings share one instance.
   */
  private static String decodeString(char[] encoded) {
    for (int i = 0, n = encoded.length; i < n; i++) {
      switch (i % 5) {
        case 0:
          encoded[i] = (char) (encoded[i] ^ '\021');
          break;
        case 1:
          encoded[i] = (char) (encoded[i] ^ '\'');
          break;
        case 2:
          encoded[i] = (char) (encoded[i] ^ '`');
          break;
        case 3:
          encoded[i] = (char) (encoded[i] ^ '\\');
          break;
        default:
          encoded[i] = (char) (encoded[i] ^ 'H');
          break;
      }
    }

    return (new String(encoded)).intern();
  }

}
