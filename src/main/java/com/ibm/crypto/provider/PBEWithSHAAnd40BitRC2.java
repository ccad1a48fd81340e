/*
 * Implements a password-based Cipher that turns a password key into a 40-bit RC2 key and an 8-byte
 * IV, then hands all data work to an inner RC2 cipher. engineInit reads or generates the salt and
 * iteration count, masks the password bytes to 7-bit chars and runs Pkcs12KeyDerivation twice
 * (once for the key, once for the IV) before initializing RC2. The salt and iteration count stay
 * in fields so engineGetParameters can export them for the decrypting side. Update, doFinal, wrap
 * and unwrap all go through the inner cipher, so engineInit must run before any of them.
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
import javax.crypto.spec.RC2ParameterSpec;

public final class PBEWithSHAAnd40BitRC2
           extends CipherSpi
{
    // algorithm constants
    private static final int SALT_LENGTH = 20; // salt length (bytes)
    /**
     * Null until an engineInit call sets or generates it; engineGetParameters returns null while
     * it is null.
     */
    protected byte[] salt; // salt
    /**
     * Holds its value across engineInit calls, so an init without parameters reuses the count from
     * the last init that supplied a PBEParameterSpec, not 10.
     */
    protected int iterationCount = 10; // iteration count

    /**
     * Created once in the constructor and re-keyed on every engineInit; every data, size and IV
     * call is forwarded to it.
     */
    protected RC2 cipher; // the RC2 cipher

    // strings, stored encoded and decoded at class load
    private static final String[] encryptedStrings;

    static {
        String[] table;
        int idx = 0;
        int state = -1;
        String key = "";
        table = new String[18];
        String decrypted;
        // Each pass XOR-decodes the current key string, then the switch stores the result in
        // table[idx], picks the next slot and state, and the pass for state 16 leaves the loop.
        decryptLoop:
        do {
            int k = state;
            char[] chars = key.toCharArray();
            int len = chars.length;
            char[] dec = chars;
            for (int pos = 0; pos < len; pos++) {
                char c = dec[pos];
                // The XOR value cycles with the character position modulo 5, so position 7 (7 % 5
                // = 2) gets the same value as position 2.
                int mod = pos % 5;
                int xor;
                if (mod == 0) xor = 0x30;
                else if (mod == 1) xor = 0x7e;
                else if (mod == 2) xor = 0x63;
                else if (mod == 3) xor = 0x0b;
                else xor = 0x0e;
                dec[pos] = (char)(c ^ xor);
            }
            // Interning makes equal decoded strings share one instance in the JVM string pool.
            decrypted = new String(dec).intern();
            // The state begins at -1, which the default branch handles to fill slot 0; each case
            // after that fills the slot chosen by the previous pass.
            switch (k) {
                default:
                    table[idx] = decrypted;
                    idx = 1;
                    key = "";
                    state = 0;
                    break;
                case 0:
                    table[idx] = decrypted;
                    idx = 2;
                    key = "";
                    state = 1;
                    break;
                case 1:
                    table[idx] = decrypted;
                    idx = 3;
                    key = "";
                    state = 2;
                    break;
                case 2:
                    table[idx] = decrypted;
                    idx = 4;
                    key = "";
                    state = 3;
                    break;
                case 3:
                    table[idx] = decrypted;
                    idx = 5;
                    key = "";
                    state = 4;
                    break;
                case 4:
                    table[idx] = decrypted;
                    idx = 6;
                    key = "";
                    state = 5;
                    break;
                case 5:
                    table[idx] = decrypted;
                    idx = 7;
                    key = "";
                    state = 6;
                    break;
                case 6:
                    table[idx] = decrypted;
                    idx = 8;
                    key = "";
                    state = 7;
                    break;
                case 7:
                    table[idx] = decrypted;
                    idx = 9;
                    key = "";
                    state = 8;
                    break;
                case 8:
                    table[idx] = decrypted;
                    idx = 10;
                    key = "";
                    state = 9;
                    break;
                case 9:
                    table[idx] = decrypted;
                    idx = 11;
                    key = "";
                    state = 10;
                    break;
                case 10:
                    table[idx] = decrypted;
                    idx = 12;
                    key = "";
                    state = 11;
                    break;
                case 11:
                    table[idx] = decrypted;
                    idx = 13;
                    key = "";
                    state = 12;
                    break;
                case 12:
                    table[idx] = decrypted;
                    idx = 14;
                    key = "";
                    state = 13;
                    break;
                case 13:
                    table[idx] = decrypted;
                    idx = 15;
                    key = "";
                    state = 14;
                    break;
                case 14:
                    table[idx] = decrypted;
                    idx = 16;
                    key = "";
                    state = 15;
                    break;
                case 15:
                    table[idx] = decrypted;
                    idx = 17;
                    key = "";
                    state = 16;
                    break;
                case 16:
                    table[idx] = decrypted;
                    break decryptLoop;
            }
        } while (true);
        // The decoded table backs every mode, padding, algorithm, provider and exception-message
        // string used below.
        encryptedStrings = table;
    }

    // constructor: checks the class is trusted, creates the RC2 cipher
    public PBEWithSHAAnd40BitRC2()
        throws NoSuchAlgorithmException, NoSuchPaddingException
    {
        // A SecurityException is thrown when IBMJCE.isVerified rejects this class, so no RC2
        // cipher is created in that case.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(encryptedStrings[11]);
        }
        // The inner RC2 is fixed to the mode and padding names held in the table; engineSetMode
        // and engineSetPadding only accept those same names.
        cipher = new RC2(encryptedStrings[10], encryptedStrings[7]);
    }

    // only one mode is supported; any other throws
    protected void engineSetMode(String mode)
        throws NoSuchAlgorithmException
    {
        // A null mode is accepted as-is; any other value must match the table entry ignoring case,
        // and the error message ends with the rejected mode.
        if ((mode != null) && (!mode.equalsIgnoreCase(encryptedStrings[10]))) {
            throw new NoSuchAlgorithmException(encryptedStrings[9] + mode);
        }
    }

    // only one padding is supported; any other throws
    protected void engineSetPadding(String padding)
        throws NoSuchPaddingException
    {
        // Same rule as engineSetMode: a null padding passes, a padding that matches the table
        // entry ignoring case passes, and anything else throws with the given name appended.
        if ((padding != null) && (!padding.equalsIgnoreCase(encryptedStrings[7]))) {
            throw new NoSuchPaddingException(encryptedStrings[8] + padding);
        }
    }

    protected int engineGetBlockSize()
    {
        return cipher.engineGetBlockSize();
    }

    /**
     * The result comes from the inner RC2 and so depends on its mode, padding and any buffered
     * input.
     */
    protected int engineGetOutputSize(int inputLen)
    {
        return cipher.engineGetOutputSize(inputLen);
    }

    /**
     * The IV is the one derived in engineInit and passed to RC2, so it is only set after
     * initialization.
     */
    protected byte[] engineGetIV()
    {
        return cipher.engineGetIV();
    }

    // exports the parameters (salt and iteration count) for the decrypting side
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
        // The algorithm and provider names for the lookup come from the table; the three checked
        // lookup failures are rethrown as RuntimeException because this method cannot declare
        // them.
        try {
            // get an AlgorithmParameters object and initialize it
            params = AlgorithmParameters.getInstance(encryptedStrings[13], encryptedStrings[16]);
            params.init(pbeParameterSpec);
            return params;
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new RuntimeException(encryptedStrings[12]);
        }
        catch (InvalidParameterSpecException e)
        {
            throw new RuntimeException(pbeParameterSpec.getClass() + encryptedStrings[15]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(encryptedStrings[14]);
        }
    }

    // initializes the cipher without parameters
    protected void engineInit(int opmode, Key key, SecureRandom random)
        throws InvalidKeyException
    {
        // decryption and unwrapping (opmode 2/4) need parameters
        if ((opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE))
        {
            // Decryption and unwrapping need the salt and iteration count from the encrypting
            // side, so this overload refuses them.
            throw new InvalidKeyException(encryptedStrings[4]);
        }
        // Encryption and wrapping go on with null parameters, which makes the full overload
        // generate a fresh salt.
        try
        {
            // call the engineInit that takes parameters
            engineInit(opmode, key, (AlgorithmParameterSpec)null, random);
        }
        catch (InvalidAlgorithmParameterException e)
        {
            // This signature cannot declare InvalidAlgorithmParameterException, so the one from
            // the inner cipher is rethrown unchecked with its message.
            throw new RuntimeException(e.getMessage());
        }
    }

    // initializes the cipher with a key and parameters
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // decryption and unwrapping need params
        if (((opmode != Cipher.DECRYPT_MODE) && (opmode != Cipher.UNWRAP_MODE)) || (params != null)) {
            // Work goes ahead unless the mode is decrypt or unwrap with no parameters, which falls
            // through to the exception at the end; the key's algorithm name, upper-cased, must
            // start with the table prefix.
            try {
                // check the key algorithm
                if ((key == null) || (!key.getAlgorithm().toUpperCase().startsWith(encryptedStrings[1])))
                {
                    throw new InvalidKeyException(encryptedStrings[3]);
                }
                // Supplied parameters give both salt and count; without them only a 20-byte salt
                // is generated and the count keeps its current value.
                if (params != null)
                {
                    if (!(params instanceof PBEParameterSpec)) {
                        throw new InvalidAlgorithmParameterException(encryptedStrings[5]);
                    }
                    salt = ((PBEParameterSpec)params).getSalt(); // salt
                    // Salts shorter than 8 bytes are refused; for example a 4-byte salt throws
                    // here before any key is derived.
                    if (salt.length < 8) {
                        throw new InvalidAlgorithmParameterException(encryptedStrings[0]);
                    }
                    iterationCount = ((PBEParameterSpec)params).getIterationCount(); // iteration count
                }
                else // no parameters: generate them
                {
                    // The salt is sized by SALT_LENGTH and filled from the caller's SecureRandom.
                    salt = new byte[SALT_LENGTH];
                    random.nextBytes(salt);
                }
                // The encoded key bytes are taken as the password, one char per byte.
                byte[] pbeKeyBytes = key.getEncoded();
                // Derive the key and the IV: id 1 gives the key, id 2 the IV
                byte id = Pkcs12KeyDerivation.ID_KEY;
                String digest = encryptedStrings[2];
                char[] password = new char[pbeKeyBytes.length];
                for (int i = 0; i < password.length; i++) {
                    // Masking with 0x7F keeps the low 7 bits, so byte 0xC1 becomes char 0x41 and
                    // byte 0x41 stays 0x41.
                    password[i] = ((char)(pbeKeyBytes[i] & 0x7F)); // drop the high bit
                }
                // The password byte array is zeroed as soon as the chars are built.
                Arrays.fill(pbeKeyBytes, (byte)0); // clear the password bytes
                // derive the RC2 key (40 bits = 5 bytes)
                byte[] rawKey = Pkcs12KeyDerivation.deriveKey(id, digest, password, salt, iterationCount, 5);
                // The IV derivation uses the same digest, password, salt and count but ID_IV, so
                // key and IV differ.
                RC2SecretKey encKey = new RC2SecretKey(rawKey);
                // derive the IV (the RC2 block length, 8 bytes)
                byte[] iv = Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.ID_IV, digest, password, salt, iterationCount, 8);

                // The password chars are overwritten only after both derivations, because each
                // derivation needs them.
                Arrays.fill(password, ' '); // clear the password
                // build the RC2 parameter spec (40 effective key bits and the IV)
                RC2ParameterSpec ks = new RC2ParameterSpec(40, iv);
                // RC2ParameterSpec(40, iv) tells RC2 to use 40 effective key bits with the derived
                // IV.
                cipher.engineInit(opmode, encKey, ks, random);
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e.toString());
            }
            return;
        }
        // Reached only for decrypt or unwrap with null parameters.
        throw new InvalidAlgorithmParameterException(encryptedStrings[4]);
    }

    // overload: takes the parameters as AlgorithmParameters
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        // Null AlgorithmParameters are passed on as a null spec, so the same mode rules apply as
        // in the spec overload.
        AlgorithmParameterSpec paramSpec = null;
        if (params != null) // get the parameter spec only if params is not null
        {
            try {
                // try to get a PBEParameterSpec from the AlgorithmParameters
                paramSpec = params.getParameterSpec(PBEParameterSpec.class);
            }
            catch (InvalidParameterSpecException e) {
                // Parameters that cannot be read as a PBEParameterSpec are refused before any key
                // work starts.
                throw new InvalidAlgorithmParameterException(encryptedStrings[17]);
            }
        }
        // call the other engineInit with the parameter spec
        engineInit(opmode, key, paramSpec, random);
    }

    // encrypts or decrypts the next part of the input
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen)
    {
        // Output is whatever the inner RC2 releases for this input; it may hold back bytes until a
        // full block is available.
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException
    {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
        throws IllegalBlockSizeException, BadPaddingException
    {
        // Padding and the final block are handled by the inner RC2, which also throws the
        // block-size and padding errors.
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws ShortBufferException, IllegalBlockSizeException, BadPaddingException
    {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key)
        throws InvalidKeyException
    {
        // The key argument is ignored; 40 is returned for every key.
        return 40; // effective key length (bits)
    }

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
                throw new InvalidKeyException(encryptedStrings[6]);
            }
            // Wrapping is a single engineDoFinal over the whole encoding, so the cipher must be in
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

    protected Key engineUnwrap(byte[] wrappedKey, String wrappedJCEKeyAlgorithm, int wrappedKeyType)
        throws InvalidKeyException, NoSuchAlgorithmException
    {
        byte[] encodedKey = null;
        try
        {
            // Decryption errors from the inner cipher come out as InvalidKeyException with no
            // message.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        }
        catch (BadPaddingException bpE)
        {
            throw new InvalidKeyException();
        }
        catch (IllegalBlockSizeException iE)
        {
            throw new InvalidKeyException();
        }

        Key unwrappedKey = null;
        // The decrypted bytes are turned into a key of the requested type through ConstructKeys.
        switch (wrappedKeyType)
        {
            case Cipher.PUBLIC_KEY:
                unwrappedKey = ConstructKeys.decodePublicKey(encodedKey, wrappedJCEKeyAlgorithm);
                break;
            case Cipher.PRIVATE_KEY:
                unwrappedKey = ConstructKeys.decodePrivateKey(encodedKey, wrappedJCEKeyAlgorithm);
                break;
            case Cipher.SECRET_KEY:
                unwrappedKey = ConstructKeys.makeSecretKey(encodedKey, wrappedJCEKeyAlgorithm);
        }
        // A key type other than public, private or secret leaves the result null.
        return unwrappedKey;
    }
}
