package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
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

final public class PBEWithMD5AndTripleDESCipher extends CipherSpi
{

	/**
	 * The underlying DESede cipher.
	 *
	 */
	protected DESedeCipher cipher;

	/**
	 * Salt bytes used to derive the key. Proper size is 8 bytes.
	 *
	 */
	protected byte[] salt;

	/**
	 * Iteration count used to derive the key and IV. Default is 10.
	 * 
	 */
	protected int iterationCount = 10;

	public PBEWithMD5AndTripleDESCipher() throws NoSuchAlgorithmException,
	        NoSuchPaddingException
	{
		if(!IBMJCE.isVerified(this.getClass())) throw new SecurityException(encodedStrings[16]);

		cipher = new DESedeCipher();
		cipher.engineSetMode(encodedStrings[1]);
		cipher.engineSetPadding(encodedStrings[9]);
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException
	{
		if(mode != null && !mode.equalsIgnoreCase(encodedStrings[1]))
		{
			throw new NoSuchAlgorithmException(encodedStrings[0] + mode);
		}
	}

	protected void engineSetPadding(String padding)
	        throws NoSuchPaddingException
	{
		if(padding != null && !padding .equalsIgnoreCase(encodedStrings[9]))
		{
			throw new NoSuchPaddingException(encodedStrings[8] + padding);
		}
	}

	protected int engineGetBlockSize()
	{
		return cipher.engineGetBlockSize ();
	}

	protected int engineGetOutputSize(int inputLen)
	{
		return cipher.engineGetOutputSize (inputLen);
	}

	protected byte[] engineGetIV()
	{
		return cipher.engineGetIV ();
	}

	protected AlgorithmParameters engineGetParameters()
	{
		AlgorithmParameters result = null;

		if(salt == null) return null;

		PBEParameterSpec spec = new PBEParameterSpec (salt, iterationCount);

		try
		{
			result = AlgorithmParameters
			        .getInstance (encodedStrings[3], encodedStrings[6]);
			result.init (spec);
		} catch(NoSuchAlgorithmException e)
		{
			throw new RuntimeException(encodedStrings[7]);
		} catch(InvalidParameterSpecException e)
		{
			throw new RuntimeException(spec.getClass() + encodedStrings[5]);
		} catch(NoSuchProviderException e)
		{
			throw new RuntimeException(encodedStrings[4]);
		}
		return result;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random)
	        throws InvalidKeyException
	{
		if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
		{
			/*
			 * We cant initialise the cipher if we are to decrypt it but dont
			 * know how it was encrypted.
			 */
			throw new InvalidKeyException(encodedStrings[13]);
		}
		try
		{
			engineInit (opmode, key, (AlgorithmParameterSpec) null, random);
		} catch(InvalidAlgorithmParameterException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Initializes this cipher
	 * 
	 * @param opmode
	 *            the operation mode of this cipher (this is one of the following:
	 *            ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
	 * 
	 * @param key
	 *            the key
	 * 
	 * @param params
	 *            the parameters
	 * 
	 * @param random
	 *            the source of randomness
	 * 
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for initializing this
	 *                cipher.
	 * 
	 * @exception InvalidAlgorithmParameterException
	 *                if the given parameters are inappropriate for this cipher
	 */
	protected void engineInit(int opmode, Key key,
	        AlgorithmParameterSpec params, SecureRandom random)
	        throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
		{
			/*
			 * We cant initialise the cipher if we are to decrypt or unwrap but
			 * have not params.
			 */
			if(params == null)
			{
				throw new InvalidAlgorithmParameterException(encodedStrings[13]);
			}
		}

		if(key == null
		|| !key.getAlgorithm().toUpperCase().startsWith(encodedStrings[10]))
			throw new InvalidKeyException(encodedStrings[12]);
		
		byte[] passphrase = key.getEncoded();
		
		if(params == null)
		{
			salt = new byte[8];
			random.nextBytes (salt); //Create a random salt.
		}
		else
		{
			if(!(params instanceof PBEParameterSpec))
				throw new InvalidAlgorithmParameterException(encodedStrings[14]);

			salt = ((PBEParameterSpec) params).getSalt ();
			if(salt.length != 8) throw new InvalidAlgorithmParameterException(encodedStrings[11]);

			iterationCount = ((PBEParameterSpec) params).getIterationCount ();
		}
		
		MD5 md5 = new MD5 ();

		// If both salt halves are equal, invert the first half.
		int count = 0;
		while(count < 4)
		{
			if(salt[count] != salt[count + 4]) break;
			count++;
		}

		if(count == 4)
		{
			for(int j = 0; j < 2; j++)
			{
				byte temp = salt[j];
				salt[j] = salt[3 - j];
				salt[3 - j] = temp;
			}
		}

		// Digest each salt half together with the password using MD5,
		// iterationCount times per half.

		byte[] digest = null;
		byte[] keyBytes = null;
		IvParameterSpec iv = null;
		DESedeKey desedeKey = null;

		for(count = 0; count < 2; count++)
		{
			byte[] digestinput = new byte[salt.length / 2];
			System.arraycopy (salt, count * (salt.length / 2), digestinput, 0,
			        digestinput.length);
			for(int i = 0; i < iterationCount; i++)
			{
				md5.engineUpdate (digestinput, 0, digestinput.length);
				md5.engineUpdate (passphrase, 0, passphrase.length);
				digest = md5.engineDigest ();

				// Now, re-use the digested vector as input to the next pass.
				digestinput = digest;
			}

			digest = digestinput;

			if(count == 0)
			{
				// The first digest forms the start of the key.
				keyBytes = new byte[24];
				System.arraycopy (digest, 0, keyBytes, 0, digest.length);
			} else
			{
				// The first half of the second digest completes the key,
				// its second half forms the initialisation vector (IV).
				System.arraycopy (digest, 0, keyBytes, digest.length,
				        digest.length / 2);
				iv = new IvParameterSpec (digest, digest.length / 2,
				        digest.length / 2);
			}
		}
		Arrays.fill (passphrase, (byte)0);
		desedeKey = new DESedeKey (keyBytes);
		//Now we are ready to start.
		cipher.engineInit (opmode, desedeKey, iv, random);
	}

	/**
	 * Initializes this PBE cipher
	 * 
	 * @param opmode
	 *            the operation mode of this cipher (this is one of the following:
	 *            ENCRYPT_MODE, DECRYPT_MODE, WRAP_MODE or UNWRAP_MODE)
	 * 
	 * @param key
	 *            the encryption key
	 * 
	 * @param params
	 *            encryption parameters
	 * 
	 * @param random
	 *            the source of randomness
	 * 
	 * @exception InvalidKeyException
	 *                if the given key is inappropriate for
	 *                initializing this cipher, or requires algorithm parameters
	 *                that cannot be determined from the given key.
	 * 
	 * @exception InvalidAlgorithmParameterException
	 *                if the given algorithm parameters are inappropriate for this
	 *                cipher
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
	        SecureRandom random) throws InvalidKeyException,
	        InvalidAlgorithmParameterException
	{
		PBEParameterSpec paramSpec = null;
		if(params != null)
		{
			try
			{
				paramSpec = params
				        .getParameterSpec (PBEParameterSpec.class);
			} catch(java.security.spec.InvalidParameterSpecException e)
			{
				throw new InvalidAlgorithmParameterException (encodedStrings[15]);
			}
		}

		engineInit (opmode, key, paramSpec, random);
	}

	/**
	 * Continues a multiple-part encryption or decryption operation (depending on
	 * how this cipher was initialized).
	 * <p>
	 * @param input              the input buffer
	 * @param inputOffset       the offset in <code>input</code> where the input starts
	 * @param inputLen          the input length
	 * @return                  the new buffer with the result
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
	{
		return cipher.engineUpdate (input, inputOffset, inputLen);
	}

	/**
	 * Continues a multiple-part encryption or decryption operation (depending on
	 * how this cipher was initialized), processing another data part.
	 * <p>
	 * @param input              the input buffer
	 * @param inputOffset       the offset in <code>input</code> where the input starts
	 * @param inputLen          the input length
	 * @param output             the buffer for the result
	 * @param outputOffset      the offset in <code>output</code> where the result is stored
	 * @return                  the number of bytes stored in <code>output</code>
	 *
	 * @exception ShortBufferException  if the given output buffer may be too small to hold the result.
	 */
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
	        byte[] output, int outputOffset) throws ShortBufferException
	{
		return cipher.engineUpdate (input, inputOffset, inputLen, output, outputOffset);
	}

	/**
	 * Encrypts or decrypts data in a single-part operation, or finishes a multiple-
	 * part operation. The data is encrypted or decrypted, depending on how this
	 * cipher was initialized.
	 * <p>
	 * @param input              the input buffer
	 * @param inputOffset       the offset in <code>input</code> where the input starts
	 * @param inputLen          the input length
	 * <p>
	 * @return                  the new buffer with the result
	 * 
	 * @exception IllegalBlockSizeException  if this cipher is a block cipher,
	 * and no padding has been requested (only in encryption mode), and the total
	 * input length of the data processed by this cipher is not a multiple of
	 * block size; or if this encryption algorithm is unable to
	 * process the input data provided.
	 * @exception BadPaddingException if this cipher is in decryption mode,
	 * and (un)padding has been requested, but the decrypted data is not
	 * bounded by the appropriate padding bytes
	 */
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	        throws IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal (input, inputOffset, inputLen);

	}

	/**
	 * Encrypts or decrypts data in a single-part operation, or finishes a multiple-part
	 * operation. The data is encrypted or decrypted, depending on how this cipher was initialized.
	 * <p>
	 * @param input              the input buffer
	 * @param inputOffset       the offset in <code>input</code> where the input starts
	 * @param inputLen          the input length
	 * @param output             the buffer for the result
	 * @param outputOffset      the offset in <code>output</code> where the result is stored
	 * @return                  the number of bytes stored in <code>output</code>
	 * <p>
	 * @exception IllegalBlockSizeException	if this cipher is a block cipher, and
	 * no padding has been requested (only in encryption mode), and the total input
	 * length of the data processed by this cipher is not a multiple of block size;
	 * or if this encryption algorithm is unable to process the input data provided.
	 * @exception ShortBufferException		if the given output buffer
	 * is too small to hold the result
	 * @exception BadPaddingException		if this cipher is in decryption mode,
	 * and (un)padding has been requested, but the decrypted data is not
	 * bounded by the appropriate padding bytes
	 */
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
	        byte[] output, int outputOffset) throws ShortBufferException,
	        IllegalBlockSizeException, BadPaddingException
	{
		return cipher.engineDoFinal (input, inputOffset, inputLen, output, outputOffset);

	}

