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
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements the <i>DES</i> algorithm in Electronic CodeBook,
 * Cipher BlockChaining, Cipher FeedBack, Output FeedBack, propagating cipher
 * block chaining, ciphertext stealing and counter modes, using an 8-byte key.
 * By default the cipher works in ECB mode with <i>PKCS5Padding</i>.
 * Ciphertext stealing and counter modes do not use padding.
 *
 * @see CipherSpi
 * @see CipherMarker
 * @see Cipher
 * @see com.ibm.crypto.provider.Padding
 */

final public class DESCipher extends CipherSpi implements CipherMarker {

    private byte[] buffer = null;
    private int blockSize = 0;

    /** see MODE_ECB, MODE_CBC, etc. */
    protected int mode;

    /*
     *  The amount of data left to be processed is evaluated incrementally:
     *  whenever engineUpdate is called with n bytes, it is evaluated together
     *  with the buffered data, and the remaining bytes are carried over to be
     *  processed with the next call.
     */
    private int bufferedLength = 0;   // length of data unprocessed but buffered
    private int holdback = 0;         // how many bytes to hold back on each update (CTS mode)

    private int padRemaining = 8;     // how many bytes remaining to encrypt/decrypt
                                      // should be initialized to 8 whenever encryption starts

    private Padding padding = null;
    private CipherMode modeImpl = null;

    private boolean decrypting = false;

    protected static final int MODE_ECB = 0;
    protected static final int MODE_CBC = 1;
    protected static final int MODE_CFB = 2;
    protected static final int MODE_OFB = 3;
    protected static final int MODE_PCBC = 4;
    protected static final int MODE_CTR = 5;

    private static final int MODE_CTS = 6;

    protected CipherState state;


    /**
     * Strings externalized.
     */
    private static final String[] messages;
    static{
        String[] s = new String[37];
        int i, sidx = 0, stage = -1;
        char[] c;
        String d;
        do {
            d = "";
            c = d.toCharArray();
            for (i = 0; c.length > i; ++i) {
                switch (i % 5) {
                case 0: c[i] = (char)(c[i] ^ 81); break;
                case 1: c[i] = (char)(c[i] ^ 87); break;
                case 2: c[i] = (char)(c[i] ^ 11); break;
                case 3: c[i] = (char)(c[i] ^ 32); break;
                default: c[i] = (char)(c[i] ^ 65); break;
                }
            }
            s[sidx++] = new String(c).intern();
        } while (++stage < 36);
        messages = s;
    }

    // Create a cipher with padding and the default ECB mode
    public DESCipher(){
      super();
      if (!IBMJCE.isVerified(getClass())) {
        throw new SecurityException(messages[0]);
      }
      try {
        createState();

        blockSize = 8;
        buffer = new byte[2 * blockSize];
        mode = MODE_ECB;
        ECBMode newmode = new ECBMode();
        newmode.setCipher(state);
        modeImpl = newmode;
        padding = new PKCS5Padding();
      } catch (NoSuchAlgorithmException e){
        /* Eat this */
      }
    }

    // Setting the mode to ECB ignores the IV
    public DESCipher(String cipherMode, String paddingType)
        throws NoSuchAlgorithmException, NoSuchPaddingException {
      super();
      if (!IBMJCE.isVerified(getClass())) {
        throw new SecurityException(messages[0]);
      }
      createState();
  
      blockSize = 8;
      buffer = new byte[2 * blockSize];
      if (cipherMode.equalsIgnoreCase(messages[8])){
        mode = MODE_ECB;
        ECBMode newmode = new ECBMode();
        newmode.setCipher(state);
        modeImpl = newmode;
      } else
        engineSetMode(cipherMode);
  
      if (paddingType.equalsIgnoreCase(messages[7]))
        padding = new PKCS5Padding();
      else
        engineSetPadding(paddingType);
    }

    protected void createState() {
      state = new CipherState();
    }
  
