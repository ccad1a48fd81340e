/*
 * Provides an AES-GCM cipher service that encrypts or decrypts a whole message in one doFinal
 * call, and refuses update calls. Each init overload records the direction, builds a
 * GCMParameterSpec, stores it in the shared params object and initializes the GcmCipher engine
 * with the same key and spec; doFinal later reads params back for the tag length and AAD. When
 * encryption starts without a caller IV, a 12-byte IV is formed from a random 4-byte prefix and a
 * decrementing counter. After each encrypting doFinal, the next counter value is installed so the
 * same IV is not used twice. Messages come from a string table built in a static initializer.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.AEADBadTagException;
import ibm.security.internal.spec.GCMParameterSpec;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public class AESGCMCipher extends CipherSpi implements AeadEngine, GCMConstants
{
   /**
    * Receives the key, IV, AAD and tag set by this class and performs the actual encryption and
    * decryption.
    */
   private GcmCipher gcm = null;
   private boolean decrypting = false;
   /**
    * Low part of generated IVs; it is decremented after each IV is built and reset whenever a new
    * random prefix is drawn.
    */
   private BigInteger counter = null;
   /**
    * Four random bytes that start every generated IV until the next buildIv(true).
    */
   private byte[] ivPrefix = null;
   /**
    * True only while the IV came from buildIv, so doFinal knows to move to the next counter value;
    * an init with a caller-supplied IV sets it false.
    */
   private boolean nextIvOnFinal = false;
   /**
    * Current parameters; doFinal and engineGetOutputSize read the tag length and AAD from it, so
    * an init must run before them.
    */
   private AlgorithmParameters params;
   
   public AESGCMCipher()
   {
      // Refuse instantiation unless the provider accepts this class.
      if (!IBMJCE.isVerified(this.getClass()))
         throw new SecurityException(strings[6]);
      
      gcm = new GcmCipher();
   }
   
   @Override
   protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
   throws IllegalBlockSizeException, BadPaddingException, AEADBadTagException
   {
      try
      {
         GCMParameterSpec spec = params.getParameterSpec(GCMParameterSpec.class);
         
         if (!decrypting)
         {
            // Encryption appends the tag: with a 128-bit tag and 20 bytes of input, the array
            // holds 20 + 16 = 36 bytes.
            byte[] output = new byte[inputLen + (spec.getTLen()/8)];
            engineDoFinal(input, inputOffset, inputLen, output, 0);
            return output;
         }
         else
         {
            // Ciphertext shorter than the tag cannot contain one, so it fails as a bad tag before
            // anything is allocated.
            if (inputLen < (spec.getTLen()/8))
               throw new AEADBadTagException(strings[1]);
            
            // The tag is stripped from the result: 36 input bytes with a 16-byte tag give 20
            // plaintext bytes.
            byte[] output = new byte[inputLen - (spec.getTLen()/8)];
            engineDoFinal(input, inputOffset, inputLen, output, 0);
            return output;
         }
      }
      catch (InvalidParameterSpecException e)
      {
         // Checked exceptions from the delegate are reported as IllegalBlockSizeException, which
         // this method's signature allows.
         throw new IllegalBlockSizeException (e.getMessage());
      }
      catch (ShortBufferException e)
      {
         throw new IllegalBlockSizeException (e.getMessage());
      }
   }
   
   @Override
   protected int engineDoFinal(byte[] input,
                               int inputOffset,
                               int inputLen,
                               byte[] output,
                               int outputOffset)
   throws ShortBufferException,
          IllegalBlockSizeException,
          BadPaddingException,
          AEADBadTagException,
          IllegalStateException
   {
      GCMParameterSpec spec = null;
      
      try
      {
         spec = params.getParameterSpec(GCMParameterSpec.class);
         // The AAD carried by the current spec is handed to the engine before each operation.
         gcm.setAAD(spec.getAAD());
      }
      catch (InvalidParameterSpecException e)
      {
         throw new RuntimeException(e.getMessage());
      }
      
      // Encrypting
      if (!decrypting)
      {
         gcm.encrypt(input, inputOffset, inputLen, output, outputOffset);
         // The tag length and the IV used for this message are captured before the IV may be
         // advanced, so the params published below describe the message just produced.
         GCMParameterSpec gcmSpec = new GCMParameterSpec (gcm.getTag().length * 8, gcm.getIV());
         // Only an internally generated IV is advanced; buildIv(false) keeps the prefix and uses
         // the already decremented counter.
         if (nextIvOnFinal)
         {
            gcm.setIV(buildIv(false));
         }
         
         int total = inputLen + gcm.getTag().length;
         if (output.length - outputOffset < total)
            throw new ShortBufferException(strings[14]);
         
         try
         {
            // Params is replaced so that engineGetParameters returns the IV and tag length a
            // receiver needs for this ciphertext.
            this.params = AlgorithmParameters.getInstance(strings[2]);
            this.params.init(gcmSpec);
         }
         catch (NoSuchAlgorithmException e)
         {
            throw new RuntimeException (e.getMessage());
         }
         catch (InvalidParameterSpecException e)
         {
            throw new RuntimeException (e.getMessage());
         }
         
         // Returns the bytes written, which is the input length plus the tag length.
         return inputLen + (gcmSpec.getTLen()/8);
      }
      
      // Decrypting
      try
      {
         GCMParameterSpec decryptSpec = params.getParameterSpec(GCMParameterSpec.class);
         if (inputLen < (decryptSpec.getTLen()/8))
            throw new AEADBadTagException(strings[1]);
         
         // Make sure we can store the decrypted input.
         if (output.length - outputOffset < inputLen - (decryptSpec.getTLen()/8))
            throw new ShortBufferException(strings[13]);
         
         // The tag is the final tLen/8 bytes of the input; for 36 input bytes with a 128-bit tag,
         // it is bytes 20 to 35 counted from inputOffset.
         byte[] tag = new byte[decryptSpec.getTLen()/8];
         System.arraycopy(input,
                          inputOffset + inputLen - (decryptSpec.getTLen()/8),
                          tag, 0,
                          tag.length);
         gcm.setTag(tag);
         // The engine is given the full input, tag included, after setTag has supplied the
         // expected tag.
         gcm.decrypt(input, inputOffset, inputLen, output, outputOffset);
         // Returns the plaintext length, which is the input length minus the tag.
         return inputLen - (decryptSpec.getTLen()/8);
      }
      catch (InvalidParameterSpecException e)
       {
         throw new RuntimeException (e.getMessage());
       }
   }
   
   @Override
   protected int engineGetBlockSize()
   {
      // AES block size in bytes.
      return 16;
   }
   
   @Override
   protected byte[] engineGetIV()
   {
      // Reads the engine's IV; after an encrypting doFinal with a generated IV, this is already
      // the next one.
      return gcm.getIV();
   }
   
   @Override
   protected int engineGetOutputSize(int inputLen)
   {
      try
      {
         if (!decrypting)
         {
            // Adds the tag length from params when encrypting and subtracts it when decrypting.
            return inputLen + (params.getParameterSpec(GCMParameterSpec.class).getTLen()/8);
         }
         return inputLen - (params.getParameterSpec(GCMParameterSpec.class).getTLen()/8);
      }
      catch (InvalidParameterSpecException e)
      {
         throw new ProviderException(strings[0]);
      }
   }
   
   @Override
   protected AlgorithmParameters engineGetParameters()
   {
      return params;
   }
   
   @Override
   protected void engineInit(int opmode, Key key, SecureRandom random)
     throws InvalidKeyException, IllegalStateException
   {
      // Decrypt and unwrap need the sender's IV, which this overload cannot supply, so these modes
      // are refused.
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
      {
         decrypting = true;
         throw new RuntimeException(strings[4]);
      }
      
      decrypting = false;
      // The IV is generated here, so doFinal must advance it after each message.
      nextIvOnFinal = true;
      
      if (key == null)
        throw new InvalidKeyException(strings[5]);
      
      // A fresh prefix and counter are drawn on every init through this overload.
      byte[] iv = buildIv (true);
      GCMParameterSpec gcmSpec = new GCMParameterSpec (128, iv); // 128-bit tag
      
      try
      {
         this.params = AlgorithmParameters.getInstance(strings[2]);
         this.params.init(gcmSpec);
      }
      catch (NoSuchAlgorithmException e)
      {
         throw new RuntimeException (e.getMessage());
      }
      catch (InvalidParameterSpecException e)
      {
         throw new RuntimeException (e.getMessage());
      }
      
      try
      {
         gcm.init(key, gcmSpec);
      }
      catch (InvalidAlgorithmParameterException e)
      {
         // ignored
      }
   }
   
   /**
    * Builds a 12-byte IV: bytes 0 to 3 are ivPrefix, and the counter's big-endian bytes are
    * right-aligned at the end with zeros between. With useSecureRandom it first draws a new prefix
    * and resets counter from the string table; otherwise it continues from the current counter.
    * The counter is decremented after use, and a zero counter raises IllegalStateException instead
    * of producing an IV. Example: counter 258 gives bytes 0x01 0x02 at offsets 10 and 11.
    */
   private byte[] buildIv (boolean useSecureRandom) throws IllegalStateException
   {
      if (useSecureRandom)
      {
         SecureRandom sr = null;
         
         try
         {
            // Falls back to the default SecureRandom when the named algorithm is unavailable.
            sr = SecureRandom.getInstance(strings[11]);
         }
         catch (NoSuchAlgorithmException e)
         {
            sr = new SecureRandom();
         }
         
         ivPrefix = new byte [4];
         sr.nextBytes(ivPrefix);
         counter = new BigInteger (strings[10]);
      }
      
      if(counter.equals(BigInteger.ZERO)){
        throw new IllegalStateException(strings[12]);
      }
      else
      {
         byte[] iv = new byte[12];
         System.arraycopy(ivPrefix, 0, iv, 0, 4);
         byte[] counterBytes = counter.toByteArray();
         // toByteArray may prepend a 0x00 sign byte; removing it lets the magnitude take fewer
         // bytes in the IV.
         counterBytes = stripLeadingSignByte(counterBytes);
         // Right-aligns the counter, so a 2-byte value starts at offset 10.
         int sizeDiff = 12 - counterBytes.length;
         System.arraycopy(counterBytes,
                          0,
                          iv,
                          sizeDiff,
                          counterBytes.length);
         // Decrementing after use means successive IVs built from the same prefix differ.
         counter = counter.subtract(BigInteger.ONE);
         return iv;
      }
   }
   
   /**
    * Accepts only a GCMParameterSpec. An empty IV when encrypting means one is generated: the
    * random overload runs first, then params and the engine are rebuilt with the generated IV and
    * the caller's tag length. A non-empty IV is used as given, with nextIvOnFinal false, so the
    * caller must supply a new IV for each message. A null spec behaves like the random overload
    * for encryption and is rejected for decryption.
    */
   @Override
   protected void engineInit(int opmode,
                             Key key,
                             AlgorithmParameterSpec spec,
                             SecureRandom random)
   throws InvalidKeyException,
          InvalidAlgorithmParameterException
   {
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
      {
         decrypting = true;
      }
      else
      {
         decrypting = false;
         nextIvOnFinal = false;
      }
      
      if (key == null)
         throw new InvalidKeyException(strings[5]);
      
      if (spec != null)
      {
         if (!(spec instanceof GCMParameterSpec))
            throw new InvalidAlgorithmParameterException(strings[3]);
         
         if (((GCMParameterSpec)spec).getIV().length == 0)
         {
            if (decrypting)
               throw new InvalidAlgorithmParameterException(strings[4]);
            
            // The random overload sets nextIvOnFinal back to true, so generated IVs still advance
            // after each doFinal.
            engineInit (opmode, key, random);
            byte[] iv = gcm.getIV();
            int specLength = ((GCMParameterSpec)spec).getTLen();
            GCMParameterSpec gcmSpec = new GCMParameterSpec (specLength, iv);
            
            try
            {
               this.params = AlgorithmParameters.getInstance(strings[2]);
               this.params.init(gcmSpec);
            }
            catch (NoSuchAlgorithmException e)
            {
               throw new RuntimeException (e.getMessage());
            }
            catch (InvalidParameterSpecException e)
            {
               throw new InvalidAlgorithmParameterException (e.getMessage());
            }
            
            gcm.init(key, gcmSpec);
         }
         else
         {
            try
            {
               this.params = AlgorithmParameters.getInstance(strings[2]);
               this.params.init(spec);
            }
            catch (NoSuchAlgorithmException e)
            {
               throw new RuntimeException (e.getMessage());
            }
            catch (InvalidParameterSpecException e)
            {
               throw new InvalidAlgorithmParameterException (e.getMessage());
            }
            
            gcm.init(key, spec);
         }
      }
      else
      {
         if (decrypting)
         {
            throw new InvalidAlgorithmParameterException(strings[4]);
         }
         else
         {
            engineInit (opmode, key, random);
         }
      }
   }
   
   /**
    * Extracts a GCMParameterSpec and delegates to the spec overload; params that cannot yield one
    * are rejected with InvalidAlgorithmParameterException.
    */
   @Override
   protected void engineInit(int opmode,
                             Key key,
                             AlgorithmParameters params,
                             SecureRandom random)
   throws InvalidKeyException, InvalidAlgorithmParameterException
   {
      if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
      {
         decrypting = true;
      }
      else
      {
         decrypting = false;
         nextIvOnFinal = false;
      }
      
      if (key == null)
         throw new InvalidKeyException(strings[5]);
      
      if (params != null)
      {
         GCMParameterSpec spec = null;
         
         try
         {
            spec = params.getParameterSpec(GCMParameterSpec.class);
         }
         catch (InvalidParameterSpecException e)
         {
            throw new InvalidAlgorithmParameterException(strings[3]);
         }
         
         engineInit (opmode, key, spec, random);
      }
      else
      {
         if (decrypting)
         {
            throw new InvalidAlgorithmParameterException(strings[4]);
         }
         else
         {
            engineInit (opmode, key, random);
         }
      }
   }
   
   @Override
   protected void engineSetMode(String mode) throws NoSuchAlgorithmException
   {
      //ignored
   }

   @Override
   protected void engineSetPadding (String pad) throws NoSuchPaddingException
   {
      //ignored
   }
   
   /**
    * Only the single-call doFinal is supported, so both update forms throw.
    */
   @Override
   protected byte[] engineUpdate (byte[] input, int inputOffset, int inputLen)
   {
      throw new ProviderException(strings[7]);
   }
   
   @Override
   protected int engineUpdate (byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
   throws ShortBufferException
   {
      throw new ProviderException(strings[7]);
   }
   
   @Override
   protected int engineGetKeySize(Key key)
   throws InvalidKeyException
   {
      // Computes the key size in bits from the encoded length: 16 bytes gives 16 << 3 = 128, and
      // lengths that AESCrypt rejects raise InvalidKeyException.
      byte[] encoded = key.getEncoded();
      if (!AESCrypt.isValidKeySize(encoded.length))  
         throw new InvalidKeyException(strings[8] + encoded.length + strings[9]);         
      return encoded.length << 3;
   }     
  
   /**
    * Drops a leading 0x00 only when the array has more than one byte, has an odd length and has a
    * second byte with its top bit set. Example: 32768 encodes as 0x00 0x80 0x00 and becomes 0x80
    * 0x00; every other array is returned unchanged.
    */
   private byte[] stripLeadingSignByte(byte[] bytes)
   {
      byte[] stripped;
      if (bytes != null && bytes.length > 1 && bytes.length % 2 == 1 && bytes[0] == (byte)0x00
          && ((bytes[1] & ((byte)0x80)) == ((byte)0x80)))
      {
         stripped = new byte[bytes.length - 1];
         System.arraycopy(bytes, 1, stripped, 0, stripped.length);
         return stripped;
      }
      else
      {
         return bytes;
      }
   }


   /**
    * Message and name table used by this class, indexed 0 to 14 and filled once by the static
    * initializer.
    */
   private static final String[] strings;

   static {
       // Each loop pass XORs the characters of v with masks that repeat every five positions,
       // interns the result and stores it at index j; the switch then sets the next index and
       // state. Starting from i = -1, the default case fills index 0, cases 0 to 12 fill indexes 1
       // to 13, and case 13 fills index 14 and leaves the loop.
       String[] s = new String[15];
       String v = "";
       int i = -1;
       String[] s2 = s;
       int j = 0;
       int b;
       decode:
       while (true) {
           int k = i;
           char[] vc = v.toCharArray();
           b = vc.length;
           char[] vc2 = vc;
           for (int j2 = 0; j2 < b; j2++) {
               char[] cArr = vc2;
               int i2 = j2;
               int mask;
               switch (j2 % 5) {
                   case 0:
                       mask = 15;
                       break;
                   case 1:
                       mask = 87;
                       break;
                   case 2:
                       mask = 99;
                       break;
                   case 3:
                       mask = 64;
                       break;
                   default:
                       mask = 91;
                       break;
               }
               cArr[i2] = (char) (cArr[i2] ^ mask);
           }
           String str = new String(vc2).intern();
           int k1 = b;
           switch (k) {
               case 0:
                   s2[j] = str;
                   s2 = s;
                   j = 2;
                   v = "";
                   i = 1;
                   break;
               case 1:
                   s2[j] = str;
                   s2 = s;
                   j = 3;
                   v = "";
                   i = 2;
                   break;
               case 2:
                   s2[j] = str;
                   s2 = s;
                   j = 4;
                   v = "";
                   i = 3;
                   break;
               case 3:
                   s2[j] = str;
                   s2 = s;
                   j = 5;
                   v = "";
                   i = 4;
                   break;
               case 4:
                   s2[j] = str;
                   s2 = s;
                   j = 6;
                   v = "";
                   i = 5;
                   break;
               case 5:
                   s2[j] = str;
                   s2 = s;
                   j = 7;
                   v = "";
                   i = 6;
                   break;
               case 6:
                   s2[j] = str;
                   s2 = s;
                   j = 8;
                   v = "";
                   i = 7;
                   break;
               case 7:
                   s2[j] = str;
                   s2 = s;
                   j = 9;
                   v = "";
                   i = 8;
                   break;
               case 8:
                   s2[j] = str;
                   s2 = s;
                   j = 10;
                   v = "";
                   i = 9;
                   break;
               case 9:
                   s2[j] = str;
                   s2 = s;
                   j = 11;
                   v = "";
                   i = 10;
                   break;
               case 10:
                   s2[j] = str;
                   s2 = s;
                   j = 12;
                   v = "";
                   i = 11;
                   break;
               case 11:
                   s2[j] = str;
                   s2 = s;
                   j = 13;
                   v = "";
                   i = 12;
                   break;
               case 12:
                   s2[j] = str;
                   s2 = s;
                   j = 14;
                   v = "";
                   i = 13;
                   break;
               case 13:
                   s2[j] = str;
                   break decode;
               default:
                   s2[j] = str;
                   s2 = s;
                   j = 1;
                   v = "";
                   i = 0;
                   break;
           }
       }
       strings = s;
   }
}
