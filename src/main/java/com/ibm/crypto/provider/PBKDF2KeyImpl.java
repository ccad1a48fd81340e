/*
 * Derives the key bytes once, in the constructor, and keeps them with the password, salt,
 * iteration count and PRF name. The getters hand out clones, and finalize wipes the key and the
 * password.
 */
package com.ibm.crypto.provider;

import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.spec.PBEKeySpec;

/**
 * A key derived from a password with PBKDF2 (PKCS #5), the pseudo-random function being the named Mac;
 * the derivation is PKCS5DerivedKey's.
 */
final class PBKDF2KeyImpl implements javax.crypto.interfaces.PBEKey {

    static final long serialVersionUID = 1L;

    private char[] passwd;

    private byte[] salt;

    private int iterCount;

    private byte[] key;

    private String prf;

    public PBKDF2KeyImpl(PBEKeySpec keySpec, String prf) throws InvalidKeySpecException {
        // A zero or negative length, including that of a spec made without a length, is rejected
        // before any derivation.
        if (keySpec.getKeyLength() <= 0)
            throw new InvalidKeySpecException("Key length must be given and positive");
        char[] password = keySpec.getPassword();
        try {
            PKCS5DerivedKeySpec spec = new PKCS5DerivedKeySpec(password, keySpec.getSalt(),
                    keySpec.getIterationCount(), keySpec.getKeyLength(), prf);
            this.key = new PKCS5DerivedKey(spec).getEncoded();
        } catch (IllegalArgumentException e) {
            Arrays.fill(password, ' ');
            throw (InvalidKeySpecException) new InvalidKeySpecException(e.getMessage()).initCause(e);
        }
        // The password array is kept for getPassword and is wiped only by finalize.
        this.passwd = password;
        this.salt = keySpec.getSalt();
        this.iterCount = keySpec.getIterationCount();
        this.prf = prf;
    }

    public char[] getPassword() {
        return passwd.clone();
    }

    public byte[] getSalt() {
        return salt.clone();
    }

    public int getIterationCount() {
        return iterCount;
    }

    public synchronized byte[] getEncoded() {
        return key.clone();
    }

    public String getAlgorithm() {
        // The name follows the PRF: prf HmacSHA256 gives PBKDF2WithHmacSHA256.
        return "PBKDF2With" + prf;
    }

    public String getFormat() {
        return "RAW";
    }

    protected void finalize() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
        if (passwd != null) {
            Arrays.fill(passwd, ' ');
            passwd = null;
        }
    }
}
