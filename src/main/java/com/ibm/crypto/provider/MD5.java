/*
 * Adapts the JDK's MD5 MessageDigest to the MessageDigestSpi interface, passing every update,
 * digest and reset straight to one wrapped instance per object.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;

/**
 * The MD5 message digest, which PBEWithMD5AndTripleDESCipher uses directly; the digest itself is the JDK's.
 */
final class MD5 extends MessageDigestSpi {

    private MessageDigest md;

    public MD5() {
        try {
            // When the runtime has no MD5, construction fails with a ProviderException that
            // carries the cause.
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new ProviderException("MD5 is not available", e);
        }
    }

    protected int engineGetDigestLength() {
        // An MD5 digest is always 16 bytes long.
        return 16;
    }

    protected void engineUpdate(byte input) {
        md.update(input);
    }

    protected void engineUpdate(byte[] input, int offset, int len) {
        md.update(input, offset, len);
    }

    /**
     * Returns the digest of the data given so far and resets the digest.
     */
    protected byte[] engineDigest() {
        return md.digest();
    }

    protected void engineReset() {
        md.reset();
    }
}
