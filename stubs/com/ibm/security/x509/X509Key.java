/*
 * Stand-in for the outside class com.ibm.security.x509.X509Key: a public key in the X.509
 * SubjectPublicKeyInfo form (AlgorithmIdentifier and BIT STRING), written plainly. Subclasses set algid and
 * key, or call decode(), which hands the key bits to their parseKeyBits().
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

public class X509Key implements PublicKey {

    private static final long serialVersionUID = 1L;

    protected AlgorithmId algid;
    /** The contents of the subjectPublicKey BIT STRING. */
    protected byte[] key;
    private byte[] encodedKey;

    public X509Key() {
    }

    /** Parses a SubjectPublicKeyInfo and calls parseKeyBits(). */
    public void decode(byte[] encoded) throws InvalidKeyException {
        try {
            DerValue val = new DerValue(encoded);
            if (val.getTag() != DerValue.tag_Sequence)
                throw new InvalidKeyException("SubjectPublicKeyInfo is not a SEQUENCE");
            DerInputStream in = val.getData();
            algid = AlgorithmId.parse(in.getDerValue());
            key = in.getBitString();
            if (in.available() != 0)
                throw new InvalidKeyException("extra data in SubjectPublicKeyInfo");
        } catch (IOException e) {
            throw new InvalidKeyException("bad SubjectPublicKeyInfo: " + e.getMessage(), e);
        }
        encodedKey = encoded.clone();
        parseKeyBits();
    }

    /** Reads the fields of the key from {@link #key}; nothing to do here. */
    protected void parseKeyBits() throws InvalidKeyException {
    }

    /** Builds (once) and returns the SubjectPublicKeyInfo encoding of algid and key. */
    public synchronized byte[] encode() throws InvalidKeyException {
        if (encodedKey == null) {
            try {
                DerOutputStream seq = new DerOutputStream();
                algid.encode(seq);
                seq.putBitString(key);
                DerOutputStream out = new DerOutputStream();
                out.write(DerValue.tag_Sequence, seq);
                encodedKey = out.toByteArray();
            } catch (IOException e) {
                throw new InvalidKeyException("cannot encode the key: " + e.getMessage(), e);
            }
        }
        return encodedKey.clone();
    }

    public byte[] getEncoded() {
        try {
            return encode();
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    public String getAlgorithm() {
        return algid.getName();
    }

    public String getFormat() {
        return "X.509";
    }
}
