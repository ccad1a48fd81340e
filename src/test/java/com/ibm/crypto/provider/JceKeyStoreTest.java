package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JceKeyStoreTest {

    @TempDir
    static Path dir;

    private static Certificate ca;
    private static Certificate ee;

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool");
        command.addAll(Arrays.asList(args));
        command.addAll(Arrays.asList("-keystore", dir.resolve("ks.p12").toString(), "-storepass", "changeit"));
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), output);
    }

    @BeforeAll
    static void makeCertificates() throws Exception {
        Security.addProvider(new IBMJCE());
        keytool("-genkeypair", "-alias", "ca", "-dname", "CN=Test CA", "-keyalg", "EC");
        keytool("-genkeypair", "-alias", "ee", "-dname", "CN=Test EE", "-keyalg", "EC");
        KeyStore jdk = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(dir.resolve("ks.p12"))) {
            jdk.load(in, "changeit".toCharArray());
        }
        ca = jdk.getCertificate("ca");
        ee = jdk.getCertificate("ee");
    }

    private static KeyStore empty(String provider) throws Exception {
        KeyStore ks = KeyStore.getInstance("JCEKS", provider);
        ks.load(null, null);
        return ks;
    }

    @Test
    void trustedCertificatesInMemoryAsTheJdk() throws Exception {
        for (KeyStore ks : new KeyStore[] { empty("IBMJCE"), empty("SunJCE") }) {
            ks.setCertificateEntry("CA", ca);
            ks.setCertificateEntry("ee", ee);
            assertEquals(2, ks.size());
            assertEquals(Set.of("ca", "ee"), new HashSet<>(Collections.list(ks.aliases())));
            assertTrue(ks.isCertificateEntry("Ca"));
            assertFalse(ks.isKeyEntry("ca"));
            assertEquals(ca, ks.getCertificate("ca"));
            assertNull(ks.getCertificateChain("ca"));
            assertNull(ks.getKey("ca", "pw".toCharArray()));
            assertEquals("ee", ks.getCertificateAlias(ee));
            ks.deleteEntry("CA");
            assertEquals(1, ks.size());
            assertFalse(ks.containsAlias("ca"));
            assertNull(ks.getCertificateAlias(ca));
            assertNull(ks.getCertificate("ca"));
        }
    }

    @Test
    void protectedKeyEntryHoldsItsChainAndIsNotOverwrittenByACertificate() throws Exception {
        byte[] key = new EncryptedPrivateKeyInfo("PBEWithSHA1AndDESede", new byte[16]).getEncoded();
        KeyStore ks = empty("IBMJCE");
        ks.setKeyEntry("Key", key, new Certificate[] { ee, ca });
        assertTrue(ks.isKeyEntry("key"));
        assertFalse(ks.isCertificateEntry("key"));
        assertArrayEquals(new Certificate[] { ee, ca }, ks.getCertificateChain("key"));
        assertEquals(ee, ks.getCertificate("key"));
        assertEquals("key", ks.getCertificateAlias(ee));
        assertNull(ks.getCertificateAlias(ca));
        assertThrows(KeyStoreException.class, () -> ks.setCertificateEntry("KEY", ca));
        assertEquals(ee, ks.getCertificate("key"));
    }

    @Test
    void loadsAJdkStoreWithoutPasswordAndRefusesOtherData() throws Exception {
        KeyStore jdk = empty("SunJCE");
        jdk.setEntry("secret", new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")),
                new KeyStore.PasswordProtection("pw".toCharArray()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        jdk.store(out, "store".toCharArray());

        KeyStore ks = KeyStore.getInstance("JCEKS", "IBMJCE");
        ks.load(new ByteArrayInputStream(out.toByteArray()), null);
        assertEquals(Collections.list(jdk.aliases()), Collections.list(ks.aliases()));
        assertTrue(ks.isKeyEntry("secret"));
        assertEquals(jdk.getCreationDate("secret"), ks.getCreationDate("secret"));

        byte[] notAStore = out.toByteArray();
        notAStore[0] ^= 1;
        assertThrows(IOException.class, () -> ks.load(new ByteArrayInputStream(notAStore), null));
    }
}
