/*
 * Checks the provider's elliptic-curve key pair generator, key factory and ECDH key agreement
 * against the JDK's EC provider. Keys made by the provider must be usable by the JDK's signatures
 * and encodings, and keys and encodings made by the JDK, including RFC 5915 private keys, must be
 * read by the provider. The helpers produce the reference material: a JDK key pair on a named
 * curve, the JDK's parameters for a curve, and a JDK sign-and-verify round trip. The remaining
 * tests cover refused sizes, names, encodings and curves, and the one-secret-per-phase state of
 * ECDH.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;
import javax.crypto.ShortBufferException;

import com.ibm.security.util.ObjectIdentifier;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EllipticCurveTest {

    @BeforeAll
    static void register() {
        // The provider is appended at the lowest priority, so JDK lookups without a provider name
        // never reach it.
        Security.addProvider(new IBMJCE());
    }

    private static KeyPair jdkKeyPair(String curve) throws Exception {
        // Always uses the JDK's EC provider, so the reference keys never come from the provider
        // under test.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
        generator.initialize(new ECGenParameterSpec(curve));
        return generator.generateKeyPair();
    }

    private static ECParameterSpec jdkCurve(String curve) throws Exception {
        // Gets the curve through AlgorithmParameters, so a test can compare parameters without
        // making a key.
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC", "SunEC");
        parameters.init(new ECGenParameterSpec(curve));
        return parameters.getParameterSpec(ECParameterSpec.class);
    }

    /**
     * The provider's keys are handed to the JDK's SHA256withECDSA; if the JDK rejects the key
     * class or the signature fails to verify, the test fails.
     */
    private static void assertJdkSignsAndVerifies(KeyPair pair) throws Exception {
        Signature signer = Signature.getInstance("SHA256withECDSA", "SunEC");
        signer.initSign(pair.getPrivate());
        signer.update("message".getBytes());
        byte[] signature = signer.sign();
        signer.initVerify(pair.getPublic());
        signer.update("message".getBytes());
        assertTrue(signer.verify(signature));
    }

    @Test
    void generatedKeyPairsSignAndVerifyWithTheJdk() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "IBMJCE");
        // No initialize call happens before this pair, so the generator's default curve must also
        // give keys the JDK can use.
        assertJdkSignsAndVerifies(generator.generateKeyPair());
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        assertJdkSignsAndVerifies(generator.generateKeyPair());
    }

    @Test
    void everyKeySizeUsesItsNistCurve() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "IBMJCE");
        KeyFactory jdk = KeyFactory.getInstance("EC", "SunEC");
        // The two arrays run in parallel: sizes[i] must select curves[i], for example 521 selects
        // secp521r1.
        String[] curves = {"secp192r1", "secp224r1", "secp256r1", "secp384r1", "secp521r1"};
        int[] sizes = {192, 224, 256, 384, 521};
        for (int i = 0; i < sizes.length; i++) {
            generator.initialize(sizes[i]);
            KeyPair pair = generator.generateKeyPair();
            ECParameterSpec expected = jdkCurve(curves[i]);
            ECPublicKey publicKey = (ECPublicKey) pair.getPublic();
            // The curve name is the failure message, so a failing size is named in the report.
            assertEquals(expected.getCurve(), publicKey.getParams().getCurve(), curves[i]);
            assertEquals(expected.getGenerator(), publicKey.getParams().getGenerator(), curves[i]);
            assertEquals(expected.getOrder(), publicKey.getParams().getOrder(), curves[i]);
            // The JDK must read both encodings back to the same public point and private scalar.
            ECPublicKey read = (ECPublicKey) jdk.generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
            assertEquals(publicKey.getW(), read.getW(), curves[i]);
            ECPrivateKey readPrivate = (ECPrivateKey) jdk.generatePrivate(
                    new PKCS8EncodedKeySpec(pair.getPrivate().getEncoded()));
            assertEquals(((ECPrivateKey) pair.getPrivate()).getS(), readPrivate.getS(), curves[i]);
        }
    }

    @Test
    void keySizesAndCurveNamesAreChecked() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "IBMJCE");
        // 200 and 1024 match no supported curve size and are refused with the unchecked
        // InvalidParameterException that initialize(int) allows.
        assertThrows(InvalidParameterException.class, () -> generator.initialize(200));
        assertThrows(InvalidParameterException.class, () -> generator.initialize(1024));
        // An unknown curve name goes through the AlgorithmParameterSpec path and so gives the
        // checked InvalidAlgorithmParameterException.
        assertThrows(InvalidAlgorithmParameterException.class,
                () -> generator.initialize(new ECGenParameterSpec("no such curve")));
    }

    @Test
    void keyFactoryReadsJdkEncodingsAndSpecs() throws Exception {
        KeyPair jdkPair = jdkKeyPair("secp256r1");
        ECPublicKey jdkPublic = (ECPublicKey) jdkPair.getPublic();
        ECPrivateKey jdkPrivate = (ECPrivateKey) jdkPair.getPrivate();
        KeyFactory factory = KeyFactory.getInstance("EC", "IBMJCE");

        ECPublicKey fromX509 = (ECPublicKey) factory.generatePublic(new X509EncodedKeySpec(jdkPublic.getEncoded()));
        assertEquals(jdkPublic.getW(), fromX509.getW());
        // Re-encoding the read key must give exactly the JDK's bytes, not merely an equivalent
        // encoding.
        assertArrayEquals(jdkPublic.getEncoded(), fromX509.getEncoded());
        ECPrivateKey fromPkcs8 = (ECPrivateKey) factory.generatePrivate(
                new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));
        assertEquals(jdkPrivate.getS(), fromPkcs8.getS());

        // Keys built from a bare point or scalar plus the curve must still be accepted by the
        // JDK's signer.
        ECPublicKey fromSpec = (ECPublicKey) factory.generatePublic(
                new ECPublicKeySpec(jdkPublic.getW(), jdkPublic.getParams()));
        ECPrivateKey privateFromSpec = (ECPrivateKey) factory.generatePrivate(
                new ECPrivateKeySpec(jdkPrivate.getS(), jdkPrivate.getParams()));
        assertJdkSignsAndVerifies(new KeyPair(fromSpec, privateFromSpec));
        // a private key without its public point derives it
        ECPublicKey derived = (ECPublicKey) factory.generatePublic(new PKCS8EncodedKeySpec(jdkPrivate.getEncoded()));
        assertEquals(jdkPublic.getW(), derived.getW());
    }

    @Test
    void keyFactoryReadsRfc5915Encodings() throws Exception {
        KeyPair jdkPair = jdkKeyPair("secp384r1");
        ECPrivateKey jdkPrivate = (ECPrivateKey) jdkPair.getPrivate();
        // The key bytes and the curve's object identifier must describe the same curve as the JDK
        // pair, otherwise the private value and the public point below would not match.
        byte[] encoded = new com.ibm.security.rfc5915.ECPrivateKey(ECKeySupport.toKeyBytes(
                jdkPrivate.getS().toByteArray()), new ObjectIdentifier("1.3.132.0.34"), null).getEncoded();
        KeyFactory factory = KeyFactory.getInstance("EC", "IBMJCE");
        RFC5915ECPrivateKeyEncodedKeySpec spec = new RFC5915ECPrivateKeyEncodedKeySpec(encoded);
        assertEquals(jdkPrivate.getS(), ((ECPrivateKey) factory.generatePrivate(spec)).getS());
        // The same RFC 5915 spec is accepted by generatePublic, and the point it gives must equal
        // the JDK's public point.
        assertEquals(((ECPublicKey) jdkPair.getPublic()).getW(), ((ECPublicKey) factory.generatePublic(spec)).getW());
    }

    @Test
    void keyFactoryRefusesBadInput() throws Exception {
        KeyFactory factory = KeyFactory.getInstance("EC", "IBMJCE");
        byte[] encoded = jdkKeyPair("secp256r1").getPublic().getEncoded();
        // Dropping the last byte shortens the point by one byte; the next two lines lower the
        // outer length and the bit string length to match.
        byte[] truncated = Arrays.copyOf(encoded, encoded.length - 1);
        truncated[1]--;
        // A P-256 public key's bit string holds 66 bytes, so after the cut its length byte sits 66
        // bytes from the end; the encoding stays well formed and only the point is too short.
        truncated[truncated.length - 66]--;
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePublic(new X509EncodedKeySpec(truncated)));
        // An X.509 spec holds a public key, so asking for a private key from it must fail.
        assertThrows(InvalidKeySpecException.class, () -> factory.generatePrivate(new X509EncodedKeySpec(encoded)));
        // an RFC 5915 key that names no curve
        byte[] noCurve = new com.ibm.security.rfc5915.ECPrivateKey(new byte[] {1}, null, null).getEncoded();
        assertThrows(InvalidKeySpecException.class,
                () -> factory.generatePrivate(new RFC5915ECPrivateKeyEncodedKeySpec(noCurve)));
    }

    @Test
    void ecdhAgreesWithTheJdk() throws Exception {
        KeyPair alice = jdkKeyPair("secp521r1");
        KeyPair bob = jdkKeyPair("secp521r1");
        KeyAgreement ours = KeyAgreement.getInstance("ECDH", "IBMJCE");
        ours.init(alice.getPrivate());
        ours.doPhase(bob.getPublic(), true);
        KeyAgreement jdk = KeyAgreement.getInstance("ECDH", "SunEC");
        jdk.init(alice.getPrivate());
        jdk.doPhase(bob.getPublic(), true);
        byte[] expected = jdk.generateSecret();
        // secp521r1 gives secrets of ceil(521 / 8) = 66 bytes, which the buffer checks below rely
        // on.
        assertArrayEquals(expected, ours.generateSecret());
        // a secret is generated once per phase
        assertThrows(IllegalStateException.class, ours::generateSecret);
        // too small an output buffer keeps the phase for a retry
        ours.doPhase(bob.getPublic(), true);
        // With one spare byte, offset 2 leaves expected.length - 1 bytes and must fail, while
        // offset 1 leaves exactly expected.length.
        byte[] output = new byte[expected.length + 1];
        assertThrows(ShortBufferException.class, () -> ours.generateSecret(output, 2));
        assertEquals(expected.length, ours.generateSecret(output, 1));
        // The secret must land right after the offset, with nothing written beyond it.
        assertArrayEquals(expected, Arrays.copyOfRange(output, 1, output.length));
    }

    @Test
    void ecdhRefusesKeysOfAnotherCurve() throws Exception {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "IBMJCE");
        agreement.init(jdkKeyPair("secp256r1").getPrivate());
        // Keys on different curves cannot be combined, so doPhase must refuse a secp384r1 key
        // after a secp256r1 private key.
        assertThrows(InvalidKeyException.class, () -> agreement.doPhase(jdkKeyPair("secp384r1").getPublic(), true));
        // init expects the local private key, so a public key must be refused there.
        assertThrows(InvalidKeyException.class, () -> agreement.init(jdkKeyPair("secp256r1").getPublic()));
    }
}
