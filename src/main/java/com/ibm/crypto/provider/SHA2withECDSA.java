/*
 * Produces and checks ECDSA signatures: bytes fed through engineUpdate go into a MessageDigest,
 * and the finished hash is then signed with a private scalar or checked against a public point.
 * One of the two init methods must run first, since each loads the curve, generator, order and
 * field size that signing and verifying share, and resets the digest. Signatures are DER SEQUENCEs
 * of two INTEGERs, r and s. Elliptic-curve point arithmetic is delegated to ECUtils, and modular
 * inverses come from the private Extended Euclidean helper.
 */
package com.ibm.crypto.provider;

import java.security.MessageDigest;
import java.security.SignatureSpi;

public class SHA2withECDSA extends SignatureSpi {

    private static final int STATE_UNINITIALIZED = 0;
    private static final int STATE_SIGN = 1;
    private static final int STATE_VERIFY = 2;

    /**
     * Records which init method ran last; both init methods set it before loading the key's
     * parameters.
     */
    private int state = STATE_UNINITIALIZED;
    private MessageDigest digest;
    private java.security.spec.ECParameterSpec params;
    private java.security.spec.EllipticCurve curve;

    // curve parameters, set on init
    private java.security.spec.ECPoint generator;
    private java.math.BigInteger order;
    private int cofactor;
    private int fieldSize;

    // for signing
    private java.math.BigInteger privateS;

    // for verifying
    private java.security.spec.ECPoint publicPoint;

    /**
     * When non-null, signWithRandom signs with this scalar instead of drawing a random one;
     * engineSetParameter sets and clears it.
     */
    private java.math.BigInteger nonce;

    /**
     * Fails at construction if the digest algorithm or provider named by the decoded strings
     * cannot be found.
     */
    public SHA2withECDSA() throws java.security.NoSuchAlgorithmException, java.security.NoSuchProviderException {
        digest = java.security.MessageDigest.getInstance(strings[3], strings[4]);
    }

    /**
     * Every parameter name is rejected; there is nothing to read back.
     */
    protected Object engineGetParameter(String param) throws java.security.InvalidParameterException {
        throw new java.lang.UnsupportedOperationException();
    }

    /**
     * Accepts only ECPrivateKey, whose scalar S becomes the signing key.
     */
    protected void engineInitSign(java.security.PrivateKey privateKey) throws java.security.InvalidKeyException {
        if (!(privateKey instanceof java.security.interfaces.ECPrivateKey)) {
            throw new java.security.InvalidKeyException(strings[6] + privateKey);
        }

        state = STATE_SIGN;
        java.security.interfaces.ECPrivateKey ecPrivateKey = (java.security.interfaces.ECPrivateKey) privateKey;

        privateS = ecPrivateKey.getS();

        params = ecPrivateKey.getParams();
        if (params == null) {
            throw new java.security.InvalidKeyException(strings[0]);
        }

        this.curve = params.getCurve();
        this.generator = params.getGenerator();
        this.order = params.getOrder();
        this.cofactor = params.getCofactor();
        // The field's bit length sizes the random nonce and limits how many hash bits are used.
        this.fieldSize = curve.getField().getFieldSize();

        // Discards bytes fed before this init, so the digest covers only data that follows it.
        digest.reset();
    }

    protected void engineInitVerify(java.security.PublicKey publicKey) throws java.security.InvalidKeyException {
        if (!(publicKey instanceof java.security.interfaces.ECPublicKey)) {
            throw new java.security.InvalidKeyException(strings[1] + publicKey);
        }

        state = STATE_VERIFY;
        java.security.interfaces.ECPublicKey ecPublicKey = (java.security.interfaces.ECPublicKey) publicKey;

        publicPoint = ecPublicKey.getW();

        params = ecPublicKey.getParams();
        if (params == null) {
            throw new java.security.InvalidKeyException(strings[0]);
        }

        this.curve = params.getCurve();
        this.generator = params.getGenerator();
        this.order = params.getOrder();
        this.cofactor = params.getCofactor();
        this.fieldSize = curve.getField().getFieldSize();
        digest.reset();
    }

