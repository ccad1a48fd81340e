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

public final class PBEWithMD5AndDESCipher extends CipherSpi {

    protected DESCipher desCipher;
    protected byte[] salt;
    protected int iterationCount = 10;

    public PBEWithMD5AndDESCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {

        if (!IBMJCE.verifyClass(getClass())) {
            throw new SecurityException(stringTable[6]);
        }

        desCipher = new DESCipher(stringTable[5], stringTable[0]);

    }

    /**
     * **************** Misc **************
     */
    protected void engineSetMode(String s) throws NoSuchAlgorithmException {

        if (s != null && !s.equalsIgnoreCase(stringTable[5])) {
            throw new NoSuchAlgorithmException(stringTable[4] + s);
        }

    }

    protected void engineSetPadding(String s) throws NoSuchPaddingException {

        if (s != null && !s.equalsIgnoreCase(stringTable[0])) {
            throw new NoSuchPaddingException(stringTable[1] + s);
        }

    }

    protected int engineGetBlockSize() {
        return desCipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int i) {
        return desCipher.engineGetOutputSize(i);
    }

    protected byte[] engineGetIV() {
        return desCipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {

        AlgorithmParameters algorithmparameters = null;

        if (salt == null)
            return null;

        javax.crypto.spec.PBEParameterSpec pbeparameterspec = new javax.crypto.spec.PBEParameterSpec(
                salt, iterationCount);

        try {
            algorithmparameters = AlgorithmParameters.getInstance(
                    stringTable[10], stringTable[9]);
            algorithmparameters.init(pbeparameterspec);

            return algorithmparameters;
        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new RuntimeException(stringTable[11]);
        } catch (InvalidParameterSpecException invalidparameterspecexception) {
            throw new RuntimeException(pbeparameterspec.getClass() + stringTable[8]);
        } catch (NoSuchProviderException nosuchproviderexception) {
            throw new RuntimeException(stringTable[7]);
        }

    }

    /**
     * **************** Init **************
     */
    protected void engineInit(int i, Key key, SecureRandom securerandom)
            throws InvalidKeyException {

        if (i == Cipher.DECRYPT_MODE || i == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(stringTable[2]);
        }

        try {
            engineInit(i, key, (AlgorithmParameterSpec) null, securerandom);
        } catch (InvalidAlgorithmParameterException invalidalgorithmparameterexception) {
            throw new RuntimeException(
                    invalidalgorithmparameterexception.getMessage());
        }

    }

    protected void engineInit(int i, Key key,
            AlgorithmParameterSpec algorithmparameterspec,
            SecureRandom securerandom) throws InvalidKeyException,
            InvalidAlgorithmParameterException {

        if ((i == Cipher.DECRYPT_MODE || i == Cipher.UNWRAP_MODE)
                && algorithmparameterspec == null) {
            throw new InvalidAlgorithmParameterException(stringTable[2]);
        }

        byte keyAndSalt[] = null;

        try {

            if (key == null
                    || !key.getAlgorithm().toUpperCase().startsWith(
                            stringTable[15])) {
                throw new InvalidKeyException(stringTable[12]);
            }

            if (algorithmparameterspec == null) {
                salt = new byte[8];
                securerandom.nextBytes(salt);
            } else {

                if (!(algorithmparameterspec instanceof javax.crypto.spec.PBEParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(stringTable[14]);
                }

                salt = ((javax.crypto.spec.PBEParameterSpec) algorithmparameterspec)
                        .getSalt();

                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(stringTable[16]);
                }

                iterationCount = ((javax.crypto.spec.PBEParameterSpec) algorithmparameterspec)
                        .getIterationCount();
            }

            byte digest[] = key.getEncoded();
            keyAndSalt = new byte[digest.length + salt.length];
            System.arraycopy(digest, 0, keyAndSalt, 0, digest.length);
            Arrays.fill(digest, (byte) 0);
            System.arraycopy(salt, 0, keyAndSalt, digest.length, salt.length);

            MessageDigest messagedigest = MessageDigest.getInstance(stringTable[13],
                    stringTable[9]);
            byte digestbytes[] = keyAndSalt;

            for (int j = 0; j < iterationCount; j++) {
                messagedigest.update(digestbytes);
                digestbytes = messagedigest.digest();
            }

            Arrays.fill(keyAndSalt, (byte) 0);
            DESKey deskey = new DESKey(digestbytes);
            IvParameterSpec ivparameterspec = new IvParameterSpec(digestbytes,
                    8, 8);

            desCipher.engineInit(i, deskey, ivparameterspec, securerandom);

        } catch (NoSuchAlgorithmException nosuchalgorithmexception) {
            throw new RuntimeException(nosuchalgorithmexception.getMessage());
        } catch (NoSuchProviderException nosuchproviderexception) {
            throw new RuntimeException(nosuchproviderexception.getMessage());
        }

    }

    protected void engineInit(int i, Key key,
            AlgorithmParameters algorithmparameters, SecureRandom securerandom)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        javax.crypto.spec.PBEParameterSpec pbeparameterspec = null;

        try {
            if (algorithmparameters != null)
                pbeparameterspec = algorithmparameters
                        .getParameterSpec(javax.crypto.spec.PBEParameterSpec.class);
        } catch (InvalidParameterSpecException invalidparameterspecexception) {
            throw new InvalidAlgorithmParameterException(stringTable[17]);
        }

        engineInit(i, key, pbeparameterspec, securerandom);

    }

