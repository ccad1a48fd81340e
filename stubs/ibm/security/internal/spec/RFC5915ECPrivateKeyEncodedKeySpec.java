/*
 * Stand-in for the outside class ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec: a key spec
 * holding an EC private key as the DER encoding of the RFC 5915 ECPrivateKey structure.
 */
package ibm.security.internal.spec;

import java.security.spec.KeySpec;

public class RFC5915ECPrivateKeyEncodedKeySpec implements KeySpec {

    private final byte[] encoded;

    public RFC5915ECPrivateKeyEncodedKeySpec(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    public byte[] getEncoded() {
        return encoded.clone();
    }
}
