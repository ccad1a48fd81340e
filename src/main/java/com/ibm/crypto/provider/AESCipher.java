/*
 * Implements an AES cipher service: it picks a chaining mode and a padding by name, keys one
 * shared AESCrypt engine through the chosen mode object, and moves data through engineUpdate and
 * engineDoFinal. Update calls hand only whole units of blockSize to the mode and carry the
 * leftover bytes in a 32-byte buffer. doFinal joins the buffer with the last input, pads or unpads
 * it, and then clears the buffered count, pendingLength and any feedback state so the same key can
 * be used again. Set the mode before the padding, because the padding check reads modeId. Both
 * must be set before engineInit, which initialises and expands the key through whatever mode
 * object is current. Scratch arrays that held plaintext are listed in toClear and zeroed in
 * finally blocks.
 */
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
 * engineGetBlockSize always reports 16, while the blockSize field holds the unit the current mode
 * actually processes.
 */
public final class AESCipher extends CipherSpi implements CipherMarker {
   /**
    * The one AES engine passed to every mode object built here; each engineInit calls expandKey on
    * it right after mode.init.
    */
   private AESCrypt aes;
   /**
    * Bytes the mode consumes per step: 16 by default, the parsed segment size for the two
    * prefix-matched modes, and 1 for the last branch of engineSetMode. Update output is rounded
    * down to a multiple of it.
    */
   private int blockSize = 0;
   /**
    * Count of unprocessed bytes at the start of buffer; engineInit and engineDoFinal reset it to
    * 0.
    */
   private int bufferedLength;
   /**
    * Bytes an update must leave buffered for doFinal; only the branch that sets MODE_CTS changes
    * it, to 17.
    */
   private int holdbackLength;
   /**
    * Used only when blockSize is below 16: the bytes still needed to reach the next 16-byte
    * boundary of the whole stream, where 16 means aligned.
    */
   private int pendingLength;
   /**
    * Sized at 32 bytes, two AES blocks, to carry the leftover between updates.
    */
   private byte[] buffer;
   /**
    * Null means no padding is added on encrypt or stripped on decrypt.
    */
   private Padding padding;
   private CipherMode mode;
   /**
    * Records which engineSetMode branch ran; init, IV lookup, final-length checks and
    * processBlocks all branch on this value rather than on the mode object's type.
    */
   private int modeId;
   /**
    * Set by each engineInit from the opmode, then forced back to false when modeId is MODE_CTR.
    */
   private boolean decrypting;
   private static final int MODE_ECB = 0;
   private static final int MODE_CBC = 1;
   private static final int MODE_CFB = 2;
   private static final int MODE_OFB = 3;
   private static final int MODE_PCBC = 4;
   private static final int MODE_CTR = 5;
   private static final int MODE_CTS = 6;


