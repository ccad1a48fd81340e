/*
 * Stand-in for the outside class com.ibm.security.pkcs7.ContentInfo: a PKCS#7 ContentInfo
 * (SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }). Only signed-data content
 * is read into a Content (SignedData); for every other content type getContent() returns null.
 */
package com.ibm.security.pkcs7;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public class ContentInfo {

    private final Content content;

    public ContentInfo(byte[] encoding) throws IOException {
        DerValue info = new DerValue(encoding);
        if (info.getTag() != DerValue.tag_Sequence) {
            throw new IOException("PKCS#7 ContentInfo is not a SEQUENCE");
        }
        DerInputStream in = info.getData();
        ObjectIdentifier type = in.getOID();
        if (type.equals(SignedData.SIGNED_DATA_OID) && in.available() > 0) {
            DerValue explicit = in.getDerValue();
            if (explicit.getTag() != (byte) 0xA0) {
                throw new IOException("PKCS#7 content is not tagged [0]");
            }
            content = new SignedData(explicit.getData().getDerValue().toByteArray());
        } else {
            content = null;
        }
    }

    /** The signed data that this ContentInfo carries, or null for any other content. */
    public Content getContent() {
        return content;
    }
}