	protected int engineGetKeySize(Key key) throws InvalidKeyException
	{
		return 168; //Fixed key size for PBEwithMD5AndTripleDES.
	}

	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
	        InvalidKeyException
	{
		byte[] encoded = null;
		byte[] wrappedKey = null;
		try
		{
			encoded = key.getEncoded ();
			if(encoded == null || encoded.length == 0)
				throw new InvalidKeyException(encodedStrings[2]);

			wrappedKey = this.engineDoFinal (encoded, 0, encoded.length);
		} catch(BadPaddingException e)
		{
		} // Ignored; null is returned.

		return wrappedKey;
	}

	protected Key engineUnwrap(byte[] wrapped, String algorithm, int type)
	        throws InvalidKeyException, NoSuchAlgorithmException
	{
		byte[] encodedKey = null;
		Key key = null;
		try
		{
			encodedKey = this.engineDoFinal (wrapped, 0, wrapped.length);
		} catch(BadPaddingException e)
		{
			throw new InvalidKeyException();
		} catch(IllegalBlockSizeException e)
		{
			throw new InvalidKeyException();
		}

		switch(type)
		{
			case Cipher.PRIVATE_KEY:
				key = ConstructKeys.decodePrivateKey (encodedKey, algorithm);
			break;
			case Cipher.PUBLIC_KEY:
				key = ConstructKeys.decodePublicKey (encodedKey, algorithm);
			break;
			case Cipher.SECRET_KEY:
				key = ConstructKeys.makeSecretKey(encodedKey, algorithm);
			break;
		}
		return key;

	}