   /**
    * Default setup is the ECB mode object with PKCS5Padding over 16-byte blocks.
    */
   public AESCipher() {
      this.buffer = null;
      this.blockSize = 0;
      this.bufferedLength = 0;
      this.holdbackLength = 0;
      this.pendingLength = 16;
      this.padding = null;
      this.mode = null;
      this.decrypting = false;
      // Construction fails with a SecurityException unless the provider's verification of this
      // class succeeds.
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(decodedStrings[16]);
      } else {
         try {
            this.createAes();
            this.blockSize = 16;
            // Sizes the carry-over buffer; createAes must run first because the mode objects below
            // are bound to this.aes.
            this.buffer = new byte[32];
            this.modeId = MODE_ECB;
            ECBMode defaultMode = new ECBMode();
            defaultMode.setCipher(this.aes);
            this.mode = defaultMode;
            this.padding = new PKCS5Padding(16);
         } catch (NoSuchAlgorithmException ignored) {
            ;
         }

      }
   }

   /**
    * Builds the cipher from names. A mode equal to decodedStrings[22], ignoring case, installs ECB
    * directly, and any other name goes through engineSetMode. A padding equal to decodedStrings[7]
    * installs PKCS5Padding, and any other goes through engineSetPadding. The mode is set first so
    * the padding check can see modeId.
    */
   public AESCipher(String modeName, String paddingName) throws NoSuchAlgorithmException, NoSuchPaddingException {
      this.buffer = null;
      this.blockSize = 0;
      this.bufferedLength = 0;
      this.holdbackLength = 0;
      this.pendingLength = 16;
      this.padding = null;
      this.mode = null;
      this.decrypting = false;
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(decodedStrings[16]);
      } else {
         this.createAes();
         this.blockSize = 16;
         this.buffer = new byte[32];
         if(modeName.equalsIgnoreCase(decodedStrings[22])) {
            this.modeId = MODE_ECB;
            ECBMode defaultMode = new ECBMode();
            defaultMode.setCipher(this.aes);
            this.mode = defaultMode;
         } else {
            this.engineSetMode(modeName);
         }

         if(paddingName.equalsIgnoreCase(decodedStrings[7])) {
            this.padding = new PKCS5Padding(16);
         } else {
            this.engineSetPadding(paddingName);
         }

      }
   }

   private void createAes() {
      this.aes = new AESCrypt();
   }

   /**
    * Selects the mode object and modeId from the name. An unknown name or a null name throws
    * NoSuchAlgorithmException.
    */
   protected void engineSetMode(String modeName) throws NoSuchAlgorithmException {
      if(modeName == null) {
         throw new NoSuchAlgorithmException(decodedStrings[25]);
      } else {
         // Upper-casing with Locale.ENGLISH keeps the comparison independent of the default
         // locale's case rules.
         String upperMode = modeName.toUpperCase(Locale.ENGLISH);
         if(upperMode.equals(decodedStrings[22])) {
            // This name changes nothing, so whatever mode object is already installed stays in
            // place.
            ;
         } else if(upperMode.equals(decodedStrings[26])) {
            this.modeId = MODE_CBC;
            IvCipherMode cipherMode = new IvCipherMode();
            cipherMode.setCipher(this.aes);
            this.mode = cipherMode;
         } else if(upperMode.equals(decodedStrings[2])) {
            // This branch also sets holdbackLength to 17 and drops padding, so updates leave more
            // than a block for doFinal.
            this.modeId = MODE_CTS;
            this.mode = new CtsFeedbackCipher(this.aes);
            this.holdbackLength = 17;
            this.padding = null;
         } else if(upperMode.startsWith(decodedStrings[24])) {
            // An optional bit count may follow the prefix. For example, a suffix of 64 gives an
            // 8-byte blockSize, and no suffix gives 16.
            this.modeId = MODE_CFB;
            this.blockSize = parseModeBits(modeName, decodedStrings[24].length(), 16);
            CipherFeedbackMode cipherMode = new CipherFeedbackMode(this.blockSize);
            cipherMode.setCipher(this.aes);
            this.mode = cipherMode;
         } else if(upperMode.startsWith(decodedStrings[21])) {
            this.modeId = MODE_OFB;
            this.blockSize = parseModeBits(modeName, decodedStrings[21].length(), 16);
            OFBMode cipherMode = new OFBMode(this.blockSize);
            cipherMode.setCipher(this.aes);
            this.mode = cipherMode;
         } else if(upperMode.equals(decodedStrings[20])) {
            // This branch records MODE_PCBC with a CTRMode object and leaves blockSize at 16 and
            // the padding unchanged.
            this.modeId = MODE_PCBC;
            CTRMode cipherMode = new CTRMode();
            cipherMode.setCipher(this.aes);
            this.mode = cipherMode;
         } else {
            // Any name that is not decodedStrings[5] is rejected, and the message quotes the
            // caller's name.
            if(!upperMode.equals(decodedStrings[5])) {
               throw new NoSuchAlgorithmException(decodedStrings[23] + modeName + decodedStrings[19]);
            }

            // The last branch works byte by byte with no padding, so update output is never
            // rounded down.
            this.modeId = MODE_CTR;
            CipherFeedbackMode2 cipherMode = new CipherFeedbackMode2();
            cipherMode.setCipher(this.aes);
            this.mode = cipherMode;
            this.blockSize = 1;
            this.padding = null;
         }

      }
   }

   // Reads the optional bit count after the mode prefix and returns it in bytes.
   private static int parseModeBits(String modeName, int prefixLength, int maxBytes) throws NoSuchAlgorithmException {
      // With no suffix after the prefix, the full maxBytes is returned.
      int bytes = maxBytes;
      if(modeName.length() > prefixLength) {
         int bits;
         try {
            // Integer.valueOf rejects non-numeric suffixes, which become NoSuchAlgorithmException;
            // bits >> 3 converts bits to whole bytes.
            bits = Integer.valueOf(modeName.substring(prefixLength));
            bytes = bits >> 3;
         } catch (NumberFormatException e) {
            throw new NoSuchAlgorithmException(decodedStrings[14] + modeName + decodedStrings[6]);
         }

         // The bit count must be a multiple of 8 and give 1 to maxBytes bytes. For example, 12
         // fails the modulus, 0 or -8 give 0 or -1 bytes, and 256 gives 32 bytes, which exceeds
         // 16.
         if(bits % 8 != 0 || bytes < 1 || bytes > maxBytes) {
            throw new NoSuchAlgorithmException(decodedStrings[15] + modeName);
         }
      }

      return bytes;
   }

   /**
    * Maps a padding name to a padding object. The comparison ignores case, and null or unknown
    * names throw NoSuchPaddingException.
    */
   protected void engineSetPadding(String paddingName) throws NoSuchPaddingException {
      if(paddingName == null) {
         throw new NoSuchPaddingException(decodedStrings[3]);
      } else {
         if(paddingName.equalsIgnoreCase(decodedStrings[0])) {
            // Null here turns off padding in update, output-size and doFinal logic.
            this.padding = null;
         } else if(paddingName.equalsIgnoreCase(decodedStrings[8])) {
            this.padding = new ISO10126Padding(16);
         } else {
            // This name does not install a new object; on success it returns and leaves the
            // current padding field as it is.
            if(paddingName.equalsIgnoreCase(decodedStrings[7])) {
               // Modes recorded as MODE_CTR or MODE_CTS refuse this padding; the field is cleared
               // before the exception is thrown.
               if(this.mode != null && (this.modeId == MODE_CTR || this.modeId == MODE_CTS)) {
                  this.padding = null;
                  throw new NoSuchPaddingException((this.modeId == MODE_CTR?decodedStrings[5]:decodedStrings[2]) + decodedStrings[1]);
               }

               return;
            }

            throw new NoSuchPaddingException(decodedStrings[4] + paddingName + decodedStrings[6]);
         }

      }
   }

   protected int engineGetBlockSize() {
      return 16;
   }

   /**
    * Adds the buffered bytes to the request. Without padding, or when decrypting, the sum is the
    * bound, since unpadding only shrinks the output.
    */
   protected int engineGetOutputSize(int length) {
      length += this.bufferedLength;
      if(this.padding == null) {
         return length;
      } else if(this.decrypting) {
         return length;
      } else if(this.blockSize != 16) {
         // For sub-16 blockSize, the total is rounded up to the stream's next 16-byte boundary.
         // With pendingLength 16, 10 bytes give 16, and 20 give 20 + 16 - 4 = 36 - 4 = 32. With
         // pendingLength 8, 8 bytes give 24, a whole extra block, just as doFinal computes.
         return length < this.pendingLength?this.pendingLength:length + 16 - (length - this.pendingLength) % 16;
      } else {
         // For 16-byte blocks, the padding object itself says how many bytes it will add to this
         // total.
         return length + this.padding.padLength(length);
      }
   }

   protected byte[] engineGetIV() {
      // ECB has no IV; any other mode object is cast to FeedbackCipher to read its IV.
      return this.modeId == MODE_ECB?null:((FeedbackCipher)this.mode).getIV();
   }

   /**
    * Wraps the current IV in AlgorithmParameters for the algorithm and provider named in the
    * string table. It returns null for ECB or when no IV is set.
    */
   protected AlgorithmParameters engineGetParameters() {
      AlgorithmParameters params = null;
      if(this.modeId == MODE_ECB) {
         return null;
      } else {
         byte[] iv = this.engineGetIV();
         if(iv == null) {
            return null;
         } else {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            try {
               // A missing algorithm or provider is rethrown unchecked, because this method cannot
               // declare checked exceptions.
               params = AlgorithmParameters.getInstance(decodedStrings[13], decodedStrings[11]);
            } catch (NoSuchAlgorithmException e) {
               throw new RuntimeException(decodedStrings[10]);
            } catch (NoSuchProviderException e) {
               throw new RuntimeException(decodedStrings[10]);
            }

            try {
               params.init(ivSpec);
            } catch (InvalidParameterSpecException e) {
               throw new RuntimeException(decodedStrings[12]);
            }

            return params;
         }
      }
   }

   /**
    * Initialisation without parameters. Decrypt and unwrap are accepted only in ECB, because there
    * is no IV to decrypt with; other modes get a fresh random IV for encryption.
    */
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      if(opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         this.decrypting = false;
      } else {
         if(this.modeId != MODE_ECB) {
            throw new InvalidKeyException(decodedStrings[31]);
         }

         this.decrypting = true;
      }

      if(key == null) {
         throw new InvalidKeyException(decodedStrings[30]);
      } else {
         // Discards bytes buffered under the previous key and realigns the stream count.
         this.bufferedLength = 0;
         this.pendingLength = 16;
         if(this.modeId == MODE_ECB) {
            this.mode.init(key);
            this.aes.expandKey();
         } else {
            // MODE_CTR is always run through the encrypt path, even when the caller asked to
            // decrypt.
            if(this.modeId == MODE_CTR) {
               this.decrypting = false;
            }

            byte[] iv = new byte[16];
            SecureRandom rng = random;
            // When the caller supplies no SecureRandom, a new one generates the 16-byte IV.
            if(random == null) {
               rng = new SecureRandom();
            }

            rng.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            try {
               this.mode.init(key, ivSpec);
               this.aes.expandKey();
            } catch (InvalidAlgorithmParameterException ignored) {
               ;
            }

         }
      }
   }

   /**
    * Initialisation with an optional IvParameterSpec. In a non-ECB mode, decrypt or unwrap
    * requires params, and any spec that is not an IvParameterSpec is rejected.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      if(opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         this.decrypting = false;
      } else {
         if(this.modeId != MODE_ECB && params == null) {
            throw new InvalidAlgorithmParameterException(decodedStrings[31]);
         }

         this.decrypting = true;
      }

      if(key == null) {
         throw new InvalidKeyException(decodedStrings[30]);
      } else {
         this.bufferedLength = 0;
         this.pendingLength = 16;
         if(this.modeId == MODE_ECB) {
            this.mode.init(key);
            this.aes.expandKey();
         } else {
            if(this.modeId == MODE_CTR) {
               this.decrypting = false;
            }

            // The IV comes from params if given. Otherwise mode.init(key) runs without one when
            // random is null, or a random 16-byte IV is drawn.
            if(params != null) {
               if(!(params instanceof IvParameterSpec)) {
                  throw new InvalidAlgorithmParameterException(decodedStrings[29]);
               }

               this.mode.init(key, (IvParameterSpec)params);
               this.aes.expandKey();
            } else if(random == null) {
               this.mode.init(key);
               this.aes.expandKey();
            } else {
               byte[] iv = new byte[16];
               random.nextBytes(iv);
               IvParameterSpec ivSpec = new IvParameterSpec(iv);
               this.mode.init(key, ivSpec);
               this.aes.expandKey();
            }

         }
      }
   }

   /**
    * Extracts an IvParameterSpec from params and delegates to the spec overload. Null params pass
    * through as a null spec, and params that cannot yield one are rejected.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      IvParameterSpec ivSpec = null;
      if(params != null) {
         try {
            ivSpec = params.getParameterSpec(IvParameterSpec.class);
         } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(decodedStrings[29]);
         }
      }

      this.engineInit(opmode, key, ivSpec, random);
   }

   /**
    * Sizes a scratch output with engineGetOutputSize, runs the buffered update, and trims the
    * result to the bytes written. If ShortBufferException is thrown, null is returned.
    */
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      byte[] result = null;

      byte[] out;
      try {
         out = new byte[this.engineGetOutputSize(inputLen)];
         int written = this.engineUpdate(input, inputOffset, inputLen, out, 0);
         if(written == out.length) {
            result = out;
         } else {
            result = new byte[written];
            System.arraycopy(out, 0, result, 0, written);
            // When decrypting, the untrimmed scratch array holds plaintext, so it is zeroed once
            // the copy is made.
            if(this.decrypting) {
               Arrays.fill(out, 0, written, (byte)0);
            }
         }
      } catch (ShortBufferException ignored) {
         ;
      }

      return result;
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      // Collects up to five arrays that may hold plaintext; the finally block zeroes each one on
      // every exit path.
      byte[][] toClear = new byte[5][];
      int clearCount = 0;

      try {
         // Copy the input first when it overlaps the output region.
         if(input == output && (inputOffset == outputOffset || inputOffset < outputOffset && outputOffset < inputOffset + inputLen || inputOffset > outputOffset && inputOffset < outputOffset + this.engineGetOutputSize(inputLen))) {
            byte[] inputCopy = new byte[inputLen];
            System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
            input = inputCopy;
            inputOffset = 0;
            // The copy is zeroed only when encrypting, because only then is the input plaintext.
            if(!this.decrypting) {
               toClear[clearCount++] = inputCopy;
            }
         }

         // Bytes that may be processed now, minus the holdback kept for doFinal. In a CTS-mode
         // update of 40 bytes with an empty buffer, 23 are available, 16 are output, and 24 stay
         // buffered.
         int available = this.bufferedLength + inputLen - this.holdbackLength;
         // A padded decryption also keeps the last 16 bytes back, so the block with the padding
         // reaches doFinal for unpadding. For example, 32 input bytes yield 16 now.
         if(this.padding != null && this.decrypting) {
            available -= 16;
         }

         // Output is rounded down to whole units of blockSize, and a non-positive count outputs
         // nothing.
         int outLen = available > 0?available - available % this.blockSize:0;
         // The output space is checked before any state changes, so a short buffer leaves the
         // cipher as it was.
         if(output == null || output.length - outputOffset < outLen) {
            throw new ShortBufferException(decodedStrings[17] + outLen + decodedStrings[18]);
         } else {
            int fromInput;
            if(outLen != 0) {
               byte[] blocks = new byte[outLen];
               fromInput = outLen - this.bufferedLength;                //bytes taken from the input
               int fromBuffer = this.bufferedLength;                    //bytes taken from the internal buffer
               // The buffer alone covers outLen, so nothing is taken from input this round.
               if(fromInput < 0) {
                  fromInput = 0;
                  fromBuffer = outLen;
               }

               if(this.bufferedLength != 0) {
                  System.arraycopy(this.buffer, 0, blocks, 0, fromBuffer);
               }

               if(fromInput > 0) {
                  System.arraycopy(input, inputOffset, blocks, fromBuffer, fromInput);
               }

               // Only when encrypting does this joined block hold plaintext, so only then is it
               // queued for zeroing.
               if(!this.decrypting) {
                  toClear[clearCount++] = blocks;
               }

               try {
                  if(this.decrypting) {
                     this.mode.decrypt(blocks, 0, outLen, output, outputOffset);
                  } else {
                     this.mode.encrypt(blocks, 0, outLen, output, outputOffset);
                  }
               } catch (IllegalBlockSizeException ignored) {
               }

               // Moves the 16-byte alignment count forward by the bytes just output. With
               // blockSize 8 and pendingLength 16, outputting 8 leaves 8, and a later 24 gives 16
               // - (24 - 8) % 16 = 16.
               if(this.blockSize != 16) {
                  if(outLen < this.pendingLength) {
                     this.pendingLength -= outLen;
                  } else {
                     this.pendingLength = 16 - (outLen - this.pendingLength) % 16;
                  }
               }

               inputLen -= fromInput;
               inputOffset += fromInput;
               outputOffset += outLen;
               // Unused buffered bytes are shifted to the front so buffer always starts with the
               // oldest pending byte.
               this.bufferedLength -= fromBuffer;
               if(this.bufferedLength > 0) {
                  System.arraycopy(this.buffer, fromBuffer, this.buffer, 0, this.bufferedLength);
               }
            }
            // The rest of the input is appended after the bytes still buffered and is processed by
            // a later update or doFinal.
            if(inputLen > 0) {
                     System.arraycopy(input, inputOffset, this.buffer, this.bufferedLength, inputLen);
            }

            this.bufferedLength += inputLen;
            return outLen < 0?0:outLen;
         }
      } finally {
         if(toClear != null) {
            for(int i = 0; i < clearCount; ++i) {
               Arrays.fill(toClear[i], (byte)0);
            }
         }

      }
   }

   /**
    * Runs the final step into a scratch array sized by engineGetOutputSize and trims it to the
    * length written. Zero bytes give an empty array, and if ShortBufferException is thrown, null
    * is returned.
    */
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      byte[] result = null;

      byte[] out;
      try {
         out = new byte[this.engineGetOutputSize(inputLen)];
         int written = this.engineDoFinal(input, inputOffset, inputLen, out, 0);
         if(written < out.length) {
            result = new byte[written];
            if(written != 0) {
               System.arraycopy(out, 0, result, 0, written);
               // The scratch array held decrypted data, so it is zeroed after the trimmed copy.
               if(this.decrypting) {
                  Arrays.fill(out, 0, written, (byte)0);
               }
            }
         } else {
            result = out;
         }
      } catch (ShortBufferException ignored) {
         ;
      }

      return result;
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
      byte[][] toClear = new byte[5][];
      int clearCount = 0;

      try {
         // Copy the input first when it overlaps the output region.
         if(input == output && (inputOffset == outputOffset || inputOffset < outputOffset && outputOffset < inputOffset + inputLen || inputOffset > outputOffset && inputOffset < outputOffset + this.engineGetOutputSize(inputLen))) {
            byte[] inputCopy = new byte[inputLen];
            System.arraycopy(input, inputOffset, inputCopy, 0, inputLen);
            input = inputCopy;
            inputOffset = 0;
            if(!this.decrypting) {
               toClear[clearCount++] = inputCopy;
            }
         }

         // Everything still to be processed: the buffered bytes plus this input.
         int total = this.bufferedLength + inputLen;
         int outLen = total;
         int padLen = 0;
         // For sub-16 blockSize, the padding length is the distance to the stream's next 16-byte
         // boundary. With pendingLength 16 and 20 bytes, the new pendingLength is 16 - 4 = 12, so
         // 12 pad bytes are added.
         if(this.blockSize != 16) {
            if(total < this.pendingLength) {
               this.pendingLength -= total;
            } else {
               this.pendingLength = 16 - (total - this.pendingLength) % 16;
            }

            padLen = this.pendingLength;
         } else if(this.padding != null) {
            padLen = this.padding.padLength(total);
         }

         // A padded decryption in a sub-16 mode must end on a 16-byte boundary. For example, 24
         // bytes from a fresh state leave pendingLength 8 and are rejected.
         if(this.pendingLength > 0 && this.pendingLength != 16 && this.padding != null && this.decrypting) {
            throw new IllegalBlockSizeException(decodedStrings[36]);
         } else {
            if(!this.decrypting && this.padding != null) {
               outLen += padLen;
            }

            // A padded decryption skips this check because its final size is known only after
            // unpadding; that size is checked further down.
            if(output == null || output.length - outputOffset < outLen && (!this.decrypting || this.padding == null)) {
               throw new ShortBufferException(decodedStrings[35] + (output.length - outputOffset) + decodedStrings[34] + outLen + decodedStrings[38]);
            } else {
               byte[] target = null;
               int processed;
               // Padded encryption copies buffer and input into one array of outLen bytes and
               // writes padLen pad bytes after the data, starting at offset total.
               if(this.padding != null && !this.decrypting) {
                  byte[] padded = new byte[outLen];
                  if(this.bufferedLength != 0) {
                     System.arraycopy(this.buffer, 0, padded, 0, this.bufferedLength);
                  }

                  if(inputLen != 0) {
                     System.arraycopy(input, inputOffset, padded, this.bufferedLength, inputLen);
                  }

                  toClear[clearCount++] = padded;
                  this.padding.padWithLen(padded, total, padLen);
                  processed = this.processBlocks(padded, 0, output, outputOffset, outLen);
               } else {
                  target = output;
                  int targetOffset = outputOffset;
                  // Padded decryption goes into a scratch array first, because the padding must be
                  // removed before the output is filled.
                  if(this.padding != null) {
                     target = new byte[total];
                     targetOffset = 0;
                     if(this.decrypting) {
                        toClear[clearCount++] = target;
                     }
                  }

                  // With nothing buffered, the input is processed in place without an extra copy.
                  if(this.bufferedLength == 0) {
                     processed = this.processBlocks(input, inputOffset, target, targetOffset, inputLen);
                  } else {
                     byte[] joined = new byte[total];
                     System.arraycopy(this.buffer, 0, joined, 0, this.bufferedLength);
                     if(inputLen != 0) {
                        System.arraycopy(input, inputOffset, joined, this.bufferedLength, inputLen);
                     }

                     if(!this.decrypting) {
                        toClear[clearCount++] = joined;
                     }

                     processed = this.processBlocks(joined, 0, target, targetOffset, total);
                  }
               }

               if(this.decrypting && this.padding != null) {
                  // unpad returns the data length without padding, or a negative value if the
                  // padding is malformed.
                  int unpadded = this.padding.unpad(target, 0, processed);
                  if(unpadded < 0) {
                     throw new BadPaddingException(decodedStrings[37]);
                  }

                  processed = unpadded;
                  // The real output length is known only now, so the caller's space is checked
                  // here before any plaintext is copied.
                  if(output.length - outputOffset < unpadded) {
                     throw new ShortBufferException(decodedStrings[35] + (output.length - outputOffset) + decodedStrings[34] + processed + decodedStrings[38]);
                  }

                  for(int i = 0; i < processed; ++i) {
                     output[outputOffset + i] = target[i];
                  }
               }

               // Clears the buffered count, the stream alignment and the mode's feedback state so
               // the next operation starts fresh with the same key.
               this.bufferedLength = 0;
               this.pendingLength = 16;
               if(this.modeId != MODE_ECB) {
                  ((FeedbackCipher)this.mode).reset();
               }

               // After encryption the carry-over buffer held plaintext, so it is zeroed with the
               // scratch arrays.
               if(!this.decrypting && this.buffer != null) {
                  toClear[clearCount++] = this.buffer;
               }

               return processed;
            }
         }
      } finally {
         if(toClear != null) {
            for(int i = 0; i < clearCount; ++i) {
               Arrays.fill(toClear[i], (byte)0);
            }
         }

      }
   }

   /**
    * Runs the mode's final step over len bytes and returns len. Null input or a length of zero
    * returns 0 without calling the mode.
    */
   private int processBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int len) throws IllegalBlockSizeException {
      if(input != null && len != 0) {
         // Modes other than MODE_CFB, MODE_OFB, MODE_CTR and MODE_CTS need a whole number of
         // blocks; the message depends on whether padding is set.
         if(this.modeId != MODE_CFB && this.modeId != MODE_OFB && this.modeId != MODE_CTR && this.modeId != MODE_CTS && len % this.blockSize != 0) {
            if(this.padding != null) {
               throw new IllegalBlockSizeException(decodedStrings[33] + this.blockSize + decodedStrings[27]);
            } else {
               throw new IllegalBlockSizeException(decodedStrings[32] + this.blockSize + decodedStrings[27]);
            }
         } else {
            if(this.decrypting) {
               this.mode.decryptFinal(input, inputOffset, len, output, outputOffset);
            } else {
               this.mode.encryptFinal(input, inputOffset, len, output, outputOffset);
            }

            return len;
         }
      } else {
         return 0;
      }
   }

   /**
    * Wraps a key by running its encoded bytes through one doFinal with the current initialisation.
    * A key with no encoding or an empty encoding is rejected.
    */
   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] result = null;

      try {
         byte[] encoded = key.getEncoded();
         if(encoded == null || encoded.length == 0) {
            throw new InvalidKeyException(decodedStrings[9]);
         }

         result = this.engineDoFinal(encoded, 0, encoded.length);
      } catch (BadPaddingException ignored) {
         ;
      }

      return result;
   }

   /**
    * Decrypts the wrapped bytes in one doFinal and rebuilds a key of the requested type. Padding
    * and block-size failures become InvalidKeyException, and an unknown keyType returns null.
    */
   protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
      Key key = null;

      byte[] encoded;
      try {
         encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }

      switch(keyType) {
      case Cipher.PUBLIC_KEY:
         key = ConstructKeys.decodePublicKey(encoded, algorithm);
         break;
      case Cipher.PRIVATE_KEY:
         key = ConstructKeys.decodePrivateKey(encoded, algorithm);
         break;
      case Cipher.SECRET_KEY:
         key = ConstructKeys.makeSecretKey(encoded, algorithm);
         break;
      default:
         ;
      }

      return key;
   }

   /**
    * Returns the key size in bits from its encoded length, for example 32 bytes give 256, after
    * AESCrypt accepts that length.
    */
   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      byte[] encoded = key.getEncoded();
      if(!AESCrypt.isValidKeySize(encoded.length)) {
         throw new InvalidKeyException(decodedStrings[28] + encoded.length + decodedStrings[27]);
      } else {
         return encoded.length * 8;
      }
   }

   /**
    * Message and name table read by fixed index throughout the class; it is filled once by the
    * static initialiser below.
    */
   private static final String[] decodedStrings;
   // Decodes the XOR-masked message strings used by this class.
   static {
      // Holds all 39 entries, one built per loop pass.
      String[] TempStrings = new String[39];
      String S = "", R = "";
      char C[];
      int j = -1;
      for (int i = 0, l = (TempStrings.length - 1); i <= l; i++) {
         C = S.toCharArray();
         for (int k = 0, m = C.length; k < m; k++) {
            // Each character is masked with one of five constants chosen by its position modulo 5;
            // for example, position 7 uses the third case.
            switch (k % 5) {
            case 0:
               C[k] ^= 'q';
               break;
            case 1:
               C[k] ^= 'S';
               break;
            case 2:
               C[k] ^= '\004';
               break;
            case 3:
               C[k] ^= '\f';
               break;
            default:
               C[k] ^= 'N';
            }
         }
         R = new String(C).intern();
         // j routes each result to its slot. The first pass, with j at -1, takes the default case
         // and fills index 0; each later case fills index j + 1 and advances j, until case 37
         // fills index 38.
         switch (j) {
         case 0:
            TempStrings[1] = R;
            S = "";
            j = 1;
            break;
         case 1:
            TempStrings[2] = R;
            S = "";
            j = 2;
            break;
         case 2:
            TempStrings[3] = R;
            S = "";
            j = 3;
            break;
         case 3:
            TempStrings[4] = R;
            S = "";
            j = 4;
            break;
         case 4:
            TempStrings[5] = R;
            S = "";
            j = 5;
            break;
         case 5:
            TempStrings[6] = R;
            S = "";
            j = 6;
            break;
         case 6:
            TempStrings[7] = R;
            S = "";
            j = 7;
            break;
         case 7:
            TempStrings[8] = R;
            S = "";
            j = 8;
            break;
         case 8:
            TempStrings[9] = R;
            S = "";
            j = 9;
            break;
         case 9:
            TempStrings[10] = R;
            S = "";
            j = 10;
            break;
         case 10:
            TempStrings[11] = R;
            S = "";
            j = 11;
            break;
         case 11:
            TempStrings[12] = R;
            S = "";
            j = 12;
            break;
         case 12:
            TempStrings[13] = R;
            S = "";
            j = 13;
            break;
         case 13:
            TempStrings[14] = R;
            S = "";
            j = 14;
            break;
         case 14:
            TempStrings[15] = R;
            S = "";
            j = 15;
            break;
         case 15:
            TempStrings[16] = R;
            S = "";
            j = 16;
            break;
         case 16:
            TempStrings[17] = R;
            S = "";
            j = 17;
            break;
         case 17:
            TempStrings[18] = R;
            S = "";
            j = 18;
            break;
         case 18:
            TempStrings[19] = R;
            S = "";
            j = 19;
            break;
         case 19:
            TempStrings[20] = R;
            S = "";
            j = 20;
            break;
         case 20:
            TempStrings[21] = R;
            S = "";
            j = 21;
            break;
         case 21:
            TempStrings[22] = R;
            S = "";
            j = 22;
            break;
         case 22:
            TempStrings[23] = R;
            S = "";
            j = 23;
            break;
         case 23:
            TempStrings[24] = R;
            S = "";
            j = 24;
            break;
         case 24:
            TempStrings[25] = R;
            S = "";
            j = 25;
            break;
         case 25:
            TempStrings[26] = R;
            S = "";
            j = 26;
            break;
         case 26:
            TempStrings[27] = R;
            S = "";
            j = 27;
            break;
         case 27:
            TempStrings[28] = R;
            S = "";
            j = 28;
            break;
         case 28:
            TempStrings[29] = R;
            S = "";
            j = 29;
            break;
         case 29:
            TempStrings[30] = R;
            S = "";
            j = 30;
            break;
         case 30:
            TempStrings[31] = R;
            S = "";
            j = 31;
            break;
         case 31:
            TempStrings[32] = R;
            S = "";
            j = 32;
            break;
         case 32:
            TempStrings[33] = R;
            S = "";
            j = 33;
            break;
         case 33:
            TempStrings[34] = R;
            S = "";
            j = 34;
            break;
         case 34:
            TempStrings[35] = R;
            S = "";
            j = 35;
            break;
         case 35:
            TempStrings[36] = R;
            S = "";
            j = 36;
            break;
         case 36:
            TempStrings[37] = R;
            S = "";
            j = 37;
            break;
         case 37:
            TempStrings[38] = R;
            break;
         default:
            TempStrings[0] = R;
            S = "";
            j = 0;
         }
      } 
      // The shared field is assigned only after every slot has been filled.
      decodedStrings = TempStrings;
   }
}
