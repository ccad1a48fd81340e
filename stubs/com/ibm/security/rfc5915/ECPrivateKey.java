/*
 * Stand-in for the outside class com.ibm.security.rfc5915.ECPrivateKey: the RFC 5915 ECPrivateKey structure
 *
 *   ECPrivateKey ::= SEQUENCE { version INTEGER (1), privateKey OCTET STRING,
 *                               parameters [0] OBJECT IDENTIFIER OPTIONAL, publicKey [1] BIT STRING OPTIONAL }
 *
 * with the curve given by name only (the named-curve choice of ECParameters).
 */
package com.ibm.security.rfc5915;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.math.BigInteger;

public class ECPrivateKey {

    private static final byte TAG_PARAMETERS = (byte) 0xA0;
    private static final byte TAG_PUBLIC_KEY = (byte) 0xA1;

    private final byte[] keyBytes;
    private final ObjectIdentifier namedCurve;
    private final byte[] publicKeyBytes;

    /** Parses the DER encoding of the structure. */
    public ECPrivateKey(byte[] der) throws IOException {
        DerValue sequence = new DerValue(der);
        if (sequence.getTag() != DerValue.tag_Sequence)
            throw new IOException("Not an RFC 5915 ECPrivateKey: no sequence");
        DerInputStream in = sequence.getData();
        if (!BigInteger.ONE.equals(in.getInteger()))
            throw new IOException("Not an RFC 5915 ECPrivateKey: version is not 1");
        keyBytes = in.getOctetString();
        ObjectIdentifier curve = null;
        byte[] publicKey = null;
        while (in.available() > 0) {
            DerValue field = in.getDerValue();
            if (field.getTag() == TAG_PARAMETERS)
                curve = field.getData().getOID();
            else if (field.getTag() == TAG_PUBLIC_KEY)
                publicKey = field.getData().getBitString();
            else
                throw new IOException("Not an RFC 5915 ECPrivateKey: unexpected field");
        }
        namedCurve = curve;
        publicKeyBytes = publicKey;
    }

    /** A structure for the private value octets, with the curve's identifier and public point if not null. */
    public ECPrivateKey(byte[] key, ObjectIdentifier curveOrNull, byte[] publicKeyOrNull) {
        keyBytes = key.clone();
        namedCurve = curveOrNull;
        publicKeyBytes = publicKeyOrNull == null ? null : publicKeyOrNull.clone();
    }

    public byte[] getEncoded() throws IOException {
        DerOutputStream fields = new DerOutputStream();
        fields.putInteger(BigInteger.ONE);
        fields.putOctetString(keyBytes);
        if (namedCurve != null) {
            DerOutputStream parameters = new DerOutputStream();
            parameters.putOID(namedCurve);
            fields.write(TAG_PARAMETERS, parameters);
        }
        if (publicKeyBytes != null) {
            DerOutputStream publicKey = new DerOutputStream();
            publicKey.putBitString(publicKeyBytes);
            fields.write(TAG_PUBLIC_KEY, publicKey);
        }
        DerOutputStream out = new DerOutputStream();
        out.write(DerValue.tag_Sequence, fields);
        return out.toByteArray();
    }

    public byte[] getKeyBytes() {
        return keyBytes.clone();
    }

    /** The curve's object identifier, or null if the structure names none. */
    public ObjectIdentifier getNamedCurve() {
        return namedCurve;
    }

    /** The public point's encoding, or null if the structure holds none. */
    public byte[] getPublicKeyBytes() {
        return publicKeyBytes == null ? null : publicKeyBytes.clone();
    }
}
