package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.io.NotSerializableException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * This class provides a way to protect keys.
 * It uses password-based encryption to protect the keys.
 */
final class KeyProtector2 {
    
    private static final int digestLength = 20;
    private static final int iterationCount = 20;
    private static final String sha1XorOid;
    private static final String sha3KeyTripleDesOid;
    private static final String md5TripleDesOid;

    private static final String[] stringTable;
    
    private char[] password; 

    private byte[] passwordBytes; 

    
    private static Provider defaultProvider;
    
    static {
        sha1XorOid = decode("");
        sha3KeyTripleDesOid = decode("");
        md5TripleDesOid = decode("");

        String[] strings = new String[13];
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");

        stringTable = strings;
        defaultProvider = Security.getProvider(stringTable[7]);
    }

    /**
     * Decodes an obfuscated string constant and interns it.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int r = i % 5;
            chars[i] = (char) (chars[i] ^ (r == 0 ? 24
                    : r == 1 ? 5 : r == 2 ? 60 : r == 3 ? 121 : 11));
        }
        return new String(chars).intern();
    }
    
    
    /**
     * Creates a KeyProtector attuned to a given password.
     */
    KeyProtector2(char[] password) {
        if (password == null)
            throw new IllegalArgumentException(stringTable[9]);
        this.password = password;
    }
    
    /**
     * Clears the password bytes when this object is finalized.
     */
    @Override
    protected void finalize() {
        
        if (passwordBytes != null) {
            Arrays.fill(passwordBytes, (byte)0x00);
            passwordBytes = null;
        }
    }
    
    /**
     * Protects the given privateKey, by encrypting it with
     * PBEWithMD5AndTripleDES and encoding it as an EncryptedPrivateKeyInfo.
     *
     * @param key the key to be protected
     * @return the protected key
     * @exception Exception something went wrong
     */
    byte[] protectWithMd5TripleDes(PrivateKey key) throws Exception {

        // create the EncryptedPrivateKeyInfo encoding

        // get salt
        SecureRandom sr = null;
        try {
            sr = SecureRandom.getInstance(stringTable[0]);
        } catch (NoSuchAlgorithmException e) {
            sr = new SecureRandom();
        }
        byte salt[] = new byte[8];
        sr.nextBytes(salt);
        
        // create PBEKey from password
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,iterationCount);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
        PBEKey sKey = new PBEKey(pbeKeySpec,stringTable[1]);
        
        // don't need the password anymore, so wipe it to protect memory
        Arrays.fill(pbeKeySpec.getPassword(),' ');

        // initialize PBE Cipher
        PBEWithMD5AndTripleDESCipher cipher =
            new PBEWithMD5AndTripleDESCipher();
        cipher.engineInit(Cipher.ENCRYPT_MODE, sKey, pbeSpec, null);

        // encrypt the key
        byte plain[] = key.getEncoded();
        byte[] encoded = cipher.engineDoFinal(plain, 0, plain.length);
        
        // encode the PBE parameters
        PBEParameters param = new PBEParameters();
        param.engineInit(pbeSpec);
        AlgorithmId pbeAlgId = new AlgorithmId(md5TripleDesOid, param.engineGetEncoded());
        
        // create EncryptedPrivateKeyInfo
        EncryptedPrivateKeyInfo encrInfo = new EncryptedPrivateKeyInfo(pbeAlgId, encoded);
 
