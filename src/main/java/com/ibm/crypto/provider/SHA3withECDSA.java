/*
 * Implements ECDSA signing and verification over a MessageDigest obtained from named algorithm and
 * provider strings. An init method must run first: it stores the key, copies the curve parameters
 * that both paths read, and resets the digest, after which engineUpdate feeds message bytes.
 * Signing draws a nonce unless one has been fixed through engineSetParameter, and emits a DER
 * SEQUENCE of r and s. Verifying parses that form and rebuilds the point from the generator and
 * public key with ECUtils.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

public class SHA3withECDSA extends SignatureSpi {

    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_SIGN = 1;
    private static final int STATE_VERIFY = 2;

    /**
     * Both init methods set this; the sign and verify paths do not read it.
     */
    private int state = STATE_UNINITIALIZED;
    private MessageDigest digest;
    private ECParameterSpec params;
    private EllipticCurve curve;

    // curve parameters, set on init
    private ECPoint generator;
    private BigInteger order;
    private int cofactor;
    private int fieldSize;

    // for signing
    private BigInteger privateS;

    // for verifying
    private ECPoint publicPoint;

    /**
     * An optional fixed signing scalar; when null, a random one is drawn for each signature.
     */
    private BigInteger nonce;

    /**
     * The algorithm name comes from strings[3] and the provider from strings[2]; either lookup
     * failing aborts construction.
     */
    public SHA3withECDSA() throws NoSuchAlgorithmException, NoSuchProviderException {
        digest = MessageDigest.getInstance(strings[3], strings[2]);
    }

    /**
     * No parameter can be read; every call throws.
     */
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException();
    }

    /**
     * Only an ECPrivateKey is accepted, and its scalar S is kept for signing.
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        if (!(privateKey instanceof java.security.interfaces.ECPrivateKey)) {
            throw new InvalidKeyException(strings[6] + privateKey);
        }

        state = STATE_SIGN;
        java.security.interfaces.ECPrivateKey ecPrivateKey = (java.security.interfaces.ECPrivateKey) privateKey;

        privateS = ecPrivateKey.getS();

        params = ecPrivateKey.getParams();
        if (params == null) {
            throw new InvalidKeyException(strings[0]);
        }

        this.curve = params.getCurve();
        this.generator = params.getGenerator();
        this.order = params.getOrder();
        this.cofactor = params.getCofactor();
        this.fieldSize = curve.getField().getFieldSize();

        // Resetting here drops any partial input, so the signature covers only data fed after
        // init.
        digest.reset();
    }

    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        if (!(publicKey instanceof java.security.interfaces.ECPublicKey)) {
            throw new java.security.InvalidKeyException(strings[1] + publicKey);
        }

        state = STATE_VERIFY;
        java.security.interfaces.ECPublicKey ecPublicKey = (java.security.interfaces.ECPublicKey) publicKey;

        publicPoint = ecPublicKey.getW();

        // A key without curve parameters is rejected, because signing and verifying need the
        // order, generator and field size.
        params = ecPublicKey.getParams();
        if (params == null) {
            throw new java.security.InvalidKeyException(strings[0]);
        }

        this.curve = params.getCurve();
        this.generator = params.getGenerator();
        this.order = params.getOrder();
        this.cofactor = params.getCofactor();
        // Verification needs the field size to trim the hash the same way signing did.
        this.fieldSize = curve.getField().getFieldSize();
        digest.reset();
    }

    /**
     * A null value clears the fixed nonce, and a String is parsed as a decimal BigInteger to
     * become it; any other name or type throws UnsupportedOperationException, which also wraps
     * parse failures.
     */
    protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
        if ("".equals(param)) {
            if (value == null) {
                nonce = null;
                return;
            } else if (value instanceof String) {
                try {
                    nonce = new BigInteger((String) value);
                    return;
                } catch (Exception e) {
                    throw new UnsupportedOperationException(e);
                }
            }
        }

        throw new UnsupportedOperationException();
    }

    protected byte[] engineSign() throws SignatureException {
        // Each call signs with a newly created SecureRandom.
        return signWithRandom(new java.security.SecureRandom());
    }

    /**
     * Computes s = k^-1 · (e + r·d) mod n, with r taken from the x-coordinate of k·G mod n.
     */
    protected byte[] signWithRandom(java.security.SecureRandom random) throws SignatureException {

        // digest() finishes the hash and resets the MessageDigest for the next message.
        byte[] hash = digest.digest();

        byte[] signature = null;
        BigInteger randomNumber;

        // generate a random number and set Nu = randomNumber
        if (nonce == null) {
            // A fieldSize-bit value is redrawn until it falls in 2..n-1, so the nonce is neither 0
            // nor 1 and lies below the order.
            while (true) {
                randomNumber = new BigInteger(fieldSize, random);
                if (randomNumber.compareTo(order) < 0 && randomNumber.compareTo(BigInteger.ONE) > 0) {
                    break;
                }
            }
        } else {
            randomNumber = nonce;
        }

        ECPoint P = ECUtils.scalarMultiply(randomNumber, generator, curve);
        BigInteger Rx = P.getAffineX();

        BigInteger r = Rx.mod(order);

        // truncate hash block to the left most qlen bits
        if ((hash.length << 3) > fieldSize) {
            // Keeps the first fieldSize/8 bytes; for example, a 64-byte hash with a 256-bit field
            // is cut to its first 32 bytes.
            byte[] temp = new byte[fieldSize >> 3];
            System.arraycopy(hash, 0, temp, 0, temp.length);
            hash = temp;
        }

        BigInteger hashValue = new BigInteger(1, hash);
        // The hash is read as an unsigned integer before the signing equation is applied.
        BigInteger S = modInverse(randomNumber, order).multiply(hashValue.add(r.multiply(privateS))).mod(order);

        try {
            // r and S are written as DER INTEGERs into a 100-byte starting buffer, then wrapped in
            // a SEQUENCE.
            com.ibm.security.util.DerOutputStream outSeq = new com.ibm.security.util.DerOutputStream(100);
            outSeq.putInteger(r);
            outSeq.putInteger(S);

            signature = new com.ibm.security.util.DerValue(com.ibm.security.util.DerValue.tag_Sequence, outSeq.toByteArray()).toByteArray();
        } catch (java.io.IOException e) {
            throw new SignatureException(strings[5]);
        }

        return signature;
    }

    protected void engineUpdate(byte toUpdate) throws SignatureException {
        digest.update(toUpdate);
    }

    protected void engineUpdate(byte[] buffer, int offset, int len) throws SignatureException {
        digest.update(buffer, offset, len);
    }

    /**
     * Accepts when (u1·G + u2·Q).x mod n equals r, where u1 = e/s and u2 = r/s mod n.
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {

        byte[] hash = digest.digest();

        BigInteger r;
        BigInteger s;

        try {
            com.ibm.security.util.DerInputStream inSeq = new com.ibm.security.util.DerInputStream(sigBytes, 0, sigBytes.length, false);
            // Exactly two values with no trailing bytes are required; otherwise a
            // SignatureException carrying strings[4] is thrown.
            com.ibm.security.util.DerValue[] values = inSeq.getSequence(2);
            if (values.length != 2 || inSeq.available() != 0) {
                throw new java.io.IOException(strings[4]);
            }

            r = values[0].getInteger();
            s = values[1].getInteger();

        } catch (java.io.IOException e) {
            throw new SignatureException(strings[4], e);
        }

        // Values of r or s outside 1..n-1 give false instead of an exception.
        if (r.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (s.compareTo(BigInteger.ZERO) <= 0)
            return false;
        if (r.compareTo(this.order) >= 0)
            return false;
        if (s.compareTo(this.order) >= 0)
            return false;

        // truncate hash block to the left most qlen bits
        if ((hash.length << 3) > fieldSize) {
            // This is the same byte cut that signing applies, so both sides use the same e.
            byte[] temp = new byte[fieldSize >> 3];
            System.arraycopy(hash, 0, temp, 0, temp.length);
            hash = temp;
        }

        // e is read as unsigned; both scalars are reduced mod n before the point multiplications.
        BigInteger Usig = (new BigInteger(1, hash)).multiply(modInverse(s, this.order)).mod(this.order);
        BigInteger Vsig = r.multiply(modInverse(s, this.order)).mod(this.order);

        ECPoint point1 = ECUtils.scalarMultiply(Usig, generator, curve);
        ECPoint point2 = ECUtils.scalarMultiply(Vsig, publicPoint, curve);
        ECPoint P = ECUtils.addPoints(point1, point2, curve);

        BigInteger Xsig = P.getAffineX().mod(order);

        return Xsig.compareTo(r) == 0;
    }

    /**
     * Inverts b modulo modulus using the Extended Euclidean Algorithm; a zero b makes the first
     * divide throw.
     */
    private BigInteger modInverse(BigInteger b, BigInteger modulus) {

        // The Extended Euclidean Algorithm
        BigInteger Quotient;
        BigInteger A = modulus;
        BigInteger B = b;
        BigInteger V = BigInteger.ZERO;
        BigInteger W = BigInteger.ONE;

        // Trace with b = 3 and modulus = 7: after the first step B = 1 and V = 1, after the second
        // B = 0 and V = -2; the result is -2 mod 7 = 5.
        do {
            Quotient = A.divide(B);
            BigInteger TempB = B;
            B = A.subtract(Quotient.multiply(B));
            A = TempB;

            BigInteger TempW = W;
            W = V.subtract(Quotient.multiply(W));
            V = TempW;

        } while (B.compareTo(java.math.BigInteger.ZERO) > 0);

        // The mod maps a negative V into the range 0..modulus-1.
        return V.mod(modulus);
    }

    /**
     * The messages and the digest and provider names used above, indexed 0 through 6.
     */
    private static final String[] strings = new String[7];
    // XOR-decode the message strings
    static {
        java.lang.String a = "";
        int i = -1;
        decode:
        while (true) {
            char[] chars = a.toCharArray();
            for (int j = 0, length = chars.length; j < length; j++) {
                // The XOR key cycles through five values by position modulo 5.
                switch (j % 5) {
                case 0:
                    chars[j] = (char) (chars[j] ^ 0x3D);
                    continue;
                case 1:
                    chars[j] = (char) (chars[j] ^ 0x71);
                    continue;
                case 2:
                    chars[j] = (char) (chars[j] ^ 0x53);
                    continue;
                case 3:
                    chars[j] = (char) (chars[j] ^ 0x21);
                    continue;
                default:
                    chars[j] = (char) (chars[j] ^ 0x4E);
                }
            }

            // i begins at -1, so default fills slot 0 first; each case then advances one slot
            // until case 5 fills slot 6 and exits.
            switch (i) {
            default:
                strings[0] = new java.lang.String(chars).intern();
                i = 0;
                a = "";
                continue;
            case 0:
                strings[1] = new java.lang.String(chars).intern();
                i = 1;
                a = "";
                continue;
            case 1:
                strings[2] = new java.lang.String(chars).intern();
                i = 2;
                a = "";
                continue;
            case 2:
                strings[3] = new java.lang.String(chars).intern();
                i = 3;
                a = "";
                continue;
            case 3:
                strings[4] = new java.lang.String(chars).intern();
                i = 4;
                a = "";
                continue;
            case 4:
                strings[5] = new java.lang.String(chars).intern();
                i = 5;
                a = "";
                continue;
            case 5:
                strings[6] = new java.lang.String(chars).intern();
                break decode;
            }
        }
    }
}
