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
import javax.crypto.spec.RC2ParameterSpec;

/*
 * The RC2 symmetric cipher.
 *
 * @see RC2Crypt
 */
public final class RC2 extends CipherSpi implements CipherMarker {

   /* The cipher mode that performs the actual encryption and decryption */
   private CipherMode cipherMode; 

   /* Holds input bytes that have not been processed yet. */
   private byte[] pendingBuffer = null;
   
   /* The block size, which is 8 unless a feedback mode is being used. */
   private int blockSize = 0;

   /* Number of pending bytes in pendingBuffer */
   private int pendingLength = 0;

   /* Number of bytes to hold back in update */
   private int holdback = 0;

   /* The amount of feedback remaining in the current feedback buffer. */
   private int feedbackRemainder = 8;

   /* The padding implementation, null if no padding */
   private Padding padding = null;

   /* The RC2 core cipher used by every mode */
   private CipherMode rc2Core; 

   private int modeId;

   private boolean decrypting = false;

   // Cipher modes: 
   private static final int MODE_ECB = 0;
   private static final int MODE_CBC = 1;
   private static final int MODE_CFB = 2;
   private static final int MODE_OFB = 3;
   private static final int MODE_PCBC = 4;  
   private static final int MODE_STREAM = 5;
   private static final int MODE_CTS = 6;


   /**
    * Constructs a new RC2 cipher.
    *
    * The default mode is ECB.
    *
    * @exception SecurityException If the provider check fails.
    *
    */
   public RC2 () {

      // Ensure this instance was created by a sanctioned provider
      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException (strings[19]);
      }

