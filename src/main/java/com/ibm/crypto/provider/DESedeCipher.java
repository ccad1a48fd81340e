/*
 * Implements a javax.crypto CipherSpi for an 8-byte-block cipher, run through a shared CipherCore
 * and a CipherMode engine chosen by mode name, with optional padding. A constructor, or
 * engineSetMode and engineSetPadding, picks the engine and padding. One of the engineInit
 * overloads then sets the direction, clears the buffered state and keys the engine. Update calls
 * pass whole units through the engine and keep the rest in a shared buffer; doFinal drains that
 * buffer, pads or unpads, resets the feedback state and zeroes temporary arrays. Key wrap and
 * unwrap reuse doFinal, and all message text comes from a static strings table built at class
 * load.
 */
package com.ibm.crypto.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

public final class DESedeCipher extends CipherSpi implements CipherMarker {
	/**
	 * Holds input bytes not yet sent to the engine between update calls; both constructors
	 * allocate 16 bytes.
	 */
	private byte[] buffer = null;

	/**
	 * Unit that update rounds down to: 8 by default, the parsed segment size for CFB and OFB, and
	 * 1 in the branch that sets MODE_CTR.
	 */
	private int blockSize = 0;

	/**
	 * Count of valid bytes at the start of buffer; doFinal and every engineInit path set it back
	 * to 0.
	 */
	private int bufferedLength = 0;

	/**
	 * Bytes every update keeps back for doFinal; only the CTS branch of engineSetMode sets it, to
	 * 9.
	 */
	private int holdback = 0;

	/**
	 * Used only when blockSize is not 8: the number of bytes still needed to reach the next
	 * multiple of 8 processed bytes, with 8 meaning aligned.
	 */
	private int residualBits = 8;

	/**
	 * Null means no padding is applied or removed.
	 */
	private Padding padding = null;

	private CipherMode engine = null;

	protected int modeId;

	private boolean decrypting = false;

	protected static final int MODE_ECB = 0;

	protected static final int MODE_CBC = 1;

	protected static final int MODE_CFB = 2;

	protected static final int MODE_OFB = 3;

	protected static final int MODE_PCBC = 4;

	protected static final int MODE_CTR = 5;

	private static final int MODE_CTS = 6;

	/**
	 * Shared by whichever engine is installed; engineInit flips its direction with setDirection
	 * after keying the engine.
	 */
	protected CipherCore cipherCore;

	public DESedeCipher() {

		// The verification check runs before any state is built, so an unverified class fails with
		// SecurityException and yields no usable object.
		if (!IBMJCE.isVerified(this.getClass()))
			throw new SecurityException(strings[24]);

		/* ECB is default mode */
		try {
			// The core must exist before the engine is built, because setCipher hands this same
			// core to the engine.
			initCore();
			blockSize = 8;
			buffer = new byte[16];
			modeId = MODE_ECB;
			ECBMode ecb = new ECBMode();
			ecb.setCipher(cipherCore);
			engine = ecb;
			padding = new PKCS5Padding();
		} catch (NoSuchAlgorithmException e) {
		}
	}

	/**
	 * Mode is resolved before padding so engineSetPadding can see modeId when it rejects padding
	 * for the CTR and CTS modes.
	 */
	public DESedeCipher(String cipherMode, String paddingType)
			throws NoSuchAlgorithmException, NoSuchPaddingException {

		if (!IBMJCE.isVerified(this.getClass()))
			throw new SecurityException(strings[24]);

		initCore();
		blockSize = 8;
		buffer = new byte[16];
		// A mode equal to strings[23] gets an ECB engine directly; any other name goes through
		// engineSetMode, which throws for unknown names.
		if (cipherMode.equalsIgnoreCase(strings[23])) {
			modeId = MODE_ECB;
			ECBMode ecb = new ECBMode();
			ecb.setCipher(cipherCore);
			engine = ecb;
		} else
			engineSetMode(cipherMode);

		// A padding name equal to strings[11] gets PKCS5Padding here, unlike engineSetPadding,
		// which keeps the current padding object for that name.
		if (paddingType.equalsIgnoreCase(strings[11]))
			padding = new PKCS5Padding();
		else
			engineSetPadding(paddingType);
	}

	protected void initCore() {
		// Called by both constructors before any engine is created.
		cipherCore = new CipherCore();
	}

