package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BlockCipherTest {

    private static final Random RANDOM = new Random(6);

    @BeforeAll
    static void register() {
        Security.addProvider(new IBMJCE());
    }

    private static byte[] bytes(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }

    /* Encrypts with this provider and the JDK's, compares, and decrypts with this provider. */
    private static void assertLikeJdk(String algorithm, Key key, AlgorithmParameterSpec spec) throws Exception {
        byte[] plain = bytes(45);
        Cipher ours = Cipher.getInstance(algorithm, "IBMJCE");
        ours.init(Cipher.ENCRYPT_MODE, key, spec);
        byte[] encrypted = ours.doFinal(plain);
        Cipher jdk = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), algorithm), spec);
        assertArrayEquals(jdk.doFinal(plain), encrypted, algorithm);
        ours.init(Cipher.DECRYPT_MODE, key, spec);
        assertArrayEquals(plain, ours.doFinal(encrypted), algorithm);
    }

    @Test
    void blowfishEqualsTheJdks() throws Exception {
        assertLikeJdk("Blowfish", new SecretKeySpec(bytes(4), "Blowfish"), null);
        assertLikeJdk("Blowfish", new SecretKeySpec(bytes(56), "Blowfish"), null);
        KeyGenerator generator = KeyGenerator.getInstance("Blowfish", "IBMJCE");
        generator.init(128);
        assertLikeJdk("Blowfish", generator.generateKey(), null);
    }

    @Test
    void rc2EqualsTheJdks() throws Exception {
        assertLikeJdk("RC2", new SecretKeySpec(bytes(16), "RC2"), null);
        assertLikeJdk("RC2", new SecretKeySpec(bytes(16), "RC2"), new RC2ParameterSpec(40));
    }

    @Test
    void marsEncryptsAndDecryptsWholeBlocks() throws Exception {
        Cipher mars = Cipher.getInstance("MARS", "IBMJCE");
        byte[] plain = bytes(48);
        for (int length = 16; length <= 56; length += 20) {
            SecretKeySpec key = new SecretKeySpec(bytes(length), "MARS");
            mars.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = mars.doFinal(plain);
            assertEquals(48, encrypted.length);
            assertNotEquals(new String(plain, "ISO-8859-1"), new String(encrypted, "ISO-8859-1"));
            mars.init(Cipher.DECRYPT_MODE, key);
            assertArrayEquals(plain, mars.doFinal(encrypted));
        }
    }

    @Test
    void keyAndBlockLengthsAreChecked() throws Exception {
        Cipher blowfish = Cipher.getInstance("Blowfish", "IBMJCE");
        assertThrows(InvalidKeyException.class,
                () -> blowfish.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(3), "Blowfish")));
        assertThrows(InvalidKeyException.class,
                () -> blowfish.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(57), "Blowfish")));
        Cipher mars = Cipher.getInstance("MARS", "IBMJCE");
        assertThrows(InvalidKeyException.class,
                () -> mars.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(18), "MARS")));
        assertThrows(InvalidKeyException.class,
                () -> mars.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(60), "MARS")));
        mars.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes(16), "MARS"));
        assertThrows(IllegalBlockSizeException.class, () -> mars.doFinal(bytes(20)));
    }

    /* The properties that the MARS specification states for its key schedule and S-box. */
    @Test
    void marsKeyScheduleAndSboxHaveTheirStatedProperties() throws Exception {
        for (int length = 16; length <= 56; length += 4) {
            MarsCore core = new MarsCore();
            core.init(new SecretKeySpec(bytes(length), "MARS"));
            for (int i = 5; i <= 35; i += 2) {
                int w = core.k[i];
                assertEquals(3, w & 3);
                for (int run = 0x3ff, shift = 0; shift <= 22; shift++)
                    assertFalse((w & (run << shift)) == run << shift || (w & (run << shift)) == 0,
                            "10 equal bits in multiplication key " + Integer.toHexString(w));
            }
        }
        Set<Integer> entries = new HashSet<>();
        for (int s : MarsCore.S) {
            assertFalse(s == 0 || s == -1);
            entries.add(s);
            entries.add(-s);
            entries.add(~s);
        }
        assertEquals(3 * 512, entries.size());
    }
}
