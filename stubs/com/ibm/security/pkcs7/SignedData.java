/*
 * Stand-in for the outside class com.ibm.security.pkcs7.SignedData: the PKCS#7 signed-data content, read for
 * the certificates and CRLs that it carries. The JDK's own X.509 CertificateFactory reads them from the
 * signed data wrapped in its ContentInfo.
 */
package com.ibm.security.pkcs7;

import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public class SignedData implements Content {

    static final ObjectIdentifier SIGNED_DATA_OID = new ObjectIdentifier(new int[] {1, 2, 840, 113549, 1, 7, 2});

    private final X509Certificate[] certificates;
    private final X509CRL[] crls;

    /** Reads the DER encoding of a SignedData (not of the ContentInfo around it). */
    public SignedData(byte[] encoding) throws IOException {
        DerOutputStream explicit = new DerOutputStream();
        explicit.putDerValue(new DerValue(encoding));
        DerOutputStream fields = new DerOutputStream();
        fields.putOID(SIGNED_DATA_OID);
        fields.write((byte) 0xA0, explicit);
        DerOutputStream info = new DerOutputStream();
        info.write(DerValue.tag_Sequence, fields);
        byte[] contentInfo = info.toByteArray();
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509", "SUN");
            certificates = cf.generateCertificates(new ByteArrayInputStream(contentInfo))
                    .toArray(new X509Certificate[0]);
            crls = cf.generateCRLs(new ByteArrayInputStream(contentInfo)).toArray(new X509CRL[0]);
        } catch (GeneralSecurityException e) {
            throw new IOException("not a PKCS#7 SignedData: " + e.getMessage(), e);
        }
    }

    public X509Certificate[] getCertificates() {
        return certificates;
    }

    public X509CRL[] getCRLs() {
        return crls;
    }
}