	@Override
	protected void engineSetMode(String cipherMode)
			throws NoSuchAlgorithmException {
		if (cipherMode == null)
			throw new NoSuchAlgorithmException(strings[34]);

		// Upper-casing with Locale.ENGLISH keeps the comparisons independent of the default
		// locale; the names are matched against fixed entries of the strings table.
		String upperMode = cipherMode.toUpperCase(Locale.ENGLISH);

		// A name equal to strings[23] returns early and leaves the engine, modeId and padding as
		// they are.
		if (upperMode.equals(strings[23]))
			return;

		if (upperMode.equals(strings[35])) {
			modeId = MODE_CBC;
			CbcMode cbc = new CbcMode();
			cbc.setCipher(cipherCore);
			engine = cbc;

		} else if (upperMode.equals(strings[5])) {
			modeId = MODE_CTS;
			engine = new CtsFeedbackCipher(cipherCore);

			// always hold back more than one block for the final call
			holdback = 9;

			// this mode takes no padding
			padding = null;

		} else if (upperMode.startsWith(strings[33])) {
			modeId = MODE_CFB;
			// The bit count after the mode prefix sets the unit size: a suffix of 16 gives 2
			// bytes, and no suffix gives the full 8.
			blockSize = parseBits(cipherMode, strings[33].length(), 8);
			FeedbackCipherImpl cfb = new FeedbackCipherImpl(blockSize);
			cfb.setCipher(cipherCore);
			engine = cfb;

		} else if (upperMode.startsWith(strings[31])) {
			modeId = MODE_OFB;
			blockSize = parseBits(cipherMode, strings[31].length(), 8);
			OFBMode ofb = new OFBMode(blockSize);
			ofb.setCipher(cipherCore);
			engine = ofb;

		} else if (upperMode.equals(strings[37])) {
			// This branch records MODE_PCBC but installs a CTRMode engine over the shared core.
			modeId = MODE_PCBC;
			CTRMode pcbc = new CTRMode();
			pcbc.setCipher(cipherCore);
			engine = pcbc;

		} else if (upperMode.equals(strings[10])) {
			modeId = MODE_CTR;
			CipherFeedbackMode2 ctr = new CipherFeedbackMode2();
			ctr.setCipher(cipherCore);
			engine = ctr;
			// Unit size 1 lets update pass through every byte except those kept back.
			blockSize = 1;

			// this mode takes no padding
			padding = null;

		} else {
			throw new NoSuchAlgorithmException(strings[32] + cipherMode
					+ strings[36]);
		}
	}

	// Parses the bit count following the mode name and returns it in bytes
	private static int parseBits(String mode, int start,
			int blockSize) throws NoSuchAlgorithmException {

		// With nothing after the prefix, the caller's default size is returned unchanged.
		if (mode.length() > start) {
			String bitsText = mode.substring(start);
			int numBits;
			try {
				numBits = Integer.valueOf(bitsText);
			} catch (NumberFormatException e) {
				throw new NoSuchAlgorithmException(strings[26]
						+ mode + strings[7]);
			}

			// Bits become bytes by shifting right 3: 24 gives 3, which is accepted; 12 fails the
			// multiple-of-8 test, 0 gives 0 bytes, and 72 gives 9, which is larger than the 8-byte
			// limit.
			int numBytes = numBits >> 3;
			if (numBits % 8 != 0 || numBytes < 1 || numBytes > blockSize)
				throw new NoSuchAlgorithmException(strings[25]
						+ mode);

			return numBytes;
		}

		return blockSize;
	}

	@Override
	protected void engineSetPadding(String paddingType)
			throws NoSuchPaddingException {
		if (paddingType == null)
			throw new NoSuchPaddingException(strings[6]);

		// Names are compared without regard to case: strings[12] clears padding and strings[9]
		// installs ISO10126Padding for 8-byte blocks.
		if (paddingType.equalsIgnoreCase(strings[12]))
			padding = null;
		else if (paddingType.equalsIgnoreCase(strings[9]))
			padding = new ISO10126Padding(8);
		else if (paddingType.equalsIgnoreCase(strings[11])) {
			// For strings[11], CTR and CTS reject padding, clearing it first so the object is left
			// without padding; otherwise the current padding object is kept.
			if (engine != null
					&& (modeId == MODE_CTR || modeId == MODE_CTS)) {
				padding = null;
				throw new NoSuchPaddingException((modeId == MODE_CTR ? strings[10]
						: strings[5])
						+ strings[13]);
			}
		} else {
			throw new NoSuchPaddingException(strings[8] + paddingType
					+ strings[7]);
		}
	}

