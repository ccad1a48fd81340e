/*
 * Provides a JCE cipher engine with a 16-byte block size over a MarsCore instance, which is
 * wrapped in a mode object (ECB unless engineSetMode picks another). Input passes through
 * engineUpdate, which keeps partial data in an internal buffer and gives only whole mode-blocks to
 * the mode object. engineDoFinal then joins what is buffered with the last input, calls the mode's
 * final encrypt or decrypt, and clears the buffered count. The engineInit overloads set the
 * direction and key the mode, making a random 16-byte IV for non-ECB modes when none is given.
 * Wrapping and unwrapping reuse engineDoFinal on encoded key bytes, and plaintext copies are
 * zeroed in finally blocks.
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
 * Keeps per-instance streaming state (buffer, counts, direction), so one instance must not be
 * shared across concurrent operations.
 */
public final class Mars extends CipherSpi implements CipherMarker {
   /**
    * Holds input bytes that have not yet been processed, always packed from index 0; the
    * constructors size it to 32 bytes, two 16-byte blocks.
    */
   private byte[] buffer = null;
   /**
    * Unit in which engineUpdate releases data: 16 for ECB and CBC, the parsed bit count divided by
    * 8 for CFB and OFB, and 1 for CTR.
    */
   private int blockSize = 0;
   /**
    * Count of valid bytes at the start of buffer; engineInit and engineDoFinal set it back to 0.
    */
   private int bufferedCount = 0;
   private int bytesHeld = 0;
   private Padding padding = null;
   private CipherMode cipher = null;
   /**
    * Holds one of the MODE_ constants; the MODE_ECB checks decide whether an IV is needed and
    * whether cipher can be cast to FeedbackCipher.
    */
   private int modeId;
   /**
    * Chosen by engineInit from the opmode; picks the decrypt or encrypt path and whether temporary
    * copies are zeroed, which only happens when encrypting because those copies then hold
    * plaintext.
    */
   private boolean decrypting = false;
   private static final int MODE_ECB = 0;
   private static final int MODE_CBC = 1;
   private static final int MODE_CFB = 2;
   private static final int MODE_OFB = 3;
   private static final int MODE_PCBC = 4;
   private static final int MODE_CTR = 5;
   private static final int MODE_CTS = 6;
   /**
    * MarsCore engine that each mode object built here wraps; createCore must run before any mode
    * object is created.
    */
   private CipherMode baseCipher;
   private static boolean initialized;
   /**
    * Table of messages and names used for mode and padding matching and for exception text; it is
    * filled once in the static initializer.
    */
   private static final String[] strings;

