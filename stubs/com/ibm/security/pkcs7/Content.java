/*
 * Stand-in for the outside type com.ibm.security.pkcs7.Content: the content that a PKCS#7 ContentInfo
 * carries. Only the signed-data content (SignedData) is rebuilt here.
 */
package com.ibm.security.pkcs7;

public interface Content {
}
