/*
 * Compares the provider's X.509 CertificateFactory with the JDK's SUN factory. The inputs are an
 * EC CA certificate, an end-entity certificate and a CRL, all made once at run time by the JVM's
 * keytool in a temporary PKCS#12 keystore. Tests cover a single DER certificate and its cached
 * repeat, DER certificates back to back, a PKCS#7 bundle, CRLs and the list of cert path
 * encodings. Truncated or malformed input must throw CertificateException or CRLException.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class X509FactoryTest {

    @TempDir
    static Path dir;

    private static byte[] caCert;
    private static byte[] eeCert;
    private static byte[] crl;
    private static CertificateFactory jdk;

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The keytool of the JVM running the tests is used; the keystore path and password are
        // appended to every call, so all calls work on one file.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-keystore", dir.resolve("ks.p12").toString(), "-storepass", "changeit"));
        // Stderr is merged into stdout and read to the end before waitFor, so the child cannot
        // stall on a full pipe; the text becomes the failure message when the exit code is not 0.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), output);
    }

    @BeforeAll
    static void makeCertificatesAndCrl() throws Exception {
        Security.addProvider(new IBMJCE());
        jdk = CertificateFactory.getInstance("X.509", "SUN");
        // bc:c gives the CA certificate a critical basic constraints extension marking it as a CA.
        keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-keyalg", "EC", "-ext", "bc:c");
        keytool("-genkeypair", "-alias", "ee", "-dname", "CN=Test EE", "-keyalg", "EC");
        keytool("-exportcert", "-alias", "ca", "-file", dir.resolve("ca.der").toString());
        keytool("-exportcert", "-alias", "ee", "-file", dir.resolve("ee.der").toString());
        // The CRL is signed by the ca entry, and -id puts one revoked serial number in it, so the
        // CRL has an entry list to compare.
        keytool("-gencrl", "-alias", "ca", "-id", "1234:1", "-file", dir.resolve("crl.der").toString());
        caCert = Files.readAllBytes(dir.resolve("ca.der"));
        eeCert = Files.readAllBytes(dir.resolve("ee.der"));
        crl = Files.readAllBytes(dir.resolve("crl.der"));
    }

    /**
     * Each call makes a new factory instance.
     */
    private static CertificateFactory factory() throws Exception {
        return CertificateFactory.getInstance("X.509", "IBMJCE");
    }

    private static byte[] concat(byte[] a, byte[] b) {
        // copyOf pads a with zeros up to the joint length, and b is then copied over the padding.
        byte[] joined = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }

    @Test
    void derCertificateMatchesTheJdkAndARepeatComesFromTheCache() throws Exception {
        Certificate first = factory().generateCertificate(new ByteArrayInputStream(caCert));
        // Certificate.equals compares encoded forms, so the provider's object must carry the same
        // bytes as the JDK's.
        assertEquals(jdk.generateCertificate(new ByteArrayInputStream(caCert)), first);
        // The two calls use two factory instances and two distinct arrays, so the test expects a
        // cache shared between instances and keyed on the content of the bytes, not on the array.
        assertSame(first, factory().generateCertificate(new ByteArrayInputStream(caCert.clone())));
    }

    @Test
    void derCertificatesOneAfterAnotherMatchTheJdk() throws Exception {
        // The two certificates follow each other with nothing between them, and
        // generateCertificates must read one after another until the stream ends.
        byte[] both = concat(caCert, eeCert);
        assertEquals(new ArrayList<>(jdk.generateCertificates(new ByteArrayInputStream(both))),
                new ArrayList<>(factory().generateCertificates(new ByteArrayInputStream(both))));
    }

    @Test
    void pkcs7BundleMatchesTheJdk() throws Exception {
        List<Certificate> certs = Arrays.asList(jdk.generateCertificate(new ByteArrayInputStream(eeCert)),
                jdk.generateCertificate(new ByteArrayInputStream(caCert)));
        // The path is ordered end entity first, then CA, and the list comparison checks that the
        // factory keeps that order when it reads the bundle.
        byte[] bundle = jdk.generateCertPath(certs).getEncoded("PKCS7");
        assertEquals(certs, new ArrayList<>(factory().generateCertificates(new ByteArrayInputStream(bundle))));
    }

    @Test
    void derCrlMatchesTheJdk() throws Exception {
        // X509CRL.equals also compares encodings, so both the single and the collection form must
        // give the JDK's bytes.
        assertEquals(jdk.generateCRL(new ByteArrayInputStream(crl)),
                factory().generateCRL(new ByteArrayInputStream(crl)));
        assertEquals(new ArrayList<>(jdk.generateCRLs(new ByteArrayInputStream(crl))),
                new ArrayList<>(factory().generateCRLs(new ByteArrayInputStream(crl))));
    }

    @Test
    void certPathEncodingsAreListedOnEveryCall() throws Exception {
        CertificateFactory factory = factory();
        Iterator<String> first = factory.getCertPathEncodings();
        int count = 0;
        // The loop only counts the elements; the second call must then return a fresh iterator,
        // not the same exhausted one.
        for (; first.hasNext(); first.next()) {
            count++;
        }
        assertEquals(2, count);
        assertTrue(factory.getCertPathEncodings().hasNext());
    }

    @Test
    void badInputIsRefused() throws Exception {
        // Cutting 10 bytes leaves the outer length pointing past the end of the data.
        byte[] truncated = Arrays.copyOf(caCert, caCert.length - 10);
        assertThrows(CertificateException.class,
                () -> factory().generateCertificate(new ByteArrayInputStream(truncated)));
        // a sequence shorter than the four bytes read ahead to find its length
        assertThrows(CertificateException.class,
                () -> factory().generateCertificate(new ByteArrayInputStream(new byte[] {0x30, 0x00, 0x01, 0x02})));
        // a bad certificate after a good one, and input that is neither a certificate nor PKCS#7 data
        assertThrows(CertificateException.class,
                () -> factory().generateCertificates(new ByteArrayInputStream(concat(caCert, truncated))));
        // These bytes are neither a whole certificate nor PKCS#7 data, so the factory must throw
        // rather than return an empty collection.
        assertThrows(CertificateException.class,
                () -> factory().generateCertificates(new ByteArrayInputStream(truncated)));
        // A single byte missing from the CRL must already be detected.
        assertThrows(CRLException.class,
                () -> factory().generateCRL(new ByteArrayInputStream(Arrays.copyOf(crl, crl.length - 1))));
    }
}
