/*
 * Implements a password-based Cipher that turns a password key into a 40-bit RC4 key and hands all
 * data work to an inner RC4 stream cipher. engineInit reads or generates the salt and iteration
 * count, masks the password bytes to 7-bit chars and runs Pkcs12KeyDerivation once for a 5-byte
 * key, with no IV. The salt and iteration count stay in fields so engineGetParameters can export
 * them for the decrypting side. Mode and padding cannot be set at all, and update, doFinal, wrap
 * and unwrap only work after engineInit has keyed the inner cipher.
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.PBEParameterSpec;

public final class PBEWithSHAAnd40BitRC4
           extends CipherSpi
{
    // default iteration count
    protected int iterationCount = 10;

    // salt
    protected byte[] salt;

    // the stream cipher doing the work (RC4)
    protected RC4 cipher;

    /**
     * Decoded once at class load; holds the mode and padding messages, the key prefix, the digest
     * name, the algorithm and provider names and the error messages.
     */
    private static final String[] encryptedStrings;
    static
    {
        String[] table;
        
        int i = 0;
        int k = -1;
        String key = "";
        table = new String[15];
        String decrypted;
        // Each pass XOR-decodes the current key, stores it in table[i] and moves to the next
        // state; state -1 fills slot 0 and states 0 to 13 fill slots 1 to 14, so all 15 slots are
        // set.
        decryptLoop:
        do
        {
          int j = k;
          char[] chars = key.toCharArray();
          int m = chars.length;
          char[] decodedChars = chars;
          for (int n = 0; n < m; n++)
          {
            char c = decodedChars[n];
            // The XOR value depends on the position modulo 5; position 6 (6 % 5 = 1) uses the same
            // value as position 1.
            int i1 = n % 5;int i2;
             if (i1 == 0) {
               i2 = 28;
             }
             else if (i1 == 1) {
               i2 = 12;
             }
             else if (i1 == 2) {
               i2 = 43;
             }
             else if (i1 == 3) {
               i2 = 72;
             }
             else 
               i2 = 33;
             decodedChars[n] = (char)(c ^ i2);
          }
          
          // Interning makes equal decoded strings share one pooled instance.
          decrypted = new String(decodedChars).intern();
          switch (j)
          {
          default: 
            table[i] = decrypted;
            i = 1;
            key = "";
            k = 0;
            break;
          case 0: 
            table[i] = decrypted;
            i = 2;
            key = "";
            k = 1;
            break;
          case 1: 
            table[i] = decrypted;
            i = 3;
            key = "";
            k = 2;
            break;
          case 2: 
            table[i] = decrypted;
            i = 4;
            key = "";
            k = 3;
            break;
          case 3: 
            table[i] = decrypted;
            i = 5;
            key = "";
            k = 4;
            break;
          case 4: 
            table[i] = decrypted;
            i = 6;
            key = "";
            k = 5;
            break;
          case 5: 
            table[i] = decrypted;
            i = 7;
            key = "";
            k = 6;
            break;
          case 6: 
            table[i] = decrypted;
            i = 8;
            key = "";
            k = 7;
            break;
          case 7: 
            table[i] = decrypted;
            i = 9;
            key = "";
            k = 8;
            break;
          case 8: 
            table[i] = decrypted;
            i = 10;
            key = "";
            k = 9;
            break;
          case 9: 
            table[i] = decrypted;
            i = 11;
            key = "";
            k = 10;
            break;
          case 10: 
            table[i] = decrypted;
            i = 12;
            key = "";
            k = 11;
            break;
          case 11: 
            table[i] = decrypted;
            i = 13;
            key = "";
            k = 12;
            break;
          case 12: 
            table[i] = decrypted;
            i = 14;
            key = "";
            k = 13;
            break;
          case 13: 
            table[i] = decrypted;
            break decryptLoop;
          }
          
        } while (true);
        // Every message, name and prefix used below is read from this table by index.
        encryptedStrings = table;
      }
    
    public PBEWithSHAAnd40BitRC4()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // A SecurityException is thrown when IBMJCE.isVerified rejects this class, so no RC4
        // cipher is created in that case.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(encryptedStrings[8]);
        }
        // The inner RC4 is created once and re-keyed on each engineInit.
        cipher = new RC4();
    }

    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // Every call throws, even with null or the default mode, so no mode can be chosen for this
        // cipher.
        throw new NoSuchAlgorithmException(encryptedStrings[2]);
    }

    protected void engineSetPadding(String paddingScheme)
        throws NoSuchPaddingException
    {
        // Every call throws, whatever padding name is given, including null.
        throw new NoSuchPaddingException(encryptedStrings[0]);
    }

    // returns the block size
    protected int engineGetBlockSize()
    {
        // The value comes from the inner stream cipher, not from this class.
        return cipher.engineGetBlockSize();
    }

    // returns the output length
    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    /**
     * The inner RC4 is never given an IV by this class.
     */
    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    // returns this cipher's parameters (salt and iteration count)
    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters params = null;
        // Before any engineInit there is no salt, and the method reports no parameters.
        if (salt == null)
        {
            return null;
        }
        // build the PBEParameterSpec
        PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
        // The algorithm and provider names come from the table; each checked lookup failure
        // becomes a RuntimeException because this method cannot declare it.
        try {
            // get an AlgorithmParameters object and initialize it
            params = AlgorithmParameters.getInstance(encryptedStrings[14], encryptedStrings[10]);
            params.init(pbeParameterSpec);
            return params;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(encryptedStrings[11]);
        }
        catch (InvalidParameterSpecException e)
        {
            throw new RuntimeException(pbeParameterSpec.getClass() + encryptedStrings[12]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(encryptedStrings[13]);
        }
    }

    // initializes the cipher without parameters
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // decryption and unwrapping (opmode 2/4) need parameters
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
        {
            // Decryption and unwrapping need the sender's salt and count, so this overload refuses
            // them.
            throw new InvalidKeyException(encryptedStrings[5]);
        }
        try
        {
            // Encryption and wrapping go on with null parameters, which makes the full overload
            // generate a fresh salt.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            // This signature cannot declare InvalidAlgorithmParameterException, so it is rethrown
            // unchecked with its message.
            throw new RuntimeException(e.getMessage());
        }
    }

    // initializes the cipher with a PBEParameterSpec (salt and iteration count)
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // decryption and unwrapping (opmode 2/4) need parameters
        if (((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null))
        {
            // Only decrypt or unwrap with null parameters is refused; every other mode and
            // parameter mix goes on.
            throw new InvalidAlgorithmParameterException(encryptedStrings[5]);
        }
        // The key must be non-null and its algorithm name, upper-cased, must start with the table
        // prefix.
        try
        {
            // check the key algorithm
            if ((key == null) || 
                (!key.getAlgorithm().toUpperCase().startsWith(encryptedStrings[3])))
            {
                throw new InvalidKeyException(encryptedStrings[6]);
            }
            // Without parameters only an 8-byte salt is generated from the caller's SecureRandom;
            // the iteration count keeps its current value (10, or the count from an earlier init).
            if (params == null)
            {
                // if none is given, generate a random 8-byte salt
                salt = new byte[8];
                random.nextBytes(salt);
            }
            else
            {
                // check the parameter type
                if (!(params instanceof PBEParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(encryptedStrings[7]);
                }
                // A supplied salt is used as given, with no length check.
                salt = ((PBEParameterSpec)params).getSalt();
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }
            // The encoded key bytes are taken as the password, one char per byte.
            byte[] pbeKeyBytes = key.getEncoded();
            byte id = Pkcs12KeyDerivation.ID_KEY;
            String digest = encryptedStrings[4];
            char[] password = new char[pbeKeyBytes.length];
            for (int i = 0; i < password.length; i++) {
                // Masking with 0x7F keeps the low 7 bits, so byte 0x9A becomes char 0x1A.
                password[i] = ((char)(pbeKeyBytes[i] & 0x7F));
            }
            
            // The password bytes are zeroed once the chars are built.
            Arrays.fill(pbeKeyBytes, (byte)0);
            // The output length is 5 bytes, which gives the 40-bit RC4 key.
            byte[] rawKey = Pkcs12KeyDerivation.deriveKey(id, digest, password, salt, iterationCount, 5);
            
            // Only one derivation is needed, so the password chars can be overwritten right after
            // it.
            Arrays.fill(password, ' ');
            RC4SecretKey encKey = new RC4SecretKey(rawKey);
            // RC4 is keyed without an IV or parameter spec.
            cipher.engineInit(opmode, encKey, random);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new InvalidKeyException(e.toString());
        }
    }

    // initializes the cipher with AlgorithmParameters
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Null AlgorithmParameters pass on as a null spec, so the spec overload's mode rules
        // decide the outcome.
        AlgorithmParameterSpec paramSpec = null;
        if (params != null)
        {
            try
            {
                paramSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException e)
            {
                // Parameters that cannot yield a PBEParameterSpec are refused before any key work.
                throw new InvalidAlgorithmParameterException(encryptedStrings[1]);
            }
        }
        engineInit(opmode, key, paramSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inOff, int inLen)
    {
        // As a stream cipher, RC4 can return output for every input byte at once.
        return cipher.engineUpdate(input, inOff, inLen);
    }

    protected int engineUpdate(byte[] input, int inoff, int inlen, byte[] output, int outoff)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inoff, inlen, output, outoff);
    }

    protected byte[] engineDoFinal(byte[] input, int off, int len)
        throws IllegalBlockSizeException, BadPaddingException
    {
        // Finishing goes through the inner RC4, which also throws any block-size or padding
        // errors.
        return cipher.engineDoFinal(input, off, len);
    }

    protected int engineDoFinal(byte[] input, int inoff, int inlen, byte[] output, int outoff)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inoff, inlen, output, outoff);
    }

    // returns the key length
    protected int engineGetKeySize(Key keyValue)
        throws InvalidKeyException
    {
        // The key argument is not examined; 40 is returned for every key.
        return 40; // this cipher always uses 40-bit keys
    }

    // encrypts and wraps a key
    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrappedKey = null;
        try
        {
            // The key's encoding is the data that gets encrypted, so a key with no encoding cannot
            // be wrapped.
            byte[] encodedKey = key.getEncoded();
            if ((encodedKey == null) || (encodedKey.length == 0))
            {
                throw new InvalidKeyException(encryptedStrings[9]);
            }
            // Wrapping is one engineDoFinal over the encoding, so the cipher must already be in
            // wrap or encrypt state.
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch (BadPaddingException bpE)
        {
            // A padding failure while encrypting does not throw; the method returns null instead.
            wrappedKey = null;
        }
        return wrappedKey;
    }

    // decrypts and rebuilds a key
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encodedKey = null;
        try
        {
            // decrypt the key encoding
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpE)
        {
            // Decryption errors come out as InvalidKeyException with no message.
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException iE)
        {
            throw new InvalidKeyException();
        }
        
        // build the key of the given type
        Key unwrappedKey = null;
        // ConstructKeys rebuilds the key from the decrypted bytes according to the requested key
        // type.
        switch (wrappedKeyType)
        {
            case Cipher.PUBLIC_KEY: // PUBLIC_KEY
                unwrappedKey = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY: // PRIVATE_KEY
                unwrappedKey = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY: // SECRET_KEY
                unwrappedKey = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
        }
        // A key type other than public, private or secret leaves the result null.
        return unwrappedKey;
    }
}
