/*
 * Checks the provider's secret key generators: the encoded key length must follow the requested
 * size in bits, defaults must be full length, out-of-range sizes must be refused, and the TLS RSA
 * premaster secret generator must place the requested version in its output or keep a secret it is
 * given.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.InvalidParameterException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class KeyGeneratorTest {

    @BeforeAll
    static void register() {
        // Appended at the lowest priority; every lookup below names the provider explicitly.
        Security.addProvider(new IBMJCE());
    }

    /**
     * Returns the length in bytes of one key generated at the given size, so 128 bits gives 16.
     */
    private static int keyLength(String algorithm, int bits) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance(algorithm, "IBMJCE");
        generator.init(bits);
        return generator.generateKey().getEncoded().length;
    }

    @Test
    void keyGeneratorsMakeKeysOfTheRequestedLength() throws Exception {
        for (String algorithm : new String[] {"ARCFOUR", "RC4", "Blowfish", "HmacMD2", "HmacMD5", "HmacSHA1",
                "HmacSHA224", "HmacSHA256"}) {
            // 56 bits gives 7 bytes, so key sizes that are not powers of two must also give exact
            // lengths.
            assertEquals(16, keyLength(algorithm, 128), algorithm);
            assertEquals(7, keyLength(algorithm, 56), algorithm);
        }
        // SEAL is checked only at 160 bits, 20 bytes, because 128 is refused below.
        assertEquals(20, keyLength("SEAL", 160));
    }

    @Test
    void defaultKeysAreFullLength() throws Exception {
        // A generator never initialised must give a 16-byte key for both names of the RC4 cipher.
        assertEquals(16, KeyGenerator.getInstance("ARCFOUR", "IBMJCE").generateKey().getEncoded().length);
        assertEquals(16, KeyGenerator.getInstance("RC4", "IBMJCE").generateKey().getEncoded().length);
        // three-key triple DES: the third key is not the first again
        byte[] desede = KeyGenerator.getInstance("DESede", "IBMJCE").generateKey().getEncoded();
        // Compares bytes 0 to 8 of the 24-byte key with bytes 16 to 24; equal halves would mean
        // the generator repeated its first key.
        assertFalse(Arrays.equals(desede, 0, 8, desede, 16, 24));
    }

    @Test
    void keySizeRulesAreEnforced() throws Exception {
        assertThrows(InvalidParameterException.class, () -> keyLength("SEAL", 128));
        // 24 and 456 bits lie on either side of Blowfish's accepted range, while 56 and 128 pass
        // above.
        assertThrows(InvalidParameterException.class, () -> keyLength("Blowfish", 24));
        assertThrows(InvalidParameterException.class, () -> keyLength("Blowfish", 456));
        // A negative size must be refused, not turned into an empty or huge key.
        assertThrows(InvalidParameterException.class, () -> keyLength("RC4", -8));
    }

    @Test
    void tlsPremasterSecretCarriesTheVersion() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("TlsRsaPremasterSecret", "IBMJCE");
        // With only the two version numbers, the generator makes a 48-byte secret whose first two
        // bytes are those numbers.
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 3));
        byte[] secret = generator.generateKey().getEncoded();
        assertEquals(48, secret.length);
        assertEquals(3, secret[0]);
        assertEquals(3, secret[1]);
        byte[] given = new byte[48];
        given[5] = 7;
        // With a supplied secret, the returned key keeps its bytes: byte 5 stays 7 and byte 0
        // stays 0 instead of taking the version 3.
        generator.init(new TlsRsaPremasterSecretParameterSpec(3, 1, given));
        SecretKey key = generator.generateKey();
        assertEquals(7, key.getEncoded()[5]);
        assertEquals(0, key.getEncoded()[0]);
    }
}
