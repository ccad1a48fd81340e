/*
 * Stand-in for the outside class ibm.security.internal.spec.GCMParameterSpec: the parameters of AES/GCM
 * (tag length in bits, IV and additional authenticated data), written from what AESGCMCipher and GcmCipher read.
 */
package ibm.security.internal.spec;

import java.security.spec.AlgorithmParameterSpec;

public class GCMParameterSpec implements AlgorithmParameterSpec {

    private final int tLen;
    private final byte[] iv;
    private final byte[] aad;

    /** Parameters with a tag of tLenBits bits, the given IV and no additional authenticated data. */
    public GCMParameterSpec(int tLenBits, byte[] iv) {
        this(tLenBits, iv, null);
    }

    /** Parameters with a tag of tLenBits bits, the given IV and additional authenticated data (null for none). */
    public GCMParameterSpec(int tLenBits, byte[] iv, byte[] aad) {
        if (tLenBits < 0 || iv == null) {
            throw new IllegalArgumentException("Tag length must not be negative and the IV must be given");
        }
        this.tLen = tLenBits;
        this.iv = iv.clone();
        this.aad = aad == null ? null : aad.clone();
    }

    public int getTLen() {
        return tLen;
    }

    public byte[] getIV() {
        return iv.clone();
    }

    public byte[] getAAD() {
        return aad == null ? null : aad.clone();
    }
}
