/*
 * Wraps a private key under a password and unwraps it again. protect builds a keystream by hashing
 * the password bytes with a random salt, then hashing again with each previous digest. It XORs
 * this keystream with the key encoding, adds a digest of the password and plaintext as a checksum,
 * and wraps salt, ciphertext and checksum in an EncryptedPrivateKeyInfo. recover checks the
 * algorithm identifier and rebuilds the same keystream from the stored salt. It then reverses the
 * XOR, compares the checksum and parses the result as a private key. Both methods clear the
 * password bytes when done, so each instance serves one protect or recover call.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.util.Arrays;

final class KeyProtector
{
    public KeyProtector(char[] password) throws NoSuchAlgorithmException {
        if (password == null)
            throw new IllegalArgumentException(strings[1]);
        try {
            // The digest is first requested from the provider named by strings[0]. If that
            // provider or algorithm is missing, any installed provider is used instead. A
            // NoSuchAlgorithmException from that second request propagates.
            digest = MessageDigest.getInstance(digestAlgorithm, strings[0]);
        }
        catch(NoSuchProviderException | NoSuchAlgorithmException ex)
        {
            digest = MessageDigest.getInstance(digestAlgorithm);
        }
        passwordBytes = new byte[2 * password.length];
        int i = 0;
        // Each char becomes two bytes, high byte first. For example, 'A' (0x0041) becomes 0x00,
        // 0x41, so the array is twice password.length.
        for(int j = 0; j < password.length; j++)
        {
            passwordBytes[i++] = (byte)(password[j] >> 8);
            passwordBytes[i++] = (byte)password[j];
        }

    }

    @Override
    protected void finalize()
    {
        // Clears the password bytes if a protect or recover call has not already done so.
        if (passwordBytes != null)
        {
            Arrays.fill(passwordBytes, (byte)0);
            passwordBytes = null;
        }
    }

    public byte[] protect(Key key)
        throws KeyStoreException
    {
        if (key == null)
            throw new IllegalArgumentException(strings[2]);
        byte encodedKey[] = key.getEncoded();
        // The round count is the ceiling of length / DIGEST_LENGTH. For example, a 50-byte
        // encoding needs 50/20 + 1 = 3 rounds.
        int numRounds = encodedKey.length / DIGEST_LENGTH + (encodedKey.length % DIGEST_LENGTH != 0 ? 1 : 0);
        byte salt[] = new byte[SALT_LENGTH];
        (new SecureRandom()).nextBytes(salt);
        byte xorKey[] = new byte[encodedKey.length];
        int i = 0;
        // The first round hashes password and salt. Each later round hashes password and the
        // previous digest, so the keystream depends on both.
        byte iterSalt[] = salt;
        for(int j = 0; j < numRounds; j++)
        {
            digest.update(passwordBytes);
            digest.update(iterSalt);
            iterSalt = digest.digest();
            digest.reset();
            if (j < numRounds - 1) {
                System.arraycopy(iterSalt, 0, xorKey, i, iterSalt.length);
            }
            else {
                // The last round copies only the bytes that remain. With 50 bytes, the rounds fill
                // 0–19, 20–39 and then 10 bytes at 40–49. Offsets advance by DIGEST_LENGTH while
                // full rounds copy the whole digest, so the digest must produce exactly
                // DIGEST_LENGTH bytes.
                System.arraycopy(iterSalt, 0, xorKey, i, xorKey.length - i);
            }
            i += DIGEST_LENGTH;
        }

        byte cipher[] = new byte[encodedKey.length];
        for(int j = 0; j < cipher.length; j++)
            cipher[j] = (byte)(encodedKey[j] ^ xorKey[j]);

        // The layout is salt, then ciphertext, then checksum. For example, a 50-byte key gives 20
        // + 50 + 20 = 90 bytes.
        byte result[] = new byte[salt.length + cipher.length + DIGEST_LENGTH];
        int k = 0;
        System.arraycopy(salt, 0, result, k, salt.length);
        k += salt.length;
        System.arraycopy(cipher, 0, result, k, cipher.length);
        k += cipher.length;
        digest.update(passwordBytes);
        // The password bytes are wiped right after their last use. Another call on the same
        // instance would then find passwordBytes null.
        Arrays.fill(passwordBytes, (byte)0);
        passwordBytes = null;
        digest.update(encodedKey);
        // The checksum covers the password and the plaintext encoding, so recover can detect a
        // wrong password or changed data.
        byte checksum[] = digest.digest();
        digest.reset();
        System.arraycopy(checksum, 0, result, k, checksum.length);
        try {
            AlgorithmId algorithmId = new AlgorithmId(new ObjectIdentifier(protectionAlgorithmOid));
            EncryptedPrivateKeyInfo encrKeyInfo = new EncryptedPrivateKeyInfo(algorithmId, result);
            return encrKeyInfo.encode();
        } catch(Exception ex) {
            // Any failure while encoding is raised as a KeyStoreException with the same message.
            throw new KeyStoreException(ex.getMessage());
        }
    }

    public Key recover(EncryptedPrivateKeyInfo encrInfo)
        throws UnrecoverableKeyException
    {
        AlgorithmId algId = encrInfo.getAlgorithmId();
        // The identifier is compared in its string form against protectionAlgorithmOid.
        if (!algId.getOID().toString().equals(protectionAlgorithmOid)) {
            throw new UnrecoverableKeyException(strings[4]);
        }
        byte encrKey[] = encrInfo.getEncryptedData();
        byte salt[] = new byte[SALT_LENGTH];
        System.arraycopy(encrKey, 0, salt, 0, SALT_LENGTH);
        // The ciphertext length is the total minus the salt and the checksum. For example, 90 − 20
        // − 20 = 50.
        int cipherLen = encrKey.length - SALT_LENGTH - DIGEST_LENGTH;
        int numRounds = cipherLen / DIGEST_LENGTH + (cipherLen % DIGEST_LENGTH != 0 ? 1 : 0);
        byte cipher[] = new byte[cipherLen];
        System.arraycopy(encrKey, SALT_LENGTH, cipher, 0, cipherLen);
        byte xorKey[] = new byte[cipher.length];
        int i = 0;
        byte iterSalt[] = salt;
        for(int j = 0; j < numRounds; j++)
        {
            digest.update(passwordBytes);
            digest.update(iterSalt);
            iterSalt = digest.digest();
            digest.reset();
            if (j < numRounds - 1) {
                System.arraycopy(iterSalt, 0, xorKey, i, iterSalt.length);
            }
            else {
                System.arraycopy(iterSalt, 0, xorKey, i, xorKey.length - i);
            }
            i += DIGEST_LENGTH;
        }

        byte plain[] = new byte[cipher.length];
        for(int j = 0; j < plain.length; j++)
            plain[j] = (byte)(cipher[j] ^ xorKey[j]);

        digest.update(passwordBytes);
        Arrays.fill(passwordBytes, (byte)0);
        passwordBytes = null;
        digest.update(plain);
        byte checksum[] = digest.digest();
        digest.reset();
        // Each checksum byte is compared with the trailing bytes of the stored data. The first
        // mismatch throws.
        for(int j = 0; j < checksum.length; j++)
            if (checksum[j] != encrKey[cipherLen + SALT_LENGTH + j])
                throw new UnrecoverableKeyException(strings[3]);

        try {
            DerValue value = new DerValue(plain);
            // The plaintext is parsed as DER. A parse error is raised as an
            // UnrecoverableKeyException.
            return PrivateKeyInfo.parseKey(value, strings[0]);
        }
        catch(IOException ex) {
            throw new UnrecoverableKeyException(ex.getMessage());
        }
    }

    /**
     * These sizes set the salt, the per-round digest output and the stored checksum length.
     */
    private static final int SALT_LENGTH = 20;
    private static final int DIGEST_LENGTH = 20;
    private static final String digestAlgorithm;
    private static final String protectionAlgorithmOid;
    private byte passwordBytes[];
    private MessageDigest digest;
    private static final String strings[];

    static 
    {
        digestAlgorithm = (new String(decode("".toCharArray()))).intern();
        protectionAlgorithmOid = (new String(decode("".toCharArray()))).intern();
        String as[] = new String[5];
        as[0] = (new String(decode("".toCharArray()))).intern();
        as[1] = (new String(decode("".toCharArray()))).intern();
        as[2] = (new String(decode("".toCharArray()))).intern();
        as[3] = (new String(decode("".toCharArray()))).intern();
        as[4] = (new String(decode("".toCharArray()))).intern();
        strings = as;
    }

    // Reverses the XOR obfuscation applied to the embedded strings.
    private static char[] decode(char chars[])
    {
        // The array is changed in place, and the same array is returned.
        int k = chars.length;
        for(int l = 0; k > l; l++)
        {
            char c = chars[l];
            switch(l % 5)
            {
            case 0:
                c ^= 0x77;
                break;

            case 1:
                c ^= '*';
                break;

            case 2:
                c ^= 'P';
                break;

            case 3:
                c ^= 0x17;
                break;

            default:
                c ^= '1';
                break;
            }
            chars[l] = c;
        }

        return chars;
    }
}
