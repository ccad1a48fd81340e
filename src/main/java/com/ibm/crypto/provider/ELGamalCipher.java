/*
 * Implements an ElGamal cipher behind the JCE CipherSpi interface, using the public key of a
 * Diffie-Hellman key pair to encrypt and the private key to decrypt. engineInit drops any previous
 * message, picks the mode from the key type and sets the block size to the byte length of the
 * prime modulus. Update calls append input to a pending buffer, and processChunk turns every
 * complete block into output. doFinal then runs finishBlock on what remains and resets the buffer
 * and the ephemeral value. In encrypt mode the output starts with one block holding the ephemeral
 * value from ElGamalCore.calculateA, followed by padded blocks; decrypt mode takes that first
 * block for RsaBlindingDecryptor.setA, then decrypts each block and strips its padding with
 * findDataStart.
 */
package com.ibm.crypto.provider;

import com.ibm.misc.Debug;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
  * This class implements the ElGamal Cipher algorithm.
  */
final public class ELGamalCipher extends CipherSpi {

	/**
	 * Built only in encrypt mode, from the public key's Y, P and G; when it and decryptor are both
	 * null the cipher is uninitialized and update, doFinal and engineGetOutputSize throw
	 * IllegalStateException.
	 */
	private ElGamalCore encryptor;
	/**
	 * Built only in decrypt mode, from the private value X and P; it must receive the ephemeral
	 * block through setA before any data block is decrypted.
	 */
	private RsaBlindingDecryptor decryptor;
	/**
	 * Any value other than Cipher.ENCRYPT_MODE takes the decrypt path everywhere in this class.
	 */
	private int opMode;
	/**
	 * Byte length of the prime modulus, between 128 and 512 and a multiple of 8 once initialized,
	 * and 0 before that; every ciphertext block, including the ephemeral one, has exactly this
	 * length.
	 */
	private int blockSize;
	/**
	 * Input not yet turned into output; in encrypt mode it holds plaintext, so it is zeroed before
	 * each replacement.
	 */
	private byte[] buffer = new byte[0];
	/**
	 * The ephemeral block for the current message; null until the first output in encrypt mode, or
	 * until the first blockSize bytes are read in decrypt mode, and reset at doFinal and init so
	 * each message gets its own.
	 */
	private byte[] ephemeralA = null;
	/**
	 * Every trace call is guarded by this being non-null and debugEnabled being true.
	 */
	private static Debug debug = null;
	
	/**
	 * Only ever set to 0, for the single padding name engineSetPadding accepts.
	 */
	private int padding = 0;
	
	
	/** @see javax.crypto.Cipher */
	@Override
	protected void engineInit(int opmode, Key key, java.security.SecureRandom random) throws
	InvalidKeyException {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {opmode, key, random};
			debug.entry(16384L, debugClassName, stringTable10[8], debugParameters);
		}
		
		// A key must be provided
		if (key == null) {
			if ((debug != null) && debugEnabled) {
				debug.text(16384L, debugClassName, stringTable10[8], stringTable10[26]);
				debug.exit(16384L, debugClassName, stringTable10[8]);
			}
			throw new InvalidKeyException(stringTable10[26]);
		}
		
		// Clears the state of any earlier message so a second init starts a fresh stream.
		ephemeralA = null;
		encryptor = null;
		decryptor = null;
		
		// This test runs before opMode is overwritten, so the previous mode decides; only an
		// encrypt-mode buffer holds plaintext that must be zeroed.
		if (opMode == Cipher.ENCRYPT_MODE && buffer != null) {
			java.util.Arrays.fill(buffer, (byte) 0);
		}
		buffer = new byte[0];
		blockSize = 0;
		
		opMode = opmode; // ENCRYPT_MODE or DECRYPT_MODE
		this.random = random;
		
