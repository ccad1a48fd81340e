/*
 * Represents a Diffie-Hellman public key, made up of the public value y, the prime p, the base g
 * and an optional exponent length l. It can be built from these components or parsed from a DER
 * encoding, and it can hand that encoding back. The component constructor stores y as a DER
 * INTEGER in key and then calls getEncoded, which builds and caches the full encoding in
 * encodedKey. The parsing constructor reads p, g, l and the key bytes, then decodeY recovers y,
 * and the input bytes are cached directly. Error texts come from a string table filled once by the
 * static initializer.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.spec.DHParameterSpec;

/*
 * The DH PublicKey object.
 */
class DHPublicKey implements PublicKey, javax.crypto.interfaces.DHPublicKey, Serializable {

	static final long serialVersionUID = 2607870640963059136L;
	
	private BigInteger y; // the public value
	private BigInteger p; // the prime
	private BigInteger g; // the base
	private int l; // the optional ASN.1 exponent length value
	private int[] DH_data = new int[]{};// DH algorithm identifier
	/**
	 * DER INTEGER encoding of y. It is the content of the BIT STRING in the full encoding and is
	 * what decodeY parses.
	 */
	private byte[] key; // DER encoded key
	/**
	 * Cached full encoding. getEncoded fills it lazily and only ever hands out copies of it.
	 */
	private byte[] encodedKey; // DER encoded DHPublicKey

	/**
	 * Create a DH public key from its components.
	 */
	public DHPublicKey(BigInteger y, BigInteger p, BigInteger g) throws InvalidKeyException {
		this(y, p, g, 0);
	}

	/**
	 * Create a DH public key from its components. Include exponentLength for shorter exponents.
	 */
	public DHPublicKey(BigInteger y, BigInteger p, BigInteger g, int exponentLength) throws InvalidKeyException {
		this.y = y;
		this.p = p;
		this.g = g;
		this.l = exponentLength;
		try {
			// y is wrapped as a DER INTEGER before encoding, because getEncoded puts exactly these
			// bytes into the BIT STRING.
			key = new DerValue(DerValue.tag_Integer, this.y.toByteArray()).toByteArray();
			// getEncoded reports an encoding failure by returning null rather than throwing, which
			// is why the result is checked here.
			encodedKey = getEncoded(); // also generates the encodedKey
			if (encodedKey == null)
				throw new InvalidKeyException("cannot DER-encode the DH public key");
		} catch (IOException e) {
			throw new InvalidKeyException(strings[14]);
		}
	}

