/*
 * Checks the provider's AlgorithmParameters for Blowfish, DESede, DSA and PBE against a JDK
 * provider. For each spec, the provider must encode it to exactly the JDK's bytes and must decode
 * the JDK's encoding back to the same bytes. The other tests feed malformed encodings (extra data
 * after the parameters, an IV of the wrong length, a SET where a SEQUENCE belongs) and expect
 * IOException. A spec of the wrong length or type must give InvalidParameterSpecException.
 */
package com.ibm.crypto.provider;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.stream.Stream;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEParameterSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

/** AlgorithmParameters Blowfish, DESede, DSA and PBE against the JDK's. */
class ParametersTest {

    @BeforeAll
    static void addProvider() {
        Security.addProvider(new IBMJCE());
    }

    /**
     * The DSA p, q and g come from a freshly generated 2048-bit SUN key pair, so they differ from
     * run to run, while the IV and the PBE salt and count are fixed; the cast is needed because
     * 0x88 is 136, above the byte range.
     */
    static Stream<Arguments> specs() throws Exception {
        byte[] iv = { 1, 2, 3, 4, 5, 6, 7, (byte) 0x88 };
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA", "SUN");
        dsa.initialize(2048);
        DSAParams params = ((DSAPublicKey) dsa.generateKeyPair().getPublic()).getParams();
        return Stream.of(
                Arguments.of("Blowfish", "SunJCE", new IvParameterSpec(iv)),
                Arguments.of("DESede", "SunJCE", new IvParameterSpec(iv)),
                Arguments.of("DSA", "SUN", new DSAParameterSpec(params.getP(), params.getQ(), params.getG())),
                Arguments.of("PBE", "SunJCE", new PBEParameterSpec(new byte[] { 9, 8, 7, 6, 5, 4, 3, 2 }, 2048)));
    }

    @ParameterizedTest
    @MethodSource("specs")
    void encodesAsTheJdkAndDecodesItsEncoding(String algorithm, String jdk, AlgorithmParameterSpec spec)
            throws Exception {
        // The JDK object is the reference for both halves of the test: fromSpec checks spec to
        // encoding, and fromEncoding checks encoding to internal form and back.
        AlgorithmParameters reference = AlgorithmParameters.getInstance(algorithm, jdk);
        reference.init(spec);
        AlgorithmParameters fromSpec = AlgorithmParameters.getInstance(algorithm, "IBMJCE");
        fromSpec.init(spec);
        assertArrayEquals(reference.getEncoded(), fromSpec.getEncoded());

        AlgorithmParameters fromEncoding = AlgorithmParameters.getInstance(algorithm, "IBMJCE");
        // Decoding starts from the JDK's bytes, not from the provider's own, so a decoding fault
        // cannot be masked by a matching fault in the encoder.
        fromEncoding.init(reference.getEncoded());
        assertArrayEquals(reference.getEncoded(), fromEncoding.getEncoded());
    }

    @Test
    void refusesDataAfterTheParameters() throws Exception {
        // Each array used here is a complete parameter encoding with further data after it, and
        // the test expects the parser to refuse what is left over rather than ignore it.
        byte[] ivThenNull = { 4, 8, 1, 2, 3, 4, 5, 6, 7, 8, 5, 0 };
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("Blowfish", "IBMJCE").init(ivThenNull));
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("DESede", "IBMJCE").init(ivThenNull));
        // p, q, g and a fourth INTEGER
        byte[] fourIntegers = { 0x30, 12, 2, 1, 23, 2, 1, 11, 2, 1, 4, 2, 1, 1 };
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("DSA", "IBMJCE").init(fourIntegers));
        // salt, iteration count and another INTEGER
        byte[] pbeAndMore = { 0x30, 16, 4, 8, 1, 2, 3, 4, 5, 6, 7, 8, 2, 1, 10, 2, 1, 1 };
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("PBE", "IBMJCE").init(pbeAndMore));
    }

    @Test
    void ivParametersRefuseOtherLengthsAndSpecs() throws Exception {
        for (String algorithm : new String[] { "Blowfish", "DESede" }) {
            // One object serves every check in the loop: AlgorithmParameters marks itself
            // initialised only when init succeeds, so each refused init leaves it open for the
            // next call.
            AlgorithmParameters params = AlgorithmParameters.getInstance(algorithm, "IBMJCE");
            // Both ciphers have 8-byte blocks, so a 16-byte IV is expected to be refused.
            assertThrows(InvalidParameterSpecException.class, () -> params.init(new IvParameterSpec(new byte[16])));
            // A PBEParameterSpec is the wrong spec type for IV parameters.
            assertThrows(InvalidParameterSpecException.class,
                    () -> params.init(new PBEParameterSpec(new byte[8], 1)));
            // an OCTET STRING of 16 bytes
            byte[] longIv = new byte[18];
            longIv[0] = 4;
            longIv[1] = 16;
            // The encoding is well formed and only its length is wrong; arriving through
            // init(byte[]), the refusal must be an IOException rather than
            // InvalidParameterSpecException.
            assertThrows(IOException.class, () -> params.init(longIv));
        }
    }

    @Test
    void sequenceParametersRefuseOtherTags() throws Exception {
        // a SET holding INTEGER 1
        byte[] set = { 0x31, 3, 2, 1, 1 };
        // Both parsers are expected to check the outer tag and not only the elements inside it.
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("DSA", "IBMJCE").init(set));
        assertThrows(IOException.class, () -> AlgorithmParameters.getInstance("PBE", "IBMJCE").init(set));
    }
}
