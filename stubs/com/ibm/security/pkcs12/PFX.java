/*
 * Stand-in for the outside class com.ibm.security.pkcs12.PFX: a PKCS#12 PFX (personal information exchange)
 * holding private keys, shrouded (encrypted) private keys and X.509 certificates, each with an optional friendly
 * name and local key id. The PKCS#12 structures, the password-based encryption of the certificate safe and the
 * password MAC are handed on to Bouncy Castle (bcpkix). protect() names, as an OID, the PKCS#12 PBE scheme that
 * encrypts the certificates (the triple DES and RC2 ones); encrypted safes are read with any PKCS#12 PBE scheme.
 */
package com.ibm.security.pkcs12;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.SafeBag;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;
import org.bouncycastle.crypto.engines.RC2Engine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.bc.BcPKCS12PBEOutputEncryptorBuilder;

public class PFX {

    /** One safe bag: its type (keyBag, pkcs8ShroudedKeyBag or certBag), DER value and attributes. */
    private static final class Bag {
        final ASN1ObjectIdentifier type;
        final byte[] value;
        final String name;
        final byte[] id;

        Bag(ASN1ObjectIdentifier type, byte[] value, String name, byte[] id) {
            this.type = type;
            this.value = value;
            this.name = name;
            this.id = id == null ? null : id.clone();
        }

