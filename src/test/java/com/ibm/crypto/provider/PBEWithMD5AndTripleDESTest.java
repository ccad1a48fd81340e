/*
 * Checks the provider's PBEWithMD5AndTripleDES cipher, which encrypts in whole 8-byte blocks
 * without padding. Password keys come from the JDK's secret key factory, and cipher builds the
 * provider's cipher with a given salt and 1000 iterations. The tests round-trip data, compare the
 * derived key and IV with the JDK's cipher of the same name, and check that missing parameters and
 * short salts are refused.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Security;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Cipher PBEWithMD5AndTripleDES: MD5 key derivation, DESede in whole 8-byte blocks. */
class PBEWithMD5AndTripleDESTest {

    /**
     * 32 ASCII bytes, four whole 8-byte blocks, so the cipher needs no padding.
     */
    private static final byte[] PLAIN = "three blocks of plain text here!".getBytes(StandardCharsets.US_ASCII);

    @BeforeAll
    static void register() {
        Security.addProvider(new IBMJCE());
    }

    /**
     * The JDK's factory only wraps the password characters as a key; the provider's cipher does
     * all of the derivation.
     */
    private static SecretKey password(String password) throws Exception {
        return SecretKeyFactory.getInstance("PBEWithMD5AndTripleDES", "SunJCE")
                .generateSecret(new PBEKeySpec(password.toCharArray()));
    }

    private static Cipher cipher(int mode, SecretKey key, byte[] salt) throws Exception {
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndTripleDES", "IBMJCE");
        // Every test uses 1000 iterations, so results change only with the password and the salt.
        cipher.init(mode, key, new PBEParameterSpec(salt, 1000));
        return cipher;
    }

    @Test
    void roundTripAndWrongPassword() throws Exception {
        byte[] salt = { 1, 2, 3, 4, 5, 6, 7, 8 };
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, password("right"), salt).doFinal(PLAIN);
        // Without padding the ciphertext is exactly as long as the plain text: 32 bytes in and 32
        // bytes out.
        assertEquals(PLAIN.length, encrypted.length);
        assertFalse(Arrays.equals(PLAIN, encrypted));
        assertArrayEquals(PLAIN, cipher(Cipher.DECRYPT_MODE, password("right"), salt).doFinal(encrypted));
        // No padding is checked, so a wrong password decrypts without error and only the bytes
        // differ.
        assertFalse(Arrays.equals(PLAIN, cipher(Cipher.DECRYPT_MODE, password("wrong"), salt).doFinal(encrypted)));
    }

    @Test
    void derivesTheJdksKeyAndIv() throws Exception {
        // the JDK runs CBC with PKCS#5 padding and the derived IV; this cipher runs its blocks alone, so
        // decrypting the JDK's two blocks gives (plain xor IV) and (padding xor first ciphertext block);
        // the second salt has equal halves, whose first half is inverted before the derivation
        byte[] plain = Arrays.copyOf(PLAIN, 8);
        // Each salt is run through the JDK's cipher, and the provider must derive the same key and
        // IV from it.
        for (byte[] salt : new byte[][] { { 1, 2, 3, 4, 5, 6, 7, 8 }, { 9, 8, 7, 6, 9, 8, 7, 6 } }) {
            Cipher jdk = Cipher.getInstance("PBEWithMD5AndTripleDES", "SunJCE");
            jdk.init(Cipher.ENCRYPT_MODE, password("secret"), new PBEParameterSpec(salt, 1000));
            // The JDK pads the 8 bytes to 16, so encrypted holds two blocks and the provider
            // decrypts both.
            byte[] encrypted = jdk.doFinal(plain);
            byte[] iv = jdk.getIV();

            byte[] blocks = cipher(Cipher.DECRYPT_MODE, password("secret"), salt).doFinal(encrypted);
            byte[] first = new byte[8];
            byte[] second = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Undoing the CBC chaining by hand: block 1 is xor-ed with the JDK's IV, block 2
                // with the first ciphertext block.
                first[i] = (byte) (blocks[i] ^ iv[i]);
                second[i] = (byte) (blocks[8 + i] ^ encrypted[i]);
            }
            assertArrayEquals(plain, first);
            byte[] padding = new byte[8];
            // PKCS#5 padding of a full 8-byte block is eight bytes of value 8.
            Arrays.fill(padding, (byte) 8);
            assertArrayEquals(padding, second);
        }
    }

    @Test
    void refusesDecryptionWithoutParametersAndShortSalts() throws Exception {
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndTripleDES", "IBMJCE");
        // Decryption needs the salt the encryption used, so initialising without parameters must
        // fail.
        assertThrows(InvalidKeyException.class, () -> cipher.init(Cipher.DECRYPT_MODE, password("secret")));
        // unwrapping, like decrypting, needs the salt; the other ciphers check this before their hidden names
        for (String name : new String[] { "PBEWithMD5AndTripleDES", "PBEWithMD2AndTripleDES", "PBEWithSHA1AndTripleDES",
                "PBEWithSHAAnd2KeyTripleDES", "PBEWithSHAAnd3KeyTripleDES", "PBEWithSHAAnd40BitRC4" }) {
            // A null parameter spec in UNWRAP_MODE must give InvalidAlgorithmParameterException
            // for each listed PBE cipher.
            assertThrows(InvalidAlgorithmParameterException.class, () -> Cipher.getInstance(name, "IBMJCE")
                    .init(Cipher.UNWRAP_MODE, password("secret"), (PBEParameterSpec) null), name);
        }
        // A 7-byte salt is shorter than the 8 bytes the derivation requires and must be refused
        // even for encryption.
        assertThrows(InvalidAlgorithmParameterException.class, () -> cipher.init(Cipher.ENCRYPT_MODE,
                password("secret"), new PBEParameterSpec(new byte[7], 10)));
    }
}
