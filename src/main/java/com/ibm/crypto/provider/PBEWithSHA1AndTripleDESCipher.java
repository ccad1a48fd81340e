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

public final class PBEWithSHA1AndTripleDESCipher extends CipherSpi {

   //
   // Private class data and constants.
   //

   private static final int SALT_LENGTH = 20;

   // Salt used to derive the key
   protected byte salt[];
   protected int iterationCount = 10;  // default iteration count

   // The underlying cipher being wrapped by PBE.
   protected DESedeCipher cipher;

   //
   // Constructor.
   //

   public PBEWithSHA1AndTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {

      super();
      if ( !IBMJCE.isVerified( getClass() ) ) {
         throw new SecurityException( strings[16] );
      }

      // Save underlying algorithm.
      cipher = new DESedeCipher();
      cipher.engineSetMode( strings[1] );
      cipher.engineSetPadding( strings[9] );

      //
      // Initialization of internal data is deferred to an init() call.
      //
   }

   //
   // Internal methods.
   //

   /*
    * Use the method specified.
    * @exception NoSuchAlgorithmException If requested
    * mode is anything other than the supported one.
    */
   protected void engineSetMode( String mode ) throws NoSuchAlgorithmException {

      if ( mode != null && !mode.equalsIgnoreCase( strings[1] ) ) {
         throw new NoSuchAlgorithmException( strings[0] + mode );
      }
   }

   /*
    * Use the padding scheme specified.
    * @exception NoSuchPaddingException If requested
    * padding is anything other than the supported one.
    */
   protected void engineSetPadding( String padding ) throws NoSuchPaddingException {

      if ( padding != null && !padding.equalsIgnoreCase( strings[9] ) ) {
         throw new NoSuchPaddingException( strings[8] + padding );
      }
   }

   /*
    * Returns the length in bytes that an output buffer would need to be in order to hold the
    * result of the next update or doFinal operation, given the input length inputLen (in
    * bytes).
    *
    * @param inputLen The input length (in bytes)
    * @return The required output buffer size (in bytes)
    */
   protected int engineGetOutputSize( int inputLen ) {

      return cipher.engineGetOutputSize( inputLen );
   }

   /*
    * Returns the initialization vector (IV) used by this cipher.
    * @return The initialization vector or null if none.
    */
   protected byte[] engineGetIV() {

      return cipher.engineGetIV();
   }

   @Override
   protected AlgorithmParameters engineGetParameters() {

      if ( salt == null ) {
         return null;
      }

      PBEParameterSpec paramSpec = new PBEParameterSpec( salt, iterationCount);
      AlgorithmParameters params = null;

      try {
         params = AlgorithmParameters.getInstance( strings[4], strings[7] );
         params.init( paramSpec );
         return params;
      } catch ( NoSuchAlgorithmException e ) {
         throw new RuntimeException( strings[3] );
      } catch ( InvalidParameterSpecException ipse ) {
         throw new RuntimeException( paramSpec.getClass() + strings[6] );
      } catch ( java.security.NoSuchProviderException e ) {
         throw new RuntimeException( strings[5] );
      }
   }

   @Override
   protected int engineGetKeySize( Key key ) throws InvalidKeyException {

      return 168; // Size of encrypted Triple DES key is always this value
   }

   /**
    * Initializes this cipher without algorithm parameters; decryption and
    * unwrapping need parameters and are rejected.
    */
   protected void engineInit( int opmode, Key key, SecureRandom random ) throws InvalidKeyException {

      if ( opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE ) {
         throw new InvalidKeyException( strings[14] );
      }
      try {
         engineInit( opmode, key, ( AlgorithmParameterSpec ) null, random );
      } catch ( InvalidAlgorithmParameterException e ) {
         throw new RuntimeException( e.getMessage() );
      }
   }

