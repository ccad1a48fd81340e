/*
 * Stand-in for the outside class com.ibm.security.pkcsutil.PKCSOID: object identifiers of the PKCS
 * standards, as dotted strings; only the one the provider uses.
 */
package com.ibm.security.pkcsutil;

public final class PKCSOID {

    /** pbeWithSHAAnd3-KeyTripleDES-CBC of PKCS#12. */
    public static final String PBEWITHSHAAND3KEYTRIPLEDESCBC_OID = "1.2.840.113549.1.12.1.3";

    private PKCSOID() {
    }
}