    protected void engineSetMode(String cipherMode)
	throws NoSuchAlgorithmException {
      if (cipherMode == null)
	throw new NoSuchAlgorithmException(messages[24]);
  
      String upperMode = cipherMode.toUpperCase(Locale.ENGLISH);
  
      if (upperMode.equals(messages[8])) {
	// nothing to change for the default mode
      } else if (upperMode.equals(messages[22])) {
	mode = MODE_CBC;
	CbcMode newmode = new CbcMode();
	newmode.setCipher(state);
	modeImpl = newmode;
      } else if (upperMode.equals(messages[19])) {
	mode = MODE_CTS;

	modeImpl = new CtsFeedbackCipher(state);
        holdback = 9;
	padding = null;
      } else if (upperMode.startsWith(messages[21])) {
	mode = MODE_CFB;
	  // set the blockSize before creating the FeedbackCipherImpl object,
	  // it is passed to its constructor.  These values are normalized (divided by 8)
	blockSize = parseModeBits(cipherMode, messages[21].length(), 8);
	FeedbackCipherImpl impl = new FeedbackCipherImpl(blockSize);
	impl.setCipher(state);
	modeImpl = impl;
      } else if (upperMode.startsWith(messages[17])) {
	mode = MODE_OFB;
	  // set the blockSize before creating the OFBMode object,
	  // it is passed to its constructor.  These values are normalized (divided by 8)
	blockSize = parseModeBits(cipherMode, messages[17].length(), 8);
	OFBMode ofb = new OFBMode(blockSize);
	ofb.setCipher(state);
	modeImpl = ofb;
      } else if (upperMode.equals(messages[25])) {
	mode = MODE_PCBC;
	CTRMode pcbc = new CTRMode();
	pcbc.setCipher(state);
	modeImpl = pcbc;
      } else if (upperMode.equals(messages[20])) {
	mode = MODE_CTR;
	CipherFeedbackMode2 ctr = new CipherFeedbackMode2();
	ctr.setCipher(state);
	modeImpl = ctr;
	blockSize = 1;
	// ensure padding is null
	padding =  null;
      } else {
	throw new NoSuchAlgorithmException(messages[18] + cipherMode + messages[23]);
      }
    }
  
    /**
     * Parse the mode values, normalize (divide by 8),
     * and return the blockSize.  Note the default value
     * for CFB and OFB is a byte block.
     *
     * @param 	cipher	String cipher mode and optionally blockSize
     * @param 	offset	index within cipher string where blockSize starts, if present
     * @returns		blockSize
     */
    private static int parseModeBits(final String cipher, final int offset, final int blockDefault)
	throws NoSuchAlgorithmException {
      int blkSize = blockDefault;
      int blockSizeBits;			// cfb and ofb mode bits
  
      if (cipher.length() > offset) {
	try {
  
		// extrapolate mode bits
		// will also handle error with numbers too large for int
	  blockSizeBits = Integer.valueOf(cipher.substring(offset)).intValue();
  
		// normalize bit count to internal 8*x byte value, e.g. 1 for CFB8
	  blkSize = blockSizeBits >> 3;
        } catch (NumberFormatException e) {
	  throw new NoSuchAlgorithmException(messages[12] + cipher + messages[13]);
        }
  
		// the bit count must be a multiple of 8, at least 8 and
		// must not exceed the default block size
	if (blockSizeBits % 8 != 0 || blkSize < 1 || blkSize > blockDefault) {
	  throw new NoSuchAlgorithmException(messages[11] + cipher);
	}
      }
      return blkSize;
    }
  
    protected void engineSetPadding(String paddingType) throws NoSuchPaddingException {
      if (paddingType == null)
	throw new NoSuchPaddingException(messages[26]);
  
      if(paddingType.equalsIgnoreCase(messages[29])) {
	padding = null;
      } else if (paddingType.equalsIgnoreCase(messages[30])) {
	padding = new ISO10126Padding(8);
      } else if (paddingType.equalsIgnoreCase(messages[7])) {
		/* CTS and counter modes do not accept this padding;
		 * CtsFeedbackCipher manages its own padding/unpadding.
		 */
	if (!(modeImpl != null
	       && (mode == MODE_CTR || mode == MODE_CTS))) {
	  return;
	}
        padding = null;
	throw new NoSuchPaddingException(
			(mode == MODE_CTR ? messages[20] : messages[19])
			 + messages[28]);
      } else
	throw new NoSuchPaddingException(messages[27] + paddingType + messages[13]);
    }

    protected int engineGetBlockSize() {
      return 8;
    }

