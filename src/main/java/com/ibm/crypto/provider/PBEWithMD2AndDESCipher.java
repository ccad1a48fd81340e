/*
 * Implements a password-based cipher on top of a DESCipher that it owns, which is built with fixed
 * mode and padding names. engineInit derives a DES key and IV from the key's encoded bytes and an
 * 8-byte salt by repeated digesting, then initialises the inner cipher. Every later update,
 * doFinal, wrap and unwrap call is forwarded to that cipher. Encryption can generate its own salt,
 * but decryption and unwrapping need the salt and count supplied through parameters.
 * engineGetParameters exposes the salt and count afterwards so that the other side can rebuild the
 * same key.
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

public final class PBEWithMD2AndDESCipher extends CipherSpi
{
    /**
     * Used unless a PBEParameterSpec supplies a count, and it sets the number of digest rounds in
     * key derivation.
     */
    protected int iterationCount = 10;   // default of 10
    protected byte[] salt;
    /**
     * Created once in the constructor and reinitialised on every engineInit, so all cipher state
     * lives here.
     */
    protected DESCipher cipher;
    private static final String[] messages = decodeStrings();

    public PBEWithMD2AndDESCipher() throws NoSuchAlgorithmException,
        NoSuchPaddingException
    {
	// Construction stops with a SecurityException when the verification check on this class fails.
	if(!IBMJCE.isVerified(getClass())){
	    throw new SecurityException(messages[6]);
	}
       // The mode and padding passed here are the same table entries that engineSetMode and
       // engineSetPadding accept, so those setters only validate and never reconfigure the inner
       // cipher.
       cipher = new DESCipher(messages[5], messages[0]);
    }

    protected void engineSetMode(String mode) throws NoSuchAlgorithmException
    {
        // A null mode is accepted without change, and any other name besides the fixed one is
        // rejected.
        if (mode != null && !mode.equalsIgnoreCase(messages[5]))
            throw new NoSuchAlgorithmException(messages[4] + mode);
    }
    
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        if (padding != null && !padding.equalsIgnoreCase(messages[0]))
            throw new NoSuchPaddingException(messages[1] + padding);
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        // Sizes, IV and block size all come from the inner cipher, so they only have meaning after
        // engineInit.
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters ret = null;

        // Salt is set only by engineInit, so before initialisation no parameters exist and null is
        // returned.
        if (salt == null) {       // can't return parameters from nothing ...
            return ret;
        }
        PBEParameterSpec spec = new PBEParameterSpec(salt, iterationCount);
        try {
            // The parameters object is requested from a specific named provider, and each lookup
            // failure becomes an unchecked exception because this method declares none.
            ret = AlgorithmParameters.getInstance(messages[9], messages[8]);
            ret.init(spec);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(
                messages[10]);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(spec.getClass() +
                                       messages[7]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(messages[11]);
        }
        return ret;

    }

    protected void engineInit(int opmode, Key key, SecureRandom sr)
        throws InvalidKeyException
    {
        // Without parameters no salt can be supplied, so the decrypt and unwrap modes are refused
        // here.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
            throw new InvalidKeyException(messages[2]);
        else 
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec)null, sr);
            } catch (InvalidAlgorithmParameterException e) {
                // A null spec in the encrypt or wrap modes does not reach the parameter checks
                // that throw, so this wrapping only covers the declared exception.
                throw new RuntimeException(e.getMessage());
            }

    }

    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params,
                              SecureRandom sr)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        byte[] rawd;

        // decryption and unwrapping need the salt from the parameters
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) &&
            params == null)
            throw new InvalidAlgorithmParameterException(messages[2]);
        try {

            // The key's algorithm name, upper-cased, must start with the table prefix, and a null
            // key fails the same check.
            if (key ==
                null || 
                !key.getAlgorithm().toUpperCase().startsWith(messages[15]))
                throw new InvalidKeyException(messages[12]);

            // In the encrypt and wrap modes without parameters, a fresh 8-byte salt is drawn from
            // sr and the current iterationCount is kept.
            if (params == null) {           // need to generate salt
                salt = new byte[8];
                sr.nextBytes(salt);
                              
            } else {
                if (params instanceof PBEParameterSpec) {   // need to extract salt
                    salt = ((PBEParameterSpec)params).getSalt();
                    // The salt must be exactly 8 bytes, and the count is taken from the spec only
                    // after the salt has passed this check.
                    if (salt.length != 8) {
                        throw new InvalidAlgorithmParameterException(messages[16]);
                    }
                    iterationCount = ((PBEParameterSpec)params).getIterationCount();
                } else {

                    throw new InvalidAlgorithmParameterException(messages[14]);

                }
            }
            
            // first copy password to combine with salt
            rawd = key.getEncoded();

            // merge salt into this byte array, rawd will get re-used in every
            // iteration of the compute of the key.
            byte tmp[] = new byte[rawd.length + salt.length];
            // The password is copied before its buffer is zeroed, since tmp, holding password then
            // salt, is the only input the digest needs.
            System.arraycopy(rawd, 0, tmp, 0, rawd.length);
            // clear the password
            Arrays.fill(rawd,(byte)0);
            System.arraycopy(salt, 0, tmp, rawd.length, salt.length);
            rawd = tmp;
            
            MessageDigest dg = MessageDigest.getInstance(messages[13], messages[8]);
            // Each round digests the previous output, so with a count of 10 the result is H
            // applied ten times, starting from H(password || salt).
            for (int i = 0; i < iterationCount; i++) {
                dg.update(rawd);
                rawd = dg.digest();
            }
            
            // wipe the key combination now
            Arrays.fill(tmp, (byte)0);

            // The DES key and the IV both come from the final digest, so the digest must give at
            // least 16 bytes.
            DESKey desKey = new DESKey(rawd);
            // bytes 8..15 of the digest form the IV
            IvParameterSpec ivs = new IvParameterSpec(rawd, 8, 8);

            // The inner cipher now holds the derived key and IV, and all later data calls use
            // them.
            cipher.engineInit(opmode, desKey, ivs, sr);
          
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());

        }
    }

    protected void engineInit(int opmode, Key key, AlgorithmParameters params,
                              SecureRandom sr)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pspec = null;
       
        // Null parameters become a null spec, which generates a salt in the encrypt modes and is
        // rejected in the decrypt modes.
        if (params != null) {
            try {
                pspec =
                    params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException e) {
                throw new InvalidAlgorithmParameterException(messages[17]);
            }
        }
        engineInit(opmode, key, pspec, sr);
    }

    protected byte[] engineUpdate(byte[] in, int inOffset, int inLen)
    {
        // Data calls go straight to the inner cipher with no extra buffering here.
        return cipher.engineUpdate(in, inOffset, inLen);
    }

    protected int engineUpdate(byte[] in, int inOffset, int inLen,
                               byte[] out, int outOffset)
        throws ShortBufferException
    {
            
        return cipher.engineUpdate(in, inOffset, inLen, out, outOffset);
    }


    protected byte[] engineDoFinal(byte[] in, int inOffset, int inLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
           
        return cipher.engineDoFinal(in, inOffset, inLen);
    }

    protected int engineDoFinal(byte[] in, int inOffset, int inLen, byte[]out,
                                int outOffset)
        throws ShortBufferException, IllegalBlockSizeException, 
               BadPaddingException
    {
          
        return cipher.engineDoFinal(in, inOffset, inLen, out, outOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException
    {
        // Returns 56 bits whatever key is passed.
        return 56; // 56 bits
    }

    protected byte[] engineWrap(Key key)
        throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] encKey = null;
        byte[] wkey = null;

        try {
            encKey = key.getEncoded();
            // A key with no encoded form cannot be wrapped.
            if (encKey == null || encKey.length == 0)
                throw new InvalidKeyException(messages[3]);
                           
            wkey = engineDoFinal(encKey, 0, encKey.length);

        } catch (BadPaddingException e) {
            // padding errors leave the result null
        }
        return wkey;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        Key key = null;

        byte[] unwkey;
        try {
            // Both padding and block-size failures during decryption are reported as
            // InvalidKeyException, which is the only kind this method declares for bad wrapped
            // data.
            unwkey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }
            
        // Only the three Cipher key-type constants are handled, and any other value leaves key
        // null, so null is returned.
        switch(wrappedKeyType) {
        case Cipher.PUBLIC_KEY: {
            key = ConstructKeys.decodePublicKey(unwkey, wrappedKeyAlgorithm);
        }
        break;
                
        case Cipher.PRIVATE_KEY: {
            key =  ConstructKeys.decodePrivateKey(unwkey, wrappedKeyAlgorithm);
        }
        break;
                
        case Cipher.SECRET_KEY: { 
            key = ConstructKeys.makeSecretKey(unwkey, wrappedKeyAlgorithm);
        }
        break;
        }

        return key;
    }

    private static String[] decodeStrings()
    {
        // Decoded in order, so each position here matches the messages index used throughout the
        // class.
        String[] encoded = { "", "", "", "", "", "", "", "", "",
                             "", "", "", "", "", "", "", "", "" };
        String[] strs = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strs[index] = decode(encoded[index]);
        }
        return strs;
    }

    // XOR each character with a repeating five-value key
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Same XOR scheme as the parameters class but with different key values, so position 6
            // gives 6 % 5 = 1 and is XORed with 23.
            switch (i % 5) {
            case 0:
                key = 107;
                break;
            case 1:
                key = 23;
                break;
            case 2:
                key = 3;
                break;
            case 3:
                key = 55;
                break;
            default:
                key = 83;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
