/*
 * Carries one key store entry as plain package-visible fields, which the key store's writer and
 * reader fill in and read directly.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A private key entry of the RACF key store: the key protected by KeyProtector2 (an encoded
 * EncryptedPrivateKeyInfo) with its certificate chain. JceRACFKeyStore writes it with an
 * ObjectOutputStream and RACFOutputStream reads it back.
 */
class PrivateKeyEntryRACF implements Serializable {
    /**
     * Kept fixed so that serialized entries stay readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    byte[] protectedKey;
    Certificate[] chain;
}
