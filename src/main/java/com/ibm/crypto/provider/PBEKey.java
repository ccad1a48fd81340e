/*
 * Turns a password from one of three key spec types into a byte array of 7-bit characters.
 * Anything outside printable ASCII is rejected, and the temporary character copy is wiped in
 * either case. getEncoded hands out clones, and finalize zeroes the bytes.
 */
package com.ibm.crypto.provider;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A password as a secret key for the PBE ciphers: the password's characters, which must be printable
 * ASCII, each as one byte (as in PKCS5Key).
 */
final class PBEKey implements SecretKey {

    static final long serialVersionUID = 1L;

    private byte[] key;

    private String algorithm;

    /**
     * Makes the key from the password of a PBEKeySpec or PKCS5KeySpec, or from the bytes of a
     * SecretKeySpec.
     */
    public PBEKey(KeySpec spec, String algorithm) throws InvalidKeySpecException {
        char[] pass;
        if (spec instanceof PBEKeySpec) {
            pass = ((PBEKeySpec) spec).getPassword();
        } else if (spec instanceof PKCS5KeySpec) {
            pass = ((PKCS5KeySpec) spec).getPassword();
        } else if (spec instanceof SecretKeySpec) {
            // Each byte becomes one char from 0 to 255, so bytes below 0x20 or from 0x7F upward
            // fail the ASCII check below.
            byte[] encoded = ((SecretKeySpec) spec).getEncoded();
            pass = new char[encoded.length];
            for (int i = 0; i < encoded.length; i++)
                pass[i] = (char) (encoded[i] & 0xFF);
            // The byte array is zeroed once its contents are in pass.
            Arrays.fill(encoded, (byte) 0);
        } else {
            throw new InvalidKeySpecException("Key spec must be a PBEKeySpec, PKCS5KeySpec or SecretKeySpec");
        }
        if (pass == null)
            throw new InvalidKeySpecException("Password is missing");
        for (int i = 0; i < pass.length; i++) {
            // The allowed range is space (0x20) through tilde (0x7E); the first other character
            // wipes the password and throws.
            if (pass[i] < 0x20 || pass[i] > 0x7E) {
                Arrays.fill(pass, ' ');
                throw new InvalidKeySpecException("Password is not printable ASCII");
            }
        }
        key = new byte[pass.length];
        for (int i = 0; i < pass.length; i++)
            key[i] = (byte) (pass[i] & 0x7F);
        Arrays.fill(pass, ' ');
        this.algorithm = algorithm;
    }

    /**
     * Returns a new copy of the password bytes on each call.
     */
    public synchronized byte[] getEncoded() {
        // A clone, so callers cannot change the stored password bytes.
        return key.clone();
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getFormat() {
        return "RAW";
    }

    protected void finalize() {
        if (key != null) {
            Arrays.fill(key, (byte) 0);
            key = null;
        }
    }
}
