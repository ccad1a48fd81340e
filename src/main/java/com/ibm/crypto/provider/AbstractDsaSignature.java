package com.ibm.crypto.provider;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;

abstract class AbstractDsaSignature extends SignatureSpi {
    private final static boolean DEBUG = false;
    // key
    private BigInteger p, q, g, x, y;
    private DSAParams params;

    private final MessageDigest digest;

    private SecureRandom random;

    AbstractDsaSignature(MessageDigest digest) {
        this.digest = digest;
    }

    private static void ignoreMessage(final String message) {
    }

    private static void ignoreException(final Exception e) {
    }

    private static void checkKeySize(final DSAParams params,
            final int digestLength, final String digestName)
            throws InvalidKeyException {
    }

    /**
     * Initialize for signing. See JCA doc
     * 
     * @param privateKey the private key of the identity whose signature is
     *            going to be generated
     * @exception InvalidKeyException if an invalid key is detected (wrong type,
     *                does not verify, unsupported, etc).
     */
    @Override
    protected void engineInitSign(PrivateKey privateKey)
            throws InvalidKeyException {
        if (!(privateKey instanceof DSAPrivateKey)) {
            throw new InvalidKeyException(strings[8] + privateKey);
        }

        DSAPrivateKey priv = (DSAPrivateKey) privateKey;
        DSAParams params = priv.getParams();

        if (params == null) {
            throw new InvalidKeyException(strings[9]);
        }

        if (digest.getAlgorithm() != strings[10]) {
            checkKeySize(params, digest.getDigestLength() * 8,
                    digest.getAlgorithm());
        }

        this.params = params;

        // always set or unset the private key value
        this.x = priv.getX();
        this.y = null;
        // the next nonce takes this init's SecureRandom (appRandom)
        this.random = null;

        p = params.getP();
        q = params.getQ();
        g = params.getG();

        digest.reset();
    }

    /**
     * Initialize for verifying signatures. See JCA doc
     * 
     * @param publicKey the public key of the identity whose signature is going
     *            to be verified
     * @exception InvalidKeyException if an invalid key is detected (wrong type,
     *                does not verify, unsupported, etc).
     */
    @Override
    protected void engineInitVerify(PublicKey publicKey)
            throws InvalidKeyException {
        if (!(publicKey instanceof DSAPublicKey)) {
            throw new InvalidKeyException(strings[15] + publicKey);
        }

        DSAPublicKey pub = (DSAPublicKey) publicKey;
        DSAParams params = pub.getParams();

        if (params == null) {
            throw new InvalidKeyException(strings[14]);
        }

        this.params = params;

        this.x = null;
        this.y = pub.getY();

        p = params.getP();
        q = params.getQ();
        g = params.getG();

        digest.reset();
    }

    /**
     * Update the data to be signed or verified by a byte.
     * 
     * @param oneByte the byte to update
     */
    @Override
    protected void engineUpdate(byte oneByte) {
        digest.update(oneByte);
    }

    /**
     * Update the data to be signed or verified. See JCA doc
     * 
     * @param input the buffer with the data
     * @param offset the offset in the buffer where the data starts
     * @param length the length of data
     */
    @Override
    protected void engineUpdate(final byte[] input, final int offset,
            final int length) {
        this.digest.update(input, offset, length);
    }

    /**
     * Update the data to be signed or verified using the specified ByteBuffer.
     * Processes the <code>data.remaining()</code> bytes starting at
     * <code>data.position()</code>. Upon return, the buffer's position will be
     * equal to its limit; its limit will not have changed.
     * 
     * @param input the ByteBuffer
     */
    @Override
    protected void engineUpdate(ByteBuffer input) {
        digest.update(input);
    }

    /**
     * Generate digital signature bytes
     * 
     * @exception SignatureException if engine is not initialized properly
     * @see DSAParams
     */
    @Override
    protected byte[] engineSign() throws SignatureException {
        BigInteger nonce = generateNonce(q);

        BigInteger r = computeR(p, q, g, nonce);
        BigInteger s = computeS(x, q, r, nonce);

        try {
            DerOutputStream outSeq = new DerOutputStream(100);
            outSeq.putInteger(r);
            outSeq.putInteger(s);

            DerValue resultSeq = new DerValue(DerValue.tag_Sequence,
                    outSeq.toByteArray());

            return resultSeq.toByteArray();

        } catch (final IOException e) {
            throw new SignatureException(strings[11]);
        }
    }