		if (opMode == Cipher.ENCRYPT_MODE) {
			// Modulus = prime; Y = public value; G = base
			if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
				if ((debug != null) && debugEnabled) {
					debug.text(16384L, debugClassName, stringTable10[8], stringTable10[28]);
					debug.exit(16384L, debugClassName, stringTable10[8]);
				}
				throw new InvalidKeyException(stringTable10[28]);
			}
			javax.crypto.interfaces.DHPublicKey pk = (javax.crypto.interfaces.DHPublicKey) key;
			BigInteger mod = pk.getParams().getP();
			blockSize = BigIntegerUtils.toBytes(mod).length;
			// Rejects moduli whose byte form is outside 128..512 or not a multiple of 8; a
			// 256-byte form passes, while 130 bytes fails the multiple-of-8 test.
			if (blockSize < 128 || blockSize > 512 || (blockSize % 8) != 0) {
				throw new InvalidKeyException(stringTable10[27] + blockSize + stringTable10[29]);
			}
			// Receives the SecureRandom given to init, which may be null at this point; the lazy
			// lookup in processChunk sets only this.random.
			encryptor = new ElGamalCore(pk.getY(), mod, pk.getParams().getG(), blockSize, this.random);
		} else {
			// Modulus = prime; X = private value
			if (!(key instanceof javax.crypto.interfaces.DHPrivateKey)) {
				if ((debug != null) && debugEnabled) {
					debug.text(16384L, debugClassName, stringTable10[8], stringTable10[25]);
					debug.exit(16384L, debugClassName, stringTable10[8]);
				}
				throw new InvalidKeyException(stringTable10[25]);
			}
			javax.crypto.interfaces.DHPrivateKey sk = (javax.crypto.interfaces.DHPrivateKey) key;
			BigInteger mod = sk.getParams().getP();
			blockSize = BigIntegerUtils.toBytes(mod).length;
			if (blockSize < 128 || blockSize > 512 || (blockSize % 8) != 0) {
				throw new InvalidKeyException(stringTable10[27] + blockSize + stringTable10[29]);
			}
			// No random is needed on the decrypt side; the ephemeral value arrives later from the
			// ciphertext.
			decryptor = new RsaBlindingDecryptor(sk.getX(), mod);
		}
		
		if ((debug != null) && debugEnabled) {
			debug.exit(16384L, debugClassName, stringTable10[8]);
		}
	}

	/**
	 * Initialization with AlgorithmParameters always throws, so the key-and-random overload is the
	 * only usable init.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameters params,
			java.security.SecureRandom random) throws InvalidKeyException,
					InvalidAlgorithmParameterException {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {opmode, key, params, random};
			debug.entry(16384L, debugClassName, stringTable10[8], debugParameters);
			debug.text(16384L, debugClassName, stringTable10[8], stringTable10[7]);
			debug.exit(16384L, debugClassName, stringTable10[8]);
		}
		
		throw new RuntimeException(stringTable10[7]);
	}

	/**
	 * Initialization with an AlgorithmParameterSpec always throws as well.
	 */
	@Override
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
			java.security.SecureRandom random) {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {opmode, key, params, random};
			debug.entry(16384L, debugClassName, stringTable10[8], debugParameters);
			debug.text(16384L, debugClassName, stringTable10[8], stringTable10[18]);
			debug.exit(16384L, debugClassName, stringTable10[8]);
		}
		
		throw new RuntimeException(stringTable10[18]);
	}

	/**
	 * Accepts a blank, empty or single named mode silently; a null mode also returns without error
	 * because neither branch matches it.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {mode};
			debug.entry(16384L, debugClassName, stringTable10[23], debugParameters);
		}
		
		if (mode != null && (mode.equals(" ") || mode.equals("") || mode.equals(stringTable10[20]))) {
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[23]);
			}
			return;
		}
		
		if (mode != null) {
			NoSuchAlgorithmException nsae = new NoSuchAlgorithmException(stringTable10[22] + mode + stringTable10[21]);
			if ((debug != null) && debugEnabled) {
				debug.text(16384L, debugClassName, stringTable10[23], stringTable10[22] +
						mode + stringTable10[21]);
				debug.exception(16384L, debugClassName, stringTable10[23], nsae);
				debug.exit(16384L, debugClassName, stringTable10[23]);
			}
			throw nsae;
		}
	}

	/** @see javax.crypto.Cipher */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {padding};
			debug.entry(16384L, debugClassName, stringTable10[31], debugParameters);
			debug.exit(16384L, debugClassName, stringTable10[31], padding);
		}
		
		if (padding.equalsIgnoreCase(stringTable10[30])) {
			this.padding = 0;
			return;
		}
		
		NoSuchPaddingException nspe = new NoSuchPaddingException(stringTable10[32] + padding + stringTable10[21]);
		
		if ((debug != null) && debugEnabled) {
			debug.text(16384L, debugClassName, stringTable10[31], stringTable10[32] +
					padding + stringTable10[21]);
			debug.exception(16384L, debugClassName, stringTable10[31], nspe);
			debug.exit(16384L, debugClassName, stringTable10[31]);
		}
		
		throw nspe;
	}

	/** @see javax.crypto.Cipher */
	@Override
	protected int engineGetBlockSize() {
		if ((debug != null) && debugEnabled) {
			debug.entry(16384L, debugClassName, stringTable10[33]);
			debug.exit(16384L, debugClassName, stringTable10[33], blockSize);
		}
		return blockSize;
	}

	/** @see javax.crypto.Cipher */
	@Override
	protected int engineGetOutputSize(int length) {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {length};
			debug.entry(16384L, debugClassName, stringTable10[14], debugParameters);
		}
		
		if (encryptor == null && decryptor == null) {
			if ((debug != null) && debugEnabled) {
				debug.text(16384L, debugClassName, stringTable10[14], stringTable10[1]);
				debug.exit(16384L, debugClassName, stringTable10[14]);
			}
			throw new IllegalStateException(stringTable10[1]);
		}
		
		// A block carries at most blockSize - 10 data bytes; with blockSize 128, 0 pending and
		// length 300, 300 > 118 gives 256 + (300 / 118) * 128 = 512, matching the ephemeral block,
		// two full blocks and the final block.
		if (length + buffer.length > blockSize - 10) {
			int size = blockSize * 2 + ((length + buffer.length) / (blockSize - 10) * blockSize);
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[14], size);
			}
			return size;
		} else {
			// Enough for the ephemeral block plus one final block, e.g. 256 for blockSize 128 and
			// input of at most 118 bytes.
			int size = blockSize * 2;
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[14], size);
			}
			return size;
		}
	}

	/**
	 * The cipher uses no IV, so asking for one always throws.
	 */
	@Override
	protected byte[] engineGetIV() {
		if ((debug != null) && debugEnabled) {
			debug.entry(16384L, debugClassName, stringTable10[6]);
			debug.text(16384L, debugClassName, stringTable10[6], stringTable10[5]);
			debug.exit(16384L, debugClassName, stringTable10[6]);
		}
		throw new RuntimeException(stringTable10[5]);
	}

	/**
	 * No algorithm parameters exist to report, so null is always returned.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		if ((debug != null) && debugEnabled) {
			debug.entry(16384L, debugClassName, stringTable10[24]);
			debug.exit(16384L, debugClassName, stringTable10[24], null);
		}
		return null;
	}

	/** @see javax.crypto.Cipher */
	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {input, inputOffset, inputLen};
			debug.entry(16384L, debugClassName, stringTable10[0], debugParameters);
		}
		
		if (encryptor == null && decryptor == null) {
			if ((debug != null) && debugEnabled) {
				debug.text(16384L, debugClassName, stringTable10[0], stringTable10[1]);
				debug.exit(16384L, debugClassName, stringTable10[0]);
			}
			throw new IllegalStateException(stringTable10[1]);
		}
		
		// Works on a copy of the caller's range; processChunk merges it into buffer.
		byte[] in = BigIntegerUtils.copyRange(input, inputOffset, inputLen);
		byte[] output = processChunk(in);
		
		if ((debug != null) && debugEnabled) {
			debug.exit(16384L, debugClassName, stringTable10[0]);
		}
		
		// In encrypt mode the copy holds plaintext and is zeroed, unless the helper returned the
		// caller's array or the buffer itself.
		if (opMode == Cipher.ENCRYPT_MODE && in != input && in != buffer) {
			java.util.Arrays.fill(in, (byte) 0);
		}
		
		return output;
	}

	/** @see javax.crypto.Cipher */
	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws ShortBufferException {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {input, inputOffset, inputLen, output, outputOffset};
			debug.entry(16384L, debugClassName, stringTable10[0], debugParameters);
		}
		
		// Snapshots buffer and ephemeralA so a ShortBufferException can roll the call back; only
		// these two fields are restored, and encryptor state and consumed random bytes are not.
		byte[] savedBuffer = buffer.clone();
		byte[] savedA = ephemeralA;
		byte[] buf = engineUpdate(input, inputOffset, inputLen);
		// No complete block was produced, so the output array is never touched.
		if (buf == null || buf.length == 0) {
			java.util.Arrays.fill(savedBuffer, (byte) 0);
			return 0;
		}
		
		// Check if buffer provided is long enough to hold data
		if (buf.length > output.length - outputOffset) {
			if ((debug != null) && debugEnabled) {
				debug.text(16384L, debugClassName, stringTable10[0], stringTable10[2] +
				(output.length - outputOffset) + stringTable10[4] + buf.length);
				debug.exit(16384L, debugClassName, stringTable10[0]);
			}
			
			// Decrypted output is plaintext and is zeroed before the exception leaves.
			if (opMode == Cipher.DECRYPT_MODE) {
				java.util.Arrays.fill(buf, (byte) 0);
			}
			
			// Undo the call, so that it can be repeated with a larger buffer
			buffer = savedBuffer;
			ephemeralA = savedA;
			throw new ShortBufferException(stringTable10[2] + (output.length - outputOffset) +
					stringTable10[4] + buf.length + stringTable10[3]);
		}
		java.util.Arrays.fill(savedBuffer, (byte) 0);
		
		// Copy buf to provided buffer
		System.arraycopy(buf, 0, output, outputOffset, buf.length);
		
		if ((debug != null) && debugEnabled) {
			debug.exit(16384L, debugClassName, stringTable10[0], buf.length);
		}
		
		if (opMode == Cipher.DECRYPT_MODE) {
			java.util.Arrays.fill(buf, (byte) 0);
		}
		
		return buf.length;
	}

	/** @see javax.crypto.Cipher */
	@Override
	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
	throws IllegalBlockSizeException, BadPaddingException {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {input, inputOffset, inputLen};
			debug.entry(16384L, debugClassName, stringTable10[19], debugParameters);
		}
		
		if (encryptor == null && decryptor == null) {
			if ((debug != null) && debugEnabled) {
				debug.text(16384L, debugClassName, stringTable10[19], stringTable10[1]);
				debug.exit(16384L, debugClassName, stringTable10[19]);
			}
			throw new IllegalStateException(stringTable10[1]);
		}
		
		// A null input means no more data; only the pending bytes are finished.
		if (input == null) {
			
			// Process the remaining buffered data
			byte[] output = finishBlock();
			
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[19]);
			}
			
			// Encrypt-mode buffer contents are plaintext, so they are zeroed before the reset.
			if (opMode == Cipher.ENCRYPT_MODE) {
				java.util.Arrays.fill(buffer, (byte) 0);
			}
			
			// Reset the cipher state
			ephemeralA = null;
			buffer = new byte[0];
			
			return output;
		} else {
			// Feeds the last input through the update path first, so complete blocks are emitted
			// in order before the final block.
			byte[] buf = engineUpdate(input, inputOffset, inputLen);
			
			// Process the remaining buffered data
			byte[] finalOutput = finishBlock();
			
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[19]);
			}
			
			byte[] retval = BigIntegerUtils.concat(buf, finalOutput);
			
			// In decrypt mode both pieces are plaintext; each is zeroed unless concat returned
			// that same array as the result.
			if (opMode == Cipher.DECRYPT_MODE) {
				if (retval != buf) {
					java.util.Arrays.fill(buf, (byte) 0);
				}
				if (retval != finalOutput) {
					java.util.Arrays.fill(finalOutput, (byte) 0);
				}
			} else {
				java.util.Arrays.fill(buffer, (byte) 0);
			}
			
			// Reset the cipher state
			ephemeralA = null;
			buffer = new byte[0];
			
			return retval;
		}
	}

	/** @see javax.crypto.Cipher */
	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output,
			int outputOffset) throws IllegalBlockSizeException,ShortBufferException,BadPaddingException {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {input, inputOffset, inputLen, output, outputOffset};
			debug.entry(16384L, debugClassName, stringTable10[19], debugParameters);
		}
		
		// Snapshot for rollback, as in the output-array update; engineDoFinal has already reset
		// state by the time the size check fails, so restoring these two fields brings back the
		// bytes that were pending before this call.
		byte[] savedBuffer = buffer.clone();
		byte[] savedA = ephemeralA;
		byte[] buf = engineDoFinal(input, inputOffset, inputLen);
		
		// Check if buffer provided is long enough to hold data
		if (buf.length > output.length - outputOffset) {
			if ((debug != null) && debugEnabled) {
				debug.text(16384L, debugClassName, stringTable10[19], stringTable10[2] +
				(output.length - outputOffset) + stringTable10[4] + buf.length);
				debug.exit(16384L, debugClassName, stringTable10[19]);
			}
			
			if (opMode == Cipher.DECRYPT_MODE) {
				java.util.Arrays.fill(buf, (byte) 0);
			}
			
			// Undo the call, so that it can be repeated with a larger buffer
			buffer = savedBuffer;
			ephemeralA = savedA;
			throw new ShortBufferException(stringTable10[2] + (output.length - outputOffset) +
					stringTable10[4] + buf.length + stringTable10[3]);
		}
		java.util.Arrays.fill(savedBuffer, (byte) 0);
		
		// Copy buf to provided buffer
		System.arraycopy(buf, 0, output, outputOffset, buf.length);
		
		if ((debug != null) && debugEnabled) {
			debug.exit(16384L, debugClassName, stringTable10[19], buf.length);
		}
		
		if (opMode == Cipher.DECRYPT_MODE) {
			java.util.Arrays.fill(buf, (byte) 0);
		}
		
		return buf.length;
	}

	/**
	  * Encrypt or decrypt data <code>in</code>, according to <code>opMode</code> using ElGamal,
	  * processing only complete blocks and keeping the rest buffered.
	  */
	private byte[] processChunk(byte[] in) {
		if ((debug != null) && debugEnabled) {
			Object[] debugParameters = {in};
			debug.entry(16384L, debugClassName, stringTable10[10], debugParameters);
		}
		
		byte[] output = new byte[0];
		byte[] block = new byte[0];
		byte[] decrypted = new byte[0];
		byte[] cipherBlock = new byte[0];
		byte[] randomByte = new byte[] {0};

		try {
			// Fetches a SecureRandom lazily when init got none; a failure here is only logged.
			if (random == null) {
				random = java.security.SecureRandom.getInstance(stringTable10[9], stringTable10[13]);
			}
		} catch (Exception e) {
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[10]);
				debug.exception(16384L, debugClassName, stringTable10[10], e);
			}
		}
		
		// Joins pending bytes and new input; the old encrypt-mode buffer is zeroed once replaced.
		byte[] temp = BigIntegerUtils.concat(buffer, in);
		if (opMode == Cipher.ENCRYPT_MODE && temp != buffer) {
			java.util.Arrays.fill(buffer, (byte) 0);
		}
		buffer = temp;
		
		if (opMode == Cipher.ENCRYPT_MODE) {
			// The ephemeral value is emitted once per message, before any data block.
			if (ephemeralA == null) {
				ephemeralA = encryptor.calculateA();
				// Recomputed until its byte form is exactly blockSize long, so the decryptor can
				// split the stream at fixed offsets; i only counts retries for the trace.
				for (int i = 0; ephemeralA.length != blockSize;) {
					if ((debug != null) && debugEnabled) {
						debug.text(16384L, debugClassName, stringTable10[10], stringTable10[12] + i++);
					}
					ephemeralA = encryptor.calculateA();
				}
				output = BigIntegerUtils.concat(output, ephemeralA);
			}
			if ((debug != null) && debugEnabled) {
				debug.text(16384L, debugClassName, stringTable10[10], stringTable10[11]);
			}
			// The strict > always leaves between 1 and blockSize - 10 bytes, or none, pending for
			// finishBlock, which pads them into the final block.
			while(buffer.length > (blockSize - 10)) {
				
				// Create padded input
				block = new byte[blockSize];
				int a = 0;
				block[a++] = (byte) 0;
				// Use block type 2 padding
				block[a++] = (byte) 2;
				
				// Fills indices 2 to 8 with seven nonzero random bytes, so the first zero after
				// the 00 02 header is the separator at index 9.
				while (a < 9) {
					do {
						random.nextBytes(randomByte);
					} while (randomByte[0] == 0);
					block[a++] = randomByte[0];
				}
				
				block[a++] = (byte) 0;
				
				int source = 0;
				// Copies blockSize - 10 data bytes, e.g. 118 for blockSize 128, into indices 10
				// onward.
				while (a < blockSize) {
					block[a++] = buffer[source++];
				}
				
				output = BigIntegerUtils.concat(output, encryptor.encrypt(block));
				
				// Drops the consumed bytes and zeroes the old buffer.
				temp = BigIntegerUtils.copyRange(buffer, source, buffer.length - source);
				if (temp != buffer) {
					java.util.Arrays.fill(buffer, (byte) 0);
				}
				buffer = temp;
			}
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[10]);
			}
			return output;
		} else {
			// The strict > keeps at least one block pending for finishBlock; with blockSize 128
			// and 384 fresh bytes, the first pass takes the ephemeral block, the second decrypts
			// one block, and 128 bytes remain.
			while(buffer.length > blockSize) {
				// The first blockSize bytes of a message are the ephemeral value, not data.
				if (ephemeralA == null) {
					ephemeralA = BigIntegerUtils.copyRange(buffer, 0, blockSize);
					decryptor.setA(ephemeralA);
					buffer = BigIntegerUtils.copyRange(buffer, blockSize, buffer.length - blockSize);
					continue;
				}
				cipherBlock = BigIntegerUtils.copyRange(buffer, 0, blockSize);
				decrypted = decryptor.decrypt(cipherBlock);
				
				int start = findDataStart(decrypted); // checks the 00 02 header and padding
				if (start < 0) {
					java.util.Arrays.fill(decrypted, (byte) 0);
					if ((debug != null) && debugEnabled) {
						debug.text(16384L, debugClassName, stringTable10[10], stringTable10[15]);
						debug.exit(16384L, debugClassName, stringTable10[10]);
					}
					// Bad padding during update surfaces as a RuntimeException, while finishBlock
					// uses BadPaddingException.
					throw new RuntimeException(stringTable10[15]);
				}
				block = BigIntegerUtils.copyRange(decrypted, start, blockSize - start);
				// Output grows by the unpadded data; intermediate plaintext copies are zeroed.
				temp = BigIntegerUtils.concat(output, block);
				if (temp != output) {
					java.util.Arrays.fill(output, (byte) 0);
				}
				if (temp != block) {
					java.util.Arrays.fill(block, (byte) 0);
				}
				output = temp;
				buffer = BigIntegerUtils.copyRange(buffer, blockSize, buffer.length - blockSize);
				java.util.Arrays.fill(decrypted, (byte) 0);
			}
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[10]);
			}
			return output;
		}
	}
	
	/**
	  * Encrypt or decrypt remaining data during engineDoFinal().
	  */
	private byte[] finishBlock() throws IllegalBlockSizeException, BadPaddingException {
		if ((debug != null) && debugEnabled) {
			debug.entry(16384L, debugClassName, stringTable10[16]);
		}
		
		try {
			if (random == null) {
				random = java.security.SecureRandom.getInstance(stringTable10[9], stringTable10[13]);
			}
		} catch (Exception e) {
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[16]);
				debug.exception(16384L, debugClassName, stringTable10[16], e);
			}
		}
		
		// A doFinal straight after init with no input returns an empty array and writes no
		// ephemeral block.
		if (ephemeralA == null && buffer.length == 0) {
			if ((debug != null) && debugEnabled) {
				debug.text(16384L, debugClassName, stringTable10[16], stringTable10[17]);
				debug.exit(16384L, debugClassName, stringTable10[16]);
			}
			return new byte[0];
		}
		
		byte[] randomByte = new byte[] {0};
		byte[] block = new byte[blockSize];
		byte[] cipherBlock = new byte[0];
		
		if (opMode == Cipher.ENCRYPT_MODE) {
			// PKCS1 block type 2 padding
			// pad = 00,02,<nonzero random bytes>,00,Data
			// block contains padded data to be encrypted
			
			int a = 0;
			block[a++] = (byte) 0;
			block[a++] = (byte) 2;
			// Random padding runs up to blockSize - pending - 1 so the data ends exactly at the
			// block's end; with blockSize 128 and 50 pending bytes, indices 2..76 are random, 77
			// is zero and data fills 78..127.
			while (a < (blockSize - buffer.length - 1)) {
				do {
					random.nextBytes(randomByte);
				} while (randomByte[0] == 0);
				block[a++] = randomByte[0];
			}
			block[a++] = (byte) 0;
			
			int counter = 0;
			while (a < blockSize) {
				block[a++] = buffer[counter++];
			}
			
			java.util.Arrays.fill(buffer, (byte) 0);
			buffer = new byte[0];
			
			byte[] result = encryptor.encrypt(block);
			
			java.util.Arrays.fill(block, (byte) 0);
			
			if ((debug != null) && debugEnabled) {
				debug.exit(16384L, debugClassName, stringTable10[16]);
			}
			
			return result;
		} else {
			// Fewer than blockSize bytes in total means the ephemeral block never arrived.
			if (ephemeralA == null) {
				if (buffer.length < blockSize) {
					if ((debug != null) && debugEnabled) {
						debug.text(16384L, debugClassName, stringTable10[16], stringTable10[15]);
						debug.exit(16384L, debugClassName, stringTable10[16]);
					}
					throw new IllegalBlockSizeException(stringTable10[15]);
				}
				ephemeralA = BigIntegerUtils.copyRange(buffer, 0, blockSize);
				decryptor.setA(ephemeralA);
				buffer = BigIntegerUtils.copyRange(buffer, blockSize, buffer.length - blockSize);
			}
			
			// Whatever follows the ephemeral block is decrypted as the final block.
			cipherBlock = BigIntegerUtils.copyRange(buffer, 0, buffer.length);
			block = decryptor.decrypt(cipherBlock);
			
			// Skip the padding up to the zero separator
			int start = findDataStart(block);
			
			// Pending data is cleared before the padding result is known, so a failure leaves
			// nothing buffered.
			buffer = new byte[0];
			
			if (start >= 0) {
				byte[] output = BigIntegerUtils.copyRange(block, start, blockSize - start);
				if (output != block) {
					java.util.Arrays.fill(block, (byte) 0);
				}
				if ((debug != null) && debugEnabled) {
					debug.exit(16384L, debugClassName, stringTable10[16]);
				}
				return output;
			} else {
				// Malformed padding
				java.util.Arrays.fill(block, (byte) 0);
				if ((debug != null) && debugEnabled) {
					debug.text(16384L, debugClassName, stringTable10[16], stringTable10[15]);
					debug.exit(16384L, debugClassName, stringTable10[16]);
				}
				throw new BadPaddingException(stringTable10[15]);
			}
		}
	}

	/**
	  * Returns the index of the first data byte of a decrypted block with
	  * block type 2 padding (00 02, at least 7 nonzero bytes, 00), or -1
	  * if the block is not padded that way.
	  */
	private int findDataStart(byte[] block) {
		// Also rejects block sizes too small to hold the 10-byte header and separator.
		if (block == null || block.length < blockSize || blockSize < 10) {
			return -1;
		}
		// Nonzero unless byte 0 is 0x00 and byte 1 is 0x02.
		int bad = (block[0] & 0xff) | ((block[1] & 0xff) ^ 2);
		int sep = 0;
		for (int i = 2; i < blockSize; i++) {
			// Since each byte is 0..255, subtracting 1 goes negative only for zero, so the shift
			// yields 1 for a zero byte and 0 otherwise, e.g. 0 gives -1 >>> 31 = 1 and 5 gives 4
			// >>> 31 = 0.
			int isZero = ((block[i] & 0xff) - 1) >>> 31;
			int first = isZero & (sep == 0 ? 1 : 0);
			// -first is all ones only at the first zero, so sep records that index and later zeros
			// leave it alone; the loop always scans the whole block.
			sep |= (-first) & i;
		}
		// sep < 9 means no zero was found (sep stays 0) or fewer than seven padding bytes preceded
		// it; a separator at index 9 gives data from index 10.
		if (bad != 0 || sep < 9) {
			return -1;
		}
		return sep + 1;
	}

	private static final String[] stringTable10;
	private static String debugClassName;
	static {
		String[] t = new String[34];
		t[0] = charsToString(stringToChars(""));
		t[1] = charsToString(stringToChars(""));
		t[2] = charsToString(stringToChars(""));
		t[3] = charsToString(stringToChars(""));
		t[4] = charsToString(stringToChars(""));
		t[5] = charsToString(stringToChars(""));
		t[6] = charsToString(stringToChars(""));
		t[7] = charsToString(stringToChars(""));
		t[8] = charsToString(stringToChars(""));
		t[9] = charsToString(stringToChars(""));
		t[10] = charsToString(stringToChars(""));
		t[11] = charsToString(stringToChars(""));
		t[12] = charsToString(stringToChars(""));
		t[13] = charsToString(stringToChars(""));
		t[14] = charsToString(stringToChars(""));
		t[15] = charsToString(stringToChars(""));
		t[16] = charsToString(stringToChars(""));
		t[17] = charsToString(stringToChars(""));
		t[18] = charsToString(stringToChars(""));
		t[19] = charsToString(stringToChars(""));
		t[20] = charsToString(stringToChars(""));
		t[21] = charsToString(stringToChars(""));
		t[22] = charsToString(stringToChars(""));
		t[23] = charsToString(stringToChars(""));
		t[24] = charsToString(stringToChars(""));
		t[25] = charsToString(stringToChars(""));
		t[26] = charsToString(stringToChars(""));
		t[27] = charsToString(stringToChars(""));
		t[28] = charsToString(stringToChars(""));
		t[29] = charsToString(stringToChars(""));
		t[30] = charsToString(stringToChars(""));
		t[31] = charsToString(stringToChars(""));
		t[32] = charsToString(stringToChars(""));
		t[33] = charsToString(stringToChars(""));
		stringTable10 = t;
		debug = Debug.getInstance(charsToString(stringToChars("")));
		debugClassName = charsToString(stringToChars(""));
	}
	/**
	 * XORs the first char with 0x50 only when the string is shorter than two chars.
	 */
	private static char[] stringToChars(String str) {
		char[] c = str.toCharArray();
		if (c.length < 2) {
			c[0] = (char)(c[0] ^ 0x50);
		}
		return c;
	}
	private static String charsToString(char[] c) {
		// XORs each char with a key chosen by its position modulo 5, then returns an interned
		// string.
		for (int i = 0, n = c.length; i < n; i++) {
			switch (i % 5) {
				case 0: c[i] = (char)(c[i] ^ 0x2b); break;
				case 1: c[i] = (char)(c[i] ^ 0x72); break;
				case 2: c[i] = (char)(c[i] ^ 0x21); break;
				case 3: c[i] = (char)(c[i] ^ 0x5d); break;
				default: c[i] = (char)(c[i] ^ 0x50); break;
			}
		}
		return (new String(c)).intern();
	}

	/**
	 * Set by engineInit, and filled lazily by processChunk or finishBlock when still null.
	 */
	private java.security.SecureRandom random = null;

	/**
	 * Paired with the debug != null check as the guard on every trace call.
	 */
	private boolean debugEnabled = false;
}
