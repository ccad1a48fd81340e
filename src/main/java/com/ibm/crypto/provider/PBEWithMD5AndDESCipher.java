/*
 * Implements a password-based cipher provider that derives a DES key and IV from a password and
 * salt, then hands all data processing to an internal DESCipher. The engineInit overloads funnel
 * into the PBEParameterSpec version, which picks or generates the salt, repeatedly hashes password
 * plus salt, and initialises desCipher from the resulting digest. The salt and iterationCount
 * fields are shared state: init writes them, and engineGetParameters reads them back so a
 * decrypting side can rebuild the same key. Update, final, wrap and unwrap all need a prior init,
 * because they all go through desCipher. Every message and algorithm name comes from stringTable,
 * which a static initializer fills before any instance exists.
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

public final class PBEWithMD5AndDESCipher extends CipherSpi {

    /**
     * Receives every block operation; it is only usable after engineInit has called its own
     * engineInit with the derived key and IV.
     */
    protected DESCipher desCipher;
    /**
     * Stays null until the first successful init, so engineGetParameters returns null until then;
     * otherwise it holds the 8 bytes used in the latest derivation.
     */
    protected byte[] salt;
    /**
     * Defaults to 10 and is overwritten only when a PBEParameterSpec is supplied, so a later init
     * with null params reuses the previous count.
     */
    protected int iterationCount = 10;

    public PBEWithMD5AndDESCipher() throws NoSuchAlgorithmException,
            NoSuchPaddingException {

        // Construction fails with SecurityException when IBMJCE.isVerified rejects this class,
        // before any cipher is created.
        if (!IBMJCE.isVerified(getClass())) {
            throw new SecurityException(stringTable[6]);
        }

        // The mode and padding names passed here are the same stringTable entries that
        // engineSetMode and engineSetPadding accept.
        desCipher = new DESCipher(stringTable[5], stringTable[0]);

    }

    /**
     * **************** Misc **************
     */
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {

        // A null mode is accepted; only the single mode name in stringTable[5] passes, compared
        // case-insensitively.
        if (mode != null && !mode.equalsIgnoreCase(stringTable[5])) {
            throw new NoSuchAlgorithmException(stringTable[4] + mode);
        }

    }

    protected void engineSetPadding(String padding) throws NoSuchPaddingException {

        // As with the mode, null passes and only the padding name in stringTable[0] is accepted.
        if (padding != null && !padding.equalsIgnoreCase(stringTable[0])) {
            throw new NoSuchPaddingException(stringTable[1] + padding);
        }

    }

    protected int engineGetBlockSize() {
        return desCipher.engineGetBlockSize();
    }

    protected int engineGetOutputSize(int inputLen) {
        return desCipher.engineGetOutputSize(inputLen);
    }

    protected byte[] engineGetIV() {
        return desCipher.engineGetIV();
    }

    protected AlgorithmParameters engineGetParameters() {

        // Rebuilds the parameters from the stored salt and count, so they match what the last init
        // used and can be sent to the decrypting side.
        AlgorithmParameters params = null;

        if (salt == null)
            return null;

        PBEParameterSpec pbeSpec = new PBEParameterSpec(
                salt, iterationCount);

        // Every checked exception from the lookup or init is turned into an unchecked
        // RuntimeException, so callers only see null or parameters.
        try {
            params = AlgorithmParameters.getInstance(
                    stringTable[10], stringTable[9]);
            params.init(pbeSpec);

            return params;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(stringTable[11]);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException(pbeSpec.getClass() + stringTable[8]);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(stringTable[7]);
        }

    }

    /**
     * **************** Init **************
     */
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {

        // Decrypting needs the encryptor's salt, and this overload carries no parameters, so it
        // refuses decrypt and unwrap modes up front.
        if (opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE) {
            throw new InvalidKeyException(stringTable[2]);
        }

        try {
            // Delegates with null parameters, which makes the main overload generate a fresh
            // random salt; its checked parameter exception is rethrown unchecked.
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(
                    e.getMessage());
        }

    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameterSpec params,
            SecureRandom random) throws InvalidKeyException,
            InvalidAlgorithmParameterException {

        // Only encryption and wrapping may create their own salt; the other modes must be given
        // the one used at encryption time.
        if ((opmode == Cipher.DECRYPT_MODE || opmode == Cipher.UNWRAP_MODE)
                && params == null) {
            throw new InvalidAlgorithmParameterException(stringTable[2]);
        }

        byte keyAndSalt[] = null;

        try {

            // The key's algorithm name, upper-cased, must start with stringTable[15]; a null key
            // fails the same check.
            if (key == null
                    || !key.getAlgorithm().toUpperCase().startsWith(
                            stringTable[15])) {
                throw new InvalidKeyException(stringTable[12]);
            }

            if (params == null) {
                // Eight bytes are drawn from the caller's random, and iterationCount keeps its
                // current value.
                salt = new byte[8];
                random.nextBytes(salt);
            } else {

                if (!(params instanceof PBEParameterSpec)) {
                    throw new InvalidAlgorithmParameterException(stringTable[14]);
                }

                salt = ((PBEParameterSpec) params)
                        .getSalt();

                // Both a generated and a supplied salt are exactly 8 bytes, so keyAndSalt is
                // always the password length plus 8.
                if (salt.length != 8) {
                    throw new InvalidAlgorithmParameterException(stringTable[16]);
                }

                iterationCount = ((PBEParameterSpec) params)
                        .getIterationCount();
            }

            // The password bytes are copied in front of the salt and the temporary array is then
            // zeroed, leaving keyAndSalt as the only copy.
            byte password[] = key.getEncoded();
            keyAndSalt = new byte[password.length + salt.length];
            System.arraycopy(password, 0, keyAndSalt, 0, password.length);
            Arrays.fill(password, (byte) 0);
            System.arraycopy(salt, 0, keyAndSalt, password.length, salt.length);

            MessageDigest md = MessageDigest.getInstance(stringTable[13],
                    stringTable[9]);
            byte digestbytes[] = keyAndSalt;

            // md.digest() resets the digest, so each round hashes only the previous output: with
            // the default count of 10, round 1 hashes password plus salt into D1, round 2 hashes
            // D1 into D2, and the key material is D10.
            for (int j = 0; j < iterationCount; j++) {
                md.update(digestbytes);
                digestbytes = md.digest();
            }

            // Once at least one round has run, digestbytes is a fresh array, so wiping keyAndSalt
            // here does not touch the derived bytes.
            Arrays.fill(keyAndSalt, (byte) 0);
            DESKey desKey = new DESKey(digestbytes);
            // Bytes 8 to 15 of the final digest become the IV, so the digest must be at least 16
            // bytes long or this constructor throws.
            IvParameterSpec iv = new IvParameterSpec(digestbytes,
                    8, 8);

            // desCipher now holds the key and IV; the mode decides whether later calls encrypt or
            // decrypt.
            desCipher.engineInit(opmode, desKey, iv, random);

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e.getMessage());
        } catch (NoSuchProviderException e) {
            throw new RuntimeException(e.getMessage());
        }

    }

    protected void engineInit(int opmode, Key key,
            AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        PBEParameterSpec pbeSpec = null;

        // A null AlgorithmParameters is passed on as a null spec, so the decrypt/unwrap check and
        // salt generation in the main overload still apply.
        try {
            if (params != null)
                pbeSpec = params
                        .getParameterSpec(PBEParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            // Parameters that cannot be turned into a PBEParameterSpec are reported as an
            // invalid-parameter error rather than a spec error.
            throw new InvalidAlgorithmParameterException(stringTable[17]);
        }

        engineInit(opmode, key, pbeSpec, random);

    }

    /**
     * **************** Update, Final, Wrap && Unwrap ***************
     */
    protected byte[] engineUpdate(byte input[], int inputOffset, int inputLen) {
        // All update and final calls forward directly, so their output sizes, buffering and
        // padding errors are those of desCipher.
        return desCipher.engineUpdate(input, inputOffset, inputLen);
    }

    protected int engineUpdate(byte input[], int inputOffset, int inputLen, byte output[], int outputOffset)
            throws ShortBufferException {
        return desCipher.engineUpdate(input, inputOffset, inputLen, output, outputOffset);
    }

    protected byte[] engineDoFinal(byte input[], int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        return desCipher.engineDoFinal(input, inputOffset, inputLen);
    }

    protected int engineDoFinal(byte input[], int inputOffset, int inputLen, byte output[],
            int outputOffset) throws ShortBufferException, IllegalBlockSizeException,
            BadPaddingException {
        return desCipher.engineDoFinal(input, inputOffset, inputLen, output, outputOffset);
    }

    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // The answer is fixed at 56 and does not depend on the key passed in.
        return 56;
    }

    protected byte[] engineWrap(Key key) throws IllegalBlockSizeException,
            InvalidKeyException {

        byte wrapped[] = null;

        try {

            // The key's encoded form is encrypted as ordinary data with the current cipher state,
            // so init in wrap mode must come first.
            byte encoded[] = key.getEncoded();

            if (encoded == null || encoded.length == 0) {
                throw new InvalidKeyException(stringTable[3]);
            }

            wrapped = engineDoFinal(encoded, 0, encoded.length);

        } catch (BadPaddingException e) {
            // padding errors are ignored; null is returned
        }

        return wrapped;

    }

    protected Key engineUnwrap(byte wrapped[], String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {

        Key key = null;
        byte encoded[] = null;

        try {
            // Padding and block-size failures are both reported as a bare InvalidKeyException, so
            // callers cannot tell which one occurred.
            encoded = engineDoFinal(wrapped, 0, wrapped.length);
        } catch (BadPaddingException e) {
            throw new InvalidKeyException();
        } catch (IllegalBlockSizeException e) {
            throw new InvalidKeyException();
        }

        // The decrypted bytes are rebuilt by ConstructKeys according to the requested key type;
        // any other type falls through and returns null.
        switch (wrappedKeyType) {
        case Cipher.PUBLIC_KEY:
            key = ConstructKeys.decodePublicKey(encoded, wrappedKeyAlgorithm);
            break;
        case Cipher.PRIVATE_KEY:
            key = ConstructKeys.decodePrivateKey(encoded, wrappedKeyAlgorithm);
            break;
        case Cipher.SECRET_KEY:
            key = ConstructKeys.makeSecretKey(encoded, wrappedKeyAlgorithm);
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

        // Eighteen slots, filled in order from index 0 to 17 by the loop below.
        String[] stringArray = new String[18];

        int count = 0;

        String stringString = "";

        // mode tracks which slot the next decoded string goes into; starting at -1 sends the first
        // pass to the default branch, which fills slot 0.
        int mode = -1;

        decode:
        while (true) {
            int last = mode;
            char[] stringChars = stringString.toCharArray();
            int stringCharsLength = stringChars.length;
            for (int i = 0;  i < stringCharsLength; i++) {
                char c = stringChars[i];
                // Each character is XORed with one of five mask values, chosen by its position
                // modulo 5, so the pattern repeats every five characters.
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

            // The mode before this pass picks the slot: default fills 0, case k fills k+1, and
            // each branch sets mode and count for the next slot.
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
                // Case 16 fills the final slot 17 and leaves the loop, which is the loop's only
                // way out.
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

        // The table is published only after all 18 slots are set, before any constructor or method
        // can read it.
        stringTable = stringArray;
    }
}
