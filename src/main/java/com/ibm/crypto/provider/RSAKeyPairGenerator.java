/*
 * Generates RSA key pairs whose private half carries the CRT values. The initialize overloads
 * check a requested modulus length and public exponent, then store them with a random source in
 * fields that generateKeyPair later reads. If initialize is never called, the key size stays 2048,
 * the exponent falls back to F4 and a random source is created on first use. Exception messages
 * come from a static table that is built once when the class loads.
 */
package com.ibm.crypto.provider;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;

public final class RSAKeyPairGenerator extends KeyPairGeneratorSpi {
    private int keySize = 2048;
    /**
     * Stays null until an initialize call sets it; generateKeyPair substitutes F4 while it is
     * null.
     */
    private BigInteger publicExponent;
    /**
     * Package-private and null until an initialize call or the first generateKeyPair fills it.
     */
    SecureRandom random = null;
    private static final String[] strings;

    // Messages are stored XOR-encoded and decoded once at class load.
    static {
        String[] encoded = new String[] { "", "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key repeats every five positions, so position 7 gives 7 % 5 = 2 and is
                // combined with 81.
                switch (pos % 5) {
                    case 0:
                        key = 2;
                        break;
                    case 1:
                        key = 40;
                        break;
                    case 2:
                        key = 81;
                        break;
                    case 3:
                        key = 22;
                        break;
                    default:
                        key = 15;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            strings[index] = new String(chars).intern();
        }
    }

    public RSAKeyPairGenerator() {
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
        // A null spec also fails this test and is rejected here.
        if (!(params instanceof RSAKeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException(strings[3]);
        } else {
            RSAKeyGenParameterSpec spec = (RSAKeyGenParameterSpec)params;
            int length = spec.getKeysize();
            // The exponent and random source are stored before the checks below, so if a check
            // throws they keep the new values while keySize keeps its previous one.
            this.publicExponent = spec.getPublicExponent();
            this.random = random;
            // Only whole-byte lengths pass, so 2047 is rejected and 2048 is accepted.
            if (length % 8 != 0) {
                throw new InvalidAlgorithmParameterException(strings[4]);
            } else {
                try {
                    RSAKeyFactory.checkKeyLengths(length, this.publicExponent, RSAKeyFactory.MIN_MODLEN, RSAKeyFactory.MAX_MODLEN);
                } catch (InvalidKeyException e) {
                    // The InvalidKeyException is kept as the cause of the new exception.
                    throw new InvalidAlgorithmParameterException(strings[0], e);
                }

                this.keySize = length;
                if (this.publicExponent == null) {
                    this.publicExponent = RSAKeyGenParameterSpec.F4;
                } else {
                    // Exponents below F0, which is 3, are rejected.
                    if (this.publicExponent.compareTo(RSAKeyGenParameterSpec.F0) < 0) {
                        throw new InvalidAlgorithmParameterException(strings[2]);
                    }

                    // The exponent may not have more bits than the modulus, so a 2048-bit key
                    // accepts an exponent of up to 2048 bits.
                    if (this.publicExponent.bitLength() > length) {
                        throw new InvalidAlgorithmParameterException(strings[1]);
                    }
                }

            }
        }
    }

    @Override
    public void initialize(int length, SecureRandom random) {
        if (length % 8 != 0) {
            throw new InvalidParameterException(strings[4]);
        } else {
            try {
                // The range is checked against F4 because that is the exponent this overload
                // installs.
                RSAKeyFactory.checkKeyLengths(length, RSAKeyGenParameterSpec.F4, RSAKeyFactory.MIN_MODLEN, RSAKeyFactory.MAX_MODLEN);
            } catch (InvalidKeyException e) {
                throw new InvalidParameterException(e.getMessage());
            }

            // The fields change only after every check passes, so a rejected length leaves the
            // previous configuration in place.
            this.keySize = length;
            this.random = random;
            this.publicExponent = RSAKeyGenParameterSpec.F4;
        }
    }

    public void initialize(int length) {
        if (length % 8 != 0) {
            throw new InvalidParameterException(strings[4]);
        } else {
            // keySize is assigned before the range check below, so a length that fails that check
            // still replaces it.
            this.keySize = length;

            try {
                // If the named algorithm is unavailable, the platform's default SecureRandom is
                // used.
                this.random = SecureRandom.getInstance(strings[5]);
            } catch (NoSuchAlgorithmException e) {
                this.random = new SecureRandom();
            }

            this.publicExponent = RSAKeyGenParameterSpec.F4;

            try {
                RSAKeyFactory.checkKeyLengths(this.keySize, this.publicExponent, RSAKeyFactory.MIN_MODLEN, RSAKeyFactory.MAX_MODLEN);
            } catch (InvalidKeyException e) {
                throw new InvalidParameterException(strings[0]);
            }

        }
    }

    @Override
    public KeyPair generateKeyPair() {
        if (this.random == null) {
            this.random = null;

            try {
                this.random = SecureRandom.getInstance(strings[5]);
            } catch (NoSuchAlgorithmException e) {
                this.random = new SecureRandom();
            }
        }

        BigInteger publicExp;
        if (this.publicExponent != null) {
            publicExp = this.publicExponent;
        } else {
            publicExp = RSAKeyGenParameterSpec.F4;
        }

        BigInteger p;
        BigInteger q;
        BigInteger n;
        // The loop ends only by returning a pair or throwing.
        while(true) {
            // Builds a probable prime of exactly keySize/2 bits, with a compositeness chance of at
            // most 2^-10. For 2048 this gives two 1024-bit primes.
            p = new BigInteger(this.keySize / 2, 10, this.random);
            q = new BigInteger(this.keySize / 2, 10, this.random);
            n = p.multiply(q);
            // The product of two 1024-bit primes has either 2047 or 2048 bits, so the short case
            // draws a new pair.
            if (n.bitLength() == this.keySize) {
                BigInteger p1 = p.subtract(BigInteger.ONE);
                BigInteger q1 = q.subtract(BigInteger.ONE);
                BigInteger phi = p1.multiply(q1);
                // e has an inverse only when it is coprime to phi. For example, with e = 3 and p ≡
                // 1 (mod 3), the gcd is 3 and the pair is redrawn.
                if (publicExp.gcd(phi).equals(BigInteger.ONE)) {
                    BigInteger d = publicExp.modInverse(phi);
                    // dP, dQ and qInv = q⁻¹ mod p are the CRT components the private key stores.
                    BigInteger dP = d.mod(p1);
                    BigInteger dQ = d.mod(q1);
                    BigInteger qInv = q.modInverse(p);

                    try {
                        RSAPublicKey pub = new RSAPublicKey(n, publicExp);
                        RSAPrivateCrtKey priv = new RSAPrivateCrtKey(n, d, publicExp, p, q, dP, dQ, qInv);
                        return new KeyPair(pub, priv);
                    } catch (InvalidKeyException e) {
                        // The key constructors' checked exception is rethrown unchecked because
                        // generateKeyPair declares none.
                        throw new ProviderException(e.getMessage());
                    }
                }
            }
        }
    }
}
