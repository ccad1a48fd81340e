/*
 * Stand-in for the outside class com.ibm.security.x509.X509CRLImpl: an X.509 certificate revocation list read
 * from its DER encoding. The parsing and every CRL method are handed on to the JDK's own X.509
 * CertificateFactory and the CRL it makes.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public class X509CRLImpl extends X509CRL {

    private final X509CRL crl;
    private final byte[] encoded;

    /** Reads the CRL from exactly its DER encoding. */
    public X509CRLImpl(byte[] encoding) throws CRLException {
        this.crl = generate(encoding);
        this.encoded = crl.getEncoded();
    }

    /** Reads one DER-encoded CRL from the stream. */
    public X509CRLImpl(InputStream in) throws CRLException {
        try {
            this.crl = generate(new DerValue(in).toByteArray());
        } catch (IOException e) {
            throw new CRLException(e.getMessage(), e);
        }
        this.encoded = crl.getEncoded();
    }

    private static X509CRL generate(byte[] encoding) throws CRLException {
        try {
            // This stub hands the parsing to the SUN provider's CertificateFactory, so it fails
            // with a CRLException whenever that provider is not installed; the real X509CRLImpl
            // parses the DER encoding itself.
            if (new DerValue(encoding).getTag() != DerValue.tag_Sequence) {
                throw new CRLException("not a DER-encoded CRL");
            }
            return (X509CRL) CertificateFactory.getInstance("X.509", "SUN")
                    .generateCRL(new ByteArrayInputStream(encoding));
        } catch (IOException | CertificateException | NoSuchProviderException e) {
            throw new CRLException(e.getMessage(), e);
        }
    }

    /** The DER encoding itself, not a copy. */
    public byte[] getEncodedInternal() {
        return encoded;
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }

    @Override
    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
            NoSuchProviderException, SignatureException {
        crl.verify(key);
    }

    @Override
    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, NoSuchProviderException, SignatureException {
        crl.verify(key, sigProvider);
    }

    @Override
    public void verify(PublicKey key, Provider sigProvider) throws CRLException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException {
        crl.verify(key, sigProvider);
    }

    @Override
    public String toString() {
        return crl.toString();
    }

    @Override
    public boolean isRevoked(Certificate cert) {
        return crl.isRevoked(cert);
    }

    @Override
    public int getVersion() {
        return crl.getVersion();
    }

    @SuppressWarnings("deprecation")
    @Override
    public Principal getIssuerDN() {
        return crl.getIssuerDN();
    }

    @Override
    public X500Principal getIssuerX500Principal() {
        return crl.getIssuerX500Principal();
    }

    @Override
    public Date getThisUpdate() {
        return crl.getThisUpdate();
    }

    @Override
    public Date getNextUpdate() {
        return crl.getNextUpdate();
    }

    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return crl.getRevokedCertificate(serialNumber);
    }

    @Override
    public X509CRLEntry getRevokedCertificate(X509Certificate certificate) {
        return crl.getRevokedCertificate(certificate);
    }

    @Override
    public Set<? extends X509CRLEntry> getRevokedCertificates() {
        return crl.getRevokedCertificates();
    }

    @Override
    public byte[] getTBSCertList() throws CRLException {
        return crl.getTBSCertList();
    }

    @Override
    public byte[] getSignature() {
        return crl.getSignature();
    }

    @Override
    public String getSigAlgName() {
        return crl.getSigAlgName();
    }

    @Override
    public String getSigAlgOID() {
        return crl.getSigAlgOID();
    }

    @Override
    public byte[] getSigAlgParams() {
        return crl.getSigAlgParams();
    }

    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return crl.hasUnsupportedCriticalExtension();
    }

    @Override
    public Set<String> getCriticalExtensionOIDs() {
        return crl.getCriticalExtensionOIDs();
    }

    @Override
    public Set<String> getNonCriticalExtensionOIDs() {
        return crl.getNonCriticalExtensionOIDs();
    }

    @Override
    public byte[] getExtensionValue(String oid) {
        return crl.getExtensionValue(oid);
    }
}
