/*
 * Implements a password-based cipher that derives a 24-byte Triple DES key and an IV from a
 * password and an 8-byte salt, then hands all encryption work to an inner DESedeCipher. The
 * constructor fixes the inner cipher's mode and padding, and the setter methods accept only those
 * same values. An init call must come before any update, final, wrap or unwrap call. All three
 * init overloads lead into the spec-based engineInit, which picks or reads the salt, runs two
 * digest chains and initialises the inner cipher. The salt and iteration count stay in fields so
 * engineGetParameters can report them for later decryption.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password-based Triple DES cipher. The 3DES key and IV are derived
 * from the password and an 8-byte salt by iterated hashing.
 */
public final class PBEWithMD2AndTripleDESCipher extends CipherSpi
{
    /**
     * The 3DES cipher.
     */
    protected DESedeCipher cipher;

    /**
     * The interation count.
     */
    protected int iterationCount = 10;

    /**
     * The salt.
     */
    protected byte[] salt;

    /**
     * Create a new PBEWithMD2AndTripleDESCipher; fails if the class
     * does not pass the provider's verification.
     */
    public PBEWithMD2AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException
    {
	// Construction fails with a SecurityException unless the provider's verification check accepts
	// this class.
	if (!IBMJCE.isVerified (getClass()))
	    throw new SecurityException (stringTable[1]);

	// The inner cipher is set to the same mode and padding entries that engineSetMode and
	// engineSetPadding accept, so those setters never need to change it.
	cipher = new DESedeCipher();
	cipher.engineSetMode (stringTable[2]);
	cipher.engineSetPadding (stringTable[0]);
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected void
    engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
      // A null mode is accepted and does nothing. Any other value must match, ignoring case, the
      // mode set on the inner cipher in the constructor.
      if(mode!=null && 
	    !mode.equalsIgnoreCase(stringTable[2]))
	throw new NoSuchAlgorithmException(stringTable[5]+mode);
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected void
    engineSetPadding(String padding)
    throws NoSuchPaddingException
    {
      if(padding == null || padding.equalsIgnoreCase(stringTable[0]))
	return;

	throw new NoSuchPaddingException(stringTable[11]+padding);
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected int
    engineGetBlockSize()
    {
	return cipher.engineGetBlockSize();
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected int
    engineGetOutputSize(int in)
    {
	return cipher.engineGetOutputSize (in);
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected byte[]
    engineGetIV()
    {
	return cipher.engineGetIV();
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected AlgorithmParameters
    engineGetParameters()
    {
	// Returns null until an init has set a salt. After that, the salt and the current iteration
	// count are packed into parameters, which decryption needs to rebuild the same key. Lookup
	// failures are rethrown as RuntimeException.
	if (salt == null)
	    return null;

	PBEParameterSpec ps = 
	    new PBEParameterSpec (salt, iterationCount);
	try {
	    AlgorithmParameters params = 
	    AlgorithmParameters.getInstance(stringTable[8], stringTable[7]);
	    params.init (ps);
	    return params;
	} catch (NoSuchAlgorithmException nsae) {
	    throw new RuntimeException (stringTable[9]);
	}
	catch (InvalidParameterSpecException ipae) {
	    throw new RuntimeException (ps.getClass() + stringTable[6]);
	} catch (NoSuchProviderException nspe) {
	    throw new RuntimeException (stringTable[10]);
	}
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected void
    engineInit(int opmode, 
	       Key key, 
	       SecureRandom random)
    throws InvalidKeyException
    {
	// Decryption and unwrapping need the original salt, so this overload, which has no parameters,
	// rejects them. Encryption falls through with null parameters, which makes a fresh salt.
	if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
	    throw new InvalidKeyException (stringTable[4]);
	try {
	    engineInit (opmode, key, (AlgorithmParameterSpec) null, 
			random);
	} catch (InvalidAlgorithmParameterException iape) {
	    throw new RuntimeException (iape.getMessage());
	}
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected void
    engineInit(int opmode, 
	       Key key, 
	       AlgorithmParameterSpec params, 
	       SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// The same rule holds for spec callers: decrypting or unwrapping without parameters is
	// refused.
	if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
	    throw new InvalidAlgorithmParameterException (stringTable[4]);

	MessageDigest md;
	try {
	    // Only keys whose upper-cased algorithm name starts with the expected prefix are accepted.
	    // The key's encoded bytes serve as the password.
	    boolean ok = 
	    (key != null) &&
	    key.getAlgorithm().toUpperCase().startsWith (stringTable[14]);
	    if (!ok)
		throw new InvalidKeyException (stringTable[16]);
	
	    byte[] pass = key.getEncoded();
	
	    // With no parameters, an 8-byte salt is drawn from random. iterationCount keeps its
	    // current value: 10 on a new instance, or the count from an earlier init.
	    if (params == null) {
		salt = new byte[8];
		random.nextBytes (salt);
	    }  
	    else {
		if (!(params instanceof PBEParameterSpec))
		    throw new InvalidAlgorithmParameterException (stringTable[13]);
		salt = ((PBEParameterSpec) params).getSalt();
		// Exactly 8 bytes are required because the derivation splits the salt into two 4-byte
		// halves.
		if (salt.length != 8)
		    throw new InvalidAlgorithmParameterException (stringTable[15]);
		iterationCount = 
		    ((PBEParameterSpec) params).getIterationCount();
	    }

	    md = MessageDigest.getInstance (stringTable[12], stringTable[7]);

	    //perturb the salt if the first half equals the second half
            int k = 0;
            // k stops at the first index where the two halves differ, so it reaches 4 only when
            // bytes 0-3 equal bytes 4-7, as in salt 01 02 03 04 01 02 03 04. In that case the loop
            // below rewrites bytes of the first half.
            for (k = 0; k < 4 && salt[k] == salt[k+4]; k++);

            if (k == 4)
	    for (int i = 0; i < 2; i++) {
		byte tmp = salt[i];
		salt[i] = salt[3 - i];
		salt[2] = tmp;
	    }

	    IvParameterSpec iv = null;
	    DESedeKey desKey = null;
	    byte[] key_bytes = null;

	    // first half of the salt yields the key start, second half the key end and the IV
	    for (int i = 0; i < 2; i++) {
		// Each chain starts from a 4-byte half of the salt. Each iteration digests the previous
		// result followed by the password, so after the first pass hashed_data has the digest's
		// length.
		byte[] hashed_data = 
			new byte[salt.length / 2];
		System.arraycopy (salt, i * (salt.length / 2), 
				  hashed_data, 0, 
				  hashed_data.length);
		for (int j = 0; j < iterationCount; j++) {
		    md.update (hashed_data);
		    md.update (pass);
		    hashed_data = md.digest();
		}
		// Worked example with a 16-byte digest: the first chain fills key bytes 0-15. The second
		// chain's bytes 0-7 fill key bytes 16-23, and its bytes 8-15 become the 8-byte IV. The
		// copy offsets depend on the digest length.
		if (i == 0) {
		    key_bytes = new byte[24];
		    System.arraycopy (hashed_data, 0, key_bytes, 0, 
				      hashed_data.length);
		}
		else {
		    System.arraycopy (hashed_data, 0, key_bytes, 
				      hashed_data.length, 
				      hashed_data.length / 2);
		    iv = new IvParameterSpec (hashed_data, 
				      hashed_data.length / 2, 
				      hashed_data.length / 2);
		}
	    }
	    // The password bytes returned by getEncoded are overwritten with zeros once both chains
	    // are finished.
	    for (int i = 0; i < pass.length; i++)
		pass[i] = 0;

	    desKey = new DESedeKey (key_bytes);

	    // The inner cipher receives the derived key and IV with the caller's mode and random
	    // source. engineGetIV later reads the IV back from it.
	    cipher.engineInit (opmode, desKey, iv, random);
	}
	catch (NoSuchAlgorithmException nsae) {
	    // Checked lookup failures for the digest are rethrown unchecked with the same message.
	    throw new RuntimeException (nsae.getMessage());
	} catch (NoSuchProviderException nspe) {
	    throw new RuntimeException (nspe.getMessage());
	}
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected void
    engineInit(int opmode, 
	       Key key, 
	       AlgorithmParameters params, 
	       SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
	// Parameters are converted to a PBEParameterSpec, so parameters holding any other spec are
	// rejected. Null passes through and is handled as in the spec overload.
	PBEParameterSpec pbeParams = null;
	if (params != null)
	    try {
		pbeParams =
		    params.getParameterSpec (PBEParameterSpec.class);
	    } catch (InvalidParameterSpecException ipae) {
		throw new InvalidAlgorithmParameterException (stringTable[17]);
	    }

	engineInit (opmode, key, pbeParams, random);
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected byte[]
    engineUpdate(byte[] input, int inOffset, int inLen)
    {
	// Data calls pass straight through to the inner cipher; only key setup happens in this class.
	return cipher.engineUpdate (input, inOffset, inLen);
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected int
    engineUpdate(byte[] input, int inOffset, int inLen, 
		 byte[] output, int outOffset)
    throws ShortBufferException
    {
	return cipher.engineUpdate (input, inOffset, inLen, output, 
				    outOffset);
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected byte[]
    engineDoFinal(byte[] input, int inOffset, int inLen)
    throws IllegalBlockSizeException, BadPaddingException
    {
	return cipher.engineDoFinal (input, inOffset, inLen);
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected int
    engineDoFinal(byte[] input, int inOffset, int inLen, 
		  byte[] output, int outOffset)
    throws ShortBufferException, IllegalBlockSizeException, 
	BadPaddingException
    {
	return cipher.engineDoFinal (input, inOffset, inLen, output, 
				     outOffset);
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected int
    engineGetKeySize(Key key)
    throws InvalidKeyException
    {
	// 168 is returned whatever key is given: 24 key bytes carry 3 × 56 effective DES key bits.
	return 168;
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected byte[]
    engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
    {
	byte[] encoding = null;
	byte[] wrapped = null;
	try {
	    encoding = key.getEncoded();
	    // A key with no encoding cannot be wrapped. Otherwise its encoding is encrypted in one
	    // final step, and a BadPaddingException there leaves wrapped null, which is returned.
	    if (encoding == null || encoding.length == 0) 
  		throw new InvalidKeyException(stringTable[3]);

	    wrapped = engineDoFinal (encoding, 0, encoding.length);
	} catch (BadPaddingException bpe) {}
	return wrapped;
    }

    /**
     * @see javax.crypto.CipherSpi
     */
    protected Key
    engineUnwrap(byte[] wrappedKey, 
		 String wrappedKeyAlgorithm, 
		 int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
	byte[] encoding = null;
	Key key = null;
	try {
	    // Padding and block-size failures while decrypting both surface as an InvalidKeyException
	    // with no message.
	    encoding = engineDoFinal (wrappedKey, 0, wrappedKey.length);
	} catch (BadPaddingException bpe) {
	    throw new InvalidKeyException ();
	} catch (IllegalBlockSizeException ibse) {
	    throw new InvalidKeyException ();
	}
	
	// The decrypted bytes are rebuilt according to the key type. A type other than secret, private
	// or public leaves key null.
	if (wrappedKeyType == Cipher.SECRET_KEY)
	    key = 
	   ConstructKeys.makeSecretKey (encoding, wrappedKeyAlgorithm);
	else if (wrappedKeyType == Cipher.PRIVATE_KEY)
	    key = 
	   ConstructKeys.decodePrivateKey (encoding, 
					   wrappedKeyAlgorithm);
	else if (wrappedKeyType == Cipher.PUBLIC_KEY)
	    key = 
	   ConstructKeys.decodePublicKey (encoding, 
					  wrappedKeyAlgorithm);
	return key;
    }

    /**
     * Messages, algorithm names and provider names are read from this table by index.
     */
    private static final String[] stringTable;

    static {
	String[] encoded = {
	    "", "", "", "", "", "", "", "", "",
	    "", "", "", "", "", "", "", "", ""
	};
	stringTable = new String[encoded.length];
	// Each entry is decoded once at class load, before any constructor runs.
	for (int n = 0; n < encoded.length; n++)
	    stringTable[n] = decode (encoded[n]);
    }

    /**
     * Decodes an obfuscated string by XOR with a repeating five-value key.
     */
    private static String
    decode(String s)
    {
	char[] chars = s.toCharArray();
	for (int n = 0; n < chars.length; n++) {
	    int k;
	    // Each char is XORed with a key chosen by its position modulo 5, so positions 0, 5 and 10
	    // use 75 and position 6 uses 90.
	    switch (n % 5) {
	    case 0:
		k = 75;
		break;
	    case 1:
		k = 90;
		break;
	    case 2:
		k = 76;
		break;
	    case 3:
		k = 87;
		break;
	    default:
		k = 24;
		break;
	    }
	    chars[n] = (char) (chars[n] ^ k);
	}
	// The result is interned so equal decoded strings share one instance.
	return new String (chars).intern();
    }

}
