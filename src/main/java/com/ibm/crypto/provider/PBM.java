/*
 * Password-based MAC that derives a key from a password and salt by repeated hashing, then hands
 * all MAC work to a delegate javax.crypto.Mac. engineInit validates the key and a
 * PBMParameterSpec, looks up the one-way function and MAC named by the spec, hashes the password
 * followed by the salt the given number of times, and keys the delegate with the result. The
 * update, doFinal and reset methods forward straight to that delegate, so engineInit must run
 * before any of them. Names and messages come from strings and providerName, set once by the
 * static initializer.
 */
package com.ibm.crypto.provider;

import com.ibm.security.x509.AlgorithmId;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The password based MAC class provides the functionality of a
 * password based message authentication code.
 *
 */
public final class PBM extends MacSpi implements Cloneable {

    /**
     * Constructs a new Password-based MAC instance.
     *
     * @exception NoSuchAlgorithmException the desired algorithm is not
     * available.
     */
    public PBM() throws NoSuchAlgorithmException {
        super();

        // Construction is refused with a SecurityException unless IBMJCE.isVerified accepts this
        // class.
        if (!IBMJCE.isVerified(getClass())) throw new SecurityException(strings[0]);
    }

    /**
     * Return mac length.
     */
    protected int engineGetMacLength() {
        // Returns the fixed macLength constant; the delegate Mac is not consulted.
        return macLength;
    }
    /**
     * Initialize the MAC.
     *
     * @param key the Key.
     * @param params the parameter spec.
     *
     * @exception InvalidKeyException if key is invalid
     */
    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        byte[] passwordBytes = null;
        byte[] saltBytes = null;

        // The raw encoded bytes of any SecretKey serve as the password; a null or empty encoding
        // is rejected just below.
        if (key == null || !(key instanceof SecretKey))
            throw new InvalidKeyException (strings[9]);

        passwordBytes = key.getEncoded();

        if (passwordBytes == null || passwordBytes.length == 0)
            throw new InvalidKeyException (strings[1]);

        // params must be a PBMParameterSpec; null also fails this instanceof test.
        if (!(params instanceof PBMParameterSpec))
            throw new InvalidAlgorithmParameterException(strings[12]);

        saltBytes = ((PBMParameterSpec)params).getSalt();

        if (saltBytes == null || saltBytes.length == 0)
            throw new InvalidAlgorithmParameterException (strings[4]);

        /*
         * the iteration count must be at least 1.
         */
        int iter = ((PBMParameterSpec)params).getIterationCount();
        if (iter < 1)
            throw new InvalidAlgorithmParameterException (strings[5]);

        AlgorithmId algid = ((PBMParameterSpec)params).getOwf();
        if (algid == null)
            throw new InvalidAlgorithmParameterException (strings[14]);

        String digestAlgName = algid.getName();
        // Only two one-way function names, compared without case, are allowed; any other name is
        // placed in the exception message.
        if (!(digestAlgName.equalsIgnoreCase(strings[10]) ||
           digestAlgName.equalsIgnoreCase(strings[11])))
            throw new InvalidAlgorithmParameterException(strings[15] +
             digestAlgName + strings[8]);

