/*
 * Stand-in for the outside class com.ibm.security.util.DerValue: one DER-encoded ASN.1 value (tag, length,
 * contents), written plainly for the members that the provider calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Holds one DER value as a tag byte and a contents array, which is parsed from bytes or a stream
 * or given directly; the typed getters check the tag before decoding the contents, and toByteArray
 * rebuilds the full encoding through DerOutputStream.writeLength. Both parsing constructors read
 * only definite lengths, with at most four length bytes.
 */
public class DerValue {

    public static final byte tag_Boolean = 0x01;
    public static final byte tag_Integer = 0x02;
    public static final byte tag_BitString = 0x03;
    public static final byte tag_OctetString = 0x04;
    public static final byte tag_Null = 0x05;
    public static final byte tag_ObjectId = 0x06;
    public static final byte tag_UTF8String = 0x0C;
    public static final byte tag_PrintableString = 0x13;
    public static final byte tag_IA5String = 0x16;
    public static final byte tag_UtcTime = 0x17;
    public static final byte tag_GeneralizedTime = 0x18;
    public static final byte tag_Sequence = 0x30;
    public static final byte tag_SequenceOf = 0x30;
    public static final byte tag_Set = 0x31;
    public static final byte tag_SetOf = 0x31;

    private final byte tag;
    private final byte[] value;
    // the one cursor over the contents that getData() hands out
    private DerInputStream data;

    /** Parses exactly one DER value from the bytes. */
    public DerValue(byte[] encoding) throws IOException {
        DerInputStream in = new DerInputStream(encoding);
        DerValue v = in.getDerValue();
        if (in.available() != 0)
            throw new IOException("extra data after the DER value");
        this.tag = v.tag;
        this.value = v.value;
    }

    /** Reads one DER value from the stream. */
    public DerValue(InputStream in) throws IOException {
        int t = in.read();
        if (t < 0)
            throw new IOException("no DER value: end of stream");
        int length = in.read();
        if (length < 0)
            throw new IOException("DER length missing");
        if (length >= 0x80) {
            int n = length & 0x7F;
            if (n == 0 || n > 4)
                throw new IOException("unsupported DER length form");
            length = 0;
            for (int i = 0; i < n; i++) {
                int b = in.read();
                if (b < 0)
                    throw new IOException("DER length truncated");
                length = (length << 8) | b;
            }
            if (length < 0)
                throw new IOException("DER length too large");
        }
        byte[] contents = in.readNBytes(length);
        if (contents.length != length)
            throw new IOException("DER value truncated");
        this.tag = (byte) t;
        this.value = contents;
    }

    public DerValue(byte tag, byte[] value) {
        this.tag = tag;
        this.value = value.clone();
    }

    public byte getTag() {
        return tag;
    }

    /** The cursor over the contents; every call returns the same one. */
    public synchronized DerInputStream getData() {
        if (data == null)
            data = new DerInputStream(value);
        return data;
    }

    public DerInputStream toDerInputStream() {
        return getData();
    }

    public BigInteger getInteger() throws IOException {
        return getBigInteger();
    }

    public BigInteger getBigInteger() throws IOException {
        expect(tag_Integer);
        if (value.length == 0)
            throw new IOException("empty DER INTEGER");
        return new BigInteger(value);
    }

    BigInteger getPositiveBigInteger() throws IOException {
        expect(tag_Integer);
        if (value.length == 0)
            throw new IOException("empty DER INTEGER");
        return new BigInteger(1, value);
    }

    public ObjectIdentifier getOID() throws IOException {
        expect(tag_ObjectId);
        return ObjectIdentifier.decode(value);
    }

    byte[] getOctetString() throws IOException {
        expect(tag_OctetString);
        return value.clone();
    }

    byte[] getBitString() throws IOException {
        expect(tag_BitString);
        if (value.length == 0 || value[0] != 0)
            throw new IOException("DER BIT STRING is not a whole number of bytes");
        byte[] bits = new byte[value.length - 1];
        System.arraycopy(value, 1, bits, 0, bits.length);
        return bits;
    }

    public String getPrintableString() throws IOException {
        expect(tag_PrintableString);
        return new String(value, StandardCharsets.US_ASCII);
    }

    /** The whole encoding: tag, length and contents. */
    public byte[] toByteArray() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(value.length + 6);
        out.write(tag);
        DerOutputStream.writeLength(out, value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    private void expect(byte wanted) throws IOException {
        if (tag != wanted)
            throw new IOException("DER tag " + (tag & 0xFF) + " found where " + wanted + " was expected");
    }
}
