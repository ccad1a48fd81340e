/*
 * Implements elliptic-curve Diffie-Hellman as a KeyAgreementSpi. engineInit takes an EC private
 * key, optionally with an explicit or named curve spec, and records the curve, generator, order,
 * cofactor and private scalar. engineDoPhase checks that the peer's EC public key uses matching
 * domain parameters, validates it and stores its point. Each engineGenerateSecret variant then
 * multiplies that point by the private scalar and returns the x-coordinate padded to the field's
 * byte length. The phaseDone flag ties the steps together: doPhase sets it and every secret
 * generation requires and clears it, so one doPhase yields one secret.
 */
package com.ibm.crypto.provider;

import com.ibm.security.util.KeyUtil;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

public class ECDHKeyAgreement
extends KeyAgreementSpi
implements CipherMarker {
    /**
     * Set by engineDoPhase; cleared by engineInit and by each secret generation, so
     * engineGenerateSecret needs a fresh peer key every time.
     */
    private boolean phaseDone = false;
    private ECParameterSpec paramSpec;
    /**
     * Curve, generator and order in effect after engineInit; they stay null until then, and
     * engineDoPhase treats a null as not initialized.
     */
    private EllipticCurve curve = null;
    private ECPoint generator = null;
    private BigInteger order = null;
    /**
     * Compared exactly with a peer key's cofactor; engineInit resets it to 1 before reading
     * parameters.
     */
    private int cofactor = 1;
    /**
     * Private scalar s from the key passed to engineInit, used as the multiplier in
     * engineGenerateSecret.
     */
    private BigInteger privateValue;
    /**
     * Public point W of the last peer key that engineDoPhase accepted.
     */
    private ECPoint peerPoint;
    /**
     * Message table filled once by the static initializer; every call site reads a fixed index.
     */
    private static final String[] strings;

    /**
     * Construction throws SecurityException when the provider's isVerified check returns false for
     * this class, so no instance exists without that check passing.
     */
    public ECDHKeyAgreement() {
        if (!IBMJCE.isVerified(this.getClass())) {
            throw new SecurityException(strings[15]);
        }
    }

    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException {
        // Only java.security.interfaces.ECPublicKey peers are accepted; this package has its own
        // ECPublicKey class with the same simple name, so the interface is written out in full.
        if (!(key instanceof java.security.interfaces.ECPublicKey)) {
            throw new InvalidKeyException(strings[14]);
        }
        java.security.interfaces.ECPublicKey publicKey = (java.security.interfaces.ECPublicKey)key;
        // engineInit must have succeeded first, or there are no parameters to compare the peer key
        // against.
        if (this.curve == null || this.generator == null || this.order == null) {
            throw new IllegalStateException(strings[13]);
        }
        EllipticCurve keyCurve = publicKey.getParams().getCurve();
        ECPoint keyGenerator = publicKey.getParams().getGenerator();
        BigInteger keyOrder = publicKey.getParams().getOrder();
        int keyCofactor = publicKey.getParams().getCofactor();
        // The curve, generator and order are checked only when the key supplies them, so a null on
        // the key skips that check. The int cofactor is always compared, and every mismatch raises
        // the same message.
        if (keyCurve != null && !this.curve.equals(keyCurve)) {
            throw new InvalidKeyException(strings[12]);
        }
        if (keyGenerator != null && !this.generator.equals(keyGenerator)) {
            throw new InvalidKeyException(strings[12]);
        }
        if (keyOrder != null && !this.order.equals(keyOrder)) {
            throw new InvalidKeyException(strings[12]);
        }
        if (this.cofactor != keyCofactor) {
            throw new InvalidKeyException(strings[12]);
        }
        // Validation runs before peerPoint and phaseDone are updated, so an exception here leaves
        // the earlier state in place.
        KeyUtil.validate(publicKey);
        this.peerPoint = publicKey.getW();
        this.phaseDone = true;
        // On the last phase nothing is returned; the caller collects the secret later through
        // engineGenerateSecret.
        if (lastPhase) {
            return null;
        }
        // An intermediate phase uses up the secret here, which clears phaseDone. The secret is
        // read as an unsigned integer and multiplied by the generator, and the result is returned
        // as a public key on the same parameters for the next phase.
        byte[] secret = this.engineGenerateSecret();
        try {
            return new ECPublicKey(ECUtils.scalarMultiply(new BigInteger(1, secret), this.generator, this.curve), new ECParameterSpec(this.curve, this.generator, this.order, this.cofactor));
        } catch (InvalidParameterSpecException e) {
            // A parameter-spec failure while building that key is reported as InvalidKeyException.
            throw new InvalidKeyException(strings[11]);
        }
    }

    @Override
    protected byte[] engineGenerateSecret() throws IllegalStateException {
        int i;
        byte[] buffer;
        if (!this.phaseDone) {
            throw new IllegalStateException(strings[1]);
        }
        // Cleared before the multiplication, so one doPhase cannot produce two secrets even if the
        // computation below throws.
        this.phaseDone = false;
        ECPoint sharedPoint = ECUtils.scalarMultiply(this.privateValue, this.peerPoint, this.curve);
        BigInteger affineX = sharedPoint.getAffineX();
        byte[] secret = affineX.toByteArray();
        // toByteArray adds a leading 0x00 sign byte exactly when bitLength is a multiple of 8. For
        // example, an x of bitLength 256 gives 33 bytes, trimmed here to 32. For x = 0, bitLength
        // is 0, so the single zero byte is dropped and the padding below fills the empty array.
        if (affineX.bitLength() % 8 == 0) {
            // drop the leading sign byte
            buffer = new byte[secret.length - 1];
            System.arraycopy(secret, 1, buffer, 0, buffer.length);
            secret = buffer;
        }
        // Field size rounded up to whole bytes: a 521-bit field gives (521+7)/8 = 66 bytes and a
        // 256-bit field gives 32.
        buffer = new byte[(this.curve.getField().getFieldSize() + 7) / 8];
        // Short values are right-aligned with leading zeros. For example, on a 256-bit field an x
        // of bitLength 240 gives 30 bytes and lands at offset 2 of the 32-byte buffer, so the
        // output length does not depend on x.
        if (secret.length < buffer.length) {
            // left-pad with zeros to the field size
            for (i = 0; i < buffer.length - secret.length; ++i) {
                buffer[i] = 0;
            }
            System.arraycopy(secret, 0, buffer, buffer.length - secret.length, secret.length);
            if (new BigInteger(secret).compareTo(new BigInteger(buffer)) == 0) {
                return buffer;
            }
            return buffer;
        }
        // Already the full field length, so it is returned unchanged.
        return secret;
    }

    @Override
    protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException {
        if (algorithm == null) {
            throw new NoSuchAlgorithmException(strings[5]);
        }
        byte[] secret = this.engineGenerateSecret();
        // The DES and DESede constructors receive the whole secret array; their own handling
        // decides what length is accepted.
        if (algorithm.equalsIgnoreCase(strings[3])) {
            return new DESKey(secret);
        }
        if (algorithm.equalsIgnoreCase(strings[10]) || algorithm.equalsIgnoreCase(strings[2])) {
            return new DESedeKey(secret);
        }
        // At most the first 56 bytes are kept: a 66-byte secret from a 521-bit field is cut to 56,
        // while a 32-byte secret is used whole.
        if (algorithm.equalsIgnoreCase(strings[7])) {
            int keyLength = secret.length;
            if (keyLength >= 56) {
                keyLength = 56;
            }
            return new SecretKeySpec(secret, 0, keyLength, strings[7]);
        }
        if (algorithm.equalsIgnoreCase(strings[8])) {
            int index;
            int keyLength = secret.length;
            SecretKeySpec secretKeySpec = null;
            // pick the largest supported key size that fits the secret
            for (index = AeadEngine.AES_KEYSIZES.length - 1; secretKeySpec == null && index >= 0; --index) {
                if (keyLength < AeadEngine.AES_KEYSIZES[index]) continue;
                keyLength = AeadEngine.AES_KEYSIZES[index];
                secretKeySpec = new SecretKeySpec(secret, 0, keyLength, strings[8]);
            }
            // No entry fits when the secret is shorter than every listed size.
            if (secretKeySpec == null) {
                throw new InvalidKeyException(strings[6]);
            }
            return secretKeySpec;
        }
        // Matched case-sensitively; this name gets a key over the full secret.
        if (algorithm.equals(strings[4])) {
            return new SecretKeySpec(secret, strings[4]);
        }
        // The message ends with the rejected name.
        throw new NoSuchAlgorithmException(strings[9] + algorithm);
    }

    @Override
    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
        if (!this.phaseDone) {
            throw new IllegalStateException(strings[1]);
        }
        // The phase and space checks run before the secret is used up, so a short buffer leaves
        // phaseDone set and the call can be repeated with more room. A 256-bit field needs 32 free
        // bytes after offset.
        if (sharedSecret == null || sharedSecret.length - offset < (this.curve.getField().getFieldSize() + 7) / 8) throw new ShortBufferException(strings[0]);
        byte[] secret = this.engineGenerateSecret();
        System.arraycopy(secret, 0, sharedSecret, offset, secret.length);
        return secret.length;
    }

    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        try {
            this.engineInit(key, null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // cannot occur without a parameter spec
        }
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // All state is reset first, so a failed init leaves curve null and engineDoPhase refuses
        // to run.
        this.phaseDone = false;
        this.curve = null;
        this.generator = null;
        this.order = null;
        this.cofactor = 1;
        // Accepts null, an explicit ECParameterSpec, or an ECGenParameterSpec naming a curve; any
        // other spec type is rejected.
        if (paramSpec != null && !(paramSpec instanceof ECParameterSpec) && !(paramSpec instanceof ECGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException(strings[19]);
        }
        if (paramSpec instanceof ECGenParameterSpec) {
            // The curve name is resolved through ECNamedCurve, and an unknown name fails.
            ECParameterSpec namedSpec = ECNamedCurve.getECParameterSpec(((ECGenParameterSpec)paramSpec).getName());
            if (namedSpec == null) {
                throw new InvalidAlgorithmParameterException(strings[18]);
            }
            paramSpec = namedSpec;
        }
        if (!(key instanceof java.security.interfaces.ECPrivateKey)) {
            throw new InvalidKeyException(strings[16]);
        }
        java.security.interfaces.ECPrivateKey privateKey = (java.security.interfaces.ECPrivateKey)key;
        // Spec values are loaded only to be compared against the key's own parameters below; the
        // key's values replace them at the end.
        if (paramSpec != null) {
            this.curve = ((ECParameterSpec)paramSpec).getCurve();
            this.generator = ((ECParameterSpec)paramSpec).getGenerator();
            this.order = ((ECParameterSpec)paramSpec).getOrder();
            this.cofactor = ((ECParameterSpec)paramSpec).getCofactor();
        }
        EllipticCurve keyCurve = privateKey.getParams().getCurve();
        ECPoint keyGenerator = privateKey.getParams().getGenerator();
        BigInteger keyOrder = privateKey.getParams().getOrder();
        int keyCofactor = privateKey.getParams().getCofactor();
        // Each comparison is made only when both sides supply a value. The cofactor is compared
        // only when a spec was given, because otherwise this.cofactor still holds the reset value
        // 1.
        if (this.curve != null && keyCurve != null && !this.curve.equals(keyCurve)) {
            throw new InvalidKeyException(strings[12]);
        }
        if (this.generator != null && keyGenerator != null && !this.generator.equals(keyGenerator)) {
            throw new InvalidKeyException(strings[12]);
        }
        if (this.order != null && keyOrder != null && !this.order.equals(keyOrder)) {
            throw new InvalidKeyException(strings[12]);
        }
        if (paramSpec != null && this.cofactor != keyCofactor) {
            throw new InvalidKeyException(strings[12]);
        }
        // For each of curve, generator and order, at least one of the spec and the key must
        // provide a value.
        if (this.curve == null && keyCurve == null || this.generator == null && keyGenerator == null || this.order == null && keyOrder == null) {
            throw new InvalidKeyException(strings[17]);
        }
        // The key's parameters are what the agreement uses from here on; the spec serves only as a
        // consistency check.
        this.curve = keyCurve;
        this.generator = keyGenerator;
        this.order = keyOrder;
        this.cofactor = keyCofactor;
        this.privateValue = privateKey.getS();
    }

    static {
        // Builds the message table. Each pass XORs the current encoded string's characters with a
        // mask that cycles through five values by position, interns the result and stores it at
        // the current index. Slot 0 is written first, then slots 1 to 19 in order.
        String[] table = new String[20];
        String[] target = table;
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int i = 0; length > i; ++i) {
                char c = chars[i];
                int mask;
                // The mask depends only on i % 5, so the pattern repeats every five characters.
                switch (i % 5) {
                    case 0: {
                        mask = 46;
                        break;
                    }
                    case 1: {
                        mask = 58;
                        break;
                    }
                    case 2: {
                        mask = 122;
                        break;
                    }
                    case 3: {
                        mask = 21;
                        break;
                    }
                    default: {
                        mask = 99;
                        break;
                    }
                }
                chars[i] = (char)(c ^ mask);
            }
            String decoded = String.valueOf(chars).intern();
            // current is the state from before this pass: state -1 writes slot 0, and each
            // numbered state writes the next slot and advances both index and state by one.
            switch (current) {
                case 0: {
                    target[index] = decoded;
                    target = table;
                    index = 2;
                    encoded = "";
                    state = 1;
                    continue;
                }
                case 1: {
                    target[index] = decoded;
                    target = table;
                    index = 3;
                    encoded = "";
                    state = 2;
                    continue;
                }
                case 2: {
                    target[index] = decoded;
                    target = table;
                    index = 4;
                    encoded = "";
                    state = 3;
                    continue;
                }
                case 3: {
                    target[index] = decoded;
                    target = table;
                    index = 5;
                    encoded = "";
                    state = 4;
                    continue;
                }
                case 4: {
                    target[index] = decoded;
                    target = table;
                    index = 6;
                    encoded = "";
                    state = 5;
                    continue;
                }
                case 5: {
                    target[index] = decoded;
                    target = table;
                    index = 7;
                    encoded = "";
                    state = 6;
                    continue;
                }
                case 6: {
                    target[index] = decoded;
                    target = table;
                    index = 8;
                    encoded = "";
                    state = 7;
                    continue;
                }
                case 7: {
                    target[index] = decoded;
                    target = table;
                    index = 9;
                    encoded = "";
                    state = 8;
                    continue;
                }
                case 8: {
                    target[index] = decoded;
                    target = table;
                    index = 10;
                    encoded = "";
                    state = 9;
                    continue;
                }
                case 9: {
                    target[index] = decoded;
                    target = table;
                    index = 11;
                    encoded = "";
                    state = 10;
                    continue;
                }
                case 10: {
                    target[index] = decoded;
                    target = table;
                    index = 12;
                    encoded = "";
                    state = 11;
                    continue;
                }
                case 11: {
                    target[index] = decoded;
                    target = table;
                    index = 13;
                    encoded = "";
                    state = 12;
                    continue;
                }
                case 12: {
                    target[index] = decoded;
                    target = table;
                    index = 14;
                    encoded = "";
                    state = 13;
                    continue;
                }
                case 13: {
                    target[index] = decoded;
                    target = table;
                    index = 15;
                    encoded = "";
                    state = 14;
                    continue;
                }
                case 14: {
                    target[index] = decoded;
                    target = table;
                    index = 16;
                    encoded = "";
                    state = 15;
                    continue;
                }
                case 15: {
                    target[index] = decoded;
                    target = table;
                    index = 17;
                    encoded = "";
                    state = 16;
                    continue;
                }
                case 16: {
                    target[index] = decoded;
                    target = table;
                    index = 18;
                    encoded = "";
                    state = 17;
                    continue;
                }
                case 17: {
                    target[index] = decoded;
                    target = table;
                    index = 19;
                    encoded = "";
                    state = 18;
                    continue;
                }
                case 18: {
                    target[index] = decoded;
                    // Assigned only here, after all 20 slots hold a value.
                    strings = table;
                    break;
                }
                default: {
                    target[index] = decoded;
                    target = table;
                    index = 1;
                    encoded = "";
                    state = 0;
                    continue;
                }
            }
            break;
        }
    }
}