    /**
     * Verify signature against given signature bytes. See JCA doc
     * 
     * @param signature in DER format - SEQUENCE of INTEGERs: r and s
     * @exception SignatureException if engine is not initialized properly
     */
    @Override
    protected boolean engineVerify(byte[] signature) throws SignatureException {
        return engineVerify(signature, 0, signature.length);
    }

    /**
     * Verifies DSA signature which is in the form of SEQUENCE of INTEGER's: r
     * and s
     * 
     * @return verification status
     */
    @Override
    protected boolean engineVerify(final byte[] input, final int offset,
            final int length) throws SignatureException {
        BigInteger r = null, s = null;
        try {
            DerInputStream decoder = new DerInputStream(input, offset, length,
                    false);
            final DerValue[] seq = decoder.getSequence(2);
            if (seq.length != 2 || decoder.available() != 0) {
                throw new IOException(strings[12]);
            }

            r = seq[0].getBigInteger();
            s = seq[1].getBigInteger();

        } catch (final IOException e) {
            throw new SignatureException(strings[12], e);
        }

        // Now we should have r and s
        if (r.signum() < 0) {
            r = new BigInteger(1, r.toByteArray()); // make positive
        }
        if (s.signum() < 0) {
            s = new BigInteger(1, s.toByteArray()); // make positive
        }

        if (r.signum() > 0 && s.signum() > 0
                && r.compareTo(q) == -1 && s.compareTo(q) == -1) {
            BigInteger w = computeInverse(p, q, g, s);
            BigInteger v = computeVerifyValue(y, p, q, g, w, r);

            return v.equals(r);
        } else {
            throw new SignatureException(strings[13]);
        }
    }

