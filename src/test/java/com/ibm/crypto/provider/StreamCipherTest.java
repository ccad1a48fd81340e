/*
 * Checks the provider's ARCFOUR and RC4 ciphers, and the keys its KeyGenerator makes for them,
 * against the JDK's ARCFOUR under the same key bytes. The keystream must match on a one-shot
 * doFinal and when split across update and doFinal. After every doFinal, including the form with
 * no input, the cipher is expected to restart its stream from the key. Decryption with the same
 * key must give the plaintext back.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.StandardCharsets;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StreamCipherTest {

    private static final byte[] PLAIN = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

    @BeforeAll
    static void register() {
        Security.addProvider(new IBMJCE());
    }

    private static void assertSameAsJdkTwice(String algorithm) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, "IBMJCE");
        generator.init(128);
        SecretKey key = generator.generateKey();
        // The reference is SunJCE's ARCFOUR for both names, so RC4 is checked as another name for
        // the same cipher.
        Cipher jdk = Cipher.getInstance("ARCFOUR", "SunJCE");
        jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "ARCFOUR"));
        byte[] expected = jdk.doFinal(PLAIN);

        Cipher cipher = Cipher.getInstance(algorithm, "IBMJCE");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        assertArrayEquals(expected, cipher.doFinal(PLAIN));
        // after doFinal the cipher is back at its initialised state, also after the no-input form
        byte[] first = cipher.update(PLAIN, 0, 10);
        // The copy below assumes update returned exactly 10 bytes, which a stream cipher does
        // because it holds nothing back.
        byte[] rest = cipher.doFinal(PLAIN, 10, PLAIN.length - 10);
        byte[] joined = new byte[PLAIN.length];
        System.arraycopy(first, 0, joined, 0, 10);
        System.arraycopy(rest, 0, joined, 10, rest.length);
        assertArrayEquals(expected, joined);
        // The output of update is dropped; if doFinal() did not restart the stream, the next
        // doFinal would continue the keystream 43 bytes in and differ from expected.
        cipher.update(PLAIN);
        cipher.doFinal();
        assertArrayEquals(expected, cipher.doFinal(PLAIN));

        // Re-initialising with the same key restarts the stream, and XOR with that keystream
        // undoes the encryption.
        cipher.init(Cipher.DECRYPT_MODE, key);
        assertArrayEquals(PLAIN, cipher.doFinal(expected));
    }

    @Test
    void arcfourMatchesTheJdkOnEveryDoFinal() throws Exception {
        assertSameAsJdkTwice("ARCFOUR");
    }

    @Test
    void rc4MatchesTheJdkOnEveryDoFinal() throws Exception {
        assertSameAsJdkTwice("RC4");
    }
}