   @Override
   protected void engineInit( int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random ) throws InvalidKeyException, InvalidAlgorithmParameterException {

      if ( ( opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE ) && params == null ) {
         throw new InvalidAlgorithmParameterException( strings[14] );
      }

      try {
         if ( key == null || !key.getAlgorithm().toUpperCase().startsWith( strings[11] ) ) {
            throw new InvalidKeyException( strings[13] );
         }
         byte passwordBytes[] = key.getEncoded();
         if ( params == null ) {
            salt = new byte[SALT_LENGTH];
            random.nextBytes( salt );
         } else if ( params instanceof PBEParameterSpec ) {
            salt = ( ( PBEParameterSpec ) params ).getSalt();
            if ( salt.length < 8 ) {
               throw new InvalidAlgorithmParameterException( strings[10] );
            }
            iterationCount = ( ( PBEParameterSpec ) params ).getIterationCount();
         } else {
            throw new InvalidAlgorithmParameterException( strings[15] );
         }

         // Derive Triple DES key from password using P5 method.
         MessageDigest md = null;
         md = MessageDigest.getInstance( strings[12], strings[7] );

         int counter = 0;
         for ( int i = 0; i < 4; i++ ) {
            if ( salt[i] == salt[i + 4] ) {
               counter++;
            }
         }
         if ( counter == 4 ) {
            for ( int i = 0; i < 2; i++ ) {
               byte temp = salt[i];
               salt[i] = salt[3 - i];
               salt[2] = temp;
            }
         }

         byte[] encryptKey = null;
         IvParameterSpec ivSpec = null;
         for ( int j = 0; j < 2; j++ ) {
            counter = 0;
            byte hash[] = new byte[salt.length / 2];
            System.arraycopy( salt, j * ( salt.length / 2 ), hash, 0, hash.length );
            while ( counter < iterationCount ) {
               md.update( hash );
               md.update( passwordBytes );
               hash = md.digest();
               counter++;
            }
            if ( j == 0 ) {
               encryptKey = new byte[24];

               /* Saving first part of HASHED PASSWORD */
               System.arraycopy( hash, 0, encryptKey, 0, 16 ); // DES Key[0..15]
            } else {
               System.arraycopy( hash, 0, encryptKey, 16, 8 ); // DES Key[16..23]
               ivSpec = new IvParameterSpec( hash, 8, 8 );
            }
         }

         // Clear copy of password
         java.util.Arrays.fill( passwordBytes, ( byte ) 0 );

         DESedeKey desKey = new DESedeKey( encryptKey );
         cipher.engineInit( opmode, desKey, ivSpec, random );
         return;
      } catch ( NoSuchAlgorithmException e ) {
         throw new RuntimeException( e.getMessage() );
      } catch ( NoSuchProviderException e ) {
         throw new RuntimeException( e.getMessage() );
      }
   }

   @Override
   protected void engineInit( int opmode, Key key, AlgorithmParameters params, SecureRandom random ) throws InvalidKeyException, InvalidAlgorithmParameterException {

      PBEParameterSpec spec = null;
      if ( params != null ) {
         try {
            spec = params.getParameterSpec( PBEParameterSpec.class );
         } catch ( InvalidParameterSpecException e ) {
            throw new InvalidAlgorithmParameterException( strings[17] );
         }
      }
      engineInit( opmode, key, spec, random );
   }

   @Override
   protected int engineGetBlockSize() {

      return cipher.engineGetBlockSize();
   }

   /*
    * Continue a multi-part encryption/decryption operation.
    *
    * @param input
    *            The data to be encrypted/decrypted.
    * @return The encrypted/decrypted data.
    */
   protected byte[] engineUpdate( byte[] input, int inputOffset, int inputLen ) {

      return cipher.engineUpdate( input, inputOffset, inputLen );
   }

   /*
    * Continue a multi-part encryption/decryption operation.
    *
    * @param input
    *            The input data
    * @param inputOffset
    *            The offset into input where to begin reading input data
    * @param inputLen
    *            The length of the input data
    * @param output
    *            The output buffer
    * @param outputOffset
    *            The offset into output where to begin writing output data
    * @exception ShortBufferException
    *                if not enough space in output buffer
    */
   protected int engineUpdate( byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset ) throws ShortBufferException {

      return cipher.engineUpdate( input, inputOffset, inputLen, output, outputOffset );
   }

   /**
    * Finish a multi-part encryption/decryption operation.
    *
    * @param in
    *            The encrypted/decrypted data.
    * @return The decrypted/encrypted data.
    */
   protected byte[] engineDoFinal( byte[] in, int offset, int inLen ) throws BadPaddingException, IllegalBlockSizeException {

      return cipher.engineDoFinal( in, offset, inLen );
   }

   /**
    * Finish a multi-part encryption/decryption operation.
    *
    * @param in
    *            The input data
    * @param offset
    *            The offset into input where to begin reading input data
    * @param inLen
    *            The length of the input data
    * @param out
    *            The output buffer
    * @param outOffset
    *            The offset into output where to begin writing output data
    * @return The number of bytes in the output buffer.
    */
   protected int engineDoFinal( byte[] in, int offset, int inLen, byte[] out, int outOffset ) throws ShortBufferException, BadPaddingException, IllegalBlockSizeException {

      return cipher.engineDoFinal( in, offset, inLen, out, outOffset );
   }