    /**
     * @see java.security.Signature#setParameter(String, Object)
     */
    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new InvalidParameterException(strings[7]);
    }

    /**
     * @see java.security.Signature#getParameter(String)
     */
    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        return null; // No parameters
    }

    // /*** Internal utilities code follows ***/

    /*
     * Computing r : g^nonce (mod p) (mod q)
     */
    private BigInteger computeR(BigInteger p, BigInteger q, BigInteger g,
            BigInteger nonce) {
        return g.modPow(nonce, p).mod(q);
    }

    /*
     * Computing s : (x*r + m)/nonce (mod q)
     */
    private BigInteger computeS(BigInteger x, BigInteger q, BigInteger r,
            BigInteger nonce) throws SignatureException {
        byte[] fullDigest;
        try {
            fullDigest = digest.digest();
        } catch (RuntimeException e) {
            throw new SignatureException(e.getMessage());
        }

        final int numBytes = q.bitLength() / 8;
        byte[] digestBytes;
        if (numBytes < fullDigest.length) {
            // NB q may be < 160 bits
            digestBytes = Arrays.copyOfRange(fullDigest, 0, numBytes);
        } else {
            digestBytes = fullDigest;
        }

        BigInteger encodedMessageBI = new BigInteger(1, digestBytes);
        BigInteger nonceInverse = nonce.modInverse(q);

        BigInteger xr = x.multiply(r);
        xr = xr.add(encodedMessageBI);
        xr = xr.multiply(nonceInverse);
        xr = xr.mod(q);

        return xr;
    }

    /*
     * Computing w-1 : (s^-1) (mod q)
     */
    private BigInteger computeInverse(BigInteger p, BigInteger q, BigInteger g,
            BigInteger s) {
        return s.modInverse(q);
    }

    /*
     * Computing v : (((g^u1)(y^u2)) (mod p)) (mod q) where u1 : (w-1 * m)(mod
     * q) and u2 : ((w-1 * r) (mod q)
     */
    private BigInteger computeVerifyValue(BigInteger y, BigInteger p,
            BigInteger q, BigInteger g, BigInteger w, BigInteger r)
            throws SignatureException {
        byte[] fullDigest;
        try {
            fullDigest = digest.digest();
        } catch (RuntimeException e) {
            throw new SignatureException(e.getMessage());
        }

        final int numBytes = q.bitLength() / 8;
        byte[] digestBytes;
        if (numBytes < fullDigest.length) {
            // NB q may be < 160 bits
            digestBytes = Arrays.copyOfRange(fullDigest, 0, numBytes);
        } else {
            digestBytes = fullDigest;
        }

        BigInteger encodedMessageBI = new BigInteger(1, digestBytes);

        BigInteger u1 = encodedMessageBI.multiply(w);
        u1 = u1.mod(q);

        BigInteger u2 = r.multiply(w);
        u2 = u2.mod(q);

        // compute and return the verifyValue
        BigInteger gu1 = g.modPow(u1, p);
        BigInteger yu2 = y.modPow(u2, p);
        BigInteger v = gu1.multiply(yu2);
        v = v.mod(p).mod(q);

        return v;
    }

    protected BigInteger generateNonce(final BigInteger q) {
        final SecureRandom random = getRandom();
        final byte[] rnd = new byte[(q.bitLength() + 7) / 8 + 8];

        random.nextBytes(rnd);

        // -1 to avoid zero; + 1 shift back; the 64 extra random bits keep
        // the modular bias small
        // Note that rejection sampling would probably be better.
        return new BigInteger(1, rnd).mod(q.subtract(BigInteger.ONE))
                .add(BigInteger.ONE);
    }

    /*
     * Gets SecureRandom.
     */
    protected SecureRandom getRandom() {
        if (random == null) {
            if (appRandom != null) {
                // appRandom is set when the caller supplies a SecureRandom
                // at initialization
                random = appRandom;
            } else {
                random = JCAUtil.getSecureRandom();
            }
        }

        return random;
    }

    /*
     * Describes the domain parameters and public value in hex.
     */
    @Override
    public String toString() {
        final int radix = 16;
        String result;

        result = strings[6];

        if (p != null && q != null && g != null) {
            result += strings[4] + p.toString(radix);
            result += strings[3] + q.toString(radix);
            result += strings[5] + g.toString(radix);
        } else {
            result += strings[2];
        }

        if (y != null) {
            result += strings[1] + y.toString(radix);
        }

        if (y == null && x == null) {
            result += strings[0];
        }

        return result;
    }

    private final static String[] strings;
    static {
        String[] decoded = new String[16];
        String[] target = decoded;
        int index = 0;
        String encoded = "";
        int state = -1;
        while (true) {
            int current = state;
            char[] chars = encoded.toCharArray();
            int length = chars.length;

            for (int pos = 0; length > pos; ++pos) {
                char ch = chars[pos];
                int key;
                switch (pos % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 75;
                }
                chars[pos] = (char) (ch ^ key);
            }

            String value = new String(chars).intern();
            switch (current) {
            case 0:
                target[index] = value;
                target = decoded;
                index = 2;
                encoded = "";
                state = 1;
                continue;
            case 1:
                target[index] = value;
                target = decoded;
                index = 3;
                encoded = "";
                state = 2;
                continue;
            case 2:
                target[index] = value;
                target = decoded;
                index = 4;
                encoded = "";
                state = 3;
                continue;
            case 3:
                target[index] = value;
                target = decoded;
                index = 5;
                encoded = "";
                state = 4;
                continue;
            case 4:
                target[index] = value;
                target = decoded;
                index = 6;
                encoded = "";
                state = 5;
                continue;
            case 5:
                target[index] = value;
                target = decoded;
                index = 7;
                encoded = "";
                state = 6;
                continue;
            case 6:
                target[index] = value;
                target = decoded;
                index = 8;
                encoded = "";
                state = 7;
                continue;
            case 7:
                target[index] = value;
                target = decoded;
                index = 9;
                encoded = "";
                state = 8;
                continue;
            case 8:
                target[index] = value;
                target = decoded;
                index = 10;
                encoded = "";
                state = 9;
                continue;
            case 9:
                target[index] = value;
                target = decoded;
                index = 11;
                encoded = "";
                state = 10;
                continue;
            case 10:
                target[index] = value;
                target = decoded;
                index = 12;
                encoded = "";
                state = 11;
                continue;
            case 11:
                target[index] = value;
                target = decoded;
                index = 13;
                encoded = "";
                state = 12;
                continue;
            case 12:
                target[index] = value;
                target = decoded;
                index = 14;
                encoded = "";
                state = 13;
                continue;
            case 13:
                target[index] = value;
                target = decoded;
                index = 15;
                encoded = "";
                state = 14;
                continue;
            case 14:
                target[index] = value;
                break;
            default:
                target[index] = value;
                target = decoded;
                index = 1;
                encoded = "";
                state = 0;
                continue;
            }
            break;
        }
        strings = decoded;
    }
}
