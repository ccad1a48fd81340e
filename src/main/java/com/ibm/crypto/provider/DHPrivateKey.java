package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import javax.crypto.spec.DHParameterSpec;

/*
 * The DH PrivateKey object: the private value x with the PKCS #3 parameters p, g and the
 * optional exponent length l, encoded as a PKCS#8 PrivateKeyInfo.
 */
final class DHPrivateKey implements PrivateKey, javax.crypto.interfaces.DHPrivateKey {

	static final long serialVersionUID = 7565477590005668886L;

	private BigInteger x; // the private value
	private BigInteger p; // the prime
	private BigInteger g; // the base
	private int l; // the optional ASN.1 exponent length value
	private byte[] encodedKey; // DER encoded PrivateKeyInfo

	/**
	 * Create a DH private key from its components.
	 */
	public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g) throws InvalidKeyException {
		this(x, p, g, 0);
	}

	/**
	 * Create a DH private key from its components. Include exponentLength for shorter exponents.
	 */
	public DHPrivateKey(BigInteger x, BigInteger p, BigInteger g, int exponentLength) throws InvalidKeyException {
		this.x = x;
		this.p = p;
		this.g = g;
		this.l = exponentLength;
		try {
			DerOutputStream algId = new DerOutputStream();
			algId.putOID(new ObjectIdentifier(DHPublicKey.DH_data));
			DerOutputStream spec = new DerOutputStream();
			spec.putInteger(p);
			spec.putInteger(g);
			if (l != 0)
				spec.putInteger(BigInteger.valueOf(l));
			algId.write(DerValue.tag_Sequence, spec);
			DerOutputStream key = new DerOutputStream();
			key.putInteger(x);
			DerOutputStream out = new DerOutputStream();
			out.putInteger(BigInteger.ZERO); // version
			out.write(DerValue.tag_Sequence, algId);
			out.putOctetString(key.toByteArray());
			encodedKey = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	/**
	 * Create a DH private key from the DER encoded bytes.
	 */
	public DHPrivateKey(byte[] encodedKey) throws InvalidKeyException {
		try {
			DerValue derValue = new DerValue(encodedKey);
			if (derValue.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException("PrivateKeyInfo is not a SEQUENCE");
			if (derValue.getData().getInteger().signum() != 0)
				throw new InvalidKeyException("unknown PrivateKeyInfo version");
			DerValue algorithm = derValue.getData().getDerValue();
			if (algorithm.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException("AlgorithmIdentifier is not a SEQUENCE");
			DerInputStream derIn = algorithm.toDerInputStream();
			derIn.getOID();
			if (derIn.available() == 0)
				throw new InvalidKeyException("DH parameters are missing");
			DerValue params = derIn.getDerValue();
			if (params.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException("DH parameters are not a SEQUENCE");
			p = params.getData().getInteger();
			g = params.getData().getInteger();
			if (params.getData().available() != 0)
				l = params.getData().getInteger().intValue();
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
		return "DH";
	}

	public byte[] getEncoded() {
		return encodedKey.clone();
	}

	public BigInteger getX() {
		return x;
	}

	public DHParameterSpec getParams() {
		return l != 0 ? new DHParameterSpec(p, g, l) : new DHParameterSpec(p, g);
	}
}
