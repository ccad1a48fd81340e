/*
 * Implements a password-based Cipher that turns a password key, an 8-byte salt and an iteration
 * count into a key and IV for an inner RC2 cipher, then forwards data operations to it. An init
 * call must come first: it derives the key material, stores salt and iterationCount, and
 * initializes rc2Cipher. engineGetParameters then reports those same values so a decrypting side
 * can rebuild them. Wrap and unwrap pass key bytes through the same doFinal path. Most messages
 * and the algorithm, provider, mode and padding names are looked up by index in the strings table.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHA1AndRC2 extends CipherSpi {

	/**
	 * Created once in the constructor; each init reinitializes it with a newly derived key and IV.
	 */
	protected RC2 rc2Cipher;

	protected byte[] salt;

	/**
	 * Used for derivation when init gets no spec; a spec overwrites it, and the new value carries
	 * into later spec-less inits.
	 */
	protected int iterationCount = 10;

	public PBEWithSHA1AndRC2() throws NoSuchAlgorithmException,
			NoSuchPaddingException {
		// Construction fails with a SecurityException if the check on this class does not pass,
		// before the inner cipher exists.
		if (!IBMJCE.isVerified(getClass())) {
			throw new SecurityException(strings[3]);
		}
		rc2Cipher = new RC2(strings[2], strings[4]);
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		// Accepts only null or the mode name the inner cipher was built with; neither case changes
		// any state.
		if ((mode != null) && (!mode.equalsIgnoreCase(strings[2]))) {
			throw new NoSuchAlgorithmException(strings[1] + mode);
		}
	}

	protected void engineSetPadding(String padding)
			throws NoSuchPaddingException {
		if ((padding != null) && (!padding.equalsIgnoreCase(strings[4])))
			throw new NoSuchPaddingException(strings[17]
					+ padding);
	}

	protected int engineGetBlockSize() {
		return rc2Cipher.engineGetBlockSize();
	}

	protected int engineGetOutputSize(int inputLen) {
		return rc2Cipher.engineGetOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return rc2Cipher.engineGetIV();
	}

	protected AlgorithmParameters engineGetParameters() {
		// Salt stays null until an init succeeds, so no parameters exist before then.
		if (salt == null) {
			return null;
		}
		PBEParameterSpec paramSpec = new PBEParameterSpec(salt,
				iterationCount);
		try {
			AlgorithmParameters params = AlgorithmParameters
					.getInstance(strings[6],
							strings[9]);
			params.init(paramSpec);
			return params;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[5]);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(paramSpec.getClass() + strings[8]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[7]);
		}
	}

	protected void engineInit(int opmode, Key key, SecureRandom random)
			throws InvalidKeyException {
		// Without a spec the salt would be random, so decryption could not reproduce the key; this
		// overload rejects those modes outright.
		if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
			throw new InvalidKeyException(strings[14]);
		}
		try {
			engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		// decryption and unwrapping need the salt and iteration count
		if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
				&& (spec == null)) {
			throw new InvalidAlgorithmParameterException(strings[14]);
		}
		try {
			if ((key == null)
					|| (!key.getAlgorithm().toUpperCase().startsWith(strings[11]))) {
				throw new InvalidKeyException(strings[13]);
			}
			if (spec == null) {
				// Encrypt or wrap with no spec takes a fresh 8-byte salt from random, and
				// iterationCount keeps its current value.
				salt = new byte[8];
				random.nextBytes(salt);
			} else {
				if (!(spec instanceof PBEParameterSpec)) {
					throw new InvalidAlgorithmParameterException(strings[15]);
				}
				salt = ((PBEParameterSpec) spec).getSalt();
				if (salt.length != 8) {
					throw new InvalidAlgorithmParameterException(strings[10]);
				}
				iterationCount = ((PBEParameterSpec) spec)
						.getIterationCount();
			}
			// Builds the password bytes followed by the salt; for example, a 5-byte encoding gives
			// a 13-byte array with the salt at offsets 5 to 12.
			byte[] passwd_bytes = key.getEncoded();
			byte[] concat = new byte[passwd_bytes.length + salt.length];
			System
					.arraycopy(passwd_bytes, 0, concat, 0,
							passwd_bytes.length);
			// The password has already been copied and only its length is read below, so clearing
			// it does not alter concat.
			Arrays.fill(passwd_bytes, (byte) 0);
			System
					.arraycopy(salt, 0, concat,
							passwd_bytes.length, salt.length);
			MessageDigest digest = MessageDigest.getInstance(
					strings[12], strings[9]);
			byte[] digest_out = concat;
			int i = 0;
			// Round one hashes password plus salt and each later round hashes the previous digest;
			// with iterationCount 10 the digest runs ten times, and with 0 digest_out stays the
			// concat array itself.
			while (i < iterationCount) {
				digest.update(digest_out);
				digest_out = digest.digest();
				i++;
			}
			// Clears the password-plus-salt buffer once hashing no longer needs it.
			Arrays.fill(concat, (byte) 0);
			// first 8 bytes of the derived digest form the key, the next 8 the IV
			RC2SecretKey rc2Key = new RC2SecretKey(digest_out);
			// IvParameterSpec needs digest_out to hold at least 16 bytes.
			IvParameterSpec ivSpec = new IvParameterSpec(digest_out, 8,
					8);
			rc2Cipher.engineInit(opmode, rc2Key, ivSpec, random);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			SecureRandom random) throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		PBEParameterSpec paramSpec = null;
		// Null params become a null spec, so decrypt or unwrap then fails with the
		// missing-parameter error.
		if (params != null) {
			try {
				paramSpec = params
						.getParameterSpec(PBEParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(strings[16]);
			}
		}
		engineInit(opmode, key, paramSpec, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return rc2Cipher.engineUpdate(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {
		return rc2Cipher.engineUpdate(input, inputOffset, inputLen, output,
				outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return rc2Cipher.engineDoFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException,
			IllegalBlockSizeException, BadPaddingException {
		return rc2Cipher.engineDoFinal(input, inputOffset, inputLen, output,
				outputOffset);
	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Returns 128 for every key without inspecting it.
		return 128;
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte[] encoded = null;
		try {
			byte[] key_bytes = key.getEncoded();
			// A key with no encoding has nothing to encrypt.
			if ((key_bytes == null) || (key_bytes.length == 0)) {
				throw new InvalidKeyException(strings[0]);
			}
			// Encrypts through the same inner cipher as data, using the key and IV from the last
			// init.
			encoded = engineDoFinal(key_bytes, 0, key_bytes.length);
		} catch (BadPaddingException e) {
		}
		return encoded;
	}

	protected Key engineUnwrap(byte[] wrappedKey, String algorithm,
			int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
		Key key = null;
		byte[] encoded;
		try {
			// Padding and block-size failures both surface as an InvalidKeyException with no
			// message.
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}
		// Any other keyType leaves key null, and that null is returned.
		switch (keyType) {
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.decodePublicKey(encoded, algorithm);
			break;
		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.decodePrivateKey(encoded, algorithm);
			break;
		case Cipher.SECRET_KEY:
			key = ConstructKeys.makeSecretKey(encoded, algorithm);
		}
		return key;
	}

	/**
	 * Indexed table of messages and names; the static block below fills each entry once, before
	 * any instance exists.
	 */
	private static final String[] strings = new String[18];

	static {
		String[] encoded = new String[]{

		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""

		};
		for (int i = 0; i < encoded.length; i++) {
			strings[i] = decode(encoded[i]);
		}
	}

	// XORs each character with a key repeating every five characters
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 60;
				break;
			case 1:
				mask = 70;
				break;
			case 2:
				mask = 63;
				break;
			case 3:
				mask = 57;
				break;
			default:
				mask = 39;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning makes equal decoded strings share one instance.
		return new String(chars).intern();
	}
}