    /**
     * **************** Update, Final, Wrap && Unwrap ***************
     */
    protected byte[] engineUpdate(byte input[], int i, int j) {
        return desCipher.engineUpdate(input, i, j);
    }

    protected int engineUpdate(byte input[], int i, int j, byte output[], int k)
            throws ShortBufferException {
        return desCipher.engineUpdate(input, i, j, output, k);
    }

    protected byte[] engineDoFinal(byte input[], int i, int j)
            throws IllegalBlockSizeException, BadPaddingException {
        return desCipher.engineDoFinal(input, i, j);
    }

    protected int engineDoFinal(byte input[], int i, int j, byte output[],
            int k) throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return desCipher.engineDoFinal(input, i, j, output, k);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        return 56;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {

        byte wrapped[] = null;

        try {

            byte encoded[] = key.getEncoded();

            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(stringTable[3]);
            }

            wrapped = engineDoFinal(encoded, 0, encoded.length);

        } catch (BadPaddingException _ex) {
            // padding errors are ignored; null is returned
        }

        return wrapped;

    }

    protected Key engineUnwrap(byte wrapped[], String s, int i)
            throws InvalidKeyException, NoSuchAlgorithmException {

        Key key = null;
        byte encoded[] = null;

        try {
            encoded = engineDoFinal(wrapped, 0, wrapped.length);
        } catch (BadPaddingException _ex) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException _ex) {
            throw new InvalidKeyException();
        }

        switch (i) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encoded, s);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encoded, s);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encoded, s);
            break;
        default:
            break;
        }

        return key;

    }

    // Obfuscation String Constants
    private static final String[] stringTable;

    // Decodes each XOR-masked entry into the string table
    static {

        String[] stringArray = new String[18];

        int count = 0;

        String stringString = "";

        int mode = -1;

        decode:
        while (true) {
            int last = mode;
            char[] stringChars = stringString.toCharArray();
            int stringCharsLength = stringChars.length;
            for (int i = 0;  i < stringCharsLength; i++) {
                char c = stringChars[i];
                switch (i % 5) {
                case 0:
                    c ^= 0x4f;
                    break;
                case 1:
                    c ^= 0x34;
                    break;
                case 2:
                    c ^= 0x7f;
                    break;
                case 3:
                    c ^= 0x71;
                    break;
                default:
                    c ^= 0x6b;
                    break;
                }
                stringChars[i] = c;
            }

            String obfuscatedString = new String(stringChars).intern();

            switch (last) {
            case 0:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 1;
                count = 2;
                break;
            case 1:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 2;
                count = 3;
                break;
            case 2:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 3;
                count = 4;
                break;
            case 3:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 4;
                count = 5;
                break;
            case 4:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 5;
                count = 6;
                break;
            case 5:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 6;
                count = 7;
                break;
            case 6:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 7;
                count = 8;
                break;
            case 7:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 8;
                count = 9;
                break;
            case 8:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 9;
                count = 10;
                break;
            case 9:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 10;
                count = 11;
                break;
            case 10:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 11;
                count = 12;
                break;
            case 11:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 12;
                count = 13;
                break;
            case 12:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 13;
                count = 14;
                break;
            case 13:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 14;
                count = 15;
                break;
            case 14:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 15;
                count = 16;
                break;
            case 15:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 16;
                count = 17;
                break;
            case 16:
                stringArray[count] = obfuscatedString;
                break decode;
            default:
                stringString = "";
                stringArray[count] = obfuscatedString;
                mode = 0;
                count = 1;
                break;
            }

        }

        stringTable = stringArray;
    }
}
