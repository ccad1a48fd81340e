/*
 * Builds and parses an RSA private key in Chinese Remainder Theorem form, holding the modulus,
 * both exponents, the two primes, their exponents and the coefficient. The component constructor
 * treats any zero argument as absent, fills the gaps in fillCrtComponents, checks the size, then
 * writes the nine-integer PKCS#1 sequence into key before calling encode(). The byte-array
 * constructor passes the encoding to decode, and parseKeyBits reads the same sequence back into
 * the fields. Both constructors then call RSAKeyFactory.checkKeySize with the modulus bit length
 * and the public exponent.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

  final class RSAPrivateCrtKey extends PrivateKeyInfo
      implements java.security.interfaces.RSAPrivateCrtKey, Serializable {
	  
	static final long serialVersionUID = 4979297236007557055L;
	
	/**
	 * Starts at zero and is written as the first integer; parseKeyBits rejects any other version,
	 * so only the two-prime layout is accepted.
	 */
	private java.math.BigInteger version = BigInteger.ZERO;
	  
	private java.math.BigInteger modulus;

	  private java.math.BigInteger publicExponent;

	  private java.math.BigInteger privateExponent;

	  private java.math.BigInteger primeP;

	  private java.math.BigInteger primeQ;

	  private java.math.BigInteger primeExponentP;

	  private java.math.BigInteger primeExponentQ;

	  private java.math.BigInteger crtCoefficient;
	  
	  /**
	   * Prefix text for exception messages, picked by index at each throw site.
	   */
	  private static final String[] messages;
	  static {
		  String[] num = new String[5];
		  num[0] = "";


		  num[1] = "";


		  num[2] = "";


		  num[3] = "";


		  num[4] = "";


		  messages = num;
	  }

	  /**
	   * The parameter order differs from the encoded order: here the private exponent comes before
	   * the public one, and components[1] and components[2] follow this parameter order.
	   */
	  public RSAPrivateCrtKey(BigInteger modulus, BigInteger privateExponent, BigInteger publicExponent, BigInteger primeP, BigInteger primeQ, BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) throws InvalidKeyException
	  {
	    this.algid = new AlgIdRSA();

	    // A zero value marks a component as not given, so fillCrtComponents computes it from the
	    // primes and exponents.
	    byte[] modulusBytes = modulus.compareTo(BigInteger.ZERO) == 0 ? null : modulus.toByteArray( );
	    byte[] privateExponentBytes = privateExponent.compareTo(BigInteger.ZERO) == 0 ? null : privateExponent.toByteArray( );
	    byte[] publicExponentBytes = publicExponent.compareTo(BigInteger.ZERO) == 0 ? null : publicExponent.toByteArray( );
	    byte[] primePBytes = primeP.compareTo(BigInteger.ZERO) == 0 ? null : primeP.toByteArray( );
	    byte[] primeQBytes = primeQ.compareTo(BigInteger.ZERO) == 0 ? null : primeQ.toByteArray( );
	    byte[] primeExponentPBytes = primeExponentP.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentP.toByteArray( );
	    byte[] primeExponentQBytes = primeExponentQ.compareTo(BigInteger.ZERO) == 0 ? null : primeExponentQ.toByteArray( );
	    byte[] crtCoefficientBytes = crtCoefficient.compareTo(BigInteger.ZERO) == 0 ? null : crtCoefficient.toByteArray( );
	    byte[][] components = new byte[8][];

	    components[0] = modulusBytes;
	    components[1] = privateExponentBytes;
	    components[2] = publicExponentBytes;
	    components[3] = primePBytes;
	    components[4] = primeQBytes;
	    components[5] = primeExponentPBytes;
	    components[6] = primeExponentQBytes;
	    components[7] = crtCoefficientBytes;

	    // Any failure while filling, such as a missing prime or an exponent with no inverse, is
	    // rethrown as InvalidKeyException with messages[3] in front.
	    try {
	      fillCrtComponents(components);
	    } catch (Exception e) {
	      throw new InvalidKeyException(messages[3]+e.getMessage());
	    }

	    // fillCrtComponents leaves each slot as the two's-complement bytes of a nonnegative value,
	    // so these signed reads give back the same numbers.
	    this.modulus = new BigInteger(components[0]);
	    this.privateExponent = new BigInteger(components[1]);
	    this.publicExponent = new BigInteger(components[2]);
	    this.primeP = new BigInteger(components[3]);
	    this.primeQ = new BigInteger(components[4]);
	    this.primeExponentP = new BigInteger(components[5]);
	    this.primeExponentQ = new BigInteger(components[6]);
	    this.crtCoefficient = new BigInteger(components[7]);

	    // The size check runs before anything is encoded, so if it throws, key is never set.
	    RSAKeyFactory.checkKeySize(this.modulus.bitLength(), this.publicExponent);
	    try
	    {
	      // PKCS#1 order: version, modulus, public exponent, private exponent, p, q, exponent for
	      // p, exponent for q, coefficient.
	      DerValue[] elementArray = { 
	        new DerValue(DerValue.tag_Integer, this.version.toByteArray( )), 
	        new DerValue(DerValue.tag_Integer, this.modulus.toByteArray( )), 
	        new DerValue(DerValue.tag_Integer, this.publicExponent.toByteArray( )), 
	        new DerValue(DerValue.tag_Integer, this.privateExponent.toByteArray( )), 
	        new DerValue(DerValue.tag_Integer, this.primeP.toByteArray( )), 
	        new DerValue(DerValue.tag_Integer, this.primeQ.toByteArray( )), 
	        new DerValue(DerValue.tag_Integer, this.primeExponentP.toByteArray( )), 
	        new DerValue(DerValue.tag_Integer, this.primeExponentQ.toByteArray( )), 
	        new DerValue(DerValue.tag_Integer, this.crtCoefficient.toByteArray( )) };

	      DerOutputStream stream = new DerOutputStream( );
	      stream.putSequence(elementArray);
	      // The inner sequence is stored in key before encode() is called; an IOException from
	      // either step becomes InvalidKeyException with messages[4] in front.
	      this.key = stream.toByteArray( );

	      encode( );
	    } catch (IOException e) {
	      throw new InvalidKeyException(messages[4]+e.getMessage());
	    }
	  }

	  public RSAPrivateCrtKey(byte[] encoded)
	    throws InvalidKeyException
	  {
	    try
	    {
	      decode(encoded);
	      // The check reads fields filled while decoding, so it has to follow decode.
	      RSAKeyFactory.checkKeySize(this.modulus.bitLength(), this.publicExponent);
	    }
	    catch (IOException e) {
	      throw new InvalidKeyException(e.getMessage( ));
	    }
	  }

	  public BigInteger getModulus( )
	  {
	    return this.modulus;
	  }

	  public BigInteger getPrivateExponent( )
	  {
	    return this.privateExponent;
	  }

	  public BigInteger getPublicExponent( )
	  {
	    return this.publicExponent;
	  }

	  public BigInteger getPrimeP( )
	  {
	    return this.primeP;
	  }

	  public BigInteger getPrimeQ( )
	  {
	    return this.primeQ;
	  }

	  public BigInteger getPrimeExponentP( )
	  {
	    return this.primeExponentP;
	  }

	  public BigInteger getPrimeExponentQ( )
	  {
	    return this.primeExponentQ;
	  }

	  public BigInteger getCrtCoefficient( )
	  {
	    return this.crtCoefficient;
	  }

	  protected void parseKeyBits( )
	    throws IOException
	  {
	    try
	    {
	      // Expects key to hold the nine-integer sequence; each read takes the next integer in
	      // written order.
	      DerValue derValue = new DerValue(this.key);

	      this.version = derValue.getData( ).getInteger( );
	      if (this.version.intValue( ) != 0)
	        throw new IOException(messages[1]);
	      this.modulus = derValue.getData( ).getPositiveBigInteger( );

	      this.publicExponent = derValue.getData( ).getPositiveBigInteger( );
	      this.privateExponent = derValue.getData( ).getPositiveBigInteger( );
	      this.primeP = derValue.getData( ).getPositiveBigInteger( );
	      this.primeQ = derValue.getData( ).getPositiveBigInteger( );
	      this.primeExponentP = derValue.getData( ).getPositiveBigInteger( );
	      this.primeExponentQ = derValue.getData( ).getPositiveBigInteger( );
	      this.crtCoefficient = derValue.getData( ).getPositiveBigInteger( );
	      // Bytes left after the coefficient mean the sequence is longer than expected, so it is
	      // rejected.
	      if (derValue.getData( ).available( ) != 0)
	        throw new IOException(messages[0]);
	    } catch (Exception e) {
	      // Every failure, including the version and trailing-data checks above, is rethrown as
	      // one IOException with messages[2] before the cause's text.
	      throw new IOException(messages[2]+e.getMessage( ));
	    }
	  }

	  // Computes the missing (null) key components from the given ones,
	  // ordering the primes so that p is the larger one.
	  private static void fillCrtComponents(byte[][] components)
	  {
	    // Bytes are read as unsigned magnitudes; slots that were null stay null until computed
	    // below.
	    BigInteger[] values = new BigInteger[8];

	    for (int i = 0; i < 8; i++) {
	      if (components[i] != null) {
	        values[i] = new BigInteger(1, components[i]);
	      }
	    }

	    // Keeps p as the larger prime. When swapping, the prime exponents move with their primes,
	    // and the given coefficient is dropped because it was q inverse mod the old p. Example:
	    // p=5, q=11 become p=11, q=5.
	    if (values[3].compareTo(values[4]) < 0) {
	      BigInteger swap = values[3];
	      values[3] = values[4];
	      values[4] = swap;
	      swap = values[5];
	      values[5] = values[6];
	      values[6] = swap;
	      values[7] = null;
	    }

	    if (values[7] == null) {
	      // The coefficient is q inverse mod p; with p=11 and q=5 it is 9, since 5·9=45=4·11+1.
	      values[7] = values[4].modInverse(values[3]);
	    }

	    if (values[0] == null)
	    {
	      // n = p·q, which gives 55 in the example.
	      values[0] = values[3].multiply(values[4]);
	    }
	    if (values[1] == null)
	    {
	      // d is e inverse mod (p−1)(q−1); with e=3 and 10·4=40, d is 27, since 3·27=81=2·40+1.
	      values[1] = values[2].modInverse(
	        values[3].subtract(BigInteger.ONE).
	        multiply(values[4].subtract(BigInteger.ONE)));
	    }
	    if (values[5] == null)
	    {
	      // The exponent for p is d mod (p−1), so 27 mod 10 = 7.
	      values[5] = values[1].mod(
	        values[3].subtract(BigInteger.ONE));
	    }
	    if (values[6] == null)
	    {
	      // The exponent for q is d mod (q−1), so 27 mod 4 = 3.
	      values[6] = values[1].mod(
	        values[4].subtract(BigInteger.ONE));
	    }

	    // Writes each value back as two's-complement bytes, which the constructor reads with the
	    // signed BigInteger constructor.
	    for (int i = 0; i < 8; i++)
	      components[i] = values[i].toByteArray( );
	  }
	  }