    /**
     * Only the single accepted parameter name is handled: null clears the fixed nonce, and a
     * String is parsed as a decimal integer to become it. Any other name or value type, or an
     * unparsable string, ends in UnsupportedOperationException.
     */
    protected void engineSetParameter(String param, Object value) throws java.security.InvalidParameterException {
        if ("".equals(param)) {
            if (value == null) {
                nonce = null;
                return;
            } else if (value instanceof String) {
                try {
                    nonce = new java.math.BigInteger((String) value);
                    return;
                } catch (Exception e) {
                    throw new java.lang.UnsupportedOperationException(e);
                }
            }
        }

        throw new java.lang.UnsupportedOperationException();
    }

    protected byte[] engineSign() throws java.security.SignatureException {
        // A fresh SecureRandom is created for each signature.
        return signWithRandom(new java.security.SecureRandom());
    }

    /**
     * Signs the accumulated hash as s = k^-1 · (e + r·d) mod n, where k is the nonce, r is the
     * x-coordinate of k·G reduced mod n, e is the hash and d is the private scalar.
     */
    protected byte[] signWithRandom(java.security.SecureRandom random) throws java.security.SignatureException {

        // digest() completes the hash and resets the digest, so the next message starts empty.
        byte[] hash = digest.digest();

        byte[] signature = null;
        java.math.BigInteger randomNumber;

        // generate a random number and set Nu = randomNumber
        if (nonce == null) {
            // Draws uniform values of fieldSize bits until one lies strictly between 1 and the
            // order; for example, with a 256-bit field every draw is below 2^256 and is kept only
            // if it is at least 2 and below n.
            while (true) {
                randomNumber = new java.math.BigInteger(fieldSize, random);
                if (randomNumber.compareTo(order) < 0 && randomNumber.compareTo(java.math.BigInteger.ONE) > 0) {
                    break;
                }
            }
        } else {
            randomNumber = nonce;
        }

        java.security.spec.ECPoint pointR = ECUtils.scalarMultiply(randomNumber, generator, curve);
        java.math.BigInteger Rx = pointR.getAffineX();

        java.math.BigInteger r = Rx.mod(order);

        // truncate hash block to the left most qlen bits
        if ((hash.length << 3) > fieldSize && fieldSize != 239) {
            // With a 64-byte digest and a 256-bit field, 512 > 256, so the value is shifted right
            // by 256 and only its top 256 bits remain.
            hash = new java.math.BigInteger(1, hash).shiftRight((hash.length << 3) - fieldSize).toByteArray();
        }

        java.math.BigInteger hashValue = new java.math.BigInteger(1, hash);
        // hashValue is read as unsigned, so any extra sign byte from toByteArray above does not
        // change its value.
        java.math.BigInteger S = modInverse(randomNumber, order).multiply(hashValue.add(r.multiply(privateS))).mod(order);

        try {
            // The DER encoder starts with a 100-byte buffer; r and S are written as INTEGERs and
            // then wrapped in a SEQUENCE tag.
            com.ibm.security.util.DerOutputStream outSeq = new com.ibm.security.util.DerOutputStream(100);
            outSeq.putInteger(r);
            outSeq.putInteger(S);

            signature = new com.ibm.security.util.DerValue(com.ibm.security.util.DerValue.tag_Sequence, outSeq.toByteArray()).toByteArray();
        } catch (java.io.IOException e) {
            throw new java.security.SignatureException(strings[5]);
        }

        return signature;
    }

    protected void engineUpdate(byte toUpdate) throws java.security.SignatureException {
        digest.update(toUpdate);
    }

    protected void engineUpdate(byte[] buffer, int offset, int len) throws java.security.SignatureException {
        digest.update(buffer, offset, len);
    }

