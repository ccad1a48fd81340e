/*
 * Opens a jar file as a privileged action, turning the URL into a URI and then into a File.
 */
package com.ibm.crypto.provider;

import java.io.File;
import java.net.URL;
import java.security.PrivilegedExceptionAction;
import java.util.jar.JarFile;

// Opens, with signature checking, the jar file that a JarVerifier verifies; the URL is a plain file: URL
final class JarFileOpenAction implements PrivilegedExceptionAction<JarFile>
{
    private final URL url;

    JarFileOpenAction(JarVerifier verifier, URL url)
    {
        this.url = url;
    }

    public JarFile run() throws Exception
    {
        // The true flag makes JarFile verify entry signatures when the jar is signed.
        return new JarFile(new File(url.toURI()), true);
    }
}