   /*
    * Wrap a key.
    *
    * @return The wrapped key.
    */
   protected byte[] engineWrap( Key key ) throws IllegalBlockSizeException, InvalidKeyException {

      byte[] encoded = null;
      try {
         encoded = key.getEncoded();
         if ( encoded == null || encoded.length == 0 ) {
            throw new InvalidKeyException( strings[2] );
         }
         return engineDoFinal( encoded, 0, encoded.length );
      } catch ( BadPaddingException e ) {
      }
      return null;
   }

   /*
    * Unwrap a previously wrapped key.
    *
    * @return The unwrapped key.
    */
   protected Key engineUnwrap( byte[] in, String algorithm, int type ) throws InvalidKeyException, NoSuchAlgorithmException {

      Key result = null;
      byte[] rawKey;
      try {
         rawKey = engineDoFinal( in, 0, in.length );
      } catch ( BadPaddingException e ) {
         throw new InvalidKeyException();
      } catch ( IllegalBlockSizeException e ) {
         throw new InvalidKeyException();
      }
      switch ( type ) {
         case Cipher.PUBLIC_KEY:
            result = com.ibm.crypto.provider.ConstructKeys.decodePublicKey( rawKey, algorithm );
            break;
         case Cipher.PRIVATE_KEY:
            result = com.ibm.crypto.provider.ConstructKeys.decodePrivateKey( rawKey, algorithm );
            break;
         case Cipher.SECRET_KEY:
            result = com.ibm.crypto.provider.ConstructKeys.makeSecretKey( rawKey, algorithm );
            break;
      }
      return result;
   }
   private static final String strings[];
   static {
      String decoded[] = new String[18];
      String target[] = decoded;
      int index = 0;
      String encoded = "";
      int state = -1;

      // Decode each entry and store it at the next index
      while ( true ) {
         char chars[] = encoded.toCharArray();
         for ( int i = 0; i < chars.length; i++ ) {
            int mask;
            switch ( i % 5 ) {
               case 0:
                  mask = 122;
                  break;
               case 1:
                  mask = 110;
                  break;
               case 2:
                  mask = 82;
                  break;
               case 3:
                  mask = 112;
                  break;
               default:
                  mask = 11;
                  break;
            }
            chars[i] = ( char ) ( chars[i] ^ mask );
         }
         String value = ( new String( chars ) ).intern();
         switch ( state ) {
            case 0:
               target[index] = value;
               target = decoded;
               index = 2;
               encoded = "";
               state = 1;
               continue;
            case 1:
               target[index] = value;
               target = decoded;
               index = 3;
               encoded = "";
               state = 2;
               continue;
            case 2:
               target[index] = value;
               target = decoded;
               index = 4;
               encoded = "";
               state = 3;
               continue;
            case 3:
               target[index] = value;
               target = decoded;
               index = 5;
               encoded = "";
               state = 4;
               continue;
            case 4:
               target[index] = value;
               target = decoded;
               index = 6;
               encoded = "";
               state = 5;
               continue;
            case 5:
               target[index] = value;
               target = decoded;
               index = 7;
               encoded = "";
               state = 6;
               continue;
            case 6:
               target[index] = value;
               target = decoded;
               index = 8;
               encoded = "";
               state = 7;
               continue;
            case 7:
               target[index] = value;
               target = decoded;
               index = 9;
               encoded = "";
               state = 8;
               continue;
            case 8:
               target[index] = value;
               target = decoded;
               index = 10;
               encoded = "";
               state = 9;
               continue;
            case 9:
               target[index] = value;
               target = decoded;
               index = 11;
               encoded = "";
               state = 10;
               continue;
            case 10:
               target[index] = value;
               target = decoded;
               index = 12;
               encoded = "";
               state = 11;
               continue;
            case 11:
               target[index] = value;
               target = decoded;
               index = 13;
               encoded = "";
               state = 12;
               continue;
            case 12:
               target[index] = value;
               target = decoded;
               index = 14;
               encoded = "";
               state = 13;
               continue;
            case 13:
               target[index] = value;
               target = decoded;
               index = 15;
               encoded = "";
               state = 14;
               continue;
            case 14:
               target[index] = value;
               target = decoded;
               index = 16;
               encoded = "";
               state = 15;
               continue;
            case 15:
               target[index] = value;
               target = decoded;
               index = 17;
               encoded = "";
               state = 16;
               continue;
            case 16:
               target[index] = value;
               strings = decoded;
               break;
            default:
               target[index] = value;
               target = decoded;
               index = 1;
               encoded = "";
               state = 0;
               continue;
         }
         break;
      }
   }
}
