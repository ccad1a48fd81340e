/*
 * Secret key factory that turns a PBEKeySpec into a PBKDF2KeyImpl, recovers a PBEKeySpec from any
 * PBEKey, and converts other PBE keys into the provider's own key class. Translation checks the
 * key's algorithm and format against stored strings, then either returns the key unchanged or
 * rebuilds it through the same PBEKeySpec-to-PBKDF2KeyImpl path that engineGenerateSecret uses.
 * All exception messages and name constants come from the strings table, filled once by the static
 * initializer.
 */
package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

public final class PBKDF2HmacSHA1Factory extends
        javax.crypto.SecretKeyFactorySpi {

    public PBKDF2HmacSHA1Factory() {
        super();
        // Construction fails with a SecurityException unless IBMJCE.isVerified accepts this class,
        // so no factory instance exists without that check passing.
        if (!IBMJCE.isVerified(getClass())) throw new SecurityException(strings[0]);
    }

    protected javax.crypto.SecretKey engineGenerateSecret(
      java.security.spec.KeySpec keySpec)
      throws java.security.spec.InvalidKeySpecException {
        // Only PBEKeySpec and its subclasses are accepted; any other spec, including null, fails
        // the instanceof test and is rejected.
        if (!(keySpec instanceof PBEKeySpec)) {
            throw new InvalidKeySpecException(strings[6]);
        }
        PBEKeySpec ks = (PBEKeySpec) keySpec;
        return new PBKDF2KeyImpl(ks, strings[1]);
    }
    protected java.security.spec.KeySpec engineGetKeySpec(SecretKey key,
                                                        Class keySpec)
            throws java.security.spec.InvalidKeySpecException {

        // if not a PBE type key...
        if (!(key instanceof javax.crypto.interfaces.PBEKey)) {
            throw new InvalidKeySpecException(strings[3]);
        }

        // if keySpec is null or not PBEKeySpec...
        if (keySpec == null ||
          !PBEKeySpec.class.isAssignableFrom(keySpec)) {
            throw new InvalidKeySpecException(strings[6]);
        }

        javax.crypto.interfaces.PBEKey pk =
          (javax.crypto.interfaces.PBEKey) key;

        // The key length is given in bits, so a key whose encoded form is 20 bytes yields a spec
        // of length 160.
        return new PBEKeySpec(pk.getPassword(),
                               pk.getSalt(),
                               pk.getIterationCount(),
                               pk.getEncoded().length * 8 );
    }
    protected javax.crypto.SecretKey engineTranslateKey(SecretKey key)
            throws java.security.InvalidKeyException {
        // key == null is tested first so that getAlgorithm and getFormat never run on null; both
        // name comparisons ignore case.
        if (key == null ||
          !key.getAlgorithm().equalsIgnoreCase(strings[2]) ||
          !key.getFormat().equalsIgnoreCase(strings[5]))
            throw new java.security.InvalidKeyException(strings[3]);

        // A key already of the provider's own class is returned as is, not rebuilt.
        if (key instanceof PBKDF2KeyImpl) return key;

        if (key instanceof javax.crypto.interfaces.PBEKey) {
            javax.crypto.interfaces.PBEKey bk =
              (javax.crypto.interfaces.PBEKey) key;
            try {
                // Other PBEKey implementations are rebuilt by reading back password, salt,
                // iteration count and bit length, the same way engineGetKeySpec does.
                PBEKeySpec pks = new PBEKeySpec(bk.getPassword(),
                                                 bk.getSalt(),
                                                 bk.getIterationCount(),
                                                 bk.getEncoded().length * 8);

                return new PBKDF2KeyImpl(pks, strings[1]);
            }
            catch (java.security.spec.InvalidKeySpecException e) {
                // A spec rejected by PBKDF2KeyImpl is reported as InvalidKeyException, with the
                // original exception kept as its cause.
                InvalidKeyException ike =
                  new java.security.InvalidKeyException(strings[4]);
                ike.initCause(e);
                throw ike;
            }
        }

        // Keys that pass the name checks but are not PBEKey instances cannot be rebuilt and are
        // rejected here.
        throw new java.security.InvalidKeyException(strings[3]);
    }
	/**
	 * Seven message and name strings used by the methods above; assigned only by the static
	 * initializer.
	 */
	private static final String[] strings;
	// Decodes the XOR-masked message strings.
	static {
		String[] strArr = new String[7];
		int currStrArrIndex = 0;
		String encodedStr = "";
		int nextKeyIndex = -1;
		// The loop runs as a small state machine: nextKeyIndex starts at -1, so the default branch
		// fills slot 0, then keys 0 through 4 fill slots 1 through 5, and key 5 fills slot 6 and
		// leaves the loop.
		while (true) {
			int keyIndex = nextKeyIndex;
			char[] decryptedCharArr = encodedStr.toCharArray();
			int n = decryptedCharArr.length;

			for (int i = 0; n > i; i++) {
				int mask;
				// Each character is combined by XOR with a mask chosen by its position modulo 5,
				// so the five-value pattern repeats every five characters.
				switch (i % 5) {
				case 0:
					mask = 86;
					break;
				case 1:
					mask = 51;
					break;
				case 2:
					mask = 45;
					break;
				case 3:
					mask = 36;
					break;
				default:
					mask = 83;
					break;
				}
				decryptedCharArr[i] = (char) (decryptedCharArr[i] ^ mask);
			}
			// Interning lets equal results share one String instance.
			String temp = (new String(decryptedCharArr)).intern();
			switch (keyIndex) {
			case 0:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 2;
				encodedStr = "";
				nextKeyIndex = 1;
				continue;
			case 1:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 3;
				encodedStr = "";
				nextKeyIndex = 2;
				continue;
			case 2:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 4;
				encodedStr = "";
				nextKeyIndex = 3;
				continue;
			case 3:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 5;
				encodedStr = "";
				nextKeyIndex = 4;
				continue;
			case 4:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 6;
				encodedStr = "";
				nextKeyIndex = 5;
				continue;
			case 5:
				strArr[currStrArrIndex] = temp;
				break;
			default:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 1;
				encodedStr = "";
				nextKeyIndex = 0;
				continue;
			}
			break;
		}
		strings = strArr;
	}

}
