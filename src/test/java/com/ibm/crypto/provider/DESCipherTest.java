/*
 * Compares this provider's DES and Triple DES with SunJCE across several paths: whole ciphers fed
 * in uneven pieces, key wrapping, length and padding failures, key parity, single modes run
 * directly on a CipherState, and ISO 10126 padding. Each helper creates its own ciphers, so the
 * tests share only the provider registration and the random source. That source has a fixed seed,
 * so failures repeat.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.Security;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DESCipherTest {

    private static final Random RANDOM = new Random(4);

    @BeforeAll
    static void register() {
        Security.addProvider(new IBMJCE());
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    // Runs data through the cipher in pieces of 5, 11 and the rest: update, update, doFinal.
    private static byte[] inPieces(Cipher c, byte[] data) throws Exception {
        // Cutting at 5 and 16 makes the first update end inside a block and the second end exactly
        // on a block boundary, which exercises buffering across calls; data must be at least 16
        // bytes long.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(c.update(data, 0, 5));
        out.write(c.update(data, 5, 11));
        out.write(c.doFinal(data, 16, data.length - 16));
        return out.toByteArray();
    }

    private static void matchesJdk(String ours, String jdk, Key key) throws Exception {
        byte[] plain = bytes(45);
        Cipher c = Cipher.getInstance(ours, "IBMJCE");
        c.init(Cipher.ENCRYPT_MODE, key);
        byte[] ct = inPieces(c, plain);
        Cipher ref = Cipher.getInstance(jdk, "SunJCE");
        // The name before the first slash, for example DESede from DESede/ECB/PKCS5Padding, is the
        // algorithm given to the SecretKeySpec for SunJCE.
        ref.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), jdk.substring(0, jdk.indexOf('/'))));
        assertArrayEquals(ref.doFinal(plain), ct);
        c.init(Cipher.DECRYPT_MODE, key);
        // Decryption also goes in pieces, so the cipher must hold back the last block, which may
        // carry padding, until doFinal.
        assertArrayEquals(plain, inPieces(c, ct));
    }

    @Test
    void desMatchesJdkEcbPkcs5() throws Exception {
        matchesJdk("DES", "DES/ECB/PKCS5Padding", new SecretKeySpec(bytes(8), "DES"));
    }

    @Test
    void desedeMatchesJdkWithSpecAndGeneratedKeys() throws Exception {
        matchesJdk("DESede", "DESede/ECB/PKCS5Padding", new SecretKeySpec(bytes(24), "DESede"));
        KeyGenerator kg = KeyGenerator.getInstance("DESede", "IBMJCE");
        kg.init(168);
        matchesJdk("TripleDES", "DESede/ECB/PKCS5Padding", kg.generateKey());
        // Without init the generator uses its default size, which must also give a key that
        // SunJCE's DESede accepts.
        matchesJdk("DESede", "DESede/ECB/PKCS5Padding", KeyGenerator.getInstance("DESede", "IBMJCE").generateKey());
    }

    @Test
    void wrapsAndUnwrapsSecretKey() throws Exception {
        SecretKey kek = new SecretKeySpec(bytes(24), "DESede");
        SecretKey key = new SecretKeySpec(bytes(16), "AES");
        Cipher c = Cipher.getInstance("DESede", "IBMJCE");
        c.init(Cipher.WRAP_MODE, kek);
        byte[] wrapped = c.wrap(key);
        c.init(Cipher.UNWRAP_MODE, kek);
        Key back = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY);
        assertArrayEquals(key.getEncoded(), back.getEncoded());
    }

    @Test
    void wrongLengthAndBadPaddingOnDecrypt() throws Exception {
        SecretKey key = new SecretKeySpec(bytes(8), "DES");
        Cipher c = Cipher.getInstance("DES", "IBMJCE");
        c.init(Cipher.DECRYPT_MODE, key);
        // 12 bytes is not a whole number of 8-byte blocks, so decryption fails before any padding
        // is looked at.
        assertThrows(IllegalBlockSizeException.class, () -> c.doFinal(new byte[12]));
        c.init(Cipher.ENCRYPT_MODE, key);
        // 16 bytes of plaintext give 24 bytes of ciphertext, and the last block is all padding.
        // Flipping a bit of its last byte garbles that whole block under ECB, and the test expects
        // the padding check to fail.
        byte[] ct = c.doFinal(bytes(16));
        ct[ct.length - 1] ^= 1;
        c.init(Cipher.DECRYPT_MODE, key);
        assertThrows(BadPaddingException.class, () -> c.doFinal(ct));
    }

    @Test
    void parityIsOddOnEveryByte() throws Exception {
        byte[] k = new DESedeKey(new byte[32]).getEncoded();
        assertEquals(24, k.length);
        // Every byte needs an odd number of set bits, so 0x01 or 0x07 pass but 0x03 does not.
        for (byte b : k)
            assertEquals(1, Integer.bitCount(b & 0xff) & 1);
    }

    // Runs data through one of our modes on the DES core, in place, against the JDK's same mode.
    private static void modeMatchesJdk(CipherMode mode, String jdk, int len) throws Exception {
        byte[] raw = bytes(8), iv = bytes(8), plain = bytes(len);
        SecretKeySpec key = new SecretKeySpec(raw, "DES");
        mode.setCipher(new CipherState());
        mode.init(key, new IvParameterSpec(iv));
        // The clone is encrypted and then decrypted in place, with input and output sharing one
        // buffer, while plain stays unchanged for the comparisons.
        byte[] buf = plain.clone();
        mode.encrypt(buf, 0, len, buf, 0);
        Cipher ref = Cipher.getInstance(jdk, "SunJCE");
        ref.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        assertArrayEquals(ref.doFinal(plain), buf, jdk);
        ((FeedbackCipher) mode).reset();
        mode.decrypt(buf, 0, len, buf, 0);
        assertArrayEquals(plain, buf, jdk);
    }

    @Test
    void modesMatchJdk() throws Exception {
        // 40 bytes is five whole blocks for CBC, while the OFB runs use 37 and 13 bytes, which are
        // not multiples of 8, because those modes take partial blocks.
        modeMatchesJdk(new CbcMode(), "DES/CBC/NoPadding", 40);
        modeMatchesJdk(new CTRMode(), "DES/PCBC/NoPadding", 40);
        // The OFBMode argument is the feedback size in bytes: 8 matches OFB and 1 matches OFB8.
        modeMatchesJdk(new OFBMode(8), "DES/OFB/NoPadding", 37);
        modeMatchesJdk(new OFBMode(1), "DES/OFB8/NoPadding", 13);
    }

    @Test
    void iso10126PaddingMatchesJdk() throws Exception {
        SecretKeySpec key = new SecretKeySpec(bytes(8), "DES");
        Cipher ref = Cipher.getInstance("DES/ECB/ISO10126Padding", "SunJCE");
        Cipher raw = Cipher.getInstance("DES/ECB/NoPadding", "SunJCE");
        Padding ours = new ISO10126Padding(8);
        // With 8-byte blocks these lengths need 8, 1 and 8 pad bytes: an empty input, an input one
        // byte short of a block, and a full block that gets a whole pad block.
        for (int len : new int[] { 0, 7, 8 }) {
            byte[] data = bytes(len);
            ref.init(Cipher.ENCRYPT_MODE, key);
            raw.init(Cipher.DECRYPT_MODE, key);
            // SunJCE pads and encrypts, and the raw decrypt leaves the padded bytes, so our unpad
            // must recover the original length.
            byte[] padded = raw.doFinal(ref.doFinal(data));
            assertEquals(len, ours.unpad(padded, 0, padded.length));
            // ISO 10126 pad bytes are random, so ciphertexts cannot be compared. Instead, our
            // padding is checked by having SunJCE unpad it after a raw encrypt.
            int n = ours.padLength(len);
            byte[] mine = java.util.Arrays.copyOf(data, len + n);
            ours.padWithLen(mine, len, n);
            raw.init(Cipher.ENCRYPT_MODE, key);
            ref.init(Cipher.DECRYPT_MODE, key);
            assertArrayEquals(data, ref.doFinal(raw.doFinal(mine)));
        }
    }
}