        // encode and return EncryptedPrivateKeyInfo
        DerOutputStream tmp = new DerOutputStream();
        encrInfo.encode(tmp);
        return tmp.toByteArray();
    }
    
    /**
     * Protects the given privateKey, by encrypting it with
     * PBEWithSHAAnd3KeyTripleDES and encoding it as an EncryptedPrivateKeyInfo.
     *
     * @param key the key to be protected
     * @return the protected key
     * @exception Exception something went wrong
     */
    byte[] protectWithSha3KeyTripleDes(PrivateKey key) throws Exception {

        // create the EncryptedPrivateKeyInfo encoding

        // get salt
        SecureRandom sr = null;
        try {
            sr = SecureRandom.getInstance(stringTable[0]);
        } catch (NoSuchAlgorithmException e) {
            sr = new SecureRandom();
        }
        byte salt[] = new byte[8];
        sr.nextBytes(salt);
        
        // create PBEKey from password
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,iterationCount);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
        PBEKey sKey = new PBEKey(pbeKeySpec,stringTable[3]);
        
        // don't need the password anymore, so wipe it to protect memory
        Arrays.fill(pbeKeySpec.getPassword(),' ');

        // initialize PBE Cipher
        PBEWithSHAAnd3KeyTripleDESCipher cipher =
            new PBEWithSHAAnd3KeyTripleDESCipher();
        cipher.engineInit(Cipher.ENCRYPT_MODE, sKey, pbeSpec, null);

        // encrypt the key
        byte plain[] = key.getEncoded();
        byte[] encoded = cipher.engineDoFinal(plain, 0, plain.length);
        
        // encode the PBE parameters
        PBEParameters param = new PBEParameters();
        param.engineInit(pbeSpec);
        AlgorithmId pbeAlgId = new AlgorithmId(sha3KeyTripleDesOid, param.engineGetEncoded());
        
        // create EncryptedPrivateKeyInfo
        EncryptedPrivateKeyInfo encrInfo = new EncryptedPrivateKeyInfo(pbeAlgId, encoded);
 
        // encode and return EncryptedPrivateKeyInfo
        DerOutputStream tmp = new DerOutputStream();
        encrInfo.encode(tmp);
        return tmp.toByteArray();
    }
    
    /**
     * Recovers the key from the encrypted data.
     *
     * @param encrPrivKeyInfo the bytes of the EncryptedPrivateKeyInfo
     * @return the key from the encrypted data
     *
     * @exception UnrecoverableKeyException if the key cannot be recovered
     * @exception NoSuchAlgorithmException if the algorithm the key
     *   should be recovered with is not available
     */
    Key recoverKey(EncryptedPrivateKeyInfo encrPrivKeyInfo)
            throws UnrecoverableKeyException, NoSuchAlgorithmException
    {
        PrivateKey privateKey;
        byte[] plainText;
        
        try {
            String alg = encrPrivKeyInfo.getAlgorithmId().getOID().toString();
            if (alg.equals(sha1XorOid)) {
                plainText = unwrapSha1Xor(encrPrivKeyInfo.getEncryptedData());
            }
            else if (alg.equals(md5TripleDesOid)) {
                // get PBE parameters
                PBEParameters param = new PBEParameters();
                param.engineInit(encrPrivKeyInfo.getAlgorithmId().getParameters());
                PBEParameterSpec pbeSpec =
                        (PBEParameterSpec)param.engineGetParameterSpec
                        (Class.forName(stringTable[11]));
        
                // create PBEKey from password
                PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
                PBEKey sKey = new PBEKey(pbeKeySpec,stringTable[1]);

                // don't need the password anymore, so wipe it to protect memory
                Arrays.fill(pbeKeySpec.getPassword(),' ');

                // initialize PBE Cipher
                PBEWithMD5AndTripleDESCipher cipher =
                        new PBEWithMD5AndTripleDESCipher();
                cipher.engineInit(Cipher.DECRYPT_MODE, sKey, pbeSpec, null);

                // decrypt the key
                plainText = cipher.engineDoFinal
                        (encrPrivKeyInfo.getEncryptedData(), 0,
                         encrPrivKeyInfo.getEncryptedData().length);
            }
            else if (alg.equals(sha3KeyTripleDesOid)) {
                // get PBE parameters
                PBEParameters param = new PBEParameters();
                param.engineInit(encrPrivKeyInfo.getAlgorithmId().getParameters());
                PBEParameterSpec pbeSpec =
                        (PBEParameterSpec)param.engineGetParameterSpec
                        (Class.forName(stringTable[11]));
        
                // create PBEKey from password
                PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
                PBEKey sKey = new PBEKey(pbeKeySpec,stringTable[3]);

                // don't need the password anymore, so wipe it to protect memory
                Arrays.fill(pbeKeySpec.getPassword(),' ');

                // initialize PBE Cipher
                PBEWithSHAAnd3KeyTripleDESCipher cipher =
                        new PBEWithSHAAnd3KeyTripleDESCipher();
                cipher.engineInit(Cipher.DECRYPT_MODE, sKey, pbeSpec, null);

                // decrypt the key
                plainText = cipher.engineDoFinal
                        (encrPrivKeyInfo.getEncryptedData(), 0,
                         encrPrivKeyInfo.getEncryptedData().length);
            }
            else {
                throw new UnrecoverableKeyException
                        (stringTable[12]);
            }
        
            // generate PrivateKey from algId and encoding
            PrivateKeyInfo privKeyInfo = new PrivateKeyInfo(plainText);
            AlgorithmId algId = privKeyInfo.getAlgorithmId();
            alg = algId.getOID().toString();

            KeyFactory keyFactory = null;
            try {
                keyFactory = KeyFactory.getInstance(alg, stringTable[7]);
            } catch (NoSuchProviderException e) {
                // Something is wrong - this Provider should be installed!
                throw new RuntimeException( e.getMessage() );
            } catch (NoSuchAlgorithmException e) {
                try {
                    keyFactory = KeyFactory.getInstance(alg, stringTable[5]);
                } catch (NoSuchProviderException x) {
                    throw e;
                }
            }
            privateKey = keyFactory.generatePrivate(
                                    new PKCS8EncodedKeySpec(plainText));
        } catch (IOException ioe) {
            throw new UnrecoverableKeyException(ioe.getMessage());
        } catch (ClassNotFoundException cne) {
            throw new UnrecoverableKeyException(cne.getMessage());
        } catch (NoSuchPaddingException nspe) {
            throw new UnrecoverableKeyException(nspe.getMessage());
        } catch (IllegalBlockSizeException ibse) {
            throw new UnrecoverableKeyException(ibse.getMessage());
        } catch (InvalidParameterException ike) {
            throw new UnrecoverableKeyException(ike.getMessage());
        } catch (InvalidAlgorithmParameterException iape) {
            throw new UnrecoverableKeyException(iape.getMessage());
        } catch (InvalidParameterSpecException ipse) {
            throw new UnrecoverableKeyException(ipse.getMessage());
        } catch (InvalidKeyException ike) {
            throw new UnrecoverableKeyException(ike.getMessage());
        } catch (InvalidKeySpecException ikse) {
            throw new UnrecoverableKeyException(ikse.getMessage());
        } catch (BadPaddingException bpe) {
            throw new UnrecoverableKeyException(bpe.getMessage());
        }
        return privateKey;
    }

    /**
     * Unwrap a private key wrapped with a digest-based XOR key stream.
     *
     * The format of the wrapped key is:
     *
     *    seed:         - 20 bytes (starting block of the key stream)
     *    enc privkey:  - variable length (length = plaintext length)
     *    checksum:     - 20 bytes (digest over password + plaintext data)
     *
     * @param wrappedPrivateKey the wrapped key in the format described above
     *
     * @return the unwrapped key.
     *
     * @exception UnrecoverableKeyException if the wrapped key cannot
     *          be unwrapped
     */
    byte[] unwrapSha1Xor(byte[] wrappedPrivateKey)
            throws UnrecoverableKeyException, NoSuchAlgorithmException
    {
        byte[]           xorKey;
        byte[]           digest;
        byte[]           plain;
        MessageDigest    md = null;
        try {
            md = MessageDigest.getInstance(stringTable[6], stringTable[7]);
        } catch (NoSuchProviderException e) {
            // Something is wrong - this Provider should be installed!
            throw new RuntimeException( e.getMessage() );
        } catch (NoSuchAlgorithmException e) {
            try {
                md = MessageDigest.getInstance(stringTable[6], stringTable[5]);
            } catch (NoSuchProviderException x) {
                // if this also happens, then something is seriously wrong
                throw new NoSuchAlgorithmException(stringTable[4]);
            }
        }

        // get the seed
        byte[] seed = new byte[digestLength];
        System.arraycopy(wrappedPrivateKey, 0, seed, 0, digestLength);

        // determine the encrypted key size, and extract it
        int encrKeyLen = wrappedPrivateKey.length - digestLength - digestLength;
        int numRounds = encrKeyLen / digestLength;
        if ((encrKeyLen % digestLength) != 0) {
            numRounds++;
        }
        byte[] encrKey = new byte[encrKeyLen];
        System.arraycopy(wrappedPrivateKey, digestLength, encrKey, 0, encrKeyLen);
        xorKey = new byte[encrKey.length];
        int i = 0;
        passwordBytes = new byte[password.length * 2];
        for (int j = 0; j < password.length; j++) {
            passwordBytes[i++] = (byte) (password[j] >> 8);
            passwordBytes[i++] = (byte) password[j];
        }
        byte[] ivBlock = seed;
        int xorOffset = 0;
        for (i = 0; i < numRounds; i++) {
            md.update(passwordBytes);
            md.update(ivBlock);
            ivBlock = md.digest();
            md.reset();

            // now check if the ivBlock length < the xorKey length.
            // this is to prepare for the last round, if the last ivBlock
            // is less than the digest size
            if (i < (numRounds - 1))
                System.arraycopy(ivBlock, 0, xorKey, xorOffset, ivBlock.length);
            else
                System.arraycopy(ivBlock, 0, xorKey, xorOffset, xorKey.length - xorOffset);
            xorOffset = xorOffset + digestLength;
        }
        plain = new byte[encrKey.length];
        for (i = 0; i < plain.length; i++) {
            plain[i] = (byte) (encrKey[i] ^ xorKey[i]);
        }
        // verify the checksum over password and plaintext
        md.update(passwordBytes);
        Arrays.fill(passwordBytes, (byte) 0x00);
        passwordBytes = null;
        md.update(plain);
        digest = md.digest();
        md.reset();
        for (i = 0; i < digest.length; i++) {
            if (digest[i] != wrappedPrivateKey[digestLength + encrKeyLen + i]) {
                throw new UnrecoverableKeyException(stringTable[8]);
            }
        }
        return plain;
    }
    
    /**
     * Seals the key.
     * This method uses Java Cryptographic Extension to seal the key.
     * Thus, this method is suitable for protecting sensitive keys.
     * The key is sealed with the <b>PBEWithMD5AndTripleDES</b> cipher.
     *
     * @param key the key to be sealed
     * @return the sealed key
     */
    SealedObject sealKey(Key key) throws Exception {
    
        // create the sealed key
    
        // get salt
        SecureRandom sr = null;
        try {
            sr = SecureRandom.getInstance(stringTable[0]);
        } catch (NoSuchAlgorithmException e) {
            sr = new SecureRandom();
        }
        byte salt[] = new byte[8];
        sr.nextBytes(salt);

        // create PBEKey from password
        PBEParameterSpec pbeSpec = new PBEParameterSpec(salt,iterationCount);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
        PBEKey sKey = new PBEKey(pbeKeySpec,stringTable[1]);
    
        // don't need the password anymore, so wipe it to protect memory
        Arrays.fill(pbeKeySpec.getPassword(),' ');

        // create PBE Cipher
        PBEWithMD5AndTripleDESCipher pbeCipher = new PBEWithMD5AndTripleDESCipher();
        
        // initialize PBE Cipher
        Cipher cipher = new CipherForKeyProtector( pbeCipher, defaultProvider, stringTable[1] );
        cipher.init(Cipher.ENCRYPT_MODE, sKey, pbeSpec);
        
        // create SealedObject and return it
        try {
            return new SealedObject(key, cipher);
        } catch (NotSerializableException nse) {
            throw new UnrecoverableKeyException( stringTable[2] );
        }
    }
    
    /**
     * Unseals the key.
     *
     * @param sealedObj the SealedObject of the encrypted key
     * @return the key
     */
    Key unsealKey(SealedObject sealedObj) throws
            NoSuchAlgorithmException, UnrecoverableKeyException {
    
        try {
            // create PBEKey from password
            PBEKeySpec pbeKeySpec = new PBEKeySpec(password);
            PBEKey sKey = new PBEKey(pbeKeySpec,stringTable[1]);

            // don't need the password anymore, so wipe it to protect memory
            Arrays.fill(pbeKeySpec.getPassword(),' ');

            // initialize PBE Cipher
            SealedObjectForKeyProtector sealedKey = null;
            if (sealedObj instanceof SealedObjectForKeyProtector) {
                sealedKey = (SealedObjectForKeyProtector) sealedObj;
            } else {
                sealedKey = new SealedObjectForKeyProtector(sealedObj);
            }
            
            AlgorithmParameters params = sealedKey.getParameters();
            if (params == null) {
                throw new UnrecoverableKeyException( stringTable[10] );
            }

            PBEWithMD5AndTripleDESCipher pbeCipher = new PBEWithMD5AndTripleDESCipher();
            Cipher cipher = new CipherForKeyProtector( pbeCipher, defaultProvider, stringTable[1] );
            cipher.init(Cipher.DECRYPT_MODE, sKey, params);
    
            return (Key) sealedKey.getObject(cipher);
        } catch (IOException ioe) {
            throw new UnrecoverableKeyException(ioe.getMessage());
        } catch (ClassNotFoundException cne) {
            throw new UnrecoverableKeyException(cne.getMessage());
        } catch (InvalidKeyException ike) {
            throw new UnrecoverableKeyException(ike.getMessage());
        } catch (InvalidKeySpecException ikse) {
            throw new UnrecoverableKeyException(ikse.getMessage());
        } catch (NoSuchPaddingException nspe) {
            throw new UnrecoverableKeyException(nspe.getMessage());
        } catch (IllegalBlockSizeException ibse) {
            throw new UnrecoverableKeyException(ibse.getMessage());
        } catch (InvalidAlgorithmParameterException iape) {
            throw new UnrecoverableKeyException(iape.getMessage());
        } catch (BadPaddingException bpe) {
            throw new UnrecoverableKeyException(bpe.getMessage());
        }
    }
}
