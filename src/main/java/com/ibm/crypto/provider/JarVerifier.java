/*
 * Checks that a JAR at a URL, and every JAR reachable through manifest Class-Path entries, has
 * each non-directory entry either signed by a given X.509 certificate or named with a fixed
 * allowed prefix. verify starts a recursive walk: verifyJar skips URLs already visited,
 * loadAndVerifyJar opens and reads the JAR and checks signers, and verifyClassPath resolves each
 * Class-Path item against the current URL. Only the JarFile for the starting URL is kept open for
 * getJarFile; the others are closed.
 */
package com.ibm.crypto.provider;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.NoSuchProviderException;
import java.security.PrivilegedActionException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

//
// This class verifies JAR files and the certificates in them
//
class JarVerifier
{
    /**
     * Starting URL; loadAndVerifyJar compares each loaded URL with it to decide which JarFile to
     * keep open.
     */
    private URL url;
    private JarFile jarFile;
    /**
     * Set by getJarFile so that finalize leaves a handed-out JarFile open.
     */
    private boolean jarFileTaken;
    private Vector visitedUrls = null;
    /**
     * False after class load; it only controls stack-trace printing in verifyCertChain.
     */
    private static boolean debug;

    private static final String[] strings;
    // Strings are stored XOR-encoded and decoded once at class load
    static
    {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];
        for(int n = 0; n < encoded.length; n++)
        {
            char[] chars = encoded[n].toCharArray();
            for(int i = 0; i < chars.length; i++)
            {
                int key;
                // Each character is XORed with one of five keys chosen by its position modulo 5,
                // so positions 0, 5 and 10 share a key.
                switch(i % 5)
                {
                    case 0:
                        key = 124;
                        break;
                    case 1:
                        key = 78;
                        break;
                    case 2:
                        key = 121;
                        break;
                    case 3:
                        key = 98;
                        break;
                    default:
                        key = 33;
                        break;
                }
                chars[i] = (char)(chars[i] ^ key);
            }
            // Interning makes identical decoded texts share one instance.
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        debug = false;
    }

    /**
     * Only stores the URL; nothing is opened until verify runs.
     */
    JarVerifier(URL url)
    {
        this.url = url;
        jarFileTaken = false;
    }

    public void verify(X509Certificate signer)
    throws JarException, IOException
    {
        visitedUrls = new Vector(2);
        try
        {
            // A null visited list means the first JAR is recorded only if it turns out to have a
            // Class-Path.
            verifyJar(url, null, signer);
        }
        catch(NoSuchProviderException e)
        {
            // NoSuchProviderException and CertificateException become a JarException naming the
            // URL; IOException passes through unchanged.
            throw new JarException(strings[4] + url.toString());
        }
        catch(CertificateException e)
        {
            throw new JarException(strings[4] + url.toString());
        }
        finally
        {
            visitedUrls = null;
        }
    }

    public JarFile getJarFile()
    {
        // Returns what loadAndVerifyJar stored, which is null until verify has opened the starting
        // JAR.
        jarFileTaken = true;
        return jarFile;
    }

    private void verifyJar(URL jarUrl, Vector visited, X509Certificate signer)
    throws NoSuchProviderException, CertificateException, IOException
    {
        String urlString = jarUrl.toString();
        // Example: start A with Class-Path "B C"; A is loaded, visited becomes [A], then B and C
        // are verified and added. If B lists A again, A is skipped, so cycles end.
        if(visited == null || !visited.contains(urlString))
        {
            String classPath = loadAndVerifyJar(jarUrl, signer);
            if(visited != null)
                visited.addElement(urlString);
            // A null Class-Path ends recursion along that branch.
            if(classPath != null)
            {
                if(visited == null)
                {
                    visited = new Vector();
                    visited.addElement(urlString);
                }
                verifyClassPath(jarUrl, classPath, visited, signer);
            }
        }
    }