   /**
    * Default engine: ECB with a 16-byte block size; a SecurityException is thrown before any state
    * is set if the provider's verification check fails for this class.
    */
   public Mars() {
      if(!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[1]);
      } else {
         try {
            this.createCore();
            this.blockSize = 16;
            this.buffer = new byte[32];
            this.modeId = MODE_ECB;
            ECBMode ecb = new ECBMode();
            ecb.setCipher(this.baseCipher);
            this.cipher = ecb;
         } catch (NoSuchAlgorithmException e) {
            ;
         }

      }
   }

   /**
    * Builds the engine for a given mode and padding name; it fails with the same exceptions
    * engineSetMode and engineSetPadding throw.
    */
   public Mars(String mode, String paddingName) throws NoSuchAlgorithmException, NoSuchPaddingException {
      if(!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException(strings[1]);
      } else {
         this.createCore();
         this.blockSize = 16;
         this.buffer = new byte[32];
         // A case-insensitive match on the first table entry builds ECB directly; every other name
         // is handed to engineSetMode.
         if(mode.equalsIgnoreCase(strings[0])) {
            this.modeId = MODE_ECB;
            ECBMode ecb = new ECBMode();
            ecb.setCipher(this.baseCipher);
            this.cipher = ecb;
         } else {
            this.engineSetMode(mode);
         }

         // Padding is checked after the mode, so a bad mode name is reported ahead of a bad
         // padding name.
         this.engineSetPadding(paddingName);
      }
   }

   private void createCore() {
      this.baseCipher = new MarsCore();
   }

   /**
    * Swaps the mode object that wraps baseCipher and sets modeId and blockSize to match; names
    * that are not recognised throw NoSuchAlgorithmException.
    */
   public void engineSetMode(String mode) throws NoSuchAlgorithmException {
      if(mode == null) {
         throw new NoSuchAlgorithmException(strings[10]);
      } else {
         // Upper-casing with Locale.ENGLISH keeps the comparisons from depending on the default
         // locale's case rules.
         String upper = mode.toUpperCase(Locale.ENGLISH);
         if(upper.equals(strings[0])) {
            // The entry that means ECB leaves the mode object already installed in place.
            ;
         } else if(upper.equals(strings[9])) {
            this.modeId = MODE_CBC;
            IvCipherMode ivMode = new IvCipherMode();
            ivMode.setCipher(this.baseCipher);
            this.cipher = ivMode;
         } else if(upper.startsWith(strings[8])) {
            this.modeId = MODE_CFB;
            // The text after the prefix is parsed from the original string; offsets are unchanged
            // because upper-casing these names keeps their length.
            this.blockSize = parseModeBits(mode, strings[8].length(), 16);
            CipherFeedbackMode cfb = new CipherFeedbackMode(this.blockSize);
            cfb.setCipher(this.baseCipher);
            this.cipher = cfb;
         } else if(upper.startsWith(strings[7])) {
            this.modeId = MODE_OFB;
            this.blockSize = parseModeBits(mode, strings[7].length(), 16);
            OFBMode ofb = new OFBMode(this.blockSize);
            ofb.setCipher(this.baseCipher);
            this.cipher = ofb;
         } else if(upper.equals(strings[12])) {
            this.modeId = MODE_PCBC;
            CTRMode pcbc = new CTRMode();
            pcbc.setCipher(this.baseCipher);
            this.cipher = pcbc;
         } else {
            // Any name that matched none of the checks above ends here with an exception.
            if(!upper.equals(strings[6])) {
               throw new NoSuchAlgorithmException(strings[11] + mode + strings[13]);
            }

            this.modeId = MODE_CTR;
            CipherFeedbackMode2 streamMode = new CipherFeedbackMode2();
            streamMode.setCipher(this.baseCipher);
            this.cipher = streamMode;
            // A block size of 1 lets engineUpdate pass every byte straight through, and padding is
            // cleared for this mode.
            this.blockSize = 1;
            this.padding = null;
         }

      }
   }

   // Reads an optional bit count after the mode name and returns it in bytes.
   private static int parseModeBits(String mode, int start, int defaultSize) throws NoSuchAlgorithmException {
      int size = defaultSize;
      int bits;
      // A suffix must be a whole number of bits giving 1 to defaultSize bytes; for example, 64
      // gives 8, 12 fails the multiple-of-8 test, 256 gives 32 and exceeds 16, and -8 gives -1 and
      // fails the lower bound.
      if(mode.length() > start) {
         valid: {
            notANumber: {
               try {
                  bits = Integer.valueOf(mode.substring(start)).intValue();
                  size = bits >> 3;
               } catch (NumberFormatException e) {
                  break notANumber;
               }

               if(bits % 8 == 0 && size >= 1 && size <= defaultSize) {
                  break valid;
               }

               throw new NoSuchAlgorithmException(strings[2] + mode);
            }

            // A suffix that Integer.valueOf cannot parse is reported with this message, which
            // differs from the range error above.
            throw new NoSuchAlgorithmException(strings[3] + mode + strings[4]);
         }
      } else {
         size = defaultSize;
      }

      return size;
   }

   /**
    * Accepts exactly one padding name, ignoring case, and stores nothing; a null name throws
    * NullPointerException from the equalsIgnoreCase call.
    */
   public void engineSetPadding(String paddingName) throws NoSuchPaddingException {
      if(!paddingName.equalsIgnoreCase(strings[26])) {
         throw new NoSuchPaddingException(strings[25]);
      }
   }

   /**
    * Returns 16 even when blockSize is smaller for CFB, OFB or CTR; the overlap checks in
    * engineUpdate and engineDoFinal use this value.
    */
   protected int engineGetBlockSize() {
      return 16;
   }

   /**
    * Counts no padding growth: with 5 bytes buffered and 20 new bytes the result is 25.
    */
   protected int engineGetOutputSize(int inputLen) {
      return this.bufferedCount + inputLen;
   }

   protected byte[] engineGetIV() {
      // Every non-ECB mode object must implement FeedbackCipher, or this cast fails.
      return this.modeId == MODE_ECB?null:((FeedbackCipher)this.cipher).getIV();
   }

   /**
    * Returns null for ECB or when there is no IV; otherwise it wraps the IV in parameters whose
    * algorithm and provider names come from the table.
    */
   protected AlgorithmParameters engineGetParameters() {
      AlgorithmParameters result = null;
      if(this.modeId == MODE_ECB) {
         result = null;
         return result;
      } else {
         byte[] iv = this.engineGetIV();
         if(iv == null) {
            result = null;
            return result;
         } else {
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            AlgorithmParameters params;
            try {
               // A missing algorithm or provider is rethrown unchecked, because
               // engineGetParameters declares no checked exceptions.
               params = AlgorithmParameters.getInstance(strings[20], strings[17]);
            } catch (NoSuchAlgorithmException e) {
               throw new RuntimeException(strings[19]);
            } catch (NoSuchProviderException e) {
               throw new RuntimeException(strings[19]);
            }

            try {
               params.init(ivSpec);
            } catch (InvalidParameterSpecException e) {
               throw new RuntimeException(strings[18]);
            }

            result = params;

            return result;
         }
      }
   }

   /**
    * With no parameters, only encryption is allowed outside ECB, since decryption needs the IV
    * used when encrypting and this overload cannot receive one.
    */
   protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
      IvParameterSpec ivSpec = null;
      byte[] iv = null;
      if(opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
         this.decrypting = false;
      } else {
         if(this.modeId != MODE_ECB) {
            throw new InvalidKeyException(strings[15]);
         }

         this.decrypting = true;
      }

      if(key == null) {
         throw new InvalidKeyException(strings[16]);
      } else {
         this.bufferedCount = 0;
         if(this.modeId == MODE_ECB) {
            this.cipher.init(key);
         } else {
            // CTR always runs the mode's encrypt path, whether the cipher is encrypting or
            // decrypting.
            if(this.modeId == MODE_CTR) {
               this.decrypting = false;
            }

            // Each init in a non-ECB mode gets a fresh 16-byte IV, taken from the given
            // SecureRandom or from a new one if none was passed.
            iv = new byte[16];
            if(random == null) {
               random = new SecureRandom();
            }

            random.nextBytes(iv);
            ivSpec = new IvParameterSpec(iv);

            try {
               this.cipher.init(key, ivSpec);
            } catch (InvalidAlgorithmParameterException e) {
               ;
            }

         }
      }
   }

   /**
    * Decryption outside ECB must be given a spec holding the IV; encryption can run with no spec.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      byte[] iv = null;
      if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
         if(this.modeId != MODE_ECB && spec == null) {
            throw new InvalidAlgorithmParameterException(strings[15]);
         }

         this.decrypting = true;
      } else {
         this.decrypting = false;
      }

      if(key == null) {
         throw new InvalidKeyException(strings[16]);
      } else {
         this.bufferedCount = 0;
         if(this.modeId == MODE_ECB) {
            this.cipher.init(key);
         } else {
            if(this.modeId == MODE_CTR) {
               this.decrypting = false;
            }

            // Only an IvParameterSpec is accepted; any other spec type is rejected before the mode
            // object is touched.
            if(spec != null) {
               if(!(spec instanceof IvParameterSpec)) {
                  throw new InvalidAlgorithmParameterException(strings[5]);
               }

               this.cipher.init(key, spec);
            } else if(random == null) {
               this.cipher.init(key);
            } else {
               iv = new byte[16];
               random.nextBytes(iv);
               IvParameterSpec ivSpec = new IvParameterSpec(iv);
               this.cipher.init(key, ivSpec);
            }

         }
      }
   }

   /**
    * Pulls an IvParameterSpec from params, passing null when params is null, so the spec
    * overload's rules decide the outcome.
    */
   protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
      IvParameterSpec ivSpec = null;
      if(params != null) {
         try {
            ivSpec = params.getParameterSpec(IvParameterSpec.class);
         } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(strings[5]);
         }
      }

      this.engineInit(opmode, key, ivSpec, random);
   }

   /**
    * Sizes the output to buffered plus new bytes and trims it to what was written; when
    * decrypting, the untrimmed array holds plaintext and is zeroed.
    */
   protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
      byte[] result = null;

      try {
         byte[] out = new byte[this.engineGetOutputSize(inputLen)];
         int written = this.engineUpdate(input, inputOffset, inputLen, out, 0);
         if(written == out.length) {
            result = out;
         } else {
            result = new byte[written];
            System.arraycopy(out, 0, result, 0, written);
            if(this.decrypting) {
               Arrays.fill(out, 0, written, (byte)0);
            }
         }
      } catch (ShortBufferException e) {
         ;
      }

      return result;
   }

   protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
      byte[] work = null;
      int wipeCount = 0;
      byte[][] toWipe = new byte[5][];

      int outLen;
      try {
         if(input == output) {
            // For example, with inputOffset 10, outputOffset 0 and 4 bytes buffered, gap is 10,
            // below 4 + 16, so output written from 0 could overwrite input not yet read and a copy
            // is taken.
            int gap = inputOffset - outputOffset;
            // input and output overlap: work on a copy of the input
            if(gap < 0 && gap > -inputLen || gap >= 0 && gap < this.bufferedCount + this.engineGetBlockSize()) {
               work = new byte[inputLen];
               System.arraycopy(input, inputOffset, work, 0, inputLen);
               input = work;
               inputOffset = 0;
               if(!this.decrypting) {
                  toWipe[wipeCount++] = work;
               }
            }
         }

         // For example, with blockSize 16, 5 bytes buffered and 30 new bytes, this gives 35,
         // trimmed below to 32, which takes 5 bytes from buffer and 27 from input and leaves 3
         // input bytes buffered.
         outLen = this.bufferedCount + inputLen - this.bytesHeld;
         // With padding set while decrypting, the last 16 bytes are held back so that
         // engineDoFinal receives them.
         if(this.padding != null && this.decrypting) {
            outLen -= 16;
         }

         // only whole blocks are processed here
         if(outLen > 0) {
            outLen -= outLen % this.blockSize;
         } else {
            outLen = 0;
         }

         // The size check runs before buffer or bufferedCount change, so a ShortBufferException
         // leaves the stream state unchanged.
         if(output == null || output.length - outputOffset < outLen) {
            throw new ShortBufferException(strings[23] + outLen + strings[24]);
         }

         if(outLen != 0) {
            work = new byte[outLen];
            // When the buffer alone covers outLen, for example 20 bytes buffered with no new input
            // and outLen 16, only the buffer is used and its 4 leftover bytes are shifted down
            // afterwards.
            int fromInput = outLen - this.bufferedCount;
            int fromBuffer = this.bufferedCount;
            if(fromInput < 0) {
               fromInput = 0;
               fromBuffer = outLen;
            }

            if(this.bufferedCount != 0) {
               System.arraycopy(this.buffer, 0, work, 0, fromBuffer);
            }

            if(fromInput > 0) {
               System.arraycopy(input, inputOffset, work, fromBuffer, fromInput);
            }

            if(!this.decrypting) {
               // While encrypting, work holds plaintext assembled from the buffer and input, so it
               // is listed for zeroing.
               toWipe[wipeCount++] = work;
            }

            try {
               if(this.decrypting) {
                  this.cipher.decrypt(work, 0, outLen, output, outputOffset);
               } else {
                  this.cipher.encrypt(work, 0, outLen, output, outputOffset);
               }
            } catch (IllegalBlockSizeException e) {
               ;
            }

            inputLen -= fromInput;
            inputOffset += fromInput;
            outputOffset += outLen;
            this.bufferedCount -= fromBuffer;
            if(this.bufferedCount > 0) {
               // Moves the unused tail of buffer to index 0 so that the packed-from-zero rule
               // still holds.
               System.arraycopy(this.buffer, fromBuffer, this.buffer, 0, this.bufferedCount);
            }
         }

         if(inputLen > 0) {
            // The input bytes not consumed are appended after what remains buffered, for the next
            // update or doFinal.
            System.arraycopy(input, inputOffset, this.buffer, this.bufferedCount, inputLen);
         }

         this.bufferedCount += inputLen;
      } finally {
         // clear temporary copies of the data
         if(toWipe != null) {
            // toWipe is filled from index 0 with no gaps, so the first null marks the end of the
            // entries.
            for(int k = 0; k < toWipe.length; ++k) {
               if(toWipe[k] == null) {
                  break;
               }

               Arrays.fill(toWipe[k], (byte)0);
            }
         }

      }

      return outLen < 0?0:outLen;
   }

   /**
    * Returns an empty array, not null, when nothing is written; when decrypting, the plaintext
    * left in the larger array is zeroed.
    */
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
      byte[] result = null;

      try {
         byte[] out = new byte[this.engineGetOutputSize(inputLen)];
         int written = this.engineDoFinal(input, inputOffset, inputLen, out, 0);
         if(written < out.length) {
            result = new byte[written];
            if(written != 0) {
               System.arraycopy(out, 0, result, 0, written);
               if(this.decrypting) {
                  Arrays.fill(out, 0, written, (byte)0);
               }
            }
         } else {
            result = out;
         }
      } catch (ShortBufferException e) {
         ;
      }

      return result;
   }

   protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws IllegalBlockSizeException, ShortBufferException, BadPaddingException {
      byte[] work = null;
      int wipeCount = 0;
      byte[][] toWipe = new byte[5][];

      try {
         if(input == output) {
            int gap = inputOffset - outputOffset;
            // input and output overlap: work on a copy of the input
            if(gap < 0 && gap > -inputLen || gap >= 0 && gap < this.bufferedCount + this.engineGetBlockSize()) {
               work = new byte[inputLen];
               System.arraycopy(input, inputOffset, work, 0, inputLen);
               input = work;
               inputOffset = 0;
               if(!this.decrypting) {
                  toWipe[wipeCount++] = work;
               }
            }
         }

         // Output must hold every buffered byte plus all input, because the final call writes the
         // same number of bytes it reads.
         int total = this.bufferedCount + inputLen;
         if(output != null && output.length - outputOffset >= total) {
            byte[] out = output;
            int outOffset = outputOffset;
            int processed;
            // With nothing buffered, the input is processed in place and no joined copy is made.
            if(this.bufferedCount == 0) {
               processed = this.processBlocks(input, inputOffset, out, outOffset, inputLen);
            } else {
               byte[] joined = new byte[total];
               System.arraycopy(this.buffer, 0, joined, 0, this.bufferedCount);
               if(inputLen != 0) {
                  System.arraycopy(input, inputOffset, joined, this.bufferedCount, inputLen);
               }

               if(!this.decrypting) {
                  toWipe[wipeCount++] = joined;
               }

               processed = this.processBlocks(joined, 0, out, outOffset, total);
            }

            // The buffered count is cleared, and non-ECB mode objects are reset, before the next
            // use of this instance.
            this.bufferedCount = 0;
            if(this.modeId != MODE_ECB) {
               ((FeedbackCipher)this.cipher).reset();
            }

            // When encrypting, the internal buffer held plaintext and is zeroed in the finally
            // block; this is only listed on the success path.
            if(!this.decrypting && this.buffer != null) {
               toWipe[wipeCount++] = this.buffer;
            }

            return processed;
         }

         // Reached only when output is null or too small, and no stream state has changed.
         throw new ShortBufferException(strings[14]);
      } finally {
         // clear temporary copies of the data and the internal buffer
         if(toWipe != null) {
            for(int k = 0; k < toWipe.length; ++k) {
               if(toWipe[k] == null) {
                  break;
               }

               Arrays.fill(toWipe[k], (byte)0);
            }
         }

      }
   }

   /**
    * Returns 0 for null or empty input; otherwise it returns length, the count of bytes written to
    * output.
    */
   private int processBlocks(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) throws IllegalBlockSizeException {
      if(input != null && length != 0) {
         // CFB, OFB, CTR and CTS accept any length, while the other modes need whole blocks; for
         // example, 20 bytes in ECB throws.
         if(this.modeId != MODE_CFB && this.modeId != MODE_OFB && this.modeId != MODE_CTR && length % this.blockSize != 0 && this.modeId != MODE_CTS) {
            throw new IllegalBlockSizeException(strings[22] + this.blockSize + strings[21]);
         } else {
            if(this.decrypting) {
               this.cipher.decryptFinal(input, inputOffset, length, output, outputOffset);
            } else {
               this.cipher.encryptFinal(input, inputOffset, length, output, outputOffset);
            }

            return length;
         }
      } else {
         return 0;
      }
   }

   protected int engineGetKeySize(Key key) throws InvalidKeyException {
      // Key size in bits comes from the encoded length; a 24-byte encoding gives 192.
      return key.getEncoded().length * 8;
   }

   protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
      byte[] wrapped = null;

      try {
         // The engine must have been initialised for wrapping, which takes the encrypt path, and
         // block modes also need the encoding to be a whole number of blocks.
         byte[] encoded = key.getEncoded();
         if(encoded == null || encoded.length == 0) {
            throw new InvalidKeyException(strings[27]);
         }

         wrapped = this.engineDoFinal(encoded, 0, encoded.length);
      } catch (BadPaddingException e) {
         ;
      }

      return wrapped;
   }

   protected Key engineUnwrap(byte[] wrappedKey, String algorithm, int keyType) throws InvalidKeyException, NoSuchAlgorithmException {
      byte[] encoded;
      try {
         // Any padding or block-size failure is reported as an InvalidKeyException with no cause
         // attached.
         encoded = this.engineDoFinal(wrappedKey, 0, wrappedKey.length);
      } catch (BadPaddingException e) {
         throw new InvalidKeyException();
      } catch (IllegalBlockSizeException e) {
         throw new InvalidKeyException();
      }

      Key key = null;
      // The decrypted bytes are rebuilt as a public, private or secret key for the named
      // algorithm; any other keyType returns null.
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
         return key;
      }

      return key;
   }

   static {
      // Builds the 28-entry string table one slot per pass of the loop; next is a state value that
      // chooses which slot the following pass fills.
      String[] table = new String[28];
      String[] target = table;
      short index = 0;
      String encoded = "";
      // Starting at -1 makes the first pass take the default branch, which fills slot 0 and moves
      // to state 0.
      byte next = -1;

      // decode the string table
      decode:
      while(true) {
         char[] chars = encoded.toCharArray();
         int pos = 0;
         int length = chars.length;

         // Each character is XORed in place with one of five key characters, picked by its
         // position modulo 5.
         for(char[] data = chars; length > pos; data[pos] = (char)(data[pos] ^ (pos % 5 == 0?'Z':(pos % 5 == 1?'+':(pos % 5 == 2?'*':(pos % 5 == 3?'F':'0'))))), ++pos) {
            ;
         }

         // Interning lets equal entries share one String instance.
         String decoded = (new String(chars)).intern();
         // States 0 to 25 each fill the current slot and move index and next on by one, so slots 1
         // through 26 are filled in order.
         switch(next) {
         case 0:
            target[index] = decoded;
            target = table;
            index = 2;
            encoded = "";
            next = 1;
            break;
         case 1:
            target[index] = decoded;
            target = table;
            index = 3;
            encoded = "";
            next = 2;
            break;
         case 2:
            target[index] = decoded;
            target = table;
            index = 4;
            encoded = "";
            next = 3;
            break;
         case 3:
            target[index] = decoded;
            target = table;
            index = 5;
            encoded = "";
            next = 4;
            break;
         case 4:
            target[index] = decoded;
            target = table;
            index = 6;
            encoded = "";
            next = 5;
            break;
         case 5:
            target[index] = decoded;
            target = table;
            index = 7;
            encoded = "";
            next = 6;
            break;
         case 6:
            target[index] = decoded;
            target = table;
            index = 8;
            encoded = "";
            next = 7;
            break;
         case 7:
            target[index] = decoded;
            target = table;
            index = 9;
            encoded = "";
            next = 8;
            break;
         case 8:
            target[index] = decoded;
            target = table;
            index = 10;
            encoded = "";
            next = 9;
            break;
         case 9:
            target[index] = decoded;
            target = table;
            index = 11;
            encoded = "";
            next = 10;
            break;
         case 10:
            target[index] = decoded;
            target = table;
            index = 12;
            encoded = "";
            next = 11;
            break;
         case 11:
            target[index] = decoded;
            target = table;
            index = 13;
            encoded = "";
            next = 12;
            break;
         case 12:
            target[index] = decoded;
            target = table;
            index = 14;
            encoded = "";
            next = 13;
            break;
         case 13:
            target[index] = decoded;
            target = table;
            index = 15;
            encoded = "";
            next = 14;
            break;
         case 14:
            target[index] = decoded;
            target = table;
            index = 16;
            encoded = "";
            next = 15;
            break;
         case 15:
            target[index] = decoded;
            target = table;
            index = 17;
            encoded = "";
            next = 16;
            break;
         case 16:
            target[index] = decoded;
            target = table;
            index = 18;
            encoded = "";
            next = 17;
            break;
         case 17:
            target[index] = decoded;
            target = table;
            index = 19;
            encoded = "";
            next = 18;
            break;
         case 18:
            target[index] = decoded;
            target = table;
            index = 20;
            encoded = "";
            next = 19;
            break;
         case 19:
            target[index] = decoded;
            target = table;
            index = 21;
            encoded = "";
            next = 20;
            break;
         case 20:
            target[index] = decoded;
            target = table;
            index = 22;
            encoded = "";
            next = 21;
            break;
         case 21:
            target[index] = decoded;
            target = table;
            index = 23;
            encoded = "";
            next = 22;
            break;
         case 22:
            target[index] = decoded;
            target = table;
            index = 24;
            encoded = "";
            next = 23;
            break;
         case 23:
            target[index] = decoded;
            target = table;
            index = 25;
            encoded = "";
            next = 24;
            break;
         case 24:
            target[index] = decoded;
            target = table;
            index = 26;
            encoded = "";
            next = 25;
            break;
         case 25:
            target[index] = decoded;
            target = table;
            index = 27;
            encoded = "";
            next = 26;
            break;
         case 26:
            target[index] = decoded;
            // State 26 fills slot 27, the last one, then publishes the finished table to strings
            // and leaves the loop.
            strings = table;
            initialized = false;
            break decode;
         default:
            target[index] = decoded;
            target = table;
            index = 1;
            encoded = "";
            next = 0;
         }
      }
   }
}