	private static final String[] encodedStrings;

	static
	{
		int index = 0;
		int temp = -1;
		String[] strings = new String[17];
		String s = "";
		decode:
		while(true)
		{
			char[] data = s.toCharArray();
			int len = data.length;
			for(int i = 0; i < len; i++)
			{
				switch(i % 5)
				{
					case 0:
						data[i] = (char)(36 ^ data[i]);
					break;
					case 1:
						data[i] = (char)(99 ^ data[i]);
					break;
					case 2:
						data[i] = (char)(63 ^ data[i]);
					break;
					case 3:
						data[i] = (char)(21 ^ data[i]);
					break;
					case 4:
						data[i] = (char)(106 ^ data[i]);
					break;
					default:
				}
			}
			s = new String(data);
			s = s.intern();
			switch(temp)
			{
				case 0:
					temp = 1;
					strings[index] = s;
					index = 2;
					s = "";
				break;
				case 1:
					temp = 2;
					strings[index] = s;
					index = 3;
					s = "";
				break;
				case 2:
					temp = 3;
					strings[index] = s;
					index = 4;
					s = "";
				break;
				case 3:
					temp = 4;
					strings[index] = s;
					index = 5;
					s = "";
				break;
				case 4:
					temp = 5;
					strings[index] = s;
					index = 6;
					s = "";
				break;
				case 5:
					temp = 6;
					strings[index] = s;
					index = 7;
					s = "";
				break;
				case 6:
					temp = 7;
					strings[index] = s;
					index = 8;
					s = "";
				break;
				case 7:
					temp = 8;
					strings[index] = s;
					index = 9;
					s = "";
				break;
				case 8:
					temp = 9;
					strings[index] = s;
					index = 10;
					s = "";
				break;
				case 9:
					temp = 10;
					strings[index] = s;
					index = 11;
					s = "";
				break;
				case 10:
					temp = 11;
					strings[index] = s;
					index = 12;
					s = "";
				break;
				case 11:
					temp = 12;
					strings[index] = s;
					index = 13;
					s = "";
				break;
				case 12:
					temp = 13;
					strings[index] = s;
					index = 14;
					s = "";
				break;
				case 13:
					temp = 14;
					strings[index] = s;
					index = 15;
					s = "";
				break;
				case 14:
					temp = 15;
					strings[index] = s;
					index = 16;
					s = "";
				break;
				case 15:
					strings[index] = s;
				break decode;
				default:
					strings[index] = s;
					temp = 0;
					index = 1;
					s = "";
				break;
			}
		}
		encodedStrings = strings;
	}
}