	@Override
	protected int engineGetBlockSize() {
		// Reports 8 even when CFB, OFB or CTR has set a smaller blockSize.
		return 8;
	}

	@Override
	protected int engineGetOutputSize(int inputLen) {
		int totalBytes = bufferedLength + inputLen;
		// Without padding, or when decrypting, output can be no larger than buffered plus new
		// input.
		if (padding == null || decrypting)
			return totalBytes;

		// For short segments the size is rounded up to the next multiple of 8 past the residual
		// point. For example, with residualBits 8 and 10 bytes in total, this gives 10 + 8 - 2 =
		// 16.
		if (blockSize != 8)
			if (totalBytes < residualBits)
				return residualBits; /* Return padded length */
			else
				return (totalBytes + 8 - (totalBytes - residualBits) % 8);

		return totalBytes + padding.padLength(totalBytes);
	}

	@Override
	protected byte[] engineGetIV() {
		if (modeId == MODE_ECB)
			return null;

		// Every non-ECB engine is cast to FeedbackCipher here, so each mode installed by
		// engineSetMode must implement it.
		return ((FeedbackCipher) engine).getIV();
	}

	@Override
	protected void engineInit(int opmode, Key key,
			java.security.SecureRandom random)
			throws InvalidKeyException {
		// This overload can only supply a fresh random IV, so it rejects decrypt or unwrap in any
		// mode except ECB.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			if (modeId == MODE_ECB)
				decrypting = true;
			else
				throw new InvalidKeyException(strings[1]);
		} else
			decrypting = false;

		if (key == null)
			throw new InvalidKeyException(strings[0]);

		// Any bytes buffered from an earlier operation are discarded on every init.
		bufferedLength = 0;
		residualBits = 8;

		// ECB takes no IV; the core direction is the inverse of the decrypting flag.
		if (modeId == MODE_ECB) {
			engine.init(key);
			cipherCore.setDirection(!decrypting);
			return;

		} else if (modeId == MODE_CTR)
			decrypting = false;