	/**
	 * Create a DH public key from the DER encoded bytes.
	 */
	public DHPublicKey(byte[] encodedKey) throws InvalidKeyException {
		ByteArrayInputStream bIn = new ByteArrayInputStream(encodedKey);
		try {
			// outer sequence
			DerValue derValue = new DerValue(bIn);
			if (derValue.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException(strings[5]);

			// first subSequence
			DerValue algorithm = derValue.getData().getDerValue();
			if (algorithm.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException(strings[0]);

			// first object
			DerInputStream derIn = algorithm.toDerInputStream();
			// The algorithm OID is read only to move past it. Its value is not compared with
			// anything.
			derIn.getOID(); // opaque

			// first value
			if (derIn.available() == 0)
				throw new InvalidKeyException(strings[2]);
			DerValue params = derIn.getDerValue();
			// An explicit NULL in place of the parameters is rejected separately from other
			// non-sequence tags.
			if (params.getTag() == DerValue.tag_Null)
				throw new InvalidKeyException(strings[4]);
			if (params.getTag() != DerValue.tag_Sequence)
				throw new InvalidKeyException(strings[7]);

			// second object
			params.getData().reset();
			p = params.getData().getInteger();
			g = params.getData().getInteger();
			// The exponent length is optional. When it is absent, l stays 0, which getEncoded,
			// getParams and toString treat as no length. A fourth value is rejected just below.
			if (params.getData().available() != 0) {
				l = params.getData().getInteger().intValue();
			}
			if (params.getData().available() != 0)
				throw new InvalidKeyException(strings[1]);

			// second subSequence
			key = derValue.getData().getBitString();
			decodeY();

			// catch anything extra
			if (derValue.getData().available() != 0)
				throw new InvalidKeyException(strings[3]);

			// cache the encodedKey
			this.encodedKey = encodedKey.clone();

		} catch (NumberFormatException e) {
			// Number format failures during parsing are reported as InvalidKeyException, like
			// every other decoding error.
			throw new InvalidKeyException(strings[6]);
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}

	}

	/**
	 * Get the name of the encoding format for this key
	 */
	public String getFormat() {
		return strings[8];
	}

	/**
	 * Get the cryptographic algorithm name
	 */
	public String getAlgorithm() {
		return strings[9];
	}

	/**
	 * Get the encoded key DER encoded bytes
	 */
	public synchronized byte[] getEncoded() {
		// The encoding is built lazily and cached. The method is synchronized so that concurrent
		// callers build it at most once.
		if (encodedKey == null) {
			// encode the key in a DER baby ..
			try {
				DerOutputStream algId = new DerOutputStream();
				algId.putOID(new ObjectIdentifier(DH_data));
				DerOutputStream spec = new DerOutputStream();
				spec.putInteger(p);
				spec.putInteger(g);
				// l is written only when it is non-zero. For example, l = 0 gives SEQUENCE { p, g
				// }, while l = 256 gives SEQUENCE { p, g, 256 }.
				if (l != 0) {
					spec.putInteger(BigInteger.valueOf(l));
				}
				algId.putDerValue(new DerValue(DerValue.tag_Sequence, spec.toByteArray()));
				DerOutputStream keyInfo = new DerOutputStream();
				keyInfo.write(DerValue.tag_Sequence, algId);
				keyInfo.putBitString(key);
				DerOutputStream seq = new DerOutputStream();
				seq.write(DerValue.tag_Sequence, keyInfo);
				encodedKey = seq.toByteArray();
			} catch (IOException e) {
				return null;
			}
		}

		// Returns a copy, so a caller cannot change the cached encoding.
		return encodedKey.clone();
	}

	public BigInteger getY() {
		return y;
	}

	public DHParameterSpec getParams() {
		// The three-argument spec is used only when an exponent length was given.
		if (l != 0) {
			return new DHParameterSpec(p, g, l);
		} else {
			return new DHParameterSpec(p, g);
		}
	}

	public String toString() {
		// The l line is added only when l is non-zero.
		StringBuffer buffer = new StringBuffer(strings[13]
				+ y.toString() + "\n" + strings[10] + p.toString() + "\n" + strings[12] + g.toString());
		if (l != 0)
			buffer.append(strings[11] + l);
		return buffer.toString();
	}

	private void decodeY() throws InvalidKeyException {
		try {
			// Throws if key does not start with a DER INTEGER.
			y = new DerInputStream(key).getInteger();
		} catch (IOException e) {
			throw new InvalidKeyException(e.toString());
		}
	}

	public int hashCode() {
		// Covers y, p and g but not l, which matches the fields that equals compares.
		return java.util.Arrays.hashCode(new Object[] { y, p, g });
	}

	public boolean equals(Object object) {
		if (this == object)
			return true;
		if (!(object instanceof javax.crypto.interfaces.DHPublicKey))
			return false;
		javax.crypto.interfaces.DHPublicKey otherKey = (javax.crypto.interfaces.DHPublicKey) object;
		DHParameterSpec parameterSpec = otherKey.getParams();
		// Compares values with compareTo, so any implementation holding the same y, p and g can
		// match. l is not compared.
		if (y.compareTo(otherKey.getY()) != 0 || p.compareTo(parameterSpec.getP()) != 0
				|| g.compareTo(parameterSpec.getG()) != 0)
			return false;
		if (object instanceof DHPublicKey)
			return true;
		// For other implementations, a value match also needs equal hash codes.
		return hashCode() == object.hashCode();
	}

	/**
	 * Messages and names looked up by index elsewhere in this class, filled once when the class
	 * loads.
	 */
	private static final String[] strings;

	static {
		String[] values = new String[15];
		String separator = "";
		char[] data;
		int len;
		int mask;
		int prime = -1;
		int i = 0;
		// Each pass XORs the characters of separator with masks that cycle by index mod 5 (22, 73,
		// 37, 43, 3), then stores the interned result in the slot chosen by prime.
		for (;;) {
			data = separator.toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				switch (i % 5) {
				case 0:
					mask = 22;
					break;
				case 1:
					mask = 73;
					break;
				case 2:
					mask = 37;
					break;
				case 3:
					mask = 43;
					break;
				default:
					mask = 3;
					break;
				}
				data[i] ^= mask;
			}
			separator = String.valueOf(data).intern();
			// prime is -1 on the first pass, so values[0] is filled first. States 0 to 0xC then
			// fill slots 1 to 13, and state 0xD fills slot 14 and leaves the loop, for 15 passes
			// in all.
			switch (prime) {
			case 0x0:
				values[1] = separator;
				separator = "";
				prime = 1;
				continue;
			case 0x1:
				values[2] = separator;
				separator = "";
				prime = 2;
				continue;
			case 0x2:
				values[3] = separator;
				separator = "";
				prime = 3;
				continue;
			case 0x3:
				values[4] = separator;
				separator = "";
				prime = 4;
				continue;
			case 0x4:
				values[5] = separator;
				separator = "";
				prime = 5;
				continue;
			case 0x5:
				values[6] = separator;
				separator = "";
				prime = 6;
				continue;
			case 0x6:
				values[7] = separator;
				separator = "";
				prime = 7;
				continue;
			case 0x7:
				values[8] = separator;
				separator = "";
				prime = 8;
				continue;
			case 0x8:
				values[9] = separator;
				separator = "";
				prime = 9;
				continue;
			case 0x9:
				values[10] = separator;
				separator = "";
				prime = 10;
				continue;
			case 0xA:
				values[11] = separator;
				separator = "";
				prime = 11;
				continue;
			case 0xB:
				values[12] = separator;
				separator = "";
				prime = 12;
				continue;
			case 0xC:
				values[13] = separator;
				separator = "";
				prime = 13;
				continue;
			case 0xD:
				values[14] = separator;
				break;
			default:
				values[0] = separator;
				separator = "";
				prime = 0;
				continue;
			}
			break;
		}
		strings = values;
	}
}