    protected int engineGetOutputSize(int inLength) {
      int ctextLength = inLength + bufferedLength;
      if (padding == null)
	return ctextLength;
      //
      // Same method is used for encryption and decryption.
      if (decrypting) {
	return ctextLength;
      }

      if (blockSize != 8) {     // change length for CFB, OFB or counter mode with a smaller block
        if (ctextLength < padRemaining)
           return padRemaining;
        return ctextLength + 8 - (ctextLength - padRemaining) % 8;
      }
      ctextLength += padding.padLength(ctextLength);
      return ctextLength;
    }

    protected byte[] engineGetIV() {
      if (mode == MODE_ECB)
        return null;
      return ((FeedbackCipher) modeImpl).getIV();
    }

    protected AlgorithmParameters engineGetParameters() {
      if (mode == MODE_ECB)
        return null;
      byte[] ivBytes = engineGetIV();
      if (ivBytes == null)
        return null;
      AlgorithmParameterSpec aps = new IvParameterSpec(ivBytes);

      AlgorithmParameters ap = null;
      try {
        ap = AlgorithmParameters.getInstance(messages[3], messages[5]);
      } catch (NoSuchAlgorithmException e1) {
        throw new RuntimeException(messages[4]);
      } catch (NoSuchProviderException e1) {
        throw new RuntimeException(messages[4]);
      }
      try {
        ap.init(aps);
      } catch (InvalidParameterSpecException e) {
        throw new RuntimeException(messages[6]);
      }
      return ap;
    }

    protected void engineInit(int opmode, Key key, SecureRandom sr)
	throws InvalidKeyException {

	// what mode is requested...
	// decryption without an IV is only possible in ECB mode
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
	if (mode == MODE_ECB) {
	  decrypting = true;
	} else {
		// IV is required for modes other than ECB to work
	  throw new InvalidKeyException(messages[2]);
	}
      } else {
	decrypting = false;
      }

    if (key == null)
      throw new NullPointerException();

    // the current state...
    bufferedLength = 0;
    padRemaining = 8;           // harmless for ECB mode...

    /* Check what mode we are in */

    if (mode == MODE_ECB) {
      modeImpl.init(key);
      state.setEncrypting(!decrypting);
      return;
    }
    if (mode == MODE_CTR) {
      decrypting = false;
    }
    // if byte array not provided, create one
    byte[] default_iv;
    default_iv = new byte[8];

    if (sr == null) {
      sr = new SecureRandom();
    }
    sr.nextBytes(default_iv);

    IvParameterSpec default_ivps = new IvParameterSpec(default_iv);

