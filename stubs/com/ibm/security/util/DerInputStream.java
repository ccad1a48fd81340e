/*
 * Stand-in for the outside class com.ibm.security.util.DerInputStream: a cursor that reads DER values one
 * after another from a byte range, written plainly for the members that the provider calls.
 */
package com.ibm.security.util;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class DerInputStream {

    private final byte[] buf;
    private final int start;
    private final int end;
    private int pos;

    public DerInputStream(byte[] data) {
        this(data, 0, data.length, true);
    }

    /** Reads {@code len} bytes of {@code data} from {@code offset}; only definite (DER) lengths are read. */
    public DerInputStream(byte[] data, int offset, int len, boolean allowBER) {
        if (offset < 0 || len < 0 || offset + len > data.length)
            throw new ArrayIndexOutOfBoundsException("DER range outside the data");
        this.buf = data;
        this.start = offset;
        this.end = offset + len;
        this.pos = offset;
    }

    public DerValue getDerValue() throws IOException {
        if (end - pos < 2)
            throw new IOException("no DER value: " + (end - pos) + " bytes left");
        byte tag = buf[pos];
        int p = pos + 1;
        int length = buf[p++] & 0xFF;
        if (length >= 0x80) {
            int n = length & 0x7F;
            if (n == 0 || n > 4 || end - p < n)
                throw new IOException("bad DER length");
            length = 0;
            for (int i = 0; i < n; i++)
                length = (length << 8) | (buf[p++] & 0xFF);
            if (length < 0)
                throw new IOException("DER length too large");
        }
        if (end - p < length)
            throw new IOException("DER value truncated");
        byte[] contents = new byte[length];
        System.arraycopy(buf, p, contents, 0, length);
        pos = p + length;
        return new DerValue(tag, contents);
    }

    /** Reads a SEQUENCE and returns its elements; {@code startLen} is only a size hint. */
    public DerValue[] getSequence(int startLen) throws IOException {
        DerValue seq = getDerValue();
        if (seq.getTag() != DerValue.tag_Sequence)
            throw new IOException("not a DER SEQUENCE");
        DerInputStream in = seq.toDerInputStream();
        List<DerValue> items = new ArrayList<>(Math.max(startLen, 1));
        while (in.available() > 0)
            items.add(in.getDerValue());
        return items.toArray(new DerValue[0]);
    }

    public BigInteger getInteger() throws IOException {
        return getDerValue().getBigInteger();
    }

    public BigInteger getPositiveBigInteger() throws IOException {
        return getDerValue().getPositiveBigInteger();
    }

    public byte[] getOctetString() throws IOException {
        return getDerValue().getOctetString();
    }

    public byte[] getBitString() throws IOException {
        return getDerValue().getBitString();
    }

    public ObjectIdentifier getOID() throws IOException {
        return getDerValue().getOID();
    }

    public int available() {
        return end - pos;
    }

    /** Rewinds to the start of the range. */
    public void reset() {
        pos = start;
    }
}