    /**
     * Recomputes R = u1·G + u2·Q from the signature and public point Q, and accepts only if R's
     * x-coordinate mod n equals r.
     */
    protected boolean engineVerify(byte[] sigBytes) throws java.security.SignatureException {

        byte[] hash = digest.digest();

        java.math.BigInteger r;
        java.math.BigInteger s;

        try {
            // The signature must decode to exactly two DER values with no bytes left over;
            // anything else becomes a SignatureException.
            com.ibm.security.util.DerInputStream inSeq = new com.ibm.security.util.DerInputStream(sigBytes, 0, sigBytes.length, false);
            com.ibm.security.util.DerValue[] values = inSeq.getSequence(2);
            if (values.length != 2 || inSeq.available() != 0) {
                throw new java.io.IOException(strings[2]);
            }

            r = values[0].getInteger();
            s = values[1].getInteger();

        } catch (java.io.IOException e) {
            throw new java.security.SignatureException(strings[2], e);
        }

        // An r or s outside 1..n-1 makes verification return false rather than throw.
        if (r.compareTo(java.math.BigInteger.ZERO) <= 0)
            return false;
        if (s.compareTo(java.math.BigInteger.ZERO) <= 0)
            return false;
        if (r.compareTo(this.order) >= 0)
            return false;
        if (s.compareTo(this.order) >= 0)
            return false;

        java.math.BigInteger Esig = new java.math.BigInteger(1, hash);

        // truncate hash block to the left most qlen bits
        if ((hash.length << 3) > fieldSize && fieldSize != 239) {
            Esig = Esig.shiftRight((hash.length << 3) - fieldSize);
        }

        // u1 = e·s^-1 mod n and u2 = r·s^-1 mod n, matching the signing equation solved for R.
        java.math.BigInteger Usig = Esig.multiply(modInverse(s, this.order)).mod(this.order);
        java.math.BigInteger Vsig = r.multiply(modInverse(s, this.order)).mod(this.order);

        java.security.spec.ECPoint comb1 = ECUtils.scalarMultiply(Usig, generator, curve);
        java.security.spec.ECPoint comb2 = ECUtils.scalarMultiply(Vsig, publicPoint, curve);

        java.security.spec.ECPoint pointR = ECUtils.addPoints(comb1, comb2, curve);
        java.math.BigInteger Xsig = pointR.getAffineX().mod(order);

        return Xsig.compareTo(r) == 0;
    }

    /**
     * Returns b^-1 mod modulus by the Extended Euclidean Algorithm; b must be nonzero, or the
     * first divide throws ArithmeticException.
     */
    private java.math.BigInteger modInverse(java.math.BigInteger b, java.math.BigInteger modulus) {

        // The Extended Euclidean Algorithm
        java.math.BigInteger Quotient;
        java.math.BigInteger A = modulus;
        java.math.BigInteger B = b;
        java.math.BigInteger V = java.math.BigInteger.ZERO;
        java.math.BigInteger W = java.math.BigInteger.ONE;

        // Example with b = 3 and modulus = 7: the quotient 2 gives B = 1 and W = -2; the quotient
        // 3 gives B = 0 and V = -2. The loop stops, and -2 mod 7 = 5, since 3·5 = 15 ≡ 1.
        do {
            Quotient = A.divide(B);
            java.math.BigInteger TempB = B;
            B = A.subtract(Quotient.multiply(B));
            A = TempB;

            java.math.BigInteger TempW = W;
            W = V.subtract(Quotient.multiply(W));
            V = TempW;

        } while (B.compareTo(java.math.BigInteger.ZERO) > 0);

        // V may be negative after the loop; mod brings it into 0..modulus-1.
        return V.mod(modulus);
    }

    /**
     * Holds the decoded messages and the digest and provider names, filled in index order by the
     * block below.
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
                // Each char is XORed with a key that repeats every five positions.
                switch (j % 5) {
                case 0:
                    chars[j] = (char) (chars[j] ^ 0x06);
                    continue;
                case 1:
                    chars[j] = (char) (chars[j] ^ 0x4B);
                    continue;
                case 2:
                    chars[j] = (char) (chars[j] ^ 0x29);
                    continue;
                case 3:
                    chars[j] = (char) (chars[j] ^ 0x43);
                    continue;
                default:
                    chars[j] = (char) (chars[j] ^ 0x2A);
                }
            }

            // i starts at -1, so the first pass hits default and fills strings[0]; each later case
            // fills the next slot, and case 5 fills strings[6] and leaves the loop.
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
