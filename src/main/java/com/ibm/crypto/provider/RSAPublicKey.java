/*
 * Holds an RSA public key, a modulus and a public exponent, inside an X.509 key. The value
 * constructor checks the size, writes a two-integer DER sequence into key and calls encode(). The
 * byte-array constructor calls decode and then runs the same size check on the fields that
 * parseKeyBits fills. toString prints both values in decimal, each after its own label.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgIdRSA;
import com.ibm.security.x509.X509Key;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;

  final class RSAPublicKey extends X509Key
      implements java.security.interfaces.RSAPublicKey, Serializable {
	  
	static final long serialVersionUID = -6195576206650062694L;

	private java.math.BigInteger modulus;

	  private java.math.BigInteger publicExponent;
	  
	  /**
	   * Texts chosen by index: prefixes for the parse and build errors, and the two labels used by
	   * toString.
	   */
	  private static final String[] messages;
	  static {
		  String[] str = new String[6];
		  str[0] = "";
	      

		  str[1] = "";
		  
	      
		  str[2] = "";
		  
	      
		  str[3] = "";
	     

		  str[4] = "";
		  
	     
		  str[5] = "";
		  
	      
		  messages = str;
	  }

	  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) throws InvalidKeyException {
	      this.algid = new AlgIdRSA();
	      this.modulus = modulus;
	      this.publicExponent = publicExponent;
	      // The size check runs before anything is encoded, so if it throws, key is never set.
	      RSAKeyFactory.checkKeySize(this.modulus.bitLength(), this.publicExponent);

	      try {
	         DerValue[] values = new DerValue[]{new DerValue(DerValue.tag_Integer, modulus.toByteArray()), new DerValue(DerValue.tag_Integer, publicExponent.toByteArray())};
	         DerOutputStream stream = new DerOutputStream();
	         stream.putSequence(values);
	         this.key = stream.toByteArray();
	         // key must hold the sequence before encode() runs; an IOException from building or
	         // encoding is rethrown as InvalidKeyException with messages[5] in front.
	         this.encode();
	      } catch (IOException e) {
	         throw new InvalidKeyException(messages[5] + e.getMessage());
	      }
	   }

	  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
	      // There is no try block, so any failure from decode passes out as InvalidKeyException,
	      // the only checked exception this constructor declares.
	      this.decode(encoded);
	      RSAKeyFactory.checkKeySize(this.modulus.bitLength(), this.publicExponent);
	   }

	   public BigInteger getModulus() {
	      return this.modulus;
	   }

	   public BigInteger getPublicExponent() {
	      return this.publicExponent;
	   }

	   public String toString() {
	      // For modulus 55 and exponent 3, the output is the first label and 55, a newline, then
	      // the second label and 3, and a final newline.
	      return messages[3] + this.modulus.toString() + "\n" + messages[4] + this.publicExponent.toString() + "\n";
	   }

	   protected void parseKeyBits() throws InvalidKeyException {
	      try {
	         DerInputStream input = new DerInputStream(this.key);
	         DerValue derValue = input.getDerValue();
	         // The outer value must be a SEQUENCE; anything else is rejected before any integer is
	         // read.
	         if(derValue.getTag() != DerValue.tag_Sequence) {
	            throw new IOException(messages[0]);
	         }

	         DerInputStream data = derValue.getData();
	         this.modulus = data.getPositiveBigInteger();
	         this.publicExponent = data.getPositiveBigInteger();
	         // Extra bytes after the exponent are rejected; every failure in this method becomes
	         // InvalidKeyException with messages[1] in front.
	         if(derValue.getData().available() != 0) {
	            throw new IOException(messages[2]);
	         }
	      } catch (Exception e) {
	         throw new InvalidKeyException(messages[1] + e.getMessage());
	      }
	   }
	}
