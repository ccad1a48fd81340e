/*
 * Checks the provider's PKCS5Derived SecretKeyFactory. With HmacSHA1 as its Mac it must give the
 * same key bytes as the JDK's PBKDF2WithHmacSHA1 for the same password, salt, iteration count and
 * length. It must refuse both a plain PBEKeySpec and a Mac name it cannot find. The provider is
 * registered once, before any test, so getInstance can find it by name.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Security;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SecretKeyFactory PKCS5Derived: PBKDF2 with a named Mac. */
class PKCS5DerivedKeyFactoryTest {

    private static final char[] PASSWORD = "correct horse".toCharArray();
    private static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };

    @BeforeAll
    static void addProvider() {
        // Security.addProvider returns -1 and changes nothing when a provider of that name is
        // already installed, so several test classes can each add IBMJCE in one JVM.
        Security.addProvider(new IBMJCE());
    }

    @Test
    void derivesAsTheJdksPbkdf2WithHmacSha1() throws Exception {
        // 256 bits: a whole and a part HmacSHA1 block
        byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "SunJCE")
                .generateSecret(new PBEKeySpec(PASSWORD, SALT, 1000, 256)).getEncoded();
        // 256 bits is 32 bytes and HmacSHA1 gives 20 bytes a block, so PBKDF2 needs two blocks and
        // keeps 12 bytes of the second; a wrong block counter or a wrong cut would change the last
        // 12 bytes.
        byte[] derived = SecretKeyFactory.getInstance("PKCS5Derived", "IBMJCE")
                .generateSecret(new PKCS5DerivedKeySpec(PASSWORD, SALT, 1000, 256, "HmacSHA1")).getEncoded();
        assertArrayEquals(expected, derived);
    }

    @Test
    void refusesOtherSpecsAndUnknownMacs() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PKCS5Derived", "IBMJCE");
        // This spec carries only a password, with no salt, count or Mac name, and the test expects
        // InvalidKeySpecException rather than any other failure.
        assertThrows(InvalidKeySpecException.class, () -> factory.generateSecret(new PBEKeySpec(PASSWORD)));
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generateSecret(new PKCS5DerivedKeySpec(PASSWORD, SALT, 10, 128, "HmacNone")));
    }
}