    private void verifyClassPath(URL baseUrl, String classPath, Vector visited, X509Certificate signer)
    throws NoSuchProviderException, CertificateException, IOException
    {
        String paths[] = parseClassPath(classPath);
        try
        {
            for(int i = 0; i < paths.length; i++)
                verifyJar(new URL(baseUrl, paths[i]), visited, signer);

        }
        catch(MalformedURLException e)
        {
            // The original exception detail is dropped; the new message is built from the base
            // URL.
            throw new MalformedURLException(strings[5] + baseUrl.toString() + strings[6]);
        }
    }

    private String loadAndVerifyJar(URL jarUrl, X509Certificate signer)
    throws NoSuchProviderException, CertificateException, IOException
    {
        boolean keepOpen = false;
        URL jarFileUrl = null;
        // URLs whose protocol differs from the expected one are wrapped between two fixed strings
        // before opening.
        if(!jarUrl.getProtocol().equalsIgnoreCase(strings[13]))
        {
            jarFileUrl = new URL(strings[10] + jarUrl.toString() + strings[11]);
        } else
        {
            jarFileUrl = jarUrl;
        }
        JarFile jar = null;
        try
        {
            try
            {
                // Opening runs through doPrivileged; a PrivilegedActionException becomes an
                // unchecked SecurityException.
                jar = AccessController.doPrivileged(new JarFileOpenAction(this, jarFileUrl));
            }
            catch(PrivilegedActionException e)
            {
                throw new SecurityException(strings[4] + jarFileUrl.toString());
            }
            byte buffer[] = new byte[8192];
            Vector entryList = new Vector();
            // Read every entry completely so that its signature gets checked
            for(Enumeration enumeration = jar.entries(); enumeration.hasMoreElements();)
            {
                JarEntry entry = (JarEntry)enumeration.nextElement();
                entryList.addElement(entry);
                InputStream in = jar.getInputStream(entry);
                // The loop starts with i = 0 and stops when read returns -1; certificates for an
                // entry are only available after it has been read to the end.
                for(int i = 0; i != -1; i = in.read(buffer, 0, buffer.length)) { }
                in.close();
            }

            // Set before the manifest and signer checks, so the starting JarFile stays stored and
            // open even if a later check throws.
            keepOpen = url.equals(jarUrl);
            if(keepOpen)
                jarFile = jar;
            Manifest manifest = jar.getManifest();
            if(manifest == null)
                throw new JarException(jarUrl.toString() + strings[7]);
            for(Enumeration enumeration = jar.entries(); enumeration.hasMoreElements();)
            {
                JarEntry entry = (JarEntry)enumeration.nextElement();
                if(entry.isDirectory())
                    continue;
                Certificate certificates[] = entry.getCertificates();
                if(certificates != null && certificates.length != 0)
                {
                    boolean signerFound = false;
                    int j = 0;
                    // An entry's certificate array can hold several chains back to back;
                    // getCertPath returns one chain at a time, j skips past it, and only the leaf
                    // chain[0] is compared with the signer.
                    for(X509Certificate chain[]; (chain = getCertPath(certificates, j)) != null;)
                    {
                        j += chain.length;
                        if(signer.equals(chain[0]))
                        {
                            signerFound = true;
                            break;
                        }
                    }

                    if(!signerFound)
                        throw new JarException(jarUrl.toString() + strings[8] + strings[14]);
                    continue;
                }
                // Unsigned non-directory entries are accepted only when their name starts with the
                // allowed prefix.
                if(!entry.getName().startsWith(strings[12]))
                    throw new JarException(jarUrl.toString() + strings[9] + entry.getName());
            }

            // Returns the main Class-Path attribute, or null when absent.
            return manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        }
        finally
        {
            // Runs on success and on exceptions, closing every opened JAR except the one kept for
            // getJarFile.
            if(jar != null && !keepOpen)
                jar.close();
        }
    }

