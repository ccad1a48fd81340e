/*
 * Stand-in for the outside class com.ibm.security.util.ObjectIdentifier: an ASN.1 object identifier,
 * written plainly for the members that the provider calls. toString() gives the dotted form.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Holds an object identifier as an int array whose components are all non-negative, the first
 * being 0 to 2 and, below 2, the second 0 to 39. encode and decode convert to and from DER
 * contents in base-128 groups, with the first two components merged as 40 times the first plus the
 * second.
 */
public final class ObjectIdentifier implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final int[] components;

    /** From the dotted form, e.g. "1.2.840.113549.1.1.1". */
    public ObjectIdentifier(String dotted) throws IOException {
        try {
            String[] parts = dotted.split("\\.", -1);
            int[] c = new int[parts.length];
            for (int i = 0; i < parts.length; i++)
                c[i] = Integer.parseInt(parts[i]);
            this.components = check(c);
        } catch (NumberFormatException e) {
            throw new IOException("not an object identifier: \"" + dotted + "\"");
        }
    }

    public ObjectIdentifier(int[] components) {
        try {
            this.components = check(components.clone());
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    private static int[] check(int[] c) throws IOException {
        if (c.length < 2 || c[0] < 0 || c[0] > 2 || (c[0] < 2 && (c[1] < 0 || c[1] > 39)))
            throw new IOException("not an object identifier: " + Arrays.toString(c));
        for (int v : c)
            if (v < 0)
                throw new IOException("negative object identifier component");
        return c;
    }

    /** The contents of the DER encoding. */
    byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putComponent(out, 40L * components[0] + components[1]);
        for (int i = 2; i < components.length; i++)
            putComponent(out, components[i]);
        return out.toByteArray();
    }

    private static void putComponent(ByteArrayOutputStream out, long v) {
        int groups = 1;
        while ((v >>> (7 * groups)) != 0)
            groups++;
        for (int g = groups - 1; g >= 0; g--)
            out.write((int) ((v >>> (7 * g)) & 0x7F) | (g > 0 ? 0x80 : 0));
    }

    static ObjectIdentifier decode(byte[] contents) throws IOException {
        int[] c = new int[contents.length + 1];
        int n = 0;
        long v = 0;
        for (int i = 0; i < contents.length; i++) {
            v = (v << 7) | (contents[i] & 0x7F);
            if (v > Integer.MAX_VALUE)
                throw new IOException("object identifier component too large");
            if ((contents[i] & 0x80) == 0) {
                if (n == 0) {
                    int first = (int) Math.min(v / 40, 2);
                    c[n++] = first;
                    c[n++] = (int) (v - 40L * first);
                } else {
                    c[n++] = (int) v;
                }
                v = 0;
            } else if (i == contents.length - 1) {
                throw new IOException("object identifier truncated");
            }
        }
        if (n < 2)
            throw new IOException("empty object identifier");
        return new ObjectIdentifier(Arrays.copyOf(c, n));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectIdentifier && Arrays.equals(components, ((ObjectIdentifier) o).components);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(components);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            if (i > 0)
                sb.append('.');
            sb.append(components[i]);
        }
        return sb.toString();
    }
}
