/*
 * Holds a DSA public key in two forms: its numbers (y and the p, q, g parameters) and the DER
 * bytes of an X.509 SubjectPublicKeyInfo. Each constructor builds the form it was not given. The
 * component constructor encodes through encodeAlgorithm, and the byte constructor parses through
 * decodeAlgorithm; both helpers are static, so other classes in the package can call them too. The
 * fields never change after construction. Encoded bytes are copied on the way in and on the way
 * out, so no caller's array is shared with the stored key.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

/*
 * The DSA PublicKey object: the public value y and the DSA parameters p, q, g,
 * encoded as an X.509 SubjectPublicKeyInfo.
 */
final class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

	static final long serialVersionUID = 4466385914426432398L;

	// id-dsa, RFC 3279
	static final int[] DSA_data = { 1, 2, 840, 10040, 4, 1 };

	private BigInteger y; // the public value
	private DSAParameterSpec params;
	private byte[] encodedKey; // DER encoded SubjectPublicKeyInfo

	/**
	 * Create a DSA public key from its components.
	 */
	public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) throws InvalidKeyException {
		this.y = y;
		this.params = new DSAParameterSpec(p, q, g);
		try {
			DerOutputStream key = new DerOutputStream();
			// The subjectPublicKey BIT STRING holds the DER INTEGER encoding of y, not y's raw
			// bytes, so y is wrapped in its own encoding first.
			key.putInteger(y);
			DerOutputStream out = new DerOutputStream();
			encodeAlgorithm(out, params);
			out.putBitString(key.toByteArray());
			// Yields SEQUENCE { AlgorithmIdentifier, BIT STRING }; any IOException from the
			// encoder is reported as InvalidKeyException.
			encodedKey = new DerValue(DerValue.tag_Sequence, out.toByteArray()).toByteArray();
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	/**
	 * Create a DSA public key from the DER encoded bytes.
	 */
	public DSAPublicKey(byte[] encodedKey) throws InvalidKeyException {
		try {
			DerValue derValue = new DerValue(encodedKey);
			if (derValue.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException("SubjectPublicKeyInfo is not a SEQUENCE");
			// The AlgorithmIdentifier is read before the BIT STRING because it comes first inside
			// the outer SEQUENCE.
			params = decodeAlgorithm(derValue.getData().getDerValue());
			y = new DerInputStream(derValue.getData().getBitString()).getInteger();
			// The bytes are kept as given rather than re-encoded, so getEncoded returns exactly
			// what was parsed.
			this.encodedKey = encodedKey.clone();
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	// AlgorithmIdentifier { id-dsa, Dss-Parms { p, q, g } }
	static void encodeAlgorithm(DerOutputStream out, DSAParams params) throws IOException {
		DerOutputStream algId = new DerOutputStream();
		algId.putOID(new ObjectIdentifier(DSA_data));
		DerOutputStream pqg = new DerOutputStream();
		pqg.putInteger(params.getP());
		pqg.putInteger(params.getQ());
		pqg.putInteger(params.getG());
		algId.write(DerValue.tag_Sequence, pqg);
		out.write(DerValue.tag_Sequence, algId);
	}

	static DSAParameterSpec decodeAlgorithm(DerValue algorithm) throws IOException, InvalidKeyException {
		if (algorithm.getTag() != DerValue.tag_Sequence)
			throw new InvalidKeyException("AlgorithmIdentifier is not a SEQUENCE");
		DerInputStream in = algorithm.toDerInputStream();
		// The OID is read only to move past it to the parameters.
		in.getOID();
		if (in.available() == 0)
			throw new InvalidKeyException("DSA parameters are missing");
		DerValue pqg = in.getDerValue();
		if (pqg.getTag() != DerValue.tag_Sequence)
			throw new InvalidKeyException("DSA parameters are not a SEQUENCE");
		// Java evaluates arguments left to right, so the three integers are taken as p, q and g in
		// their encoded order.
		return new DSAParameterSpec(pqg.getData().getInteger(), pqg.getData().getInteger(),
				pqg.getData().getInteger());
	}

	public String getFormat() {
		return "X.509";
	}

	public String getAlgorithm() {
		return "DSA";
	}

	public byte[] getEncoded() {
		return encodedKey.clone();
	}

	public BigInteger getY() {
		return y;
	}

	public DSAParams getParams() {
		return params;
	}
}