    try {
      modeImpl.init(key, default_ivps);
      state.setEncrypting(!decrypting);
    } catch (InvalidAlgorithmParameterException e) {
    }
    return;
  }

    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params, SecureRandom sr)
	 throws InvalidKeyException, InvalidAlgorithmParameterException {

	// what mode is requested...
	// decryption without an IV is only possible in ECB mode
    if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
      if (mode == MODE_ECB || params != null) {
        decrypting = true;
      } else {
		// IV AlgorithmParameterSpec is required
        throw new InvalidAlgorithmParameterException(messages[2]);
      }
    } else {
      decrypting = false;
    }

    if (key == null)
      throw new NullPointerException();

    // the current state...
    bufferedLength = 0;
    padRemaining = 8;         // harmless for ECB mode...

    /* Check what mode we are in */
    if (mode == MODE_ECB) {
      modeImpl.init(key);
      state.setEncrypting(!decrypting);
      return;
    }
    if (mode == MODE_CTR) {
       decrypting = false;
    }
    if (params != null) {
      if (!(params instanceof IvParameterSpec)) {
        throw new InvalidAlgorithmParameterException(messages[1]);
      }
      modeImpl.init(key, params);
      if (mode == MODE_CFB || mode == MODE_OFB) {
        state.setEncrypting(true);
      }
      else {
        state.setEncrypting(!decrypting);
      }
    }
    else if (sr != null) {
      // if byte array was not provided, create one
      byte[] default_iv = new byte[8];
      sr.nextBytes(default_iv);
      IvParameterSpec default_ivps = new IvParameterSpec(default_iv);

      modeImpl.init(key, default_ivps);
      if (mode == MODE_CFB || mode == MODE_OFB) {
        state.setEncrypting(true);
      }
      else {
        state.setEncrypting(!decrypting);
      }
    }
    else {
      modeImpl.init(key);
      if (mode == MODE_CFB || mode == MODE_OFB) {
        state.setEncrypting(true);
      }
      else {
        state.setEncrypting(!decrypting);
      }
    }
  }

  protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                            SecureRandom sr) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    AlgorithmParameterSpec aps = null;
    if (params != null) {
      try {
        aps = params.getParameterSpec(IvParameterSpec.class);
      } catch (InvalidParameterSpecException e) {
        throw new InvalidAlgorithmParameterException(messages[1]);
      }
    }
    engineInit(opmode, key, aps, sr);
  }

    protected byte[] engineUpdate(byte[] inBytes, int inOffset, int inLength) {
    // did not throw ShortBufferException
      byte[] result = null;
      try {
        byte[] bigOut = new byte [engineGetOutputSize(inLength)];
        int outLength = engineUpdate(inBytes, inOffset, inLength, bigOut, 0);

        if (outLength == bigOut.length)
          result = bigOut;
        else {
          result = new byte[outLength];
          System.arraycopy(bigOut, 0, result, 0, outLength);
          // Clear the intermediate array if it contains plain text
          if (decrypting)
            Arrays.fill(bigOut, 0, outLength, (byte)0);
        }
      } catch (ShortBufferException e) { }

      return result;
    }

    protected int engineUpdate(byte[] inBytes, int inOffset, int inLength,
                               byte[] outBytes, int outOffset)
		throws ShortBufferException {
      byte[][] toBeZeroed = new byte[5][];
      int toBeZeroIndex = 0;

      try {
      // copy the input first when it overlaps the output,
      // in order to support aliasing
        if (inBytes == outBytes &&
            (inOffset == outOffset ||
             (inOffset < outOffset && outOffset < inOffset+inLength) ||
             (inOffset > outOffset && inOffset < outOffset + (engineGetOutputSize(inLength)))
             )) {
          byte[] origInBytes = new byte[inLength];
          System.arraycopy(inBytes, inOffset, origInBytes, 0, inLength);
          inBytes = origInBytes;
          inOffset = 0;
          if (!decrypting)
            toBeZeroed[toBeZeroIndex++] = origInBytes;
        }

        int outLength;                  // length of processed data

         int total = bufferedLength + inLength;  // amount of data to be processed
         total -= holdback;           // hold holdback for CTS
         if (padding != null && decrypting) {
           total -= 8;          // maximum amount of padding
         }
         outLength = total > 0 ? total - total % blockSize : 0;

        // ShortBufferException is for cases when output array (via
        // outOffset) is not big enough...  Adjust as needed for
        // decryption *and* encryption.
        if (outBytes == null || outBytes.length - outOffset < outLength) {
          // make a comprehensible error message
          throw new ShortBufferException(messages[9]
                                         + outLength
                                         + messages[10]);
        }

        if (outLength != 0) {
          byte[] tmpProcessBuffer = new byte[outLength];
          int bufferLen =  outLength - bufferedLength;  // amount new data required to fill buffer to outLength
          int bufferSkip = bufferedLength;
          if (bufferLen < 0) {
            bufferLen = 0;
            bufferSkip = outLength;
          }
          /*
           * copy inputBuffer to temp buffer
           * cat this buffer with input bytes
           */
          if (bufferedLength != 0)
            System.arraycopy(buffer, 0, tmpProcessBuffer, 0, bufferSkip);
          if (bufferLen > 0)
            System.arraycopy(inBytes, inOffset, tmpProcessBuffer, bufferSkip, bufferLen);
            /* Store this unprocessed copy of the input bytes in case
             * inBuffer and outBuffer are the same
             */
          if (!decrypting)
            toBeZeroed[toBeZeroIndex++] = tmpProcessBuffer;
          try {
            if (decrypting) {
              modeImpl.decrypt(tmpProcessBuffer, 0,
                               outLength, outBytes, outOffset);
            }
            else {
              modeImpl.encrypt(tmpProcessBuffer, 0,
                               outLength, outBytes, outOffset);
            }
          } catch (IllegalBlockSizeException e) {
          }

          // track the position within the current 8-byte block
          if (blockSize != 8) {    // change for CFB, OFB or counter data stream modes
            if (outLength < padRemaining) {
               padRemaining -= outLength;
            } else {
               int partialBlock = (outLength - padRemaining) % 8;
               padRemaining = 8 - partialBlock;
            }
          }

          inLength -= bufferLen;
          inOffset += bufferLen;
          outOffset += outLength;
          bufferedLength -= bufferSkip;
          if ( bufferedLength > 0)
            System.arraycopy(buffer, bufferSkip, buffer, 0, bufferedLength);
        }
  	if (inLength > 0)
          System.arraycopy(inBytes, inOffset, buffer, bufferedLength, inLength);
  	bufferedLength += inLength;
        if (outLength < 0) outLength = 0;
        return outLength;
      } finally {
              // zero the intermediate copies of the input
              if (toBeZeroed != null) {
                for (int i=0; i<toBeZeroIndex; i++) {
                  Arrays.fill(toBeZeroed[i], (byte)0);
                }
              }
      }
    }

    protected byte[] engineDoFinal(byte[] inBytes, int inOffset, int inLength)
      throws IllegalBlockSizeException, BadPaddingException {
      // in all code paths except no padding, didn't throw ShortBufferException
      byte[] result = null;
      try {
        byte[] bigOut = new byte [engineGetOutputSize(inLength)];
        int outLength = engineDoFinal(inBytes, inOffset, inLength, bigOut, 0);

        if (outLength != bigOut.length) {
          result = new byte[outLength];
          if (outLength != 0) {
            System.arraycopy(bigOut, 0, result, 0, outLength);
            // Clean the intermediate array
            if (decrypting)
              Arrays.fill(bigOut, 0, outLength, (byte)0);
          }
        }
        else
          result = bigOut;
      } catch (ShortBufferException e) { }

      return result;
    }

    protected int engineDoFinal(byte[] inBytes, int inOffset, int inLength,
                                byte[] outBytes, int outOffset)
        throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
      int decryptedLen = 0, concatLen = 0;
      byte[] concat = null;
      byte[][] toBeZeroed = new byte[5][];
      int toBeZeroIndex = 0;

      try {
      // copy the input first when it overlaps the output,
      // in order to support aliasing
        if (inBytes == outBytes &&
            (inOffset == outOffset ||
             (inOffset < outOffset && outOffset < inOffset+inLength) ||
             (inOffset > outOffset && inOffset < outOffset + (engineGetOutputSize(inLength))))) {
          byte[] origInBytes = new byte[inLength];
          System.arraycopy(inBytes, inOffset, origInBytes, 0, inLength);
          inBytes = origInBytes;
          inOffset = 0;
          if (!decrypting)
            toBeZeroed[toBeZeroIndex++] = origInBytes;
        }


        int total = bufferedLength + inLength;
        int needed = total;
    /*
     *  Figure out how much padding is needed.
     */
        int calcPadRemaining = 0;

        if (blockSize != 8) {    // change for CFB, OFB or counter data stream modes
          if (total < padRemaining) {
            padRemaining -= total;
          } else {
            int partialBlock = (total - padRemaining) % 8;
            padRemaining = 8 - partialBlock;
          }
          calcPadRemaining = padRemaining;
        } else {
          if (padding != null) {
            calcPadRemaining = padding.padLength(total);
          }
        }
        if (padRemaining > 0 && padRemaining != 8 && padding != null &&
            decrypting) {
          throw new IllegalBlockSizeException(messages[32]);
        }

        if (padding != null && !decrypting) {
          needed += calcPadRemaining;
        }

        if (outBytes == null ||
            outBytes.length - outOffset < needed &&
            (!decrypting || padding == null)) {
          /*
           * when decrypting with padding, the output length
           * is checked after unpadding
           */
          throw new ShortBufferException(messages[35]
                                         + (outBytes.length - outOffset)
                                         + messages[31]
                                         + needed
                                         + messages[34]);
        }

        byte[] obuffer = null;
        byte[] decryptBuffer = null;

        if (padding != null && !decrypting) {
          // Create an intermediate array to hold all the pad.
          byte[] bigPadArray = new byte[needed];
          if (bufferedLength != 0)
            System.arraycopy(buffer, 0, bigPadArray, 0, bufferedLength);
          if (inLength != 0)
            System.arraycopy(inBytes, inOffset, bigPadArray,
                             bufferedLength, inLength);
          toBeZeroed[toBeZeroIndex++] = bigPadArray;

          padding.padWithLen(bigPadArray, total, calcPadRemaining);

          concatLen = cipherBlocks(bigPadArray, 0, outBytes, outOffset,
                                   needed);
        }
        else {
          int obufferOffset = outOffset;
          if (padding != null) {
            // decryptBuffer is created to hold temp value when unpadding
            decryptedLen = total;
            decryptBuffer = new byte[decryptedLen];
            obuffer = decryptBuffer;
            obufferOffset = 0;
            // Decryption output is an intermediate buffer that
            // contains plain text.
            if (decrypting)
              toBeZeroed[toBeZeroIndex++] = decryptBuffer;
          }
          else
            obuffer = outBytes;
          if (bufferedLength == 0) {
            concatLen = cipherBlocks(inBytes, inOffset, obuffer, obufferOffset,
                                     inLength);
          }
          else {
            concatLen = total;
            concat = new byte[concatLen];
            System.arraycopy(buffer, 0, concat, 0, bufferedLength);
            if (inLength != 0)
              System.arraycopy(inBytes, inOffset, concat,
                               bufferedLength, inLength);
            if (!decrypting) // for encrypting, zero the concat
              toBeZeroed[toBeZeroIndex++] = concat;
            concatLen = cipherBlocks(concat, 0, obuffer, obufferOffset,
                                     concatLen);
          }
        }

        // do un-padding
        if (decrypting && padding != null) {
          if ((decryptedLen = padding.unpad(decryptBuffer, 0,
                                            concatLen)) < 0) {
            throw new BadPaddingException(messages[33]);
          }

          concatLen = decryptedLen;
          // sanity check
          if (outBytes.length - outOffset < concatLen) {
            throw new ShortBufferException(messages[35]
                                           + (outBytes.length - outOffset)
                                           + messages[31]
                                           + concatLen
                                           + messages[34]);
          }
          // store the unpadded data in outBytes
          for (int i = 0; i < concatLen; i++) {
             outBytes[outOffset+i] = decryptBuffer[i];
          }
    	}

        // reset state vector
        bufferedLength = 0;
        padRemaining = 8;           // harmless for ECB mode...
        if (mode != MODE_ECB) {
                ((FeedbackCipher)modeImpl).reset();
        }

        // if encrypting and buffer is not null, then zero the buffer
        if (!decrypting && buffer != null)
	   toBeZeroed[toBeZeroIndex++] = buffer;

        return concatLen;
      } finally {
              // zero the intermediate copies of the input
              if (toBeZeroed != null) {
                for (int i=0; i<toBeZeroIndex; i++) {
                  Arrays.fill(toBeZeroed[i], (byte)0);
                }
              }
      }
    }

    private int cipherBlocks(byte[] inBytes, int inOffset, byte[] outBytes,
                             int outOffset, int length)
        throws IllegalBlockSizeException {

        if( inBytes == null || length == 0) return 0;

	if (mode != MODE_CFB && mode != MODE_OFB && mode != MODE_CTR
	    && mode != MODE_CTS) {
	  if ((length % blockSize) != 0) {
	    if (padding != null)  {
              throw new IllegalBlockSizeException(messages[16]
						  + blockSize
						  + messages[15]
                                                  );
	    }
	    throw new IllegalBlockSizeException(messages[14]
						+ blockSize
						+ messages[15]);
	  }
	}
        if (decrypting) {
          modeImpl.decryptFinal(inBytes, inOffset, length, outBytes, outOffset);
        }
        else {
          modeImpl.encryptFinal(inBytes, inOffset, length, outBytes, outOffset);
        }
	return length;
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // a DES key is 8 bytes long with 56 effective bits
        byte[] encoded = key.getEncoded();


        if (encoded.length != 8)
          throw new InvalidKeyException();
        return 56;
    }

    /**
     * Wrap a Key *
     */
    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException {
        byte[] encoding = null;
        byte[] result = null;

        encoding = key.getEncoded();

        if ( encoding == null || encoding.length == 0) {
            throw new InvalidKeyException(messages[36]);
        }
        try {
            result = this.engineDoFinal(encoding,0,encoding.length);
        } catch (BadPaddingException bpe) {
            // theoretically can't happen
        }
        return result;
    }

    /*
     * Unwrap a key *
     */
    protected Key engineUnwrap(byte[] blob,
                               String algorithm,
                               int type)
        throws InvalidKeyException, NoSuchAlgorithmException {
        byte[] encoding = null;
        Key key = null;
        try {
            encoding = this.engineDoFinal(blob, 0, blob.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e1) {
            throw new InvalidKeyException();
        }

        switch (type) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encoding, algorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encoding, algorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encoding, algorithm);
            break;
        default:
            break;
        }

        return key;
    }
}
