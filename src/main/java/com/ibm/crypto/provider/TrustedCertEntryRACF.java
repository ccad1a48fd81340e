/*
 * The four package-visible fields are set and read directly by the key store code, and all four
 * are written when an entry is serialized.
 */
package com.ibm.crypto.provider;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * A trusted certificate entry of the RACF key store. JceRACFKeyStore writes it with an
 * ObjectOutputStream and RACFOutputStream reads it back.
 */
class TrustedCertEntryRACF implements Serializable {
    private static final long serialVersionUID = 1L;

    String alias;
    String certOwner;
    Date date;
    Certificate cert;
}
