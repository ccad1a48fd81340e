/*
 * Implements a password-based DES cipher service that derives its DES key and IV from a key's
 * encoded bytes plus an 8-byte salt, then hands all data work to an inner DES cipher. The init
 * overloads converge on the AlgorithmParameterSpec version, which builds the salt, hashes key
 * bytes and salt for iterationCount rounds, and initialises the inner cipher with the result.
 * Update, doFinal, wrap and unwrap only work after that init. The salt and iteration count are
 * kept as fields, so engineGetParameters can report them. Error messages and algorithm names are
 * read from a string table built once at class load.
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
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHA1AndDESCipher extends CipherSpi {

    /**
     * Inner DES cipher; the block size, output size, IV and all data calls are forwarded to it, so
     * it must be initialised before use.
     */
    protected DESCipher cipher;
    /**
     * 8 bytes once set by init; null before the first init, which makes engineGetParameters return
     * null.
     */
    protected byte salt[];
    /**
     * Starts at 10 and is only changed by a PBEParameterSpec, so an init without parameters keeps
     * whatever count the last init used.
     */
    protected int iterationCount = 10;

    public PBEWithSHA1AndDESCipher()
        throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Construction fails with a SecurityException unless the class passes the provider's
        // verification check; the inner cipher is then created with the mode and padding named in
        // table entries 3 and 1.
        if(!IBMJCE.isVerified(getClass()))
            throw new SecurityException(STRINGS[4]);
        cipher = new DESCipher(STRINGS[3], STRINGS[1]);
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException {
        // Only a null mode or the same mode name given to the inner cipher is accepted, because
        // the mode is fixed at construction.
        if(mode != null && !mode.equalsIgnoreCase(STRINGS[3]))
            throw new NoSuchAlgorithmException(STRINGS[2] + mode);
        else
            return;
    }

    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException {
        // As with the mode, padding is fixed: null or the table entry 1 name passes, and anything
        // else throws.
        if(padding != null && !padding.equalsIgnoreCase(STRINGS[1]))
            throw new NoSuchPaddingException(STRINGS[0] + padding);
        else
            return;
    }

    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {
        // Parameters can only exist after init has set a salt.
        if(salt == null) return null;
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt, iterationCount);
        AlgorithmParameters params = null;
        // Checked lookup and init failures are rethrown as unchecked exceptions, because this
        // engine method cannot declare them.
        try {
           params = AlgorithmParameters.getInstance(STRINGS[15],  STRINGS[7]);
           params.init(pbeSpec);
        }
        catch(NoSuchAlgorithmException e) {
          throw new RuntimeException(STRINGS[14]);
        }
        catch(InvalidParameterSpecException e) {
          throw new RuntimeException(pbeSpec.getClass() + STRINGS[13]);
        }
        catch(NoSuchProviderException e) {
          throw new RuntimeException(STRINGS[16]);
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException {
        // Decryption needs the salt and iteration count used for encryption, and this overload has
        // no way to receive them.
        if(opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(STRINGS[9]);
        try {
            // A null spec makes the main init draw a fresh random salt.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch(InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        // As above, decrypt and unwrap need parameters; encrypt and wrap can run without them.
        if((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null)
            throw new InvalidAlgorithmParameterException(STRINGS[9]);
        try {
          // The key's algorithm name, uppercased, must start with table entry 5; a null key is
          // rejected here before any use.
          if(key == null || !key.getAlgorithm().toUpperCase().startsWith(STRINGS[5]))
            throw new InvalidKeyException(STRINGS[8]);
          if(params == null) {
            salt = new byte[8];
            random.nextBytes(salt);
          }
          else if (params instanceof PBEParameterSpec ) {
             salt = ((PBEParameterSpec)params).getSalt();
            // Salt length is fixed at 8 bytes; for example, a 16-byte salt is refused before the
            // iteration count is read.
            if(salt.length != 8)
              throw new InvalidAlgorithmParameterException(STRINGS[11]);
             iterationCount = ((PBEParameterSpec)params).getIterationCount();
          }
          else 
            throw new InvalidAlgorithmParameterException(STRINGS[10]);
          // The buffer is the encoded key followed by the salt; an 8-byte encoded key gives a
          // 16-byte buffer, with the salt in bytes 8 to 15.
          byte encoded[] = key.getEncoded();
          byte data[] = new byte[encoded.length + salt.length];
          int j = 0;
          System.arraycopy(encoded, j, data, j, encoded.length);
          // The encoded key bytes are zeroed as soon as they are copied, so the key material is
          // held only in the combined buffer.
          Arrays.fill(encoded, (byte)0 );
          System.arraycopy(salt, j, data, encoded.length, salt.length);
          MessageDigest md = MessageDigest.getInstance( STRINGS[6], STRINGS[7]);
          // The first round digests the combined buffer, and each later round digests the previous
          // output. With the default count of 10 there are ten digest calls in total.
          byte digest[] = data;

          // Hash password and salt once per iteration
          for(j = 0; j < iterationCount; j++) 
              digest = md.digest(digest);  
          
          Arrays.fill(data, (byte)0 );
          DESKey desKey = new DESKey(digest);
          // The IV is bytes 8 through 15 of the final digest, so the digest must be at least 16
          // bytes long.
          IvParameterSpec iv = new IvParameterSpec(digest, 8, 8);
          cipher.engineInit(opmode, desKey, iv, random);
        }
        catch(NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        }
        catch(NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;
        // A null AlgorithmParameters passes a null spec on, so encryption gets a random salt and
        // decryption is rejected by the main init.
        if(params != null)
            try {
                pbeSpec = params.getParameterSpec(PBEParameterSpec .class);
            }
            catch(InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(STRINGS[12]);
            }
        engineInit(opmode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        // All update and doFinal variants forward unchanged to the inner cipher, which holds the
        // buffered input and the padding state.
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                                   byte[] output, int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) 
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }
   
    protected int engineGetKeySize(Key key)
        throws InvalidKeyException {
        // The reported size is a fixed 56 bits, whatever key is passed.
        return 56;
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException {
        byte result[] = null;
        try {
            // A key whose encoding is null or empty cannot be wrapped, since there would be no
            // bytes to encrypt.
            byte encoded[] = key.getEncoded();
            if(encoded == null || encoded.length == 0)
                throw new InvalidKeyException(STRINGS[17]);
            result = engineDoFinal(encoded, 0, encoded.length);
        }
        catch(BadPaddingException e) { }
        return result;
    }

    protected Key engineUnwrap(byte wrappedKey[], String algorithm, int type)
        throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;
        byte decrypted[];
        try {
            // Decryption failures are turned into InvalidKeyException, because engineUnwrap does
            // not declare the padding or block-size exceptions.
            decrypted = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e) {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
        // The decrypted bytes are rebuilt as a key of the requested kind; a type value outside the
        // three cases leaves the key null.
        switch(type) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(decrypted, algorithm);
            break;

        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(decrypted, algorithm);
            break;

        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(decrypted, algorithm);
            break;
        }
        return key;
    }
    private static final String STRINGS[];

  // Decodes the string table
  static { 
      
    // Eighteen entries are filled in order from index 0 to 17, one per pass of the loop below.
    String[] table = new String[18];
    String[] target = table;
    int index = 0;
    String encodedText = "";
    int next = -1;
    do {
      String current = encodedText;
      // The first pass has next set to -1, so it takes the default case, which stores index 0 and
      // moves on to index 1 with state 0.
      int state = next;
      char chars[] = current.toCharArray();
      int length = chars.length;
      char buffer[] = chars;
      char pos = '\0';

      for(int limit = length; limit > pos; pos++) {
        char ch = buffer[pos];
        char mask;
        // Each character is XORed with a mask chosen by its position modulo 5; for example,
        // position 7 gives 7 % 5 = 2, so the mask is 41.
        switch(pos % 5) {
        case 0: // '\0'
          mask = 84;
          break;

        case 1: // '\001'
          mask = 62;
          break;

        case 2: // '\002'
          mask = 41;
          break;

        case 3: // '\003'
          mask = 8;
          break;

        default:
          mask = 125;
          break;
        }
        buffer[pos] = (char)(ch ^ mask);
      }

      String decoded = new String(buffer).intern();
      int decodedLength = length;
      // State k stores the decoded text at the current index, then sets the index to k + 2 and the
      // state to k + 1. State 16 stores index 17 and leaves the loop.
      switch(state) {
      case 0: // '\0'
        target[index] = decoded;
        target = table;
        index = 2;
        encodedText = "";
        next = 1;
        continue;

      case 1: // '\001'
        target[index] = decoded;
        target = table;
        index = 3;
        encodedText = "";
        next = 2;
        continue;

      case 2: // '\002'
        target[index] = decoded;
        target = table;
        index = 4;
        encodedText = "";
        next = 3;
        continue;

      case 3: // '\003'
        target[index] = decoded;
        target = table;
        index = 5;
        encodedText = "";
        next = 4;
        continue;

      case 4: // '\004'
        target[index] = decoded;
        target = table;
        index = 6;
        encodedText = "";
        next = 5;
        continue;

      case 5: // '\005'
        target[index] = decoded;
        target = table;
        index = 7;
        encodedText = "";
        next = 6;
        continue;

      case 6: // '\006'
        target[index] = decoded;
        target = table;
        index = 8;
        encodedText = "";
        next = 7;
        continue;

      case 7: // '\007'
        target[index] = decoded;
        target = table;
        index = 9;
        encodedText = "";
        next = 8;
        continue;

      case 8: // '\b'
        target[index] = decoded;
        target = table;
        index = 10;
        encodedText = "";
        next = 9;
        continue;

      case 9: // '\t'
        target[index] = decoded;
        target = table;
        index = 11;
        encodedText = "";
        next = 10;
        continue;

      case 10: // '\n'
        target[index] = decoded;
        target = table;
        index = 12;
        encodedText = "";
        next = 11;
        continue;

      case 11: // '\013'
        target[index] = decoded;
        target = table;
        index = 13;
        encodedText = "";
        next = 12;
        continue;

      case 12: // '\f'
        target[index] = decoded;
        target = table;
        index = 14;
        encodedText = "";
        next = 13;
        continue;

      case 13: // '\r'
        target[index] = decoded;
        target = table;
        index = 15;
        encodedText = "";
        next = 14;
        continue;

      case 14: // '\016'
        target[index] = decoded;
        target = table;
        index = 16;
        encodedText = "";
        next = 15;
        continue;

      case 15: // '\017'
        target[index] = decoded;
        target = table;
        index = 17;
        encodedText = "";
        next = 16;
        continue;

      case 16: // '\020'
        target[index] = decoded;
        break;

      default:
        target[index] = decoded;
        target = table;
        index = 1;
        encodedText = "";
        next = 0;
        continue;
      }
      break;
    } while(true);
    // The table is published only after every entry has been stored.
    STRINGS = table;
    
  }
}
