/*
 * Registers the provider once, then checks that its AES SecretKeyFactory turns a SecretKeySpec or
 * an AESKeySpec into a raw AES key with the same bytes, and that it refuses a wrong key length and
 * a spec of the wrong kind.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AESKeyFactoryTest {

    @BeforeAll
    static void register() {
        // addProvider puts the provider last in preference, which does not matter here because
        // every lookup names IBMJCE.
        Security.addProvider(new IBMJCE());
    }

    @Test
    void generateSecretMakesARawAesKey() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", "IBMJCE");
        byte[] bytes = new byte[24];
        bytes[3] = 9;
        SecretKey key = factory.generateSecret(new SecretKeySpec(bytes, "AES"));
        assertEquals("AES", key.getAlgorithm());
        assertEquals("RAW", key.getFormat());
        assertArrayEquals(bytes, key.getEncoded());
        assertArrayEquals(bytes, factory.generateSecret(new AESKeySpec(bytes)).getEncoded());
    }

    @Test
    void generateSecretRefusesBadLengthsAndSpecs() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", "IBMJCE");
        // 15 bytes is none of the AES lengths 16, 24 or 32, and a PKCS#8 spec describes a private
        // key rather than a secret key, so both must be refused.
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new SecretKeySpec(new byte[15], "AES")));
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new PKCS8EncodedKeySpec(new byte[16])));
    }
}
