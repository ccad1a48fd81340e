/*
 * Stand-in for the outside class ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec:
 * the parameters of an RSA premaster secret for TLS, written from what TlsRsaPremasterSecretGenerator reads.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {

    private final int majorVersion;
    private final int minorVersion;
    private final byte[] encodedSecret;

    /** A spec for a new random secret whose first two bytes carry the given protocol version. */
    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion) {
        this(majorVersion, minorVersion, null);
    }

    /** A spec whose secret is the given encoding (null for a new random secret). */
    public TlsRsaPremasterSecretParameterSpec(int majorVersion, int minorVersion, byte[] encodedSecret) {
        if (majorVersion < 0 || majorVersion > 255 || minorVersion < 0 || minorVersion > 255) {
            throw new IllegalArgumentException("Version must be between 0 and 255");
        }
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.encodedSecret = encodedSecret == null ? null : encodedSecret.clone();
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public byte[] getEncodedSecret() {
        return encodedSecret == null ? null : encodedSecret.clone();
    }
}
