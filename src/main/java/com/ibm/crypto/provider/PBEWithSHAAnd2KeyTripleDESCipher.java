/*
 * Implements a password-based cipher that derives a two-key Triple DES key and IV from a password,
 * a salt and an iteration count, then hands all block work to an inner DESedeCipher. The
 * constructor checks the class with IBMJCE and fixes the inner cipher's mode and padding. All
 * three engineInit variants funnel into the AlgorithmParameterSpec one, which sets salt and
 * iterationCount and initializes the inner cipher. Update, doFinal, block size, output size and IV
 * calls are plain delegation, wrap and unwrap reuse engineDoFinal, and engineGetParameters
 * rebuilds PBE parameters from the stored salt and count, so it returns null until an init has set
 * a salt.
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

public final class PBEWithSHAAnd2KeyTripleDESCipher extends CipherSpi {
    /**
     * Created in the constructor and re-initialized by every engineInit with a freshly derived key
     * and IV; every update and doFinal call goes straight to it.
     */
    protected DESedeCipher cipher;
    /**
     * Null until an init reaches the salt step; engineGetParameters relies on that null to return
     * no parameters.
     */
    protected byte[] salt;
    /**
     * Replaced only when an init supplies a PBEParameterSpec; an init with null parameters keeps
     * whatever count the previous init left, which starts at 10.
     */
    protected int iterationCount = 10;
    /**
     * Messages, names and fixed values used below, indexed 0 to 16 and filled once by the static
     * initializer.
     */
    private static final String[] stringTable;

    static {
        // Decodes the string table
        String[] strings = new String[17];
        String[] target = strings;
        int targetIndex = 0;
        String segment = "";
        int charOffset = -1;
        // Each pass decodes one segment and stores it, and charOffset is the state that picks the
        // slot and the next state. It starts at -1, so the default case fills slot 0 and moves to
        // state 0. State k then fills slot k+1 and moves to k+1, until state 15 fills slot 16 and
        // ends the loop.
        while (true) {
            int previousCharCode = charOffset;
            char[] chars = segment.toCharArray();
            int length = chars.length;
            int position = 0;
            char[] buffer = chars;
            while (length > position) {
                int currentIndex = position;
                char currentChar = buffer[currentIndex];

                int mask;
                // Each character is XORed with a mask that cycles through five values by position;
                // for example position 7 gives 7 % 5 = 2 and so mask 29.
                switch (position % 5) {
                    case 0:
                        mask = 41;
                        break;
                    case 1:
                        mask = 95;
                        break;
                    case 2:
                        mask = 29;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    default:
                        mask = 97;
                        break;
                }

                char decodedChar = (char) (currentChar ^ mask);
                buffer[currentIndex] = decodedChar;
                position++;
            }
            // Interned so that equal decoded text shares one String instance.
            String decodedString = new String(buffer).intern();
            switch (previousCharCode) {
                case 0:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 2;
                    segment = "";
                    charOffset = 1;
                    continue;
                case 1:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 3;
                    segment = "";
                    charOffset = 2;
                    continue;
                case 2:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 4;
                    segment = "";
                    charOffset = 3;
                    continue;
                case 3:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 5;
                    segment = "";
                    charOffset = 4;
                    continue;
                case 4:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 6;
                    segment = "";
                    charOffset = 5;
                    continue;
                case 5:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 7;
                    segment = "";
                    charOffset = 6;
                    continue;
                case 6:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 8;
                    segment = "";
                    charOffset = 7;
                    continue;
                case 7:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 9;
                    segment = "";
                    charOffset = 8;
                    continue;
                case 8:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 10;
                    segment = "";
                    charOffset = 9;
                    continue;
                case 9:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 11;
                    segment = "";
                    charOffset = 10;
                    continue;
                case 10:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 12;
                    segment = "";
                    charOffset = 11;
                    continue;
                case 11:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 13;
                    segment = "";
                    charOffset = 12;
                    continue;
                case 12:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 14;
                    segment = "";
                    charOffset = 13;
                    continue;
                case 13:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 15;
                    segment = "";
                    charOffset = 14;
                    continue;
                case 14:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 16;
                    segment = "";
                    charOffset = 15;
                    continue;
                case 15:
                    target[targetIndex] = decodedString;
                    // The static field is assigned only after the last slot is filled, so the
                    // table is never seen half built.
                    stringTable = strings;
                    break;
                default:
                    target[targetIndex] = decodedString;
                    target = strings;
                    targetIndex = 1;
                    segment = "";
                    charOffset = 0;
                    continue;
            }
            break;
        }

    }

    /**
     * Refuses to build when IBMJCE does not verify this class, then fixes the inner cipher's mode
     * and padding to the values the two setters below insist on.
     */
    public PBEWithSHAAnd2KeyTripleDESCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(stringTable[15]);
        }

        cipher = new DESedeCipher();
        cipher.engineSetMode(stringTable[0]);
        cipher.engineSetPadding(stringTable[8]);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        // Accepts null or a case-insensitive match of the mode already set on the inner cipher and
        // changes nothing; any other value is rejected with the given name appended to the
        // message.
        if (mode != null && !mode.equalsIgnoreCase(stringTable[0])) {
            throw new NoSuchAlgorithmException(stringTable[1] + mode);
        }
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        // Same rule as engineSetMode: only null or the padding fixed in the constructor passes,
        // and nothing is changed.
        if (padding != null && !padding.equalsIgnoreCase(stringTable[8])) {
            throw new NoSuchPaddingException(stringTable[7] + padding);
        }
    }

    @Override
    protected int engineGetBlockSize() {
        return cipher.engineGetBlockSize();
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        return cipher.engineGetOutputSize(inputLen);
    }

    @Override
    protected byte[] engineGetIV() {
        return cipher.engineGetIV();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        AlgorithmParameters params = null;
        // Before any init there is no salt to report, so no parameters are returned.
        if (salt == null) {
            return null;
        } else {
            PBEParameterSpec paramSpec = new PBEParameterSpec(salt, iterationCount);
            try {
                // Lookup and init failures are rethrown unchecked because this method may not
                // declare checked exceptions.
                params = AlgorithmParameters.getInstance(stringTable[6], stringTable[4]);
                params.init(paramSpec);
                return params;
            } catch (NoSuchAlgorithmException ex) {
                throw new RuntimeException(stringTable[5]);
            } catch (InvalidParameterSpecException ex) {
                throw new RuntimeException(paramSpec.getClass() + stringTable[3]);
            } catch (NoSuchProviderException ex) {
                throw new RuntimeException(stringTable[2]);
            }
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        // Decryption and unwrapping need the salt and count the encrypting side used, so without
        // parameters they are refused; other modes go through the full init with null parameters,
        // which makes a random salt.
        if (opmode != Cipher.DECRYPT_MODE && opmode != Cipher.UNWRAP_MODE) {
            try {
                engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
            } catch (InvalidAlgorithmParameterException ex) {
                // Converted to unchecked because this overload may only declare
                // InvalidKeyException.
                throw new RuntimeException(ex.getMessage());
            }
        } else {
            throw new InvalidKeyException(stringTable[13]);
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) && params == null) {
            throw new InvalidAlgorithmParameterException(stringTable[13]);
        } else {
            try {
                // The key must be present and its algorithm name, uppercased, must start with the
                // expected prefix; its encoded bytes serve as the password.
                if (key == null || !key.getAlgorithm().toUpperCase().startsWith(stringTable[10])) {
                    throw new InvalidKeyException(stringTable[12]);
                }

                byte[] passwordBytes = key.getEncoded();
                if (params == null) {
                    // Encryption without parameters gets a new 20-byte salt from random, which
                    // must then be non-null; iterationCount is left as it was.
                    salt = new byte[20];
                    random.nextBytes(salt);
                } else {
                    if (!(params instanceof PBEParameterSpec)) {
                        throw new InvalidAlgorithmParameterException(stringTable[14]);
                    }

                    // Both values come from the caller's spec, so a decrypting side gets the salt
                    // and count the encrypting side reported.
                    salt = ((PBEParameterSpec) params).getSalt();
                    iterationCount = ((PBEParameterSpec) params).getIterationCount();
                }

                byte id = Pkcs12KeyDerivation.ID_KEY;
                String digestAlgorithm = stringTable[11];
                char[] passwordChars = new char[passwordBytes.length];

                // Password bytes become chars from their low 7 bits
                for (int i = 0; i < passwordChars.length; ++i) {
                    // For example byte 0xC1, which is -63, keeps 0x41 and becomes char 65; bytes
                    // below 128 pass unchanged.
                    passwordChars[i] = (char) (passwordBytes[i] & 127);
                }

                // The encoded copy is cleared as soon as it is converted; the char form must live
                // until both derivations finish.
                Arrays.fill(passwordBytes, (byte) 0);
                // Derives 16 bytes with the key identifier, the digest named in the table, the
                // salt and the count.
                byte[] keyMaterial = Pkcs12KeyDerivation.deriveKey(id, digestAlgorithm, passwordChars, salt, iterationCount, 16);
                // Two-key material is expanded to K1|K2|K1
                byte[] tripleDesKeyBytes = new byte[24];
                // Bytes 0 to 15 land at 0 to 15, and bytes 0 to 7 land again at 16 to 23, filling
                // all 24.
                System.arraycopy(keyMaterial, 0, tripleDesKeyBytes, 0, 16);
                System.arraycopy(keyMaterial, 0, tripleDesKeyBytes, 16, 8);
                DESedeKey tripleDesKey = new DESedeKey(tripleDesKeyBytes);
                // A second derivation with the IV identifier and the same inputs yields 8 bytes,
                // one DES block.
                byte[] ivBytes = Pkcs12KeyDerivation.deriveKey(Pkcs12KeyDerivation.ID_IV, digestAlgorithm, passwordChars, salt, iterationCount, 8);
                // Blanking must come after the IV derivation, which still reads passwordChars.
                Arrays.fill(passwordChars, ' ');
                IvParameterSpec ivSpec = new IvParameterSpec(ivBytes, 0, 8);
                // The inner cipher gets the caller's mode and random with the derived key and IV,
                // so all later calls use them.
                cipher.engineInit(opmode, tripleDesKey, ivSpec, random);
            } catch (NoSuchAlgorithmException ex) {
                // A missing digest during derivation is reported as a key error carrying the
                // original text.
                throw new InvalidKeyException(ex.toString());
            }
        }
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        PBEParameterSpec pbeSpec = null;
        if (params != null) {
            try {
                // Only a PBEParameterSpec is taken from the parameters; null params leave a null
                // spec, which the next init refuses for decrypt and unwrap and turns into a random
                // salt otherwise.
                pbeSpec = params.getParameterSpec(PBEParameterSpec.class);
            } catch (InvalidParameterSpecException ex) {
                throw new InvalidAlgorithmParameterException(stringTable[9]);
            }
        }

        engineInit(opmode, key, pbeSpec, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipher.engineUpdate(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
        return cipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen);
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        return cipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Reports 168, that is 3 x 56, without looking at the key.
        return 168;
    }

    @Override
    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException, InvalidKeyException {
        byte[] wrappedKey = null;

        try {
            byte[] encodedKey = key.getEncoded();
            // A key with no encoding, null or empty, cannot be wrapped.
            if (encodedKey == null || encodedKey.length == 0) {
                throw new InvalidKeyException(stringTable[16]);
            }

            // Wrapping is a one-shot encryption of the encoded key through the inner cipher as
            // last initialized.
            wrappedKey = engineDoFinal(encodedKey, 0, encodedKey.length);
        } catch (BadPaddingException ex) {
            // ignore
        }

        return wrappedKey;
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType) throws InvalidKeyException, NoSuchAlgorithmException {
        Key key = null;

        byte[] encodedKey;
        try {
            // Padding and block-size failures both become an InvalidKeyException without a
            // message.
            encodedKey = engineDoFinal(wrappedKey, 0, wrappedKey.length);
        } catch (BadPaddingException ex) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException ex) {
            throw new InvalidKeyException();
        }

        // Types 1, 2 and 3 match Cipher.PUBLIC_KEY, PRIVATE_KEY and SECRET_KEY; any other type
        // leaves key null, which is then returned.
        switch (wrappedKeyType) {
            case 1 :
                key = ConstructKeys.decodePublicKey(encodedKey, wrappedKeyAlgorithm);
                break;

            case 2 :
                key = ConstructKeys.decodePrivateKey(encodedKey, wrappedKeyAlgorithm);
                break;

            case 3 :
                key = ConstructKeys.makeSecretKey(encodedKey, wrappedKeyAlgorithm);
        }

        return key;
    }
}
