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
    private URL url;
    private JarFile jarFile;
    private boolean jarFileTaken;
    private Vector visitedUrls = null;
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
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
        debug = false;
    }

    JarVerifier(URL url1)
    {
        url = url1;
        jarFileTaken = false;
    }

    public void verify(X509Certificate x509certificate)
    throws JarException, IOException
    {
        visitedUrls = new Vector(2);
        try
        {
            verifyJar(url, null, x509certificate);
        }
        catch(NoSuchProviderException nosuchproviderexception)
        {
            throw new JarException(strings[4] + url.toString());
        }
        catch(CertificateException certificateexception)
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
        jarFileTaken = true;
        return jarFile;
    }

    private void verifyJar(URL url1, Vector vector, X509Certificate x509certificate)
    throws NoSuchProviderException, CertificateException, IOException
    {
        String s = url1.toString();
        if(vector == null || !vector.contains(s))
        {
            String s1 = loadAndVerifyJar(url1, x509certificate);
            if(vector != null)
                vector.addElement(s);
            if(s1 != null)
            {
                if(vector == null)
                {
                    vector = new Vector();
                    vector.addElement(s);
                }
                verifyClassPath(url1, s1, vector, x509certificate);
            }
        }
    }

    private void verifyClassPath(URL url1, String s, Vector vector, X509Certificate x509certificate)
    throws NoSuchProviderException, CertificateException, IOException
    {
        String as[] = parseClassPath(s);
        try
        {
            for(int i = 0; i < as.length; i++)
                verifyJar(new URL(url1, as[i]), vector, x509certificate);

        }
        catch(MalformedURLException malformedurlexception)
        {
            throw new MalformedURLException(strings[5] + url1.toString() + strings[6]);
        }
    }

    private String loadAndVerifyJar(URL url1, X509Certificate x509certificate)
    throws NoSuchProviderException, CertificateException, IOException
    {
        boolean flag = false;
        URL url2 = null;
        if(!url1.getProtocol().equalsIgnoreCase(strings[13]))
        {
            url2 = new URL(strings[10] + url1.toString() + strings[11]);
        } else
        {
            url2 = url1;
        }
        JarFile jarfile = null;
        try
        {
            JarFileOpenAction openAction = new JarFileOpenAction(this, url2);
            try
            {
                jarfile = (JarFile)AccessController.doPrivileged(openAction);
            }
            catch(PrivilegedActionException privilegedactionexception)
            {
                throw new SecurityException(strings[4] + url2.toString());
            }
            byte abyte0[] = new byte[8192];
            Vector vector = new Vector();
            // Read every entry completely so that its signature gets checked
            for(Enumeration enumeration = jarfile.entries(); enumeration.hasMoreElements();)
            {
                JarEntry jarentry = (JarEntry)enumeration.nextElement();
                vector.addElement(jarentry);
                InputStream inputstream = jarfile.getInputStream(jarentry);
                for(int i = 0; i != -1; i = inputstream.read(abyte0, 0, abyte0.length)) { }
                inputstream.close();
            }

            flag = url.equals(url1);
            if(flag)
                jarFile = jarfile;
            Manifest manifest = jarfile.getManifest();
            if(manifest == null)
                throw new JarException(url1.toString() + strings[7]);
            for(Enumeration enumeration1 = jarfile.entries(); enumeration1.hasMoreElements();)
            {
                JarEntry jarentry1 = (JarEntry)enumeration1.nextElement();
                if(jarentry1.isDirectory())
                    continue;
                Certificate acertificate[] = jarentry1.getCertificates();
                if(acertificate != null && acertificate.length != 0)
                {
                    boolean flag1 = false;
                    int j = 0;
                    for(X509Certificate ax509certificate[]; (ax509certificate = getCertPath(acertificate, j)) != null;)
                    {
                        j += ax509certificate.length;
                        if(x509certificate.equals(ax509certificate[0]))
                        {
                            flag1 = true;
                            break;
                        }
                    }

                    if(!flag1)
                        throw new JarException(url1.toString() + strings[8] + strings[14]);
                    continue;
                }
                if(!jarentry1.getName().startsWith(strings[12]))
                    throw new JarException(url1.toString() + strings[9] + jarentry1.getName());
            }

            return manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        }
        finally
        {
            if(jarfile != null && !flag)
                jarfile.close();
        }
    }

    private String[] parseClassPath(String s)
    throws JarException
    {
        String s1 = s.trim();
        int i = s1.indexOf(' ');
        Vector vector = new Vector();
        boolean flag = false;
        String s3;
        do
        {
            if(i > 0)
            {
                s3 = s1.substring(0, i);
                s1 = s1.substring(i + 1).trim();
                i = s1.indexOf(' ');
            } else
            {
                s3 = s1;
                flag = true;
            }
            if(!s3.endsWith(strings[1]))
                throw new JarException(strings[0]);
            vector.addElement(s3);
        } while(!flag);

        String as[] = new String[vector.size()];
        vector.copyInto(as);
        return as;
    }

    private boolean verifyCertChain(X509Certificate ax509certificate[], X509Certificate ax509certificate1[])
    {
        for(int i = 0; i < ax509certificate.length; i++)
        {
            X509Certificate x509certificate = ax509certificate[i];
            try
            {
                checkExtensions(x509certificate, i);
            }
            catch(Exception exception)
            {
                if(debug)
                    exception.printStackTrace();
                return false;
            }
        }

        for(int j = 0; j < ax509certificate.length - 1; j++)
        {
            PublicKey publickey = ax509certificate[j + 1].getPublicKey();
            X509Certificate x509certificate1 = ax509certificate[j];
            try
            {
                x509certificate1.verify(publickey);
            }
            catch(Exception exception1)
            {
                return false;
            }
        }

        X509Certificate x509certificate2 = ax509certificate[ax509certificate.length - 1];
        for(int k = 0; k < ax509certificate1.length; k++)
            if(ax509certificate1[k].getSubjectDN().equals(x509certificate2.getSubjectDN()) && ax509certificate1[k].equals(x509certificate2))
                return true;

        for(int l = 0; l < ax509certificate1.length; l++)
            if(ax509certificate1[l].getSubjectDN().equals(x509certificate2.getIssuerDN()))
                try
                {
                    x509certificate2.verify(ax509certificate1[l].getPublicKey());
                    return true;
                }
                catch(Exception exception2) { }

        return false;
    }

    private void checkExtensions(X509Certificate x509certificate, int i)
    throws Exception
    {
        Set set = x509certificate.getCriticalExtensionOIDs();
        if(set == null || set.size() == 0)
        {
            return;
        } else
        {
            checkBasicConstraints(x509certificate, set, i);
            return;
        }
    }

    private void checkBasicConstraints(X509Certificate x509certificate, Set set, int i)
    throws Exception
    {
        if(set != null && !set.isEmpty())
        {
            if(!set.contains(new String(strings[2])))
                return;
            int j = x509certificate.getBasicConstraints();
            if(j >= 0 && i > 0 && i - 1 > j)
                throw new Exception(strings[3]);
        } else
        {
            return;
        }
    }

    // Returns the run of certificates starting at index i in which each one is issued by the next
    private X509Certificate[] getCertPath(Certificate acertificate[], int i)
    {
        if(i > acertificate.length - 1)
            return null;
        int j;
        for(j = i; j < acertificate.length - 1 && ((X509Certificate)acertificate[j + 1]).getSubjectDN().equals(((X509Certificate)acertificate[j]).getIssuerDN()); j++)
            ;
        int k = (j - i) + 1;
        X509Certificate ax509certificate[] = new X509Certificate[k];
        for(int l = 0; l < k; l++)
            ax509certificate[l] = (X509Certificate)acertificate[i + l];

        return ax509certificate;
    }

    @Override
    protected void finalize()
    throws Throwable
    {
        if(!jarFileTaken && jarFile != null)
            jarFile.close();
    }

}