		byte iv[] = new byte[8];
		// A missing SecureRandom is replaced so an 8-byte IV is always produced.
		if (random == null)
			random = new java.security.SecureRandom();
		random.nextBytes(iv);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		try {
			engine.init(key, ivSpec);
			cipherCore.setDirection(!decrypting);
		} catch (InvalidAlgorithmParameterException exLogged) {
		}
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameterSpec spec,
			java.security.SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Decrypting in a mode other than ECB needs a parameter spec carrying the IV; unlike the
		// other overload, this one throws InvalidAlgorithmParameterException.
		if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
			if (modeId == MODE_ECB || spec != null)
				decrypting = true;
			else
				throw new InvalidAlgorithmParameterException(strings[1]);
		} else
			decrypting = false;

		if (key == null)
			throw new InvalidKeyException(strings[0]);

		bufferedLength = 0;
		residualBits = 8;

		if (modeId == MODE_ECB) {
			engine.init(key);
			cipherCore.setDirection(!decrypting);
			return;
		} else if (modeId == MODE_CTR)
			decrypting = false;

		if (spec != null) {
			if (spec instanceof IvParameterSpec) {
				engine.init(key,
						spec);
				// CFB and OFB always run the core forward, while the decrypting flag still picks
				// engine.decrypt or engine.encrypt in update and doFinal.
				if (modeId == MODE_CFB || modeId == MODE_OFB)
					cipherCore.setDirection(true);
				else
					cipherCore.setDirection(!decrypting);
			} else
				throw new InvalidAlgorithmParameterException(strings[14]);
		} else { // fill in the iv otherwise.
			// With neither a spec nor a SecureRandom, the engine is keyed without any IV.
			if (random == null) { // don't generate anything
				engine.init(key);
				if (modeId == MODE_CFB || modeId == MODE_OFB)
					cipherCore.setDirection(true);
				else
					cipherCore.setDirection(!decrypting);
			} else {
				byte iv[] = new byte[8];
				random.nextBytes(iv);
				IvParameterSpec ivspec = new IvParameterSpec(iv);
				engine.init(key, ivspec);
				if (modeId == MODE_CFB || modeId == MODE_OFB)
					cipherCore.setDirection(true);
				else
					cipherCore.setDirection(!decrypting);
			}
		}
	}

	@Override
	protected void engineInit(int opmode, Key key,
			AlgorithmParameters params,
			java.security.SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {

		// First, change the algo parms to the IvParameterSpec

		AlgorithmParameterSpec spec = null;
		// A null params object becomes a null spec, so the delegate follows its no-spec rules; a
		// params object that cannot yield an IvParameterSpec is rejected.
		if (params != null)
			try {
				spec = params
						.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException exLogged) {
				throw new InvalidAlgorithmParameterException(strings[14]);
			}

		engineInit(opmode, key, spec, random);
	}

	@Override
	protected byte[] engineUpdate(byte[] input, int inputOffset,
			int inputLen) {

		byte result[] = null;
		byte out[] = null;

		try {
			// Sizing from engineGetOutputSize makes the array at least as large as anything the
			// delegate can write.
			out = new byte[engineGetOutputSize(inputLen)];
			int outLen = engineUpdate(input, inputOffset, inputLen, out,
					0);
			if (outLen == out.length)
				return out;

			result = new byte[outLen];
			System.arraycopy(out, 0, result, 0, outLen);

			// When decrypting, the oversized scratch array holds plaintext, so its used part is
			// zeroed after the trimmed copy is made.
			if (decrypting)
				Arrays.fill(out, 0, outLen, (byte) 0);
		} catch (ShortBufferException e) {

		}

		return result;

	}

	@Override
	protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset) throws ShortBufferException {

		// This method keeps track of up to five byte sequences that we
		// need to clean up
		byte[][] bZeroOuts = new byte[5][];
		// Counts the slots of bZeroOuts in use; the finally block zeroes exactly that many arrays.
		int zeroCounter = 0;

		try {
			// Copy the input first if it overlaps the output
			if (input == output
					&& ((inputOffset == outputOffset)
							|| (inputOffset < outputOffset && outputOffset < inputOffset
									+ inputLen) || (inputOffset > outputOffset && inputOffset < outputOffset
							+ engineGetOutputSize(inputLen)))) {
				// In-place or overlapping calls work on a private copy so writing output cannot
				// overwrite input that has not been read yet.
				byte inputCopy[] = new byte[inputLen];
				System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
				input = inputCopy;
				inputOffset = 0;

				// the copy holds plaintext when encrypting
				if (!decrypting)
					bZeroOuts[zeroCounter++] = inputCopy;
			}

			// Bytes that can be processed now
			int validBytes = bufferedLength + inputLen - holdback;

			int bufOffset = 0; /* bytes taken from our buffer */
			int remOfBuffer = 0; /* bytes taken from the input */

			// keep the last block back for unpadding
			if (padding != null && decrypting)
				validBytes -= 8;

			if (validBytes > 0)
				validBytes = validBytes - (validBytes % blockSize);
			else
				validBytes = 0;

			// The size check happens before any state changes, so a ShortBufferException leaves
			// buffer and bufferedLength as they were.
			if (output == null || output.length - outputOffset < validBytes)
				throw new ShortBufferException(strings[4] + validBytes
						+ strings[3]);

			if (validBytes != 0) {
				// First, form an appropriate byte array
				byte[] bufIn = new byte[validBytes];

				// In the 17-byte example, all 5 buffered bytes and 11 input bytes form the 16
				// bytes sent, and 1 input byte is left to buffer.
				remOfBuffer = validBytes - bufferedLength;
				bufOffset = bufferedLength;
				// This occurs when the buffer alone holds more than validBytes. For example, CTS
				// with 16 buffered bytes and 2 new bytes gives 18 - 9 = 9, rounded to 8; all 8
				// come from the buffer, and the other 8 are shifted to the front.
				if (remOfBuffer < 0) {
					remOfBuffer = 0;
					bufOffset = validBytes;
				}

				if (bufferedLength != 0)
					System.arraycopy(buffer, 0, bufIn, 0, bufOffset);
				if (remOfBuffer > 0)
					System.arraycopy(input, inputOffset, bufIn, bufOffset,
							remOfBuffer);

				if (!decrypting)
					bZeroOuts[zeroCounter++] = bufIn;

				try {
					if (decrypting)
						engine.decrypt(bufIn, 0, validBytes, output,
								outputOffset);
					else
						engine.encrypt(bufIn, 0, validBytes, output,
								outputOffset);
				} catch (IllegalBlockSizeException exLogged) {

				}
				// Example with 2-byte units: residualBits 8 and 6 processed bytes leaves 2; then 4
				// more bytes gives 8 - ((4 - 2) % 8) = 6, since 10 bytes is 6 short of 16.
				if (blockSize != 8)
					if (validBytes < residualBits)
						residualBits -= validBytes; /*
											 * Subtract block
											 * from RB
					 */
					else
						residualBits = 8 - ((validBytes - residualBits) % 8);

				inputLen -= remOfBuffer;
				inputOffset += remOfBuffer;
				outputOffset += validBytes;

				// Unsent buffered bytes move to the front so the buffer always starts with the
				// oldest pending byte.
				bufferedLength -= bufOffset;
				if (bufferedLength > 0)
					System.arraycopy(buffer, bufOffset, buffer, 0,
							bufferedLength);
			}

			// Whatever input was not sent is appended after the pending bytes.
			if (inputLen > 0)
				System.arraycopy(input, inputOffset, buffer,
						bufferedLength, inputLen);
			bufferedLength += inputLen;
			if (validBytes < 0)
				return 0;
			return validBytes;
		} finally {
			// Clear the temporary copies
			if (bZeroOuts != null) {
				// Runs on both normal return and exception, zeroing the plaintext copies recorded
				// above.
				for (int i = 0; i < zeroCounter; ++i)
					Arrays.fill(bZeroOuts[i], (byte) 0);
			}
		}
	}

	@Override
	protected byte[] engineDoFinal(byte input[], int inputOffset,
			int inputLen) throws IllegalBlockSizeException,
			BadPaddingException {

		byte result[] = null;
		byte out[] = null;

		try {
			out = new byte[engineGetOutputSize(inputLen)];
			int outLen = engineDoFinal(input, inputOffset, inputLen,
					out, 0);
			if (outLen < out.length) {
				result = new byte[outLen];

				if (outLen != 0) {
					System.arraycopy(out, 0, result, 0, outLen);

					if (decrypting)
						Arrays.fill(out, 0, outLen, (byte) 0);
				}
			} else
				return out;
		} catch (ShortBufferException e) {

		}

		return result;
	}

	@Override
	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
			byte[] output, int outputOffset)
			throws IllegalBlockSizeException, ShortBufferException,
			BadPaddingException {

		byte[][] bZeroOuts = new byte[5][];
		int zeroCounter = 0;

		try {
			// Copy the input first if it overlaps the output
			if (input == output
					&& ((inputOffset == outputOffset)
							|| (inputOffset < outputOffset && outputOffset < inputOffset
									+ inputLen) || (inputOffset > outputOffset && inputOffset < outputOffset
							+ engineGetOutputSize(inputLen)))) {
				byte inputCopy[] = new byte[inputLen];
				System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
				input = inputCopy;
				inputOffset = 0;

				if (!decrypting)
					bZeroOuts[zeroCounter++] = inputCopy;
			}

			// Everything buffered plus the final input is processed in this one call; nothing is
			// kept back.
			int totalBytes = bufferedLength + inputLen;
			int encodeLength = 
					totalBytes; /*
									 * This is the length we
									 * encode, padding might be
									 * added later
				 */
			int padLength = 0;

			// With a short unit, residualBits is advanced over the final bytes, and what remains
			// to reach a multiple of 8 becomes the pad length. Example: 10 bytes from an aligned
			// start gives 6.
			if (blockSize != 8) {
				if (totalBytes < residualBits)
					residualBits -= totalBytes;
				else
					residualBits = 8 - ((totalBytes - residualBits) % 8);
				padLength = residualBits;
			} else if (padding != null)
				padLength = padding.padLength(totalBytes);

			// Decrypting padded data that does not end on a multiple of 8 bytes is rejected before
			// the engine is run.
			if (residualBits > 0 && residualBits != 8 && padding != null
					&& decrypting)
				throw new IllegalBlockSizeException(strings[16]);

			// Padding adds to the length when encrypting
			if (!decrypting && padding != null)
				encodeLength += padLength;

			// Now we check the size of the user buffer. If there are
			// not enough bytes, we have to throw an exception
			if (output == null
					|| output.length - outputOffset < encodeLength
					&& (!decrypting || padding == null))
				throw new ShortBufferException(strings[19]
						+ (output.length - outputOffset) + strings[15]
						+ encodeLength + strings[18]);

			byte[] bufIn = null;
			byte[] decryptBuffer = null;

			int recvLength = 0;
			// Encrypting with padding copies buffer and input into one array sized for the pad,
			// fills the pad from totalBytes, and sends the whole array through the engine.
			if (padding != null && !decrypting) {
				bufIn = new byte[encodeLength];
				if (bufferedLength != 0)
					System.arraycopy(buffer, 0, bufIn, 0,
							bufferedLength);

				if (inputLen != 0)
					System.arraycopy(input, inputOffset, bufIn,
							bufferedLength, inputLen);

				bZeroOuts[zeroCounter++] = bufIn;

				padding.padWithLen(bufIn, totalBytes, padLength);

				recvLength = processBlocks(bufIn, 0, output, outputOffset,
						encodeLength);
			} else {
				byte[] target = output;
				int targetOffset = outputOffset;
				// Padded decryption writes into a scratch array so the pad bytes never reach the
				// caller's output.
				if (padding != null) {
					// decrypt into a scratch block so it can be unpadded
					decryptBuffer = new byte[totalBytes];
					target = decryptBuffer;
					targetOffset = 0;

					if (decrypting)
						bZeroOuts[zeroCounter++] = decryptBuffer;
				}

				// With nothing buffered, the input is processed in place without a merged copy.
				if (bufferedLength == 0)
					recvLength = processBlocks(input, inputOffset,
							target, targetOffset, inputLen);
				else {
					bufIn = new byte[totalBytes];
					System.arraycopy(buffer, 0, bufIn, 0,
							bufferedLength);
					if (inputLen != 0)
						System.arraycopy(input, inputOffset, bufIn,
								bufferedLength, inputLen);

					if (!decrypting)
						bZeroOuts[zeroCounter++] = bufIn;

					recvLength = processBlocks(bufIn, 0, target,
							targetOffset, totalBytes);
				}
			}

			if (decrypting && padding != null) {
				int unpadlen;
				// A negative result from unpad means the last block did not hold valid padding.
				if ((unpadlen = padding
						.unpad(decryptBuffer, 0, recvLength)) < 0)
					throw new BadPaddingException(strings[17]);

				recvLength = unpadlen;

				if (output.length - outputOffset < recvLength)
					throw new ShortBufferException(strings[19]
							+ (output.length - outputOffset)
							+ strings[15] + recvLength + strings[18]);

				for (int i = 0; i < recvLength; ++i)
					output[outputOffset + i] = decryptBuffer[i];
			}

			// The object is left ready for a new message under the same key.
			bufferedLength = 0;
			residualBits = 8;

			// Non-ECB engines reset their feedback state through the FeedbackCipher interface.
			if (modeId != MODE_ECB)
				((FeedbackCipher) engine).reset();

			// When encrypting, the shared buffer has held plaintext, so it joins the arrays zeroed
			// in finally.
			if (!decrypting && buffer != null)
				bZeroOuts[zeroCounter++] = buffer;

			return recvLength;
		} finally {
			if (bZeroOuts != null) {
				for (int i = 0; i < zeroCounter; ++i)
					Arrays.fill(bZeroOuts[i], (byte) 0);
			}
		}
	}

	// Runs the given bytes through the engine. Block modes need a
	// multiple of the block size.
	private int processBlocks(byte[] in, int inOff, byte[] out,
			int outOff, int len) throws IllegalBlockSizeException {

		// Nothing to process returns 0 without calling the engine.
		if (in == null || len == 0)
			return 0;

		// CFB, OFB, CTR and CTS accept any length; other modes need a multiple of blockSize, and
		// the error message differs depending on whether padding is set.
		if (modeId == MODE_CFB || modeId == MODE_OFB || modeId == MODE_CTR
				|| modeId == MODE_CTS) // these modes take any length
			;
		else if (len % blockSize != 0) {

			if (padding != null)
				throw new IllegalBlockSizeException(strings[22]
						+ blockSize + strings[21]);

			throw new IllegalBlockSizeException(strings[20] + blockSize
					+ strings[21]);
		}

		if (decrypting)
			engine.decryptFinal(in, inOff, len, out, outOff);
		else
			engine.encryptFinal(in, inOff, len, out, outOff);

		// The length reported is the input length, so callers assume the engine writes exactly len
		// bytes.
		return len;
	}

	@Override
	protected AlgorithmParameters engineGetParameters() {
		AlgorithmParameters param = null;

		// ECB has no IV, and a null IV from the engine also yields null.
		if (modeId == MODE_ECB)
			return null;

		byte[] ivblock = engineGetIV();

		if (ivblock == null)
			return null;

		IvParameterSpec ivspec = new IvParameterSpec(ivblock);

		try {
			// The parameter algorithm and provider names come from the strings table; lookup or
			// init failure becomes an unchecked RuntimeException.
			param = AlgorithmParameters.getInstance(strings[28],
					strings[30]);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(strings[29]);
		} catch (NoSuchProviderException e) {
			throw new RuntimeException(strings[29]);
		}

		try {
			param.init(ivspec);
		} catch (InvalidParameterSpecException e) {
			throw new RuntimeException(strings[27]);
		}
		return param;
	}

	@Override
	protected int engineGetKeySize(Key key)
			throws InvalidKeyException {

		// A 24-byte encoding is reported as 168 bits, three 56-bit DES keys without parity bits;
		// any other length is rejected.
		if (key.getEncoded().length != 24) {
			throw new InvalidKeyException(); // size is not appropriate to Triple DES
		} else
			return 168;
	}

	/**
	 * wrap a key.
	 */
	@Override
	protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
			InvalidKeyException {
		byte[] ret = null;

		try {
			byte[] enc = key.getEncoded();
			// A key with no encoded form cannot be wrapped.
			if (enc == null || enc.length == 0)
				throw new InvalidKeyException(strings[2]);

			// if necessary, will throw an illegal block size exception
			ret = engineDoFinal(enc, 0, enc.length);
		} catch (BadPaddingException exLogged) {
			// shouldn't be thrown
		}
		return ret;
	}

	/**
	 * unwrap a key.
	 */
	@Override
	protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
			int wrappedKeyType) throws InvalidKeyException,
			NoSuchAlgorithmException {
		Key key = null; // decrypted key
		byte encoded[] = null; // copy of decrypted data

		try {
			// A failed decryption or unpad is reported as InvalidKeyException rather than passed
			// on.
			encoded = engineDoFinal(wrappedKey, 0, wrappedKey.length);
		} catch (BadPaddingException e) {
			throw new InvalidKeyException();
		} catch (IllegalBlockSizeException e) {
			throw new InvalidKeyException();
		}

		// The key is rebuilt from the decrypted bytes by ConstructKeys according to its type; an
		// unknown type returns null.
		switch (wrappedKeyType) {
		case Cipher.PUBLIC_KEY:
			key = ConstructKeys.decodePublicKey(encoded,
					wrappedKeyAlgorithm);
			break;

		case Cipher.PRIVATE_KEY:
			key = ConstructKeys.decodePrivateKey(encoded,
					wrappedKeyAlgorithm);
			break;

		case Cipher.SECRET_KEY:
			key = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
			break;

		default:
		}

		return key;
	}
	/* decodes the string table */

	static
	{
		// Builds the 38-entry message table; each pass XORs every character of currentTemp with
		// one of five constants chosen by its position mod 5.
		String[] aString = new String[38];
		String tempString;
		String currentTemp = "";
		int currentXor = -1;
		int tempXor;
		char[] tempChar;
		int i;
		int useCount = 0;
		int length = -1;


		while( true )
		{
			tempString = currentTemp;
			tempXor = currentXor;
			tempChar = tempString.toCharArray();
			length = tempChar.length;
			for(i = 0; i < length; ++i)
				switch(i % 5)
				{
					case 0: tempChar[i] = (char) (tempChar[i] ^ 25); break;
					case 1: tempChar[i] = (char) (tempChar[i] ^ 23); break;
					case 2: tempChar[i] = (char) (tempChar[i] ^ 44); break;
					case 3: tempChar[i] = (char) (tempChar[i] ^ 19); break;
					default: tempChar[i] = (char) (tempChar[i] ^ 75); break;
				}
			currentTemp = new String(tempChar).intern();
			// The first pass takes the default case and stores index 0; case k stores index k + 1,
			// and case 36 stores index 37, publishes the array and exits the loop.
			switch(tempXor)
			{
				case 0: aString[useCount]=currentTemp;currentTemp="";currentXor=1;useCount=2;continue;
				case 1: aString[useCount]=currentTemp;currentTemp="";currentXor=2;useCount=3;continue;
				case 2: aString[useCount]=currentTemp;currentTemp="";currentXor=3;useCount=4;continue;
				case 3: aString[useCount]=currentTemp;currentTemp="";currentXor=4;useCount=5;continue;
				case 4: aString[useCount]=currentTemp;currentTemp="";currentXor=5;useCount=6;continue;
				case 5: aString[useCount]=currentTemp;currentTemp="";currentXor=6;useCount=7;continue;
				case 6: aString[useCount]=currentTemp;currentTemp="";currentXor=7;useCount=8;continue;
				case 7: aString[useCount]=currentTemp;currentTemp="";currentXor=8;useCount=9;continue;
				case 8: aString[useCount]=currentTemp;currentTemp="";currentXor=9;useCount=10;continue;
				case 9: aString[useCount]=currentTemp;currentTemp="";currentXor=10;useCount=11;continue;
				case 10: aString[useCount]=currentTemp;currentTemp="";currentXor=11;useCount=12;continue;
				case 11: aString[useCount]=currentTemp;currentTemp="";currentXor=12;useCount=13;continue;
				case 12: aString[useCount]=currentTemp;currentTemp="";currentXor=13;useCount=14;continue;
				case 13: aString[useCount]=currentTemp;currentTemp="";currentXor=14;useCount=15;continue;
				case 14: aString[useCount]=currentTemp;currentTemp="";currentXor=15;useCount=16;continue;
				case 15: aString[useCount]=currentTemp;currentTemp="";currentXor=16;useCount=17;continue;
				case 16: aString[useCount]=currentTemp;currentTemp="";currentXor=17;useCount=18;continue;
				case 17: aString[useCount]=currentTemp;currentTemp="";currentXor=18;useCount=19;continue;
				case 18: aString[useCount]=currentTemp;currentTemp="";currentXor=19;useCount=20;continue;
				case 19: aString[useCount]=currentTemp;currentTemp="";currentXor=20;useCount=21;continue;
				case 20: aString[useCount]=currentTemp;currentTemp="";currentXor=21;useCount=22;continue;
				case 21: aString[useCount]=currentTemp;currentTemp="";currentXor=22;useCount=23;continue;
				case 22: aString[useCount]=currentTemp;currentTemp="";currentXor=23;useCount=24;continue;
				case 23: aString[useCount]=currentTemp;currentTemp="";currentXor=24;useCount=25;continue;
				case 24: aString[useCount]=currentTemp;currentTemp="";currentXor=25;useCount=26;continue;
				case 25: aString[useCount]=currentTemp;currentTemp="";currentXor=26;useCount=27;continue;
				case 26: aString[useCount]=currentTemp;currentTemp="";currentXor=27;useCount=28;continue;
				case 27: aString[useCount]=currentTemp;currentTemp="";currentXor=28;useCount=29;continue;
				case 28: aString[useCount]=currentTemp;currentTemp="";currentXor=29;useCount=30;continue;
				case 29: aString[useCount]=currentTemp;currentTemp="";currentXor=30;useCount=31;continue;
				case 30: aString[useCount]=currentTemp;currentTemp="";currentXor=31;useCount=32;continue;
				case 31: aString[useCount]=currentTemp;currentTemp="";currentXor=32;useCount=33;continue;
				case 32: aString[useCount]=currentTemp;currentTemp="";currentXor=33;useCount=34;continue;
				case 33: aString[useCount]=currentTemp;currentTemp="";currentXor=34;useCount=35;continue;
				case 34: aString[useCount]=currentTemp;currentTemp="";currentXor=35;useCount=36;continue;
				case 35: aString[useCount]=currentTemp;currentTemp="";currentXor=36;useCount=37;continue;
				case 36: aString[useCount]=currentTemp;strings=aString;break;
				default: aString[useCount]=currentTemp;currentTemp="";currentXor=0;useCount=1;continue;
			}
			break;
		}
	}
	/**
	 * Assigned once, at the end of the static block, so the table is complete before any
	 * constructor reads it.
	 */
	private static final String strings[];
}