        PKCS12SafeBag toSafeBag() throws IOException {
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            if (name != null)
                attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERSet(new DERBMPString(name))));
            if (id != null)
                attributes.add(new Attribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DERSet(new DEROctetString(id))));
            ASN1Encodable content = type.equals(PKCSObjectIdentifiers.certBag)
                    ? new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(value))
                    : ASN1Primitive.fromByteArray(value);
            return new PKCS12SafeBag(new SafeBag(type, content, new DERSet(attributes)));
        }
    }

    private final List<Bag> added = new ArrayList<>();
    private PKCS12PfxPdu pdu;
    private OutputEncryptor certEncryptor;
    private char[] password;

    /** An empty PFX to add keys and certificates to. */
    public PFX() {
    }

    /** Reads a DER- or BER-encoded PFX. */
    public PFX(byte[] encoded) throws IOException {
        pdu = new PKCS12PfxPdu(encoded);
    }

    public void addShroudedKey(EncryptedPrivateKeyInfo key, String friendlyName, byte[] localKeyId) throws IOException {
        added.add(new Bag(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode(), friendlyName, localKeyId));
    }

    public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId) {
        added.add(new Bag(PKCSObjectIdentifiers.keyBag, key.getEncoded(), friendlyName, localKeyId));
    }

    public void addCertificate(Certificate cert, String friendlyName, byte[] localKeyId) throws CertificateEncodingException {
        added.add(new Bag(PKCSObjectIdentifiers.certBag, cert.getEncoded(), friendlyName, localKeyId));
    }

    /**
     * Sets the password of the MAC and of the certificate safe, which encode() encrypts with the PKCS#12 PBE
     * scheme of the given OID.
     */
    public void protect(String algorithmOid, char[] password) throws IOException {
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(algorithmOid);
        BlockCipher engine;
        if (oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC)
                || oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd2_KeyTripleDES_CBC))
            engine = CBCBlockCipher.newInstance(new DESedeEngine());
        else if (oid.equals(PKCSObjectIdentifiers.pbeWithSHAAnd128BitRC2_CBC)
                || oid.equals(PKCSObjectIdentifiers.pbewithSHAAnd40BitRC2_CBC))
            engine = CBCBlockCipher.newInstance(new RC2Engine());
        else
            throw new IOException("no PKCS#12 PBE scheme with OID " + algorithmOid);
        certEncryptor = new BcPKCS12PBEOutputEncryptorBuilder(oid, engine).build(password);
        this.password = password.clone();
    }

    /** Writes the added bags as a DER PFX: keys in a plain safe, certificates in an encrypted one, with a MAC. */
    public void encode(OutputStream out) throws IOException, PKCSException {
        PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
        List<PKCS12SafeBag> certs = new ArrayList<>();
        for (Bag bag : added) {
            if (certEncryptor != null && bag.type.equals(PKCSObjectIdentifiers.certBag))
                certs.add(bag.toSafeBag());
            else
                builder.addData(bag.toSafeBag());
        }
        if (!certs.isEmpty())
            builder.addEncryptedData(certEncryptor, certs.toArray(new PKCS12SafeBag[0]));
        out.write(builder.build(password == null ? null : new BcPKCS12MacCalculatorBuilder(), password).getEncoded(ASN1Encoding.DER));
    }

    /** Checks the password MAC of a read PFX; true for a PFX that has none. */
    public boolean verifyMac(char[] password) throws IOException {
        try {
            return !pdu.hasMac()
                    || pdu.isMacValid(new BcPKCS12MacCalculatorBuilderProvider(BcDefaultDigestProvider.INSTANCE), password);
        } catch (PKCSException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** The bags of a read PFX, encrypted safes decrypted with the password; else the added ones. */
    private List<Bag> bags(char[] password) throws IOException {
        if (pdu == null)
            return added;
        List<Bag> bags = new ArrayList<>();
        try {
            for (ContentInfo info : pdu.getContentInfos()) {
                PKCS12SafeBagFactory factory = info.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
                        ? new PKCS12SafeBagFactory(info, new BcPKCS12PBEInputDecryptorProviderBuilder().build(password))
                        : new PKCS12SafeBagFactory(info);
                for (PKCS12SafeBag bag : factory.getSafeBags()) {
                    ASN1Encodable value = bag.toASN1Structure().getBagValue();
                    if (bag.getType().equals(PKCSObjectIdentifiers.certBag)) {
                        CertBag certBag = CertBag.getInstance(value);
                        if (!certBag.getCertId().equals(PKCSObjectIdentifiers.x509Certificate))
                            continue;
                        value = certBag.getCertValue();
                    }
                    String name = null;
                    byte[] id = null;
                    for (Attribute attribute : bag.getAttributes() == null ? new Attribute[0] : bag.getAttributes()) {
                        ASN1Encodable attrValue = attribute.getAttrValues().getObjectAt(0);
                        if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName))
                            name = DERBMPString.getInstance(attrValue).getString();
                        else if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_localKeyId))
                            id = ASN1OctetString.getInstance(attrValue).getOctets();
                    }
                    bags.add(new Bag(bag.getType(), bag.getType().equals(PKCSObjectIdentifiers.certBag)
                            ? ASN1OctetString.getInstance(value).getOctets() : value.toASN1Primitive().getEncoded(ASN1Encoding.DER),
                            name, id));
                }
            }
        } catch (PKCSException e) {
            throw new IOException(e.getMessage(), e);
        }
        return bags;
    }

    /** The bags of one type, with the given friendly name and local key id where these are not null. */
    private List<Bag> select(char[] password, ASN1ObjectIdentifier type, String name, byte[] id) throws IOException {
        List<Bag> selected = new ArrayList<>();
        for (Bag bag : bags(password))
            if (bag.type.equals(type) && (name == null || name.equals(bag.name)) && (id == null || Arrays.equals(id, bag.id)))
                selected.add(bag);
        return selected;
    }

    private Certificate[] certificates(List<Bag> bags) throws GeneralSecurityException {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        Certificate[] certs = new Certificate[bags.size()];
        for (int i = 0; i < certs.length; i++)
            certs[i] = factory.generateCertificate(new ByteArrayInputStream(bags.get(i).value));
        return certs;
    }

    private PrivateKeyInfo[] privateKeys(List<Bag> bags) throws IOException {
        PrivateKeyInfo[] keys = new PrivateKeyInfo[bags.size()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = new PrivateKeyInfo(bags.get(i).value);
        return keys;
    }

    private EncryptedPrivateKeyInfo[] shroudedKeys(List<Bag> bags) throws IOException {
        EncryptedPrivateKeyInfo[] keys = new EncryptedPrivateKeyInfo[bags.size()];
        for (int i = 0; i < keys.length; i++)
            keys[i] = new EncryptedPrivateKeyInfo(bags.get(i).value);
        return keys;
    }

    /** The distinct friendly names of all bags, in the order met. */
    public String[] getFriendlyNames(char[] password) throws IOException {
        Set<String> names = new LinkedHashSet<>();
        for (Bag bag : bags(password))
            if (bag.name != null)
                names.add(bag.name);
        return names.toArray(new String[0]);
    }

    public Certificate[] getCertificates(char[] password) throws IOException, GeneralSecurityException {
        return certificates(select(password, PKCSObjectIdentifiers.certBag, null, null));
    }

    public PrivateKeyInfo[] getPrivateKeys(char[] password) throws IOException {
        return privateKeys(select(password, PKCSObjectIdentifiers.keyBag, null, null));
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws IOException {
        return shroudedKeys(select(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, null, null));
    }

    public Certificate[] getCertificatesByFriendlyName(char[] password, String name) throws IOException, GeneralSecurityException {
        return certificates(select(password, PKCSObjectIdentifiers.certBag, name, null));
    }

    public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String name) throws IOException {
        return privateKeys(select(password, PKCSObjectIdentifiers.keyBag, name, null));
    }

    public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String name) throws IOException {
        return shroudedKeys(select(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, name, null));
    }

    public Certificate[] getCertificatesByLocalKeyId(char[] password, byte[] localKeyId) throws IOException, GeneralSecurityException {
        return certificates(select(password, PKCSObjectIdentifiers.certBag, null, localKeyId));
    }

    /** The bag of the given type whose value is the given encoding, or null. */
    private Bag find(char[] password, ASN1ObjectIdentifier type, byte[] encoded) throws IOException {
        for (Bag bag : select(password, type, null, null))
            if (Arrays.equals(bag.value, encoded))
                return bag;
        return null;
    }

    public byte[] getLocalKeyIdOfPrivateKey(PrivateKeyInfo key, char[] password) throws IOException {
        Bag bag = find(password, PKCSObjectIdentifiers.keyBag, key.encode());
        return bag == null || bag.id == null ? null : bag.id.clone();
    }

    public byte[] getLocalKeyIdOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password) throws IOException {
        Bag bag = find(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode());
        return bag == null || bag.id == null ? null : bag.id.clone();
    }

    public String getFriendlyNameOfShroudedKey(EncryptedPrivateKeyInfo key, char[] password) throws IOException {
        Bag bag = find(password, PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, key.encode());
        return bag == null ? null : bag.name;
    }
}
