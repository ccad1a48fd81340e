/*
 * Holds an RSA private key as only a modulus and a private exponent. The value constructor checks
 * the modulus size without a public exponent, stores a two-integer DER sequence in key and then
 * calls encode(). The byte-array constructor hands the encoding to decode, and parseKeyBits reads
 * the same two integers back into the fields.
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

  final class RSAPrivateKey extends PrivateKeyInfo
      implements java.security.interfaces.RSAPrivateKey, Serializable {
	  
	static final long serialVersionUID = -5387735831354112582L;

	private java.math.BigInteger modulus;

	  private java.math.BigInteger privateExponent;
	  
	  private static final String[] messages;
	  static {
		  String[] num = new String[2];
		  num[0] = "";


		  num[1] = "";


		  messages = num;
	  }

	  public RSAPrivateKey(BigInteger modulus, BigInteger privateExponent)
	    throws InvalidKeyException
	  {
	    this.algid = new AlgIdRSA();
	    this.modulus = modulus;
	    this.privateExponent = privateExponent;
	    // Passing null means only the modulus bit length is given to the check here.
	    RSAKeyFactory.checkKeySize(this.modulus.bitLength( ), null);
	    try
	    {
	      DerValue[] elementArray = { 
	        new DerValue(DerValue.tag_Integer, modulus.toByteArray( )), 
	        new DerValue(DerValue.tag_Integer, privateExponent.toByteArray( )) };

	      DerOutputStream stream = new DerOutputStream( );
	      stream.putSequence(elementArray);
	      // key is set before encode() is called; an IOException from either step becomes
	      // InvalidKeyException with messages[0] in front.
	      this.key = stream.toByteArray( );

	      encode( );
	    } catch (IOException e) {
	      throw new InvalidKeyException(messages[0]+e.getMessage( ));
	    }
	  }

	  public RSAPrivateKey(byte[] encoded)
	    throws InvalidKeyException
	  {
	    try
	    {
	      decode(encoded);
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

	  protected void parseKeyBits( )
	    throws IOException
	  {
	    try
	    {
	      DerValue derValue = new DerValue(this.key);

	      // Reads plain integers with getInteger, not the positive form used by the CRT key, in
	      // the order they were written: modulus, then private exponent.
	      this.modulus = derValue.getData( ).getInteger( );
	      this.privateExponent = derValue.getData( ).getInteger( );
	      // Trailing data after the two integers rejects the key; any failure is rethrown as an
	      // IOException that carries only the cause's message.
	      if (derValue.getData( ).available( ) != 0)
	        throw new IOException(messages[1]);
	    } catch (Exception e) {
	      throw new IOException(e.getMessage( ));
	    }
	  }
	}
