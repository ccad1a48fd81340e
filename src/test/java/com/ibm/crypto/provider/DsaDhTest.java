/*
 * Checks that the provider under test handles DSA and Diffie-Hellman the way the JDK's own
 * providers do. Keys encoded by one side must be read by the other, signatures made by one must
 * verify under the other, and both must reach the same shared secret. One setup registers the
 * provider and makes a 1024-bit DSA pair, a 2048-bit DSA pair and a 2048-bit DH pair with the JDK.
 * Every test reuses those pairs and none changes them. The other tests check that wrong specs,
 * broken encodings, bad signatures, foreign groups, short buffers and out-of-range parameters are
 * refused with the JCA's checked exceptions.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;

import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class DsaDhTest {

    /**
     * Encoded as US-ASCII so the signed bytes never depend on the platform's default charset.
     */
    private static final byte[] MESSAGE = "The quick brown fox jumps over the lazy dog".getBytes(StandardCharsets.US_ASCII);

    /**
     * Assigned once in register and only read afterwards, so the test methods can share them in
     * any order.
     */
    private static KeyPair jdkDsa1024, jdkDsa2048, jdkDh;

    @BeforeAll
    static void register() throws Exception {
        // addProvider appends the provider at the lowest priority, so it is used only where a test
        // names it explicitly.
        Security.addProvider(new IBMJCE());
        // The reference pairs come from explicitly named JDK providers, so the expected side of
        // each comparison never passes through the provider under test.
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA", "SUN");
        dsa.initialize(1024);
        jdkDsa1024 = dsa.generateKeyPair();
        // Calling initialize again on the same generator switches it to the other size before the
        // second pair is made.
        dsa.initialize(2048);
        jdkDsa2048 = dsa.generateKeyPair();
        KeyPairGenerator dh = KeyPairGenerator.getInstance("DH", "SunJCE");
        dh.initialize(2048);
        jdkDh = dh.generateKeyPair();
    }

    @Test
    void dsaKeyFactoryReadsJdkEncodingsAndTheJdkReadsItsKeys() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("DSA", "IBMJCE");
        KeyFactory jdk = KeyFactory.getInstance("DSA", "SUN");
        DSAPublicKey pub = (DSAPublicKey) jdkDsa2048.getPublic();
        DSAPrivateKey priv = (DSAPrivateKey) jdkDsa2048.getPrivate();

        // Reads the JDK's X.509 and PKCS#8 encodings; Y, X and Q are then compared so the domain
        // parameters survive along with the key values.
        PublicKey readPub = factory.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        PrivateKey readPriv = factory.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(pub.getY(), ((DSAPublicKey) readPub).getY());
        assertEquals(priv.getX(), ((DSAPrivateKey) readPriv).getX());
        assertEquals(pub.getParams().getQ(), ((DSAPublicKey) readPub).getParams().getQ());

        DSAParams params = pub.getParams();
        // Builds keys from their bare values and domain parameters, then checks the result three
        // ways: the public encoding must match the JDK's byte for byte, and the JDK's own factory
        // must rebuild keys equal to the originals.
        PublicKey made = factory.generatePublic(new DSAPublicKeySpec(pub.getY(), params.getP(), params.getQ(), params.getG()));
        PrivateKey madePriv = factory.generatePrivate(new DSAPrivateKeySpec(priv.getX(), params.getP(), params.getQ(), params.getG()));
        assertArrayEquals(pub.getEncoded(), made.getEncoded());
        assertEquals(pub, jdk.generatePublic(new X509EncodedKeySpec(made.getEncoded())));
        assertEquals(priv, jdk.generatePrivate(new PKCS8EncodedKeySpec(madePriv.getEncoded())));
    }

    @Test
    void dsaKeyFactoryRefusesOtherSpecsAndBrokenEncodings() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("DSA", "IBMJCE");
        // An RSA spec handed to the DSA factory must be refused as a spec, not cast or read as
        // DSA.
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new RSAPublicKeySpec(BigInteger.TEN, BigInteger.ONE)));
        byte[] encoded = jdkDsa1024.getPublic().getEncoded();
        // Dropping the last 10 bytes leaves the DER lengths promising more data than remains, so
        // parsing must fail rather than read past the end.
        byte[] truncated = java.util.Arrays.copyOf(encoded, encoded.length - 10);
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(truncated)));
        // an RSA key's algorithm identifier carries NULL, not the DSA parameters
        byte[] rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded();
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new PKCS8EncodedKeySpec(rsa)));
        // a spec without its key value
        DSAParams params = ((DSAPublicKey) jdkDsa1024.getPublic()).getParams();
        // A null key value with otherwise valid p, q and g must give InvalidKeySpecException, not
        // a NullPointerException or a key with no value.
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePublic(new DSAPublicKeySpec(null, params.getP(), params.getQ(), params.getG())));
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePrivate(new DSAPrivateKeySpec(null, params.getP(), params.getQ(), params.getG())));
    }

    @ParameterizedTest
    @CsvSource({ "SHA1withDSA, 1024", "SHA256withDSA, 2048" })
    void dsaSignaturesInteroperateWithTheJdk(String algorithm, int bits) throws Exception {
        // The CSV rows pair SHA1withDSA with the 1024-bit keys and SHA256withDSA with the 2048-bit
        // keys.
        KeyPair jdkKeys = bits == 1024 ? jdkDsa1024 : jdkDsa2048;
        KeyFactory factory = KeyFactory.getInstance("DSA", "IBMJCE");
        PrivateKey ownPriv = factory.generatePrivate(new PKCS8EncodedKeySpec(jdkKeys.getPrivate().getEncoded()));
        PublicKey ownPub = factory.generatePublic(new X509EncodedKeySpec(jdkKeys.getPublic().getEncoded()));
        Signature own = Signature.getInstance(algorithm, "IBMJCE");
        Signature jdk = Signature.getInstance(algorithm, "SUN");

        // Signs once with the JDK's own private key object and once with the provider's re-read
        // copy, so initSign must take both key classes; the JDK then verifies each signature.
        for (PrivateKey priv : new PrivateKey[] { jdkKeys.getPrivate(), ownPriv }) {
            own.initSign(priv);
            own.update(MESSAGE);
            byte[] signature = own.sign();
            // initVerify is called on every pass, so each verify starts from a fresh state.
            jdk.initVerify(jdkKeys.getPublic());
            jdk.update(MESSAGE);
            assertTrue(jdk.verify(signature));
        }

        // The reverse direction: one JDK signature is verified with both the JDK public key and
        // the provider's copy.
        jdk.initSign(jdkKeys.getPrivate());
        jdk.update(MESSAGE);
        byte[] signature = jdk.sign();
        for (PublicKey pub : new PublicKey[] { jdkKeys.getPublic(), ownPub }) {
            own.initVerify(pub);
            own.update(MESSAGE);
            assertTrue(own.verify(signature));
            // verify has reset the object, so only the message without its first byte is fed here,
            // and the same signature must now fail.
            own.update(MESSAGE, 1, MESSAGE.length - 1);
            assertFalse(own.verify(signature));
        }
    }

    @Test
    void dsaSignatureTakesTheRandomOfEachInitSign() throws Exception {
        Signature own = Signature.getInstance("SHA256withDSA", "IBMJCE");
        // A first sign with one random makes the second initSign a re-initialisation of a used
        // object.
        own.initSign(jdkDsa2048.getPrivate(), new SecureRandom());
        own.update(MESSAGE);
        own.sign();
        // A one-element array lets the anonymous SecureRandom count its calls, since a lambda or
        // inner class can only capture effectively final locals.
        int[] calls = { 0 };
        own.initSign(jdkDsa2048.getPrivate(), new SecureRandom() {
            @Override
            public void nextBytes(byte[] bytes) {
                calls[0]++;
                super.nextBytes(bytes);
            }
        });
        own.update(MESSAGE);
        own.sign();
        // At least one call proves the random given to the latest initSign is used, not the one
        // from the earlier call.
        assertTrue(calls[0] > 0);
    }

    @Test
    void dsaSignatureRefusesWrongKeysAndMalformedSignatures() throws Exception {
        Signature own = Signature.getInstance("SHA256withDSA", "IBMJCE");
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // RSA keys must be refused at initialisation, for signing and for verifying alike.
        assertThrows(InvalidKeyException.class, () -> own.initSign(rsa.getPrivate()));
        assertThrows(InvalidKeyException.class, () -> own.initVerify(rsa.getPublic()));
        own.initVerify(jdkDsa2048.getPublic());
        own.update(MESSAGE);
        // Malformed signature bytes must raise SignatureException instead of returning false.
        assertThrows(SignatureException.class, () -> own.verify(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x01 }));
        // r = 0 is out of range
        own.update(MESSAGE);
        assertThrows(SignatureException.class, () -> own.verify(new byte[] { 0x30, 0x06, 0x02, 0x01, 0x00, 0x02, 0x01, 0x01 }));
    }

    @Test
    void dhKeyFactoryReadsJdkEncodingsAndTheJdkReadsItsKeys() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("DH", "IBMJCE");
        KeyFactory jdk = KeyFactory.getInstance("DH", "SunJCE");
        DHPublicKey pub = (DHPublicKey) jdkDh.getPublic();
        DHPrivateKey priv = (DHPrivateKey) jdkDh.getPrivate();

        // Reads the JDK's DH encodings; the private value length L is compared so it survives the
        // PKCS#8 round trip.
        PublicKey readPub = factory.generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
        PrivateKey readPriv = factory.generatePrivate(new PKCS8EncodedKeySpec(priv.getEncoded()));
        assertEquals(pub.getY(), ((DHPublicKey) readPub).getY());
        assertEquals(priv.getX(), ((DHPrivateKey) readPriv).getX());
        assertEquals(priv.getParams().getL(), ((DHPrivateKey) readPriv).getParams().getL());

        // DH public keys made from their values need DHPublicKey's algorithm identifier, which is hidden data
        DHParameterSpec params = pub.getParams();
        // Builds the private key from x, p and g, and the JDK's factory must read its encoding
        // back with the same x and p.
        PrivateKey madePriv = factory.generatePrivate(new DHPrivateKeySpec(priv.getX(), params.getP(), params.getG()));
        DHPrivateKey back = (DHPrivateKey) jdk.generatePrivate(new PKCS8EncodedKeySpec(madePriv.getEncoded()));
        assertEquals(priv.getX(), back.getX());
        assertEquals(params.getP(), back.getParams().getP());
    }

    @Test
    void dhKeyAgreementGivesTheJdksSecret() throws Exception {
        KeyPairGenerator peerGenerator = KeyPairGenerator.getInstance("DH", "SunJCE");
        // The peer is generated on the same group as the shared DH pair, so the two sides can
        // agree.
        peerGenerator.initialize(((DHPublicKey) jdkDh.getPublic()).getParams());
        KeyPair peer = peerGenerator.generateKeyPair();
        // The provider's side uses its own copy of the JDK private key, read from its PKCS#8
        // encoding.
        PrivateKey own = KeyFactory.getInstance("DH", "IBMJCE")
                .generatePrivate(new PKCS8EncodedKeySpec(jdkDh.getPrivate().getEncoded()));

        KeyAgreement agreement = KeyAgreement.getInstance("DH", "IBMJCE");
        agreement.init(own);
        agreement.doPhase(peer.getPublic(), true);
        byte[] secret = agreement.generateSecret();

        // The JDK computes the same secret from the opposite pair of keys: the peer's private key
        // with the shared pair's public key.
        KeyAgreement jdk = KeyAgreement.getInstance("DH", "SunJCE");
        jdk.init(peer.getPrivate());
        jdk.doPhase(jdkDh.getPublic(), true);
        assertArrayEquals(jdk.generateSecret(), secret);
        // The 2048-bit prime gives 2048 / 8 = 256 bytes; the exact length requires the secret to
        // be padded to the full prime length even when its leading byte is zero.
        assertEquals(256, secret.length);
    }

    @Test
    void dhKeyAgreementChecksItsStateGroupAndBuffer() throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("DH", "IBMJCE");
        agreement.init(jdkDh.getPrivate());
        // generateSecret before any doPhase has nothing to compute, so it must raise
        // IllegalStateException.
        assertThrows(IllegalStateException.class, agreement::generateSecret);

        KeyPairGenerator other = KeyPairGenerator.getInstance("DH", "SunJCE");
        other.initialize(3072);
        // A 3072-bit key comes from another group and must be refused; the agreement stays usable
        // for the correct key below.
        assertThrows(InvalidKeyException.class, () -> agreement.doPhase(other.generateKeyPair().getPublic(), true));

        agreement.doPhase(jdkDh.getPublic(), true);
        byte[] buffer = new byte[256];
        // Offset 1 in a 256-byte buffer leaves only 255 bytes for the 256-byte secret.
        assertThrows(ShortBufferException.class, () -> agreement.generateSecret(buffer, 1));
        // a too-small buffer leaves the secret to be fetched again
        assertEquals(256, agreement.generateSecret(buffer, 0));
    }

    @Test
    void dhKeyPairGeneratorRefusesPrimesOutOfRange() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", "IBMJCE");
        DHParameterSpec params = ((DHPublicKey) jdkDh.getPublic()).getParams();
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new DHParameterSpec(params.getP().shiftRight(8), params.getG())));
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new DHParameterSpec(params.getP(), params.getG(), 4096)));
    }

    @Test
    void dhKeyPairGeneratorEndsForSmallPrimes() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", "IBMJCE");
        // A random 256-bit prime with generator 2 is far smaller than the groups used above.
        generator.initialize(new DHParameterSpec(BigInteger.probablePrime(256, new SecureRandom()), BigInteger.TWO));
        // The test only requires generation to finish within 20 seconds; a key pair or an
        // IllegalArgumentException both count as ending.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
            try {
                generator.generateKeyPair();
            } catch (IllegalArgumentException hiddenAlgorithmIdentifier) {
                // the public key's algorithm identifier is hidden data
            }
        });
    }
}
