/*
 * Stand-in for the outside class com.ibm.security.util.DerOutputStream: a byte buffer that DER values are
 * written to, written plainly for the members that the provider calls.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class DerOutputStream extends ByteArrayOutputStream {

    public DerOutputStream() {
        super();
    }

    public DerOutputStream(int size) {
        super(size);
    }

    /** Writes a value with the given tag whose contents are what {@code contents} holds. */
    public void write(byte tag, DerOutputStream contents) throws IOException {
        write(tag, contents.toByteArray());
    }

    void write(byte tag, byte[] contents) {
        write(tag);
        writeLength(this, contents.length);
        write(contents, 0, contents.length);
    }

    public void putInteger(BigInteger i) throws IOException {
        write(DerValue.tag_Integer, i.toByteArray());
    }

    public void putOctetString(byte[] octets) throws IOException {
        write(DerValue.tag_OctetString, octets);
    }

    /** Writes a BIT STRING of whole bytes. */
    public void putBitString(byte[] bits) throws IOException {
        byte[] contents = new byte[bits.length + 1];
        System.arraycopy(bits, 0, contents, 1, bits.length);
        write(DerValue.tag_BitString, contents);
    }

    public void putOID(ObjectIdentifier oid) throws IOException {
        write(DerValue.tag_ObjectId, oid.encode());
    }

    public void putPrintableString(String s) throws IOException {
        write(DerValue.tag_PrintableString, s.getBytes(StandardCharsets.US_ASCII));
    }

    public void putDerValue(DerValue v) throws IOException {
        write(v.toByteArray());
    }

    public void putSequence(DerValue[] values) throws IOException {
        DerOutputStream contents = new DerOutputStream();
        for (DerValue v : values)
            contents.putDerValue(v);
        write(DerValue.tag_Sequence, contents);
    }

    static void writeLength(ByteArrayOutputStream out, int length) {
        if (length < 0x80) {
            out.write(length);
            return;
        }
        int n = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
        out.write(0x80 | n);
        for (int i = n - 1; i >= 0; i--)
            out.write(length >>> (8 * i));
    }
}
