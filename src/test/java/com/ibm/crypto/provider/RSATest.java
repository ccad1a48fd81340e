/*
 * Tests the provider's RSA key pair generator and its RSAPrivateCrtKey by handing the results to
 * the JDK's SunRsaSign and SunJCE. Each pair is rebuilt from its X.509 and PKCS#8 encodings, then
 * used to sign and verify with SHA256withRSA and to encrypt and decrypt with PKCS#1 padding. Other
 * tests check the default exponent, that a spec's exponent is used, which sizes and exponents
 * initialize refuses, and that the private key puts its larger prime first.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RSATest {

    /**
     * The 43 ASCII bytes fit the PKCS#1 v1.5 limit for a 1024-bit key, which is 128 minus 11, or
     * 117 bytes, so one doFinal can encrypt them.
     */
    private static final byte[] MESSAGE = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

    @BeforeAll
    static void register() {
        Security.addProvider(new IBMJCE());
    }

    // Reads the pair back through the JDK, signs and verifies, encrypts and decrypts with it
    private static void assertJdkUsesPair(KeyPair pair) throws Exception {
        // The keys are rebuilt from their encodings rather than used directly, so the test checks
        // the encodings themselves; the modulus comparison shows that the public encoding carries
        // the same number.
        KeyFactory factory = KeyFactory.getInstance("RSA", "SunRsaSign");
        PublicKey pub = factory.generatePublic(new X509EncodedKeySpec(pair.getPublic().getEncoded()));
        PrivateKey priv = factory.generatePrivate(new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
        assertEquals(((RSAPublicKey) pair.getPublic()).getModulus(), ((RSAPublicKey) pub).getModulus());

        Signature signer = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        // SunRsaSign signs with the CRT values of the private key, so a signature that verifies
        // under the public key shows that those values agree with the modulus and exponent.
        signer.initSign(priv);
        signer.update(MESSAGE);
        byte[] signature = signer.sign();
        signer.initVerify(pub);
        signer.update(MESSAGE);
        assertTrue(signer.verify(signature));

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "SunJCE");
        // Encryption uses the public key and decryption the private key, the reverse of signing,
        // so both directions are checked.
        cipher.init(Cipher.ENCRYPT_MODE, pub);
        byte[] encrypted = cipher.doFinal(MESSAGE);
        cipher.init(Cipher.DECRYPT_MODE, priv);
        assertArrayEquals(MESSAGE, cipher.doFinal(encrypted));
    }

    @Test
    void keyPairGeneratorMakesPairsTheJdkUses() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "IBMJCE");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // The modulus must have exactly the requested 1024 bits, not one fewer.
        assertEquals(1024, ((RSAPublicKey) pair.getPublic()).getModulus().bitLength());
        // F4 is 65537, which the generator is expected to use when it is given only a size.
        assertEquals(RSAKeyGenParameterSpec.F4, ((RSAPublicKey) pair.getPublic()).getPublicExponent());
        assertJdkUsesPair(pair);
    }

    @Test
    void keyPairGeneratorTakesTheExponentOfItsSpec() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "IBMJCE");
        // F0 is 3; the pair must carry this exponent instead of the default.
        generator.initialize(new RSAKeyGenParameterSpec(1024, RSAKeyGenParameterSpec.F0));
        KeyPair pair = generator.generateKeyPair();
        assertEquals(RSAKeyGenParameterSpec.F0, ((RSAPublicKey) pair.getPublic()).getPublicExponent());
        assertJdkUsesPair(pair);
    }

    @Test
    void keySizesAndExponentsOutsideTheRulesAreRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "IBMJCE");
        // 504 is below 512, 1020 is not a multiple of 8, and 65544 is a multiple of 8 above 65536,
        // so each size is expected to break a different limit.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(504));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(1020));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(65544));
        // an even exponent has no inverse: the generator would search for primes for ever
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.valueOf(65536))));
        // An exponent of 1 would make encryption the identity, and it is expected to be refused.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new RSAKeyGenParameterSpec(1024, BigInteger.ONE)));
        // shiftLeft(600) gives 2^600 and setBit(0) makes it odd, so the exponent has 601 bits,
        // more than the 512-bit modulus; the 4096-bit case after it uses 2^64 + 1, which has 65
        // bits, one over the limit the comment names.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new RSAKeyGenParameterSpec(512, BigInteger.ONE.shiftLeft(600).setBit(0))));
        // moduli over 3072 bits take exponents of at most 64 bits
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new RSAKeyGenParameterSpec(4096, BigInteger.ONE.shiftLeft(64).setBit(0))));
    }

    @Test
    void privateKeyPutsTheLargerPrimeFirst() throws Exception {
        // The JDK's generator supplies a known-good key, whose primes are then handed over in the
        // wrong order.
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        jdk.initialize(1024);
        KeyPair pair = jdk.generateKeyPair();
        RSAPrivateCrtKey given = (RSAPrivateCrtKey) pair.getPrivate();
        // max and min make p the larger prime whichever order SunRsaSign used.
        BigInteger p = given.getPrimeP().max(given.getPrimeQ());
        BigInteger q = given.getPrimeP().min(given.getPrimeQ());
        BigInteger d = given.getPrivateExponent();
        BigInteger one = BigInteger.ONE;
        // primes handed in smaller first, with the coefficient that fits that order
        com.ibm.crypto.provider.RSAPrivateCrtKey key = new com.ibm.crypto.provider.RSAPrivateCrtKey(
                given.getModulus(), d, given.getPublicExponent(), q, p, d.mod(q.subtract(one)),
                d.mod(p.subtract(one)), p.modInverse(q));
        // The constructor was given q as prime P, d mod (q - 1) as exponent P and p^-1 mod q as
        // coefficient, which is consistent for the order (q, p); the key is expected to swap them
        // and recompute the coefficient as q^-1 mod p, the one that fits the order (p, q).
        assertEquals(p, key.getPrimeP());
        assertEquals(d.mod(p.subtract(one)), key.getPrimeExponentP());
        assertEquals(q.modInverse(p), key.getCrtCoefficient());
        // The JDK's public key is paired with the reordered private key, so signing and decryption
        // only succeed if the swapped values still agree with each other.
        assertJdkUsesPair(new KeyPair(pair.getPublic(), key));
    }
}
