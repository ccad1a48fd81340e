/*
 * Stand-in for the outside class com.ibm.security.pkcs8.PrivateKeyInfo: a private key in the PKCS#8
 * PrivateKeyInfo form (version, AlgorithmIdentifier, OCTET STRING), written plainly. Subclasses set algid
 * and key, or call decode(), which hands the key bytes to their parseKeyBits().
 */
package com.ibm.security.pkcs8;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.AlgorithmId;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class PrivateKeyInfo implements PrivateKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    /** The contents of the privateKey OCTET STRING. */
    protected byte[] key;
    private byte[] encodedKey;

    public PrivateKeyInfo() {
    }

    public PrivateKeyInfo(byte[] encoded) throws IOException {
        decode(encoded);
    }

    /** Parses a PrivateKeyInfo (attributes and a version 2 public key are skipped) and calls parseKeyBits(). */
    public void decode(byte[] encoded) throws IOException {
        DerValue val = new DerValue(encoded);
        if (val.getTag() != DerValue.tag_Sequence)
            throw new IOException("PrivateKeyInfo is not a SEQUENCE");
        DerInputStream in = val.getData();
        BigInteger version = in.getInteger();
        if (version.signum() != 0 && !version.equals(BigInteger.ONE))
            throw new IOException("unknown PrivateKeyInfo version " + version);
        algid = AlgorithmId.parse(in.getDerValue());
        key = in.getOctetString();
        while (in.available() != 0)
            in.getDerValue();
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    /** Reads the fields of the key from {@link #key}; nothing to do here. */
    protected void parseKeyBits() throws IOException {
    }

    /** Builds (once) and returns the PKCS#8 encoding of algid and key. */
    public synchronized byte[] encode() throws IOException {
        if (encodedKey == null) {
            DerOutputStream seq = new DerOutputStream();
            seq.putInteger(BigInteger.ZERO);
            algid.encode(seq);
            seq.putOctetString(key);
            DerOutputStream out = new DerOutputStream();
            out.write(DerValue.tag_Sequence, seq);
            encodedKey = out.toByteArray();
        }
        return encodedKey.clone();
    }

    public byte[] getEncoded() {
        try {
            return encode();
        } catch (IOException e) {
            return null;
        }
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "PKCS#8";
    }

    public AlgorithmId getAlgorithmId() {
        return algid;
    }

    /** Makes the key that the PKCS#8 value holds with the KeyFactory of the named provider. */
    public static Key parseKey(DerValue val, String provider) throws IOException {
        byte[] encoded = val.toByteArray();
        String algorithm = new PrivateKeyInfo(encoded).getAlgorithm();
        try {
            return KeyFactory.getInstance(algorithm, provider).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("cannot make a " + algorithm + " key with provider " + provider + ": " + e, e);
        }
    }
}
