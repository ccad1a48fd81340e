/*
 * Converts between DSA keys and key specs as a KeyFactorySpi. It builds keys from component specs
 * or from PKCS#8 and X.509 encoded specs, extracts specs from DSA keys, and translates foreign DSA
 * keys into this package's key classes. Translation goes through engineGetKeySpec and then the
 * matching generate method, so these methods depend on one another. Error texts and spec class
 * names are taken by index from a string table filled once by the static initializer.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class performs transformations between DSA {@link Key}s and {@link KeySpec}s.
 */
public class DSAKeyFactory extends KeyFactorySpi {
	/**
	 * Component specs go to the DSAPrivateKey component constructor and PKCS#8 specs go to its
	 * encoded-bytes constructor. Any other spec type is rejected.
	 */
	protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
		try {
			if (!(keySpec instanceof DSAPrivateKeySpec)) {
				if (keySpec instanceof PKCS8EncodedKeySpec) {
					return new DSAPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
				} else {
					throw new InvalidKeySpecException(strings[8]);
				}
			} else {
				DSAPrivateKeySpec dsaKeySpec = ((DSAPrivateKeySpec) keySpec);
				BigInteger p = dsaKeySpec.getP();
				BigInteger q = dsaKeySpec.getQ();
				BigInteger g = dsaKeySpec.getG();
				BigInteger x = dsaKeySpec.getX();
				// This catch wraps every failure from the component constructor, so the outer
				// InvalidKeyException handler only sees failures from the encoded path.
				try {
					return new DSAPrivateKey(x, p, q, g);
				} catch (Exception e) {
					throw new InvalidKeySpecException(e);
				}
			}
		} catch (InvalidKeyException e) {
			// Failures parsing the encoded key are rethrown as InvalidKeySpecException with a
			// prefixed message.
			throw new InvalidKeySpecException(strings[7] + e);
		}
	}

	/**
	 * Mirrors engineGeneratePrivate, using X.509 encoded specs for the encoded form and y in place
	 * of x.
	 */
	protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
		try {
			if (!(keySpec instanceof DSAPublicKeySpec)) {
				if (keySpec instanceof X509EncodedKeySpec) {
					return new DSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
				} else {
					throw new InvalidKeySpecException(strings[8]);
				}
			} else {
				DSAPublicKeySpec dsaKeySpec = (DSAPublicKeySpec) keySpec;
				BigInteger p = dsaKeySpec.getP();
				BigInteger q = dsaKeySpec.getQ();
				BigInteger g = dsaKeySpec.getG();
				BigInteger y = dsaKeySpec.getY();
				try {
					return new DSAPublicKey(y, p, q, g);
				} catch (Exception e) {
					throw new InvalidKeySpecException(e);
				}
			}
		} catch (InvalidKeyException e) {
			throw new InvalidKeySpecException(strings[7] + e);
		}
	}

	/**
	 * Spec classes are loaded by name and matched with isAssignableFrom, so a requested type
	 * matches when it is that class or a subclass of it. The component spec is tested before the
	 * encoded one.
	 */
	protected KeySpec engineGetKeySpec(Key key, Class keySpecType) throws InvalidKeySpecException {
		try {
			KeySpec keySpec = null;

			if (key instanceof java.security.interfaces.DSAPublicKey) {
				Class publicSpecClass = Class.forName(strings[1]);
				Class encodedSpecClass = Class.forName(strings[4]);

				if (publicSpecClass.isAssignableFrom(keySpecType)) {
					java.security.interfaces.DSAPublicKey dsaPublicKey = (java.security.interfaces.DSAPublicKey) key;
					DSAParams dsaParams = dsaPublicKey.getParams();
					keySpec = new DSAPublicKeySpec(dsaPublicKey.getY(), dsaParams.getP(), dsaParams.getQ(),
							dsaParams.getG());
				} else if (encodedSpecClass.isAssignableFrom(keySpecType)) {
					// The encoded spec carries whatever getEncoded of the given key returns.
					keySpec = new X509EncodedKeySpec(key.getEncoded());
				} else {
					throw new InvalidKeySpecException(strings[3]);
				}
			} else if (key instanceof java.security.interfaces.DSAPrivateKey) {
				Class privateSpecClass = Class.forName(strings[5]);
				Class encodedPrivateSpecClass = Class.forName(strings[6]);

				if (privateSpecClass.isAssignableFrom(keySpecType)) {
					java.security.interfaces.DSAPrivateKey dsaPrivateKey = (java.security.interfaces.DSAPrivateKey) key;
					DSAParams dsaParams = dsaPrivateKey.getParams();
					keySpec = new DSAPrivateKeySpec(dsaPrivateKey.getX(), dsaParams.getP(), dsaParams.getQ(),
							dsaParams.getG());
				} else if (encodedPrivateSpecClass.isAssignableFrom(keySpecType)) {
					keySpec = new PKCS8EncodedKeySpec(key.getEncoded());
				} else {
					throw new InvalidKeySpecException(strings[3]);
				}
			} else {
				// Keys that are neither DSA public nor DSA private keys are rejected.
				throw new InvalidKeySpecException(strings[0]);
			}

			return keySpec;
		} catch (ClassNotFoundException e) {
			// A spec class that cannot be loaded is reported as InvalidKeySpecException, with the
			// loader's message appended.
			throw new InvalidKeySpecException(strings[2] + e.getMessage());
		}
	}

	/**
	 * Keys already of this package's DSA classes are returned as they are. Other DSA keys are
	 * rebuilt from their component values.
	 */
	protected Key engineTranslateKey(Key key) throws InvalidKeyException {
		try {
			if (key instanceof java.security.interfaces.DSAPublicKey) {
				if (!(key instanceof DSAPublicKey)) {
					// The cast relies on engineGetKeySpec taking its component branch for
					// DSAPublicKeySpec.class.
					return engineGeneratePublic((DSAPublicKeySpec) engineGetKeySpec(key, DSAPublicKeySpec.class));
				} else {
					return key;
				}
			} else if (key instanceof java.security.interfaces.DSAPrivateKey) {
				if (!(key instanceof DSAPrivateKey)) {
					return engineGeneratePrivate((DSAPrivateKeySpec) engineGetKeySpec(key, DSAPrivateKeySpec.class));
				} else {
					return key;
				}
			}
		} catch (InvalidKeySpecException e) {
			// Spec failures during translation are reported as InvalidKeyException.
			throw new InvalidKeyException(strings[10] + e.getMessage());
		}

		// Reached only when the key is neither a DSA public nor a DSA private key.
		throw new InvalidKeyException(strings[9]);
	}

	/**
	 * Messages and spec class names indexed by the methods above, filled once when the class
	 * loads.
	 */
	private static final String[] strings;

	static {
		String[] values = new String[11];
		String separator = "";
		char[] data;
		int len;
		int mask;
		int prime = -1;
		int i = 0;
		// Each pass XORs the characters with masks that cycle by index mod 5 (87, 88, 51, 112,
		// 77). The interned result is then stored in the slot chosen by prime.
		for (;;) {
			data = separator.toCharArray();
			for (i = 0, len = data.length; i < len; i++) {
				switch (i % 5) {
				case 0:
					mask = 87;
					break;
				case 1:
					mask = 88;
					break;
				case 2:
					mask = 51;
					break;
				case 3:
					mask = 112;
					break;
				default:
					mask = 77;
					break;
				}
				data[i] ^= mask;
			}
			separator = String.valueOf(data).intern();
			// The first pass, with prime at -1, fills values[0]. States 0 to 8 fill slots 1 to 9,
			// and state 9 fills slot 10 and ends the loop, for 11 passes.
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
