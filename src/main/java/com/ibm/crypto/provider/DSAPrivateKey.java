/*
 * Holds a DSA private value x with its p, q and g parameters and the PKCS#8 encoding, which is
 * either built from them or parsed into them. The AlgorithmIdentifier is written and read by
 * DSAPublicKey's helpers, so both key types share one parameter format. Encoding and parsing
 * failures are reported as InvalidKeyException.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/*
 * The DSA PrivateKey object: the private value x and the DSA parameters p, q, g,
 * encoded as a PKCS#8 PrivateKeyInfo.
 */
final class DSAPrivateKey implements java.security.interfaces.DSAPrivateKey {

	static final long serialVersionUID = -3244453684193605938L;

	private BigInteger x; // the private value
	private DSAParameterSpec params;
	private byte[] encodedKey; // DER encoded PrivateKeyInfo

	/**
	 * Create a DSA private key from its components.
	 */
	public DSAPrivateKey(BigInteger x, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException {
		this.x = x;
		this.params = new DSAParameterSpec(p, q, g);
		try {
			DerOutputStream key = new DerOutputStream();
			key.putInteger(x);
			DerOutputStream out = new DerOutputStream();
			out.putInteger(BigInteger.ZERO); // version
			// DSAPublicKey.encodeAlgorithm writes the AlgorithmIdentifier with params between the
			// version and the key.
			DSAPublicKey.encodeAlgorithm(out, params);
			out.putOctetString(key.toByteArray());
			// The result is SEQUENCE { version 0, AlgorithmIdentifier, OCTET STRING { INTEGER x }
			// }.
			encodedKey = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	/**
	 * Create a DSA private key from the DER encoded bytes.
	 */
	public DSAPrivateKey(byte[] encodedKey) throws InvalidKeyException {
		try {
			DerValue derValue = new DerValue(encodedKey);
			if (derValue.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException("PrivateKeyInfo is not a SEQUENCE");
			// Successive getData() reads take the version, algorithm and key in order; a nonzero
			// version is refused.
			if (derValue.getData().getInteger().signum() != 0)
				throw new InvalidKeyException("unknown PrivateKeyInfo version");
			params = DSAPublicKey.decodeAlgorithm(derValue.getData().getDerValue());
			// The key OCTET STRING holds a DER INTEGER, which is parsed for x.
			x = new DerInputStream(derValue.getData().getOctetString()).getInteger();
			this.encodedKey = encodedKey.clone();
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	public String getFormat() {
		return "PKCS#8";
	}

	public String getAlgorithm() {
		return "DSA";
	}

	public byte[] getEncoded() {
		return encodedKey.clone();
	}

	public BigInteger getX() {
		return x;
	}

	public DSAParams getParams() {
		// Returns the stored spec itself, which serves as DSAParams because DSAParameterSpec
		// implements that interface.
		return params;
	}
}
