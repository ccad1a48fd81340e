/*
 * Reads the file.encoding system property inside a privileged action, falling back to ISO8859_1
 * when the property is unset.
 */
package com.ibm.crypto.provider;

import java.security.PrivilegedAction;

// Reads the platform's file encoding for an X509Factory, which accepts EBCDIC PEM headers when it names an
// EBCDIC code page
final class EncodingPropertyAction implements PrivilegedAction<String>
{
    EncodingPropertyAction(X509Factory factory)
    {
    }

    public String run()
    {
        return System.getProperty("file.encoding", "ISO8859_1");
    }
}
