/*
 * Implements a password-based cipher that derives a triple-DES key and IV from a password, salt
 * and iteration count with PKCS#12 key derivation, then hands all block processing to an inner
 * DESedeCipher. The constructor fixes the inner cipher's mode and padding, and engineSetMode and
 * engineSetPadding accept only those same names. All init overloads end in the spec-based
 * engineInit, which stores the salt and iteration count in fields that engineGetParameters later
 * reports. Update, doFinal, wrap and unwrap all go through the inner cipher, so an init call must
 * come first. Error texts and algorithm names are read by index from stringTable, which is decoded
 * once when the class loads.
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
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

final public class PBEWithSHAAnd3KeyTripleDESCipher extends CipherSpi
{
    /**
     * Null until an engineInit call reaches the salt step; engineGetParameters treats null as "not
     * initialized".
     */
    protected byte[]    salt;
    /**
     * Not reset between inits, so a later init without parameters reuses the count from the
     * previous one rather than returning to 10.
     */
    protected int       iterationCount = 10;
    /**
     * Owned by this object and built once in the constructor; every init re-keys this same
     * instance.
     */
    protected DESedeCipher cipher;

    /**
     * Decoded during static initialization; callers read entries by the index shown in the
     * comments above each pair.
     */
    private static final String[] stringTable = decodeStrings(new String[] {
    // 0, 1
    "", "",
    // 2, 3
    "", "",
    // 4, 5
    "", "",
    // 6, 7
    "", "",
    // 8, 9
    "", "",
    // 10, 11
    "", "",
    // 12, 13
    "", "",
    // 14, 15
    "", "",
    // 16
    ""
    });

    // Each character is XORed with a value chosen by its position modulo 5.
    private static String[] decodeStrings(String[] encoded)
    {
        // The output keeps the same length and order as the input, so indexes into stringTable
        // match the positions in the encoded array.
        String[] decoded = new String[encoded.length];
        for(int n=0;n<encoded.length;++n)
        {
            char[] chars = encoded[n].toCharArray();
            for(int pos=0;pos<chars.length;++pos)
            {
                int mask;
                // The mask repeats every five characters; for example the character at position 7
                // gives 7 % 5 = 2 and is XORed with 7.
                switch(pos % 5)
                {
                    case 0:
                        mask = 109;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 60;
                        break;
                    default:
                        mask = 30;
                        break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            // Interning makes equal decoded strings share a single instance.
            decoded[n] = new String(chars).intern();
        }
        return decoded;
    }

    public PBEWithSHAAnd3KeyTripleDESCipher()
    throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        //
        // Refuse construction unless the provider verifies this class.
        //
        if(IBMJCE.isVerified(this.getClass()) == false)
            throw new SecurityException(stringTable[14]);

        // Create the underlying DES-EDE cipher object
        cipher = new DESedeCipher();
        // Mode and padding are the same names that engineSetMode and engineSetPadding accept, so
        // callers can never move the inner cipher to other settings.
        cipher.engineSetMode(stringTable[13]);
        cipher.engineSetPadding(stringTable[6]);
    }

    protected void engineSetMode(String mode)
    throws NoSuchAlgorithmException
    {
        // A null mode is accepted and ignored, and the match ignores case; the inner cipher's mode
        // is never changed here.
        if((mode != null) && (mode.equalsIgnoreCase(stringTable[13]) == false))
            throw new NoSuchAlgorithmException(stringTable[16]+mode);
    }

    protected void engineSetPadding(String padding)
    throws NoSuchPaddingException
    {
        // Same rule as engineSetMode: null or the configured padding name passes, and anything
        // else is refused.
        if((padding != null) && (padding.equalsIgnoreCase(stringTable[6]) == false))
            throw new NoSuchPaddingException(stringTable[5]+padding);
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }


    protected AlgorithmParameters engineGetParameters()
    {
        AlgorithmParameters params = null;
        PBEParameterSpec pbeSpec;

        if(salt == null)
            return null;            // Cipher is not initialized

        // Reports the salt and iteration count from the last init, so a decrypting peer can
        // rebuild the same key and IV.
        pbeSpec = new PBEParameterSpec(salt, iterationCount);
        try
        {
            // Checked lookup failures become RuntimeExceptions because this method cannot throw
            // checked exceptions.
            params = AlgorithmParameters.getInstance(stringTable[2], stringTable[0]);
            params.init(pbeSpec);
        }
        catch(NoSuchAlgorithmException e)
        {
            throw new RuntimeException(stringTable[1]);
        }
        catch(InvalidParameterSpecException e)
        {
            throw new RuntimeException(pbeSpec.getClass()+stringTable[4]);
        }
        catch(NoSuchProviderException e)
        {
            throw new RuntimeException(stringTable[3]);
        }
        return params;
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
    throws InvalidKeyException
    {
        // This overload has no parameters, and decryption needs the salt and count used when
        // encrypting.
        if((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
            throw new InvalidKeyException(stringTable[9]);

        try
        {
            // The cast selects the AlgorithmParameterSpec overload, since a bare null would match
            // both four-argument overloads.
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch(InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e.getMessage());
        }
    }

    protected void engineInit(int opmode,
                              Key key,
                              AlgorithmParameterSpec params,
                              SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // We need to do key generation - can't get all the parameters from the decryption operation,
        // so they must have been provided here.
        if(((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE)) && (params == null))
            throw new InvalidAlgorithmParameterException(stringTable[9]);

        try
        {
            int i;
            final char[] pw;
            final byte[] kek_key, kek_iv;
            DESedeKey kekKey;
            IvParameterSpec kekIV;

            // Accept only keys whose algorithm name has the expected prefix
            if((key == null) || (key.getAlgorithm().toUpperCase().startsWith(stringTable[11]) == false))
                throw new InvalidKeyException(stringTable[8]);

            // Get the password.
            byte[] passwd = key.getEncoded();

            // Get the PBE parameters (salt and iteration count)
            if(params == null)
            {
                // With no parameters, a fresh 20-byte salt is drawn from the supplied
                // SecureRandom.
                salt = new byte[20];
                random.nextBytes(salt);
            }
            else
            {
                if(params instanceof PBEParameterSpec == false)
                    throw new InvalidAlgorithmParameterException(stringTable[10]);

                salt = ((PBEParameterSpec)params).getSalt();
                iterationCount = ((PBEParameterSpec)params).getIterationCount();
            }

            // Use the PKCS12 specified derivation method
            pw = new char[passwd.length];
            // The same type, password, salt and count feed both derivations below, so the key and
            // IV stay tied to one parameter set.
            final String type = stringTable[12];

            // convert password into character array as required by PKCS12
            for(i=0;i<pw.length;++i)
                pw[i] = (char)(passwd[i]&0x7f);

            // Clean up our copy of the password
            Arrays.fill(passwd, (byte)0);

            // Each password byte was masked to seven bits first, so a byte 0xC1 becomes the
            // character 0x41. The ID_KEY and ID_IV selectors make the 24-byte key and the 8-byte
            // IV differ even though every other input is the same.
            kek_key = Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.ID_KEY, type, pw, salt, iterationCount, 24);
            // The password array is cleared only after the IV derivation below, because that
            // derivation still needs it.
            kekKey = new DESedeKey(kek_key);

            // Derive the IV
            kek_iv = Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.ID_IV, type, pw, salt, iterationCount, 8);

            // Clean up our copy of the password
            Arrays.fill(pw, ' ');

            // Create a spec for the IV
            kekIV = new IvParameterSpec(kek_iv, 0, 8);

            // Finally, initialize the cipher
            cipher.engineInit(opmode, kekKey, kekIV, random);
        }
        catch(NoSuchAlgorithmException e)
        {
            // Derivation failures are reported as an invalid key, because engineInit cannot throw
            // NoSuchAlgorithmException.
            throw new InvalidKeyException(e.toString());
        }
    }

    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
    throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        PBEParameterSpec pbeSpec = null;

        if(params != null)
        {
            try
            {
                // Only a PBEParameterSpec can be extracted. A null params value passes null
                // through, so encryption gets a fresh salt and decryption is refused.
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch(InvalidParameterSpecException e)
            {
                throw new InvalidAlgorithmParameterException(stringTable[7]);
            }
        }
        engineInit(opmode, key, pbeSpec, random);
    }

    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // Update and doFinal are plain delegations, so buffering, padding and output sizes follow
        // the inner DESedeCipher.
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
                               byte[] output, int outputOffset)
    throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen,
                                   output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
    throws IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen,
                                byte[] output, int outputOffset)
    throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen,
                                    output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
    throws InvalidKeyException
    {
        // Fixed value returned without inspecting the key argument.
        return 168;
    }

    protected byte[] engineWrap(Key key)
    throws IllegalBlockSizeException, InvalidKeyException
    {
        byte[] wrappedKey = null;

        try
        {
            byte[] encodedKey = key.getEncoded();

            // A null or zero-length encoding is refused before anything is encrypted.
            if((encodedKey == null) || (encodedKey.length == 0))
                throw new InvalidKeyException(stringTable[15]);

            // Encrypts with the inner cipher as the last engineInit set it up, and finishes that
            // operation.
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        }
        catch(BadPaddingException e)
        {                           // wrappedKey stays null
        }
        return wrappedKey;
    }

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm,
                               int wrappedKeyType)
    throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encodedKey;
        Key unwrappedKey = null;

        // Both padding and length failures surface as an InvalidKeyException with no message, so
        // the two causes look the same to the caller.
        try
        {
            // Decrypt the wrapped key.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch(BadPaddingException e)
        {
            throw new InvalidKeyException();
        }
        catch(IllegalBlockSizeException e)
        {
            throw new InvalidKeyException();
        }

        // Rebuilds the key from the decrypted bytes according to its declared type; any other type
        // value leaves the result null.
        switch(wrappedKeyType)
        {
            case Cipher.SECRET_KEY:
                unwrappedKey = ConstructKeys.makeSecretKey(encodedKey,
                                                           wrappedKeyAlgorithm);
                break;

            case Cipher.PRIVATE_KEY:
                unwrappedKey = ConstructKeys.decodePrivateKey(encodedKey,
                                                              wrappedKeyAlgorithm);
                break;

            case Cipher.PUBLIC_KEY:
                unwrappedKey = ConstructKeys.decodePublicKey(encodedKey,
                                                             wrappedKeyAlgorithm);
                break;
        }
        return unwrappedKey;
    }
}
