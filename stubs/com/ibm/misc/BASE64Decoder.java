/*
 * Stand-in for the outside class com.ibm.misc.BASE64Decoder: decodes Base64 text (MIME style, line breaks
 * and other characters outside the alphabet are skipped), handing the work on to java.util.Base64.
 */
package com.ibm.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder {

    public byte[] decodeBuffer(String s) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