      try {
         initCore();

         blockSize = 8;
         pendingBuffer = new byte [16];
         modeId = MODE_ECB;
         ECBMode m = new ECBMode();
         m.setCipher(rc2Core);
         cipherMode = m;
         padding = new PKCS5Padding();

      } catch (NoSuchAlgorithmException e) { }

   }

   /**
    * Constructs a new RC2 cipher.
    *
    * @param mode the feedback mode
    * @param padding the type of padding
    *
    * @exception NoSuchAlgorithmException If an unrecognized feedback mode is 
    *                          passed, or if the feedback size can not be parsed
    * @exception NoSuchPaddingException if an unrecognized padding name
    *                                   is passed.
    * @exception SecurityException If the provider check fails.
    */
   public RC2 (String mode, String padding) 
               throws NoSuchAlgorithmException, NoSuchPaddingException {

      if (!IBMJCE.isVerified(this.getClass())) {
         throw new SecurityException (strings[19]);
      }

      initCore();

      blockSize = 8;
      pendingBuffer = new byte [16];
      
      // ECB is set up here, every other mode by engineSetMode

      if (mode.equalsIgnoreCase(strings[4])) {
         modeId = MODE_ECB;
         ECBMode m = new ECBMode();
         m.setCipher(rc2Core);
         cipherMode = m;
      } else {
         engineSetMode (mode);
      }


      if (padding.equalsIgnoreCase(strings[20])) {
         this.padding = new PKCS5Padding();
      }
      else {
         engineSetPadding (padding);
      }

   }

   /**
    * Creates the RC2 core cipher.
    *
    **/
   private void initCore() {

      rc2Core = new RC2Crypt();
   }
      
      
   /**
    * Set the feedback/stream mode.
    *
    * @param mode the name of the mode
    *
    * @exception NoSuchAlgorithmException if an unrecognized feedback mode
    *                                     is passed, or if the feedback size can not be parsed
    */
   @Override
   protected void engineSetMode (String mode) throws NoSuchAlgorithmException {

      if (mode == null) {
         throw new NoSuchAlgorithmException (strings[9]);
      }

      String upperMode = mode.toUpperCase(Locale.ENGLISH);

      // ECB
      if (upperMode.equals(strings[4])) {
         return;
      }
      // CBC
      else if (upperMode.equals(strings[10])) {
         modeId = MODE_CBC;
         IvCipherMode m = new IvCipherMode();
         m.setCipher(rc2Core);
         cipherMode = m;
      }
      //CTS
      else if (upperMode.equals(strings[6])) {
         modeId = MODE_CTS;
         cipherMode = new CtsFeedbackCipher(rc2Core);
         holdback = 9;
         padding = null;
      }
      
      // CFB
      else if (upperMode.startsWith(strings[8])) {
         modeId = MODE_CFB;
         blockSize = parseFeedbackBytes(mode, strings[8].length(), 8);
        
         CipherFeedbackMode m = new CipherFeedbackMode(blockSize);
	 m.setCipher(rc2Core);      
	 cipherMode = m;
      }
      // OFB
      else if (upperMode.startsWith(strings[13])) {
         modeId = MODE_OFB;
         blockSize = parseFeedbackBytes(mode, strings[13].length(), 8);
        
         OFBMode m = new OFBMode(blockSize);
	 m.setCipher(rc2Core);      
	 cipherMode = m;
      }
      // PCBC
      else if (upperMode.equals(strings[12])) {
         modeId = MODE_PCBC;
         CTRMode m = new CTRMode();
	 m.setCipher(rc2Core);      
	 cipherMode = m;
      }
      // Stream
      else if (upperMode.equals(strings[7])) {
         modeId = MODE_STREAM;
         CipherFeedbackMode2 m = new CipherFeedbackMode2();
	 m.setCipher(rc2Core);      
	 cipherMode = m;
         blockSize = 1;
         padding = null;
      }
      else {

      throw new NoSuchAlgorithmException(strings[5] + mode + strings[11]);

      }
      
   }

   // Parses the bit count that starts at the i'th char of mode and returns it in bytes.
   // Returns limit if there is no number. The bit count must be a multiple of 8
   // and the byte count must be at least 1 and not exceed limit, otherwise NoSuchAlgorithmException is thrown.
   private static int parseFeedbackBytes(String mode, int i, int limit) 
                    throws NoSuchAlgorithmException{
      int res = limit;

      if (mode.length() > i) {
         int bits;
         try {
           bits = Integer.valueOf(mode.substring(i)).intValue();
           res = bits >> 3; 
         } catch (NumberFormatException e) {
           throw new NoSuchAlgorithmException(strings[0] + mode + strings[1]);
         }

         if ((bits%8 != 0) || (res < 1) || (res > limit)) {
            throw new NoSuchAlgorithmException(strings[2] + mode);
         }

      }
      return res;
   }

   /** 
    * Set the padding mechanism.
    *
    * @param padding the name of the padding algorithm
    *
    * @exception NoSuchPaddingException if an unrecognized padding name
    *                is passed, or if the padding does not fit the mode
    */
   @Override
   protected void engineSetPadding (String padding) 
                 throws NoSuchPaddingException {

      if (padding == null) {
         throw new NoSuchPaddingException (strings[31]);
      }

      if (padding.equalsIgnoreCase(strings[30])) {
         this.padding = null;
      }
      else if (padding.equalsIgnoreCase(strings[33])) {
         this.padding = new ISO10126Padding(8);
      }
      else if (padding.equalsIgnoreCase(strings[20])) {
         // CTS and stream modes do not allow this padding
         if (cipherMode != null && (modeId == MODE_CTS || modeId == MODE_STREAM)) {
            this.padding = null; 
            throw new NoSuchPaddingException(((modeId == MODE_CTS) ? 
                                              strings[6] : strings[7]) + strings[34]);
         }
      }
      else {
         throw new NoSuchPaddingException (strings[32] +
                                           padding +
                                           strings[1]);
      }     

   }


   /** 
    * Get the block size
    *
    * @return the block size
    */
   @Override
   protected int engineGetBlockSize() {
      return 8;
   }


   /**
    * Get the required size of the output buffer for the pending bytes
    * plus the given input length.
    * @return required size of byte buffer
    */
   @Override
   protected int engineGetOutputSize (int inputLen) {

      // The size required is the number of bytes yet to be 
      // processed (pendingLength+inputLen) 
      // if no padding then that's the size. Otherwise ...

      int len = pendingLength + inputLen;

      if (padding == null) {
         return len;
      }

      if (decrypting) {
         return len;
      } else {
         if (blockSize != 8) {
            // len rounded up so that the remaining feedback is filled;
            // if less than feedbackRemainder then just feedbackRemainder
            if (len < feedbackRemainder) {
               return feedbackRemainder; 
            } else {
               return ( len + 8 - (len-feedbackRemainder)%8);
            }
          } else {
            // encrypting with a block size of 8 using padLength 
            return len + padding.padLength(len);
         }
      }
   }

   /**
    * Get the initial vector (IV)
    *
    * @return the initial vector
    */
   @Override
   protected byte[] engineGetIV() {
      return (modeId == MODE_ECB) ? null : ((FeedbackCipher)cipherMode).getIV();
   }


   protected int getEffectiveKeyBits() {
      return ((RC2Crypt)rc2Core).getEffectiveKeyBits() ;
   }

   /**
    * Get the algorithm's parameters.
    *
    * @return the algorithm's parameters, or null in ECB mode or without an IV.
    */
   @Override
   protected AlgorithmParameters engineGetParameters() {

      AlgorithmParameters params = null;
      RC2ParameterSpec spec = null;
      byte[] iv;

      if (modeId == MODE_ECB) {
         return null;
      }

      if ( (iv = engineGetIV()) == null)
         return null;
      else
         spec = new RC2ParameterSpec (this.getEffectiveKeyBits(), iv);    
      
      try {
         params = AlgorithmParameters.getInstance (strings[25],
                                                   strings[24]);
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(strings[27]);
      } catch (NoSuchProviderException nspe) {
         throw new RuntimeException(strings[27]);
      }

      try {
         params.init (spec);
      } catch (InvalidParameterSpecException ipse) {
         throw new RuntimeException(strings[26]);
      }

      return params;
   }


   /**
    * Initialize the cipher for encryption or decryption.
    *
    * Outside ECB mode a random IV of 8 bytes is generated.
    *
    * @param opmode the operation mode 
    * @param key the key for the algorithm
    * @param random a random byte source
    *
    * @exception InvalidKeyException if the key is null, or if decrypting
    *               outside ECB mode without parameters
    */
   @Override
   protected void engineInit (int opmode, Key key,
                              java.security.SecureRandom random)
                  throws InvalidKeyException {

      if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
         // decrypting outside ECB mode needs an IV
         if (modeId == MODE_ECB) {
            decrypting = true;
         } else {
            throw new InvalidKeyException(strings[23]);
         }
      } else {
         decrypting = false;
      }

      // verify arguments: throw InvalidKeyException if null
      if (key == null) {
         throw new InvalidKeyException (strings[22]);
      }

      // Reset the count of pending bytes 
      pendingLength = 0;
      feedbackRemainder = 8;
      
      // ECB cipher:  initialize cipherMode
      if (modeId == MODE_ECB) {
         cipherMode.init(key);
         return;
      }

      // stream mode always runs in the encrypt direction
      if (modeId == MODE_STREAM)  {
         decrypting = false;         
      }
      
      
      /* if random is null then create new SecureRandom object.  This is used */
      /* as the source of the initial iv.   */  
      /* the initial iv is 8 bytes long */
      byte[] initVector = new byte [8]; 
      if (random == null) 
         random = new java.security.SecureRandom();
      random.nextBytes(initVector);
      IvParameterSpec ivParamSpec = new IvParameterSpec(initVector);
      try {
         cipherMode.init(key, ivParamSpec);
      } 
      catch (java.security.InvalidAlgorithmParameterException e) { }
   }


   /**
    * Initialize the cipher for encryption or decryption.
    *
    * @param opmode  the operation mode 
    * @param key the key for the algorithm
    * @param params the parameter values for the algorithm, type must match the 
    *               parameters of the cipher  (i.e.  RC2ParameterSpec or IvParameterSpec) 
    * @param random a random byte source
    * @exception InvalidKeyException if the key is null
    * @exception InvalidAlgorithmParameterException if params is null when decrypting
    *               outside ECB mode, or if type of params is different from 
    *               what is expected by the cipher.
    */
   @Override
   protected void engineInit (int opmode, Key key, 
                              AlgorithmParameterSpec params, 
                              java.security.SecureRandom random) 
                  throws InvalidKeyException, InvalidAlgorithmParameterException {

      if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) {
         if (modeId == MODE_ECB || params != null) {
            decrypting = true;
         } else {
            throw new InvalidAlgorithmParameterException(strings[23]);
         }
      } else {
         decrypting = false;
      }

      // verify arguments: throw InvalidKeyException if null
      if (key == null) {
         throw new InvalidKeyException (strings[22]);
      }
       
      // Reset the count of pending bytes 
      pendingLength = 0;
      feedbackRemainder = 8;

      if (modeId == MODE_ECB) {
         if (params != null) {
            cipherMode.init(key, params);
         } else {
            cipherMode.init(key);
         }            
         return;
      }
      
      
      // stream mode always runs in the encrypt direction
      if (modeId == MODE_STREAM)  {
         decrypting = false;         
      }
      
      if (params != null) {
         // check if IV or RC2PS. If neither then throw IAPE      
         if (params instanceof RC2ParameterSpec) {  
            cipherMode.init(key, params);
         } else if (params instanceof IvParameterSpec) {
            cipherMode.init(key, params);
         } else  {
            throw new InvalidAlgorithmParameterException(strings[21]);  
         }
      } else {
         if (random == null) {
            cipherMode.init(key);
         } else {
            byte[] initVector = new byte[8];
            random.nextBytes(initVector);
            IvParameterSpec ivParamSpec = new IvParameterSpec(initVector);
            cipherMode.init(key, ivParamSpec);  
         }
      }
   }


   /**
    * Initialize the cipher for encryption or decryption.
    *
    * Same as engineInit, with params are passed as AlgorithmParameters.
    * 
    * @param opmode the operation mode
    * @param key the key for the algorithm
    * @param params the parameter values for the algorithm
    * @param random a random byte source
    * @exception InvalidKeyException if the key is null
    * @exception InvalidAlgorithmParameterException if params is absent when
    *               decrypting outside ECB mode, or if params do not hold an
    *               RC2ParameterSpec.
    */
   @Override
   protected void engineInit (int opmode, Key key, AlgorithmParameters params, 
                              java.security.SecureRandom random) 
                  throws InvalidKeyException, InvalidAlgorithmParameterException {
     
      RC2ParameterSpec paramSpec = null;

      if (params != null) {
         try {
           paramSpec = params.getParameterSpec(RC2ParameterSpec.class);
         } catch (InvalidParameterSpecException ipse) {
           throw new InvalidAlgorithmParameterException(strings[21]);
         }
      }
      engineInit (opmode, key, paramSpec, random); 
   }

   
   /**
    * Continue a multi-step encryption or decryption
    * 
    * The output is first written to a buffer of
    *      engineGetOutputSize(inputLen) bytes
    *
    * @param input the input to be encrypted or decrypted
    * @param offset the offset in the input buffer
    * @param inputLen the length of the input
    *
    * @return a byte vector of the right length as a result
    */
   @Override
   protected byte[] engineUpdate (byte[] input, int offset, int inputLen) {

      int sz;
      byte[] res = null;
      try {
         sz = engineGetOutputSize(inputLen);
         byte[] tmp = new byte[sz]; 
         int outputLen = engineUpdate (input, offset, inputLen, tmp, 0);
         if (outputLen == sz) {
            res = tmp;
         } else {
            res = new byte [outputLen];
            System.arraycopy(tmp,0,res,0,outputLen);
            if (decrypting) {
                Arrays.fill(tmp, 0, outputLen, (byte)0);
            }
         }
      } catch (javax.crypto.ShortBufferException e) { }
      return res;
   }
               

   /**
    * Continue a multi-step encryption or decryption
    *
    * Input bytes that can not be processed yet are kept in the pending
    * buffer for the next call to update or final.
    *
    * @param input the input byte vector for encryption or decryption
    * @param inOffset offset within 'input' at which data starts
    * @param inputLen length of input to use, starting at inOffset
    * @param output the output of encrypting or decrypting
    * @param outOffset offset within 'output' at which data is stored
    *
    * @exception javax.crypto.ShortBufferException if the given output buffer is 
    *                too small to hold the result of the operation.
    *
    * @return length of output, or zero
    */
   @Override
   protected int engineUpdate (byte[] input, 
                               int inOffset,
                               int inputLen, 
                               byte[] output, 
                               int outOffset) 
                 throws javax.crypto.ShortBufferException {

      byte[][] data = new byte[5][];
      int cleaning = 0;
      
      try {
         if (input == output) {
            int diff = inOffset - outOffset;

            // copy the input if it overlaps the output
            if ((diff < 0 && diff > -inputLen) || (diff >= 0 && diff < pendingLength + engineGetBlockSize())) {
               byte[] tmp = new byte[inputLen];
               System.arraycopy(input, inOffset, tmp, 0, inputLen);
               input = tmp;
               inOffset = 0;
               // wipe the copy afterwards when encrypting
               if (!decrypting) {
                  data[cleaning++] = tmp;
               }
            }
         }

    /* number of bytes to be processed */
         int canProcessLen = pendingLength+inputLen-holdback;

         // hold back the last block when decrypting with padding
         if (padding != null && decrypting) {
             canProcessLen -= 8;
         }

         int len = (canProcessLen>0)? canProcessLen-(canProcessLen%blockSize) : 0;

         if (output == null || (output.length-outOffset) < len) {
            throw new ShortBufferException(strings[29]+len+strings[28]);
         }

	 if (len != 0) {


	    // the bytes to be processed are the pending bytes and
	    // the first bytes from 'input' 
            byte[] original = new byte[len];
            int count = len - pendingLength;
            int offset = pendingLength;

            if (count < 0) {
               count = 0;
               offset = len;
            }

            if (pendingLength != 0) {
	       System.arraycopy(pendingBuffer, 0, original, 0, offset);
            }
            if (count > 0) {
	       System.arraycopy(input, inOffset, original, offset, count);
            }
            
            if (!decrypting) {
                 data[cleaning++] = original;
            }

   	 try {
            if (decrypting) {
               cipherMode.decrypt(original, 0, len, output, outOffset);
            } else {
               cipherMode.encrypt(original, 0, len, output, outOffset);
            }
         } catch (javax.crypto.IllegalBlockSizeException ibse) { 
            // len is already a multiple of the block size
         }

	 if (blockSize != 8) {
	   if (len<feedbackRemainder) {
	     feedbackRemainder -= len;
	   } else {
	     feedbackRemainder = 8 - ((len - feedbackRemainder) % 8);
	   }
	 }
         inputLen -= count;
         inOffset += count;
         outOffset += len;

         pendingLength -= offset;
         if (pendingLength>0) {
            System.arraycopy(pendingBuffer, offset,
               pendingBuffer, 0,
               pendingLength);
         }
         }

      if (inputLen>0) {
         System.arraycopy(input, inOffset,
            pendingBuffer, pendingLength,
            inputLen);
      }
      pendingLength += inputLen;

      return (len<0) ? 0 : len;
         
      } finally {
         if (data!=null) {
         for (int i=0; i<cleaning; i++) {            
                 Arrays.fill(data[i], (byte)0);
         }
      }
   }
                        
   }

   /**
    * Finish an encryption or decryption operation, processing data that
    * is still buffered and update as needed.
    *
    * Finish up a multi-step encryption or decryption operation.  This can
    * optionally be followed by padding.  After this operation, the cipher is
    * set to the initial state as provided from the init() method.
    *
    * The output is first written to a buffer of
    *     engineGetOutputSize(inputLen) bytes.
    *           
    * @param input byte vector containing data to encrypt or decrypt.
    * @param offset where data begins needing encryption or decryption.
    * @param inputLen the number of bytes to encrypt or decrypt.
    *
    * @return a byte vector containing necessary data resulting from the 
    *         operation.
    *
    * @exception javax.crypto.IllegalBlockSizeException if no padding is specified
    *                   and the number of bytes left for encryption or decryption
    *                   is not a multiple of the block size.
    * @exception javax.crypto.BadPaddingException if this cipher is in 
    *                   decryption mode, and (un)padding has been requested, but
    *                   the decrypted data is not bounded by the appropriate 
    *                   padding bytes.
    */
      @Override
      protected byte[] engineDoFinal (byte[] input, 
                                   int offset,
                                   int inputLen) 
                     throws javax.crypto.IllegalBlockSizeException,
                            javax.crypto.BadPaddingException {

                              
       byte[] res = null;        
      
       try {
        int availableLength = this.engineGetOutputSize(inputLen) ;
        byte[] tmp = new byte[availableLength];
        int outputLength =
                  engineDoFinal(input, offset, inputLen, tmp, 0);
        if (outputLength < tmp.length) {    
           res = new byte[outputLength];
           if (outputLength != 0) {
              System.arraycopy(tmp,0,res,0,outputLength);                     
              if (decrypting) {
                 Arrays.fill(tmp, 0, outputLength, (byte)0);
              }
           }
        } else {
           res = tmp;
        }
       } catch (javax.crypto.ShortBufferException sbe) { }

    return res;         
      }

    /*
     * Processes the pending bytes and the given input, adds or removes
     * padding and resets the cipher.
    */
   @Override
   protected int engineDoFinal (byte[] input, int offset, int inputLen, 
                                byte[] output, int outputOffset)
                       throws javax.crypto.IllegalBlockSizeException,
                              javax.crypto.ShortBufferException, 
                              javax.crypto.BadPaddingException {

      byte[][] data = new byte[5][];
      int cleaning = 0;

      try {
         if (input == output) {
        int diff = offset - outputOffset;

        // copy the input if it overlaps the output
        if ((diff < 0 && diff > -inputLen) || (diff >= 0 && diff < pendingLength + engineGetBlockSize())) {
           byte[] tmp = new byte[inputLen];
                    System.arraycopy(input, offset, tmp, 0, inputLen);
                    input = tmp;
           offset = 0;
           // wipe the copy afterwards when encrypting
                    if (!decrypting) {
                        data[cleaning++] = tmp;
           }
         }
      }

     int total = pendingLength + inputLen;
          int finalProcessLen = total;
          byte[] workBuffer = null;
          int padLen = 0;
            if (blockSize != 8) {
            if (total < feedbackRemainder) {
                  feedbackRemainder -= total;
            } else {
                   feedbackRemainder= 8 - ((total - feedbackRemainder) % 8);
            }
            padLen = feedbackRemainder;
            } else {
            if (padding != null) {
                   padLen = padding.padLength(finalProcessLen);
                }
              }

          if (feedbackRemainder>0 && feedbackRemainder!=8) {
           if (padding != null && decrypting) {
            throw new javax.crypto.IllegalBlockSizeException(strings[15]);
           }
        } 

     if (!decrypting  && padding != null) {
            finalProcessLen += padLen;
        }

        if ( output == null || 
                  ( (output.length-outputOffset) < finalProcessLen &&  
                 (!decrypting || padding==null)) ) {

           throw new javax.crypto.ShortBufferException(strings[17]+
                  (output.length-outputOffset)+
                  strings[18]+finalProcessLen
                  +strings[14]);
        }
         int outputLen = 0;

            if (padding != null && !decrypting) {
                workBuffer = new byte[finalProcessLen];
                if (pendingLength != 0) {
                    System.arraycopy(pendingBuffer, 0, workBuffer, 0, pendingLength);
                }
                if (inputLen != 0) {
                   System.arraycopy(input, offset, workBuffer, pendingLength, inputLen);
                }
                data[cleaning++] = workBuffer;
                padding.padWithLen(workBuffer, total, padLen);
                outputLen = processBlocks(workBuffer, 0, output, outputOffset, finalProcessLen);
            } else {
                byte[] target = output;
                int targetOffset = outputOffset;
                if (padding != null) {
                   target = workBuffer = new byte[total];
                   targetOffset = 0;
                   if (decrypting) {
                      data[cleaning++] = workBuffer;
                   }
                }
                if (pendingLength == 0) {
                   outputLen = processBlocks(input, offset, target, targetOffset, inputLen);
                } else {
                   byte[] combined = new byte[total];
                   System.arraycopy(pendingBuffer, 0, combined, 0, pendingLength);
                   if (inputLen != 0) {
                       System.arraycopy(input, offset, combined, pendingLength, inputLen);
                   }
                   if (!decrypting) {
                     data[cleaning++] = combined;
                   }
                   outputLen = processBlocks(combined, 0, target, targetOffset, finalProcessLen);
                }
            }
            
        if (decrypting && padding != null) {    
               int unpaddedLen = padding.unpad(workBuffer, 0, outputLen);

               if (unpaddedLen<0) {
                  throw new javax.crypto.BadPaddingException(strings[16]);
               } 

        outputLen = unpaddedLen;
               if (output.length-outputOffset < outputLen) {
                  throw new javax.crypto.ShortBufferException(strings[17] +
                     (output.length-outputOffset) +
                           strings[18] + outputLen +
                           strings[14]);                  
        }
        // only copy if using padding.
        for (int i = 0; i != outputLen; i++) {
           output[outputOffset+i] = workBuffer[i];
        }
            }
        

       // reset state
       pendingLength = 0;
       feedbackRemainder  = 8;
    
        if (modeId != MODE_ECB) {
           ((FeedbackCipher)cipherMode).reset(); 
        }

        if (!decrypting && pendingBuffer !=null) {
           data[cleaning++] = pendingBuffer;
        }
            
        return outputLen;

        } finally {         
            if (data != null) {             
           for (int i = 0; i < cleaning; ++i) {
               Arrays.fill(data[i], (byte)0);
           }
        }
       }
   }

   private int processBlocks (byte[] inBuffer, int offset, byte[] outBuffer, int outOffset, int len) throws IllegalBlockSizeException {

      if (inBuffer == null || len ==0) {
         return 0;
      }
      
      
      if (modeId != MODE_OFB && modeId != MODE_CFB && modeId != MODE_STREAM && modeId != MODE_CTS 
                        && len%blockSize != 0) {
         if (padding != null) {     
            throw new javax.crypto.IllegalBlockSizeException(strings[36]+blockSize+
                                                          strings[37]);
         } else {
            throw new javax.crypto.IllegalBlockSizeException(strings[35]+blockSize+
                                                         strings[37]);
         }
      }
                
      if (decrypting) {
         cipherMode.decryptFinal(inBuffer, offset, len, outBuffer, outOffset);
      } else {
         cipherMode.encryptFinal(inBuffer, offset, len, outBuffer, outOffset);
      }

      return len;
   }


    
   /**
     * @return the size of the Key in bits
       */
   @Override
   protected int engineGetKeySize(Key key)
                 throws InvalidKeyException {
      return (key.getEncoded()).length*8;
   }



   /**
    * Wraps a key.
    *
    * @param key to be wrapped
    *
    * @return a byte array resulting from encrypting the key passed in
    *
    * @exception java.security.InvalidKeyException 
    * @exception javax.crypto.IllegalBlockSizeException
    */
   @Override
   protected byte[] engineWrap(Key key)
                  throws javax.crypto.IllegalBlockSizeException,
                         java.security.InvalidKeyException {
       
      byte[] keyBytes = null;
      byte[] result = null;
      
      try {
         if ( ( keyBytes = key.getEncoded() ) == null
                                                 || keyBytes.length == 0) {
            throw new java.security.InvalidKeyException(strings[3]);
         }
         result = engineDoFinal(keyBytes, 0 , keyBytes.length);
       } catch (BadPaddingException bse) { 
       }
       
       return result;

   }




  /**
    * Unwraps a key.
    *
    * @param wrappedKey the wrapped key
    * @param wrappedKeyAlgorithm the algorithm of the wrapped key
    * @param wrappedKeyType the type of the key
    *
    * @return a Key represented by the byte arrays and type
    *
    * @exception java.security.InvalidKeyException
    * @exception java.security.NoSuchAlgorithmException
    */
   @Override
   protected Key engineUnwrap(byte[] wrappedKey,  
                                     String wrappedKeyAlgorithm, 
                                     int wrappedKeyType)
                  throws java.security.InvalidKeyException,
                         java.security.NoSuchAlgorithmException{

      Key key = null;
      byte[] wrappedKeyData = null;

      try {
         wrappedKeyData = engineDoFinal(wrappedKey, 0, 
                                        wrappedKey.length) ;
      } catch (javax.crypto.BadPaddingException bse) {
         throw new java.security.InvalidKeyException();
      } catch (IllegalBlockSizeException ibse) {
         throw new java.security.InvalidKeyException();

      }

      switch (wrappedKeyType) {

          case Cipher.PUBLIC_KEY:{
              key = ConstructKeys.decodePublicKey(wrappedKeyData,
                                                     wrappedKeyAlgorithm); 
         break;
      
      } 
      case Cipher.PRIVATE_KEY: {
               key = ConstructKeys.decodePrivateKey(wrappedKeyData,
                                                     wrappedKeyAlgorithm);
         break;
         }
      case Cipher.SECRET_KEY:  {
              key = ConstructKeys.makeSecretKey(wrappedKeyData,
                                                  wrappedKeyAlgorithm);
         }
         default: { break; }
      }
      return key;
      
   }


private static final String[] strings;

static {
   String[] encoded = {
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", "", "", "",
      "", "", "", "", "", "", "", ""
   };
   strings = new String[encoded.length];
   for (int i = 0; i < encoded.length; i++) {
      strings[i] = decode(encoded[i]);
   }
}

// XORs each character with a repeating five-value key
private static String decode(String s) {
   char[] chars = s.toCharArray();
   for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
         case 0:
            mask = 75;
            break;
         case 1:
            mask = 116;
            break;
         case 2:
            mask = 28;
            break;
         case 3:
            mask = 33;
            break;
         default:
            mask = 82;
            break;
      }
      chars[i] = (char) (chars[i] ^ mask);
   }
   return new String(chars).intern();
}

}
