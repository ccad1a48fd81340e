/*
 * Runs AbstractDsaSignature's DSA over a SHA-256 digest, taken from whichever installed provider
 * offers SHA-256.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * DSA signatures over SHA-256 digests.
 */
public final class SHA256withDSA extends AbstractDsaSignature {
    public SHA256withDSA() throws NoSuchAlgorithmException {
        super(MessageDigest.getInstance("SHA-256"));
    }
}
