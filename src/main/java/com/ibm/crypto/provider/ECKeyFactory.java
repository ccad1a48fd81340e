/*
 * Converts between EC key specifications and this package's ECPrivateKey and ECPublicKey classes
 * as a KeyFactorySpi. Private keys are built from PKCS#8 encodings, ECPrivateKeySpec values or RFC
 * 5915 encodings; public keys come from X.509 encodings, ECPublicKeySpec values, or from either
 * private encoding. engineGetKeySpec goes the other way, and engineTranslateKey combines both
 * directions by passing a foreign key through engineGetKeySpec and then a generate method.
 * Construction failures are rethrown as InvalidKeySpecException carrying only the original
 * message.
 */
package com.ibm.crypto.provider;

import ibm.security.internal.spec.RFC5915ECPrivateKeyEncodedKeySpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECKeyFactory
extends KeyFactorySpi {
    /**
     * Filled once by the static initializer and read by fixed index, including the spec class
     * names passed to Class.forName.
     */
    private static final String[] strings;

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                byte[] encoded = ((PKCS8EncodedKeySpec)keySpec).getEncoded();
                return new ECPrivateKey(encoded);
            }
            if (keySpec instanceof ECPrivateKeySpec) {
                ECParameterSpec params = ((ECPrivateKeySpec)keySpec).getParams();
                BigInteger s = ((ECPrivateKeySpec)keySpec).getS();
                return new ECPrivateKey(s, params);
            }
            if (keySpec instanceof RFC5915ECPrivateKeyEncodedKeySpec) {
                return new ECPrivateKey((RFC5915ECPrivateKeyEncodedKeySpec)keySpec);
            }
            throw new InvalidKeySpecException(strings[2]);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof X509EncodedKeySpec) {
                byte[] encoded = ((X509EncodedKeySpec)keySpec).getEncoded();
                return new ECPublicKey(encoded);
            }
            if (keySpec instanceof ECPublicKeySpec) {
                ECParameterSpec params = ((ECPublicKeySpec)keySpec).getParams();
                ECPoint w = ((ECPublicKeySpec)keySpec).getW();
                return new ECPublicKey(w, params);
            }
            // A private-key encoding also yields a public key: the private key is parsed and its
            // getPublicKey result is returned.
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                byte[] encoded = ((PKCS8EncodedKeySpec)keySpec).getEncoded();
                return new ECPrivateKey(encoded).getPublicKey();
            }
            if (keySpec instanceof RFC5915ECPrivateKeyEncodedKeySpec) {
                return new ECPrivateKey((RFC5915ECPrivateKeyEncodedKeySpec)keySpec).getPublicKey();
            }
            throw new InvalidKeySpecException(strings[2]);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(e.getMessage());
        } catch (InvalidParameterSpecException e) {
            throw new InvalidKeySpecException(e.getMessage());
        }
    }

    @Override
    protected KeySpec engineGetKeySpec(Key key, Class clazz) throws InvalidKeySpecException {
        try {
            if (key instanceof java.security.interfaces.ECPrivateKey) {
                Class<?> privateSpecClass = Class.forName(strings[3]);
                Class<?> pkcs8SpecClass = Class.forName(strings[8]);
                Class<?> rfc5915SpecClass = Class.forName(strings[5]);
                if (privateSpecClass.isAssignableFrom(clazz)) {
                    java.security.interfaces.ECPrivateKey privateKey = (java.security.interfaces.ECPrivateKey)key;
                    return new ECPrivateKeySpec(privateKey.getS(), privateKey.getParams());
                }
                if (pkcs8SpecClass.isAssignableFrom(clazz)) {
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                }
                // For the RFC 5915 form, this package's own key encodes itself using the format
                // name in strings[4]. Any other EC private key is first re-parsed from its
                // getEncoded bytes, and a parse failure becomes InvalidKeySpecException.
                if (rfc5915SpecClass.isAssignableFrom(clazz)) {
                    if (key instanceof ECPrivateKey) {
                        return new RFC5915ECPrivateKeyEncodedKeySpec(((ECPrivateKey)key).getEncoded(strings[4]));
                    }
                    try {
                        ECPrivateKey converted = new ECPrivateKey(key.getEncoded());
                        return new RFC5915ECPrivateKeyEncodedKeySpec(converted.getEncoded(strings[4]));
                    } catch (InvalidKeyException e) {
                        throw new InvalidKeySpecException(e.getMessage());
                    }
                }
                // An unsupported spec class raises the same message for both private and public
                // keys.
                throw new InvalidKeySpecException(strings[9]);
            }
            if (key instanceof java.security.interfaces.ECPublicKey) {
                Class<?> publicSpecClass = Class.forName(strings[11]);
                Class<?> x509SpecClass = Class.forName(strings[6]);
                if (publicSpecClass.isAssignableFrom(clazz)) {
                    java.security.interfaces.ECPublicKey publicKey = (java.security.interfaces.ECPublicKey)key;
                    return new ECPublicKeySpec(publicKey.getW(), publicKey.getParams());
                }
                if (x509SpecClass.isAssignableFrom(clazz)) {
                    return new X509EncodedKeySpec(key.getEncoded());
                }
                throw new InvalidKeySpecException(strings[9]);
            }
            // Keys that are neither EC private nor EC public are rejected.
            throw new InvalidKeySpecException(strings[7]);
        } catch (ClassNotFoundException e) {
            // A spec class name that cannot be loaded is reported with the loader's message
            // appended.
            throw new InvalidKeySpecException(strings[10] + e.getMessage());
        }
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        try {
            if (key instanceof java.security.interfaces.ECPrivateKey) {
                if (key instanceof ECPrivateKey) {
                    return key;
                }
                return this.engineGeneratePrivate((ECPrivateKeySpec)this.engineGetKeySpec(key, ECPrivateKeySpec.class));
            }
            if (key instanceof java.security.interfaces.ECPublicKey) {
                if (key instanceof ECPublicKey) {
                    return key;
                }
                return this.engineGeneratePublic((ECPublicKeySpec)this.engineGetKeySpec(key, ECPublicKeySpec.class));
            }
            // Non-EC keys are rejected. Spec failures during the rebuild are reported as
            // InvalidKeyException with a prefixed message.
            throw new InvalidKeyException(strings[1]);
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(strings[0] + e.getMessage());
        }
    }

    static {
        // Builds the 12-entry table the same way: characters are XORed with a mask that repeats
        // every five positions, interned, and stored at slot 0 and then at slots 1 to 11 in order.
        String[] table = new String[12];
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
                switch (i % 5) {
                    case 0: {
                        mask = 56;
                        break;
                    }
                    case 1: {
                        mask = 28;
                        break;
                    }
                    case 2: {
                        mask = 71;
                        break;
                    }
                    case 3: {
                        mask = 4;
                        break;
                    }
                    default: {
                        mask = 49;
                        break;
                    }
                }
                chars[i] = (char)(c ^ mask);
            }
            String decoded = String.valueOf(chars).intern();
            // State -1 writes slot 0, and each numbered state writes the current slot and advances
            // index and state by one.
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
                    // Assigned only once slot 11 is written, so strings is never seen partly
                    // filled.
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