        MessageDigest digest;
        // The digest is looked up first at providerName; if that provider is not installed, any
        // installed provider is tried, and a missing algorithm at either step becomes
        // InvalidAlgorithmParameterException.
        try {
            digest = MessageDigest.getInstance(digestAlgName, providerName);
        } catch (NoSuchProviderException e) {
            try {
                digest = MessageDigest.getInstance(digestAlgName);
            } catch (NoSuchAlgorithmException e1) {
                throw new InvalidAlgorithmParameterException(strings[15] +
                  digestAlgName + strings[8]);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException(strings[15] +
              digestAlgName + strings[8]);
        }

        algid = ((PBMParameterSpec)params).getMac();
        if (algid == null)
            throw new InvalidAlgorithmParameterException (strings[2]);

        String macAlgName = algid.getName();
        if (!(macAlgName.equalsIgnoreCase(strings[7]) ||
              macAlgName.equalsIgnoreCase(strings[6])))
            throw new InvalidAlgorithmParameterException(strings[3] +
             macAlgName + strings[8]);

        try {
            // Same two-step lookup as for the digest: the named provider first, then any provider.
            mac = Mac.getInstance (macAlgName, providerName);
        } catch (NoSuchProviderException e) {
            try {
                mac = Mac.getInstance (macAlgName);
            } catch (NoSuchAlgorithmException e1) {
                throw new InvalidAlgorithmParameterException(strings[3] +
                  macAlgName + strings[8]);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidAlgorithmParameterException(strings[3] +
              macAlgName + strings[8]);
        }

        // The hash input is the password bytes followed directly by the salt bytes; for example a
        // 5-byte password and an 8-byte salt give a 13-byte buffer.
        byte[] keyBytes = new byte[ passwordBytes.length + saltBytes.length ];

        System.arraycopy( passwordBytes, 0,
                          keyBytes, 0,
                          passwordBytes.length);
        System.arraycopy( saltBytes, 0,
                          keyBytes, passwordBytes.length,
                          saltBytes.length );

        // The do-while hashes exactly iter times because iter is at least 1: with iter 3 it
        // digests, decrements to 2, digests, decrements to 1, digests, decrements to 0 and stops.
        // From the second round on the input is the previous digest, so the final key is one
        // digest output long.
        do {
            keyBytes = digest.digest(keyBytes);
        } while (--iter > 0);

        javax.crypto.SecretKey macKey;
        // The derived bytes are wrapped as a SecretKeySpec under the algorithm name in strings[13]
        // before keying the delegate.
        macKey = new SecretKeySpec(keyBytes, strings[13]);

        mac.init(macKey);

        // The password and salt arrays are zeroed only after mac.init has consumed the derived
        // key, and the local references are then dropped.
        for (int i=0; i<passwordBytes.length; i++)
            passwordBytes[i] = 0;
        for (int i=0; i<saltBytes.length; i++)
            saltBytes[i] = 0;
        macKey = null;
        keyBytes = null;
    }
    /**
     * Update the MAC with a single byte.
     */
    protected void engineUpdate(byte input) {
        // Delegates to mac, which stays null until engineInit succeeds.
        mac.update(input);
    }
    /**
     * Update the MAC with an array of bytes.
     */
    protected void engineUpdate(byte[] input, int offset, int len) {
        mac.update(input, offset, len);
    }
    /**
     * Finish the MAC operation.
     */
    protected byte[] engineDoFinal() {
        return mac.doFinal();
    }
    /**
     * Reset the MAC.
     */
    protected void engineReset() {
        // Mac.reset keeps the key set by engineInit, so the MAC can be reused without deriving the
        // key again.
        mac.reset();
    }

    /**
     * Clone the MAC, with its own copy of the underlying MAC.
     */
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly, so the delegate is cloned separately to keep the
        // two instances from sharing MAC state; before engineInit mac is null and nothing is
        // cloned.
        PBM that = (PBM) super.clone();
        if (mac != null)
            that.mac = (Mac) mac.clone();
        return that;
    }
	/**
	 * Reported by engineGetMacLength whichever MAC algorithm engineInit selects.
	 */
	private static final int macLength = 20;

	/**
	 * Delegate MAC created and keyed by engineInit; null before that.
	 */
	private Mac mac = null;

	private static final int blockSize = 64;

	/**
	 * Preferred provider for the digest and MAC lookups in engineInit.
	 */
	private static final String providerName;
	private static final String[] strings;
	// Decodes the XOR-masked provider name and message strings.
	static {
		String[] strArr = new String[16];
		int currStrArrIndex = 0;
		String encodedStr = "";
		String provider = null;
		int nextKeyIndex = 15;
		// nextKeyIndex starts at 15, so the first pass stores its result in provider rather than
		// the array; the default branch then fills slot 0, keys 0 through 13 fill slots 1 through
		// 14, and key 14 fills slot 15 and ends the loop.
		while (true) {
			int keyIndex = nextKeyIndex;
			char[] decryptedCharArr = encodedStr.toCharArray();
			int n = decryptedCharArr.length;

			for (int i = 0; n > i; i++) {
				int mask;
				// The mask cycles over five values by character position modulo 5.
				switch (i % 5) {
				case 0:
					mask = 82;
					break;
				case 1:
					mask = 120;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 121;
					break;
				default:
					mask = 31;
					break;
				}
				decryptedCharArr[i] = (char) (decryptedCharArr[i] ^ mask);
			}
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
				currStrArrIndex = 7;
				encodedStr = "";
				nextKeyIndex = 6;
				continue;
			case 6:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 8;
				encodedStr = "";
				nextKeyIndex = 7;
				continue;
			case 7:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 9;
				encodedStr = "";
				nextKeyIndex = 8;
				continue;
			case 8:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 10;
				encodedStr = "";
				nextKeyIndex = 9;
				continue;
			case 9:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 11;
				encodedStr = "";
				nextKeyIndex = 10;
				continue;
			case 10:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 12;
				encodedStr = "";
				nextKeyIndex = 11;
				continue;
			case 11:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 13;
				encodedStr = "";
				nextKeyIndex = 12;
				continue;
			case 12:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 14;
				encodedStr = "";
				nextKeyIndex = 13;
				continue;
			case 13:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 15;
				encodedStr = "";
				nextKeyIndex = 14;
				continue;
			case 14:
				strArr[currStrArrIndex] = temp;
				break;
			case 15:
				provider = temp;
				encodedStr = "";
				nextKeyIndex = -1;
				continue;
			default:
				strArr[currStrArrIndex] = temp;
				currStrArrIndex = 1;
				encodedStr = "";
				nextKeyIndex = 0;
				continue;
			}
			break;
		}
		// Both finals are assigned once, after the loop has filled all sixteen slots and the
		// provider name.
		providerName = provider;
		strings = strArr;
	}

}
