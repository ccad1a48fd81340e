/*
 * Runs AbstractDsaSignature's DSA over a SHA-1 digest, taken from whichever installed provider
 * offers SHA-1.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * DSA signatures over SHA-1 digests.
 */
public final class SHA1withDSA extends AbstractDsaSignature {
    public SHA1withDSA() throws NoSuchAlgorithmException {
        super(MessageDigest.getInstance("SHA-1"));
    }
}
