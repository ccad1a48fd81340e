/*
 * Holds the values of one key ring record; the constructor sets them once, and afterwards they are
 * only read through getters.
 */
package com.ibm.crypto.provider;

/**
 * One record of a RACF key ring, as RACF.getRecords stores it in the table that
 * getRACFHashtable returns, keyed by the record's label: the DER-encoded certificate,
 * its usage (RACF.RACF_CERTAUTH or RACF.RACF_PERSONAL), the certificate owner and,
 * for a personal certificate, its private key (PKCS#8 encoded for a software key),
 * the key's length and its type (RACF.RACF_SOFTWARE_KEY, RACF_ICSF_KEY or RACF_PCICC_KEY).
 */
public class RACFObject {

    private byte[] cert;
    private int usage;
    private String certOwner;
    private int keyLength;
    private int keyType;
    private byte[] key;

    public RACFObject(byte[] cert, int usage, String certOwner, int keyLength, int keyType, byte[] key) {
        // The arrays are stored as given, not copied, so the caller and this object share them.
        this.cert = cert;
        this.usage = usage;
        this.certOwner = certOwner;
        this.keyLength = keyLength;
        this.keyType = keyType;
        this.key = key;
    }

    public byte[] getCert() {
        // Returns the stored certificate array itself, so changes made by the caller reach this
        // record.
        return cert;
    }

    public int getUsage() {
        return usage;
    }

    public String getCertOwner() {
        return certOwner;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getKey() {
        // Returns the stored key array itself; a caller that changes it changes this record.
        return key;
    }
}