    private String[] parseClassPath(String classPath)
    throws JarException
    {
        // Splits on spaces after trimming; the remainder is trimmed each time, so "p1  p2" gives
        // p1 then p2, and each part must end with a fixed suffix or a JarException is thrown.
        String rest = classPath.trim();
        int i = rest.indexOf(' ');
        Vector paths = new Vector();
        boolean last = false;
        String path;
        do
        {
            if(i > 0)
            {
                path = rest.substring(0, i);
                rest = rest.substring(i + 1).trim();
                i = rest.indexOf(' ');
            } else
            {
                path = rest;
                last = true;
            }
            if(!path.endsWith(strings[1]))
                throw new JarException(strings[0]);
            paths.addElement(path);
        } while(!last);

        String result[] = new String[paths.size()];
        paths.copyInto(result);
        return result;
    }

    /**
     * Passes only if each certificate passes checkExtensions, each is verified by the next one's
     * public key, and the last either equals a trusted certificate with the same subject or is
     * verified by a trusted certificate whose subject is its issuer. An empty chain makes
     * chain[chain.length - 1] throw.
     */
    private boolean verifyCertChain(X509Certificate chain[], X509Certificate trusted[])
    {
        for(int i = 0; i < chain.length; i++)
        {
            X509Certificate cert = chain[i];
            try
            {
                checkExtensions(cert, i);
            }
            catch(Exception e)
            {
                if(debug)
                    e.printStackTrace();
                return false;
            }
        }

        for(int j = 0; j < chain.length - 1; j++)
        {
            PublicKey issuerKey = chain[j + 1].getPublicKey();
            X509Certificate cert = chain[j];
            try
            {
                cert.verify(issuerKey);
            }
            catch(Exception e)
            {
                return false;
            }
        }

        X509Certificate root = chain[chain.length - 1];
        for(int k = 0; k < trusted.length; k++)
            if(trusted[k].getSubjectDN().equals(root.getSubjectDN()) && trusted[k].equals(root))
                return true;

        for(int l = 0; l < trusted.length; l++)
            if(trusted[l].getSubjectDN().equals(root.getIssuerDN()))
                try
                {
                    root.verify(trusted[l].getPublicKey());
                    return true;
                }
                catch(Exception e) { }

        return false;
    }

    private void checkExtensions(X509Certificate cert, int i)
    throws Exception
    {
        Set criticalOids = cert.getCriticalExtensionOIDs();
        // Certificates with no critical extensions pass without further checks.
        if(criticalOids == null || criticalOids.size() == 0)
        {
            return;
        } else
        {
            checkBasicConstraints(cert, criticalOids, i);
            return;
        }
    }

    private void checkBasicConstraints(X509Certificate cert, Set criticalOids, int i)
    throws Exception
    {
        if(criticalOids != null && !criticalOids.isEmpty())
        {
            // The path-length check applies only when one particular extension OID is marked
            // critical.
            if(!criticalOids.contains(new String(strings[2])))
                return;
            int pathLen = cert.getBasicConstraints();
            // getBasicConstraints returns -1 for non-CA certificates, skipping the check. Example:
            // pathLen 0 at index 2 gives 1 > 0 and is rejected; at index 1, 0 > 0 is false and it
            // passes.
            if(pathLen >= 0 && i > 0 && i - 1 > pathLen)
                throw new Exception(strings[3]);
        } else
        {
            return;
        }
    }

    // Returns the run of certificates starting at index i in which each one is issued by the next
    private X509Certificate[] getCertPath(Certificate certificates[], int i)
    {
        // Returning null once i passes the end stops the caller's loop.
        if(i > certificates.length - 1)
            return null;
        int j;
        // Extends while the next certificate's subject equals the current issuer; with three
        // certificates where only the second issued the first, j stops at 1 and k is 2.
        for(j = i; j < certificates.length - 1 && ((X509Certificate)certificates[j + 1]).getSubjectDN().equals(((X509Certificate)certificates[j]).getIssuerDN()); j++)
            ;
        int k = (j - i) + 1;
        X509Certificate path[] = new X509Certificate[k];
        for(int l = 0; l < k; l++)
            path[l] = (X509Certificate)certificates[i + l];

        return path;
    }

    @Override
    protected void finalize()
    throws Throwable
    {
        // Closes the kept JarFile unless getJarFile handed it out.
        if(!jarFileTaken && jarFile != null)
            jarFile.close();
    }

}
