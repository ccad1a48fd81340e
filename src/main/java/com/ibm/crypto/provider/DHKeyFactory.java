package com.ibm.crypto.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;

/**
 * This class implements a Diffie-Hellman key factory.
 */

public final class DHKeyFactory extends KeyFactorySpi {
    private static final String[] strings = {
        unscramble(""), unscramble(""), unscramble(""),
        unscramble(""), unscramble(""), unscramble(""),
        unscramble(""), unscramble(""), unscramble(""),
    };

    /*
     * Reverses the XOR masking applied to the string constants.
     */
    private static String unscramble(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0: mask = 126; break;
                case 1: mask = 76; break;
                case 2: mask = 126; break;
                case 3: mask = 7; break;
                default: mask = 29; break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Creates a DHKeyFactory object.
     */
    public DHKeyFactory() {
        super();
    }

    /**
     * Generates a public key object from the provided key specification.
     * @param keySpec 		The specification (key material) of the public key. 
     * @return      	  	The public key.
     * @exception InvalidKeySpecException  if the key specification is inappropriate for this key factory to produce a public key.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof DHPublicKeySpec) {
                DHPublicKeySpec spec = (DHPublicKeySpec)keySpec;
                return new DHPublicKey(spec.getY(), spec.getP(), spec.getG());
            }
            if (keySpec instanceof X509EncodedKeySpec) {
                return new DHPublicKey(((X509EncodedKeySpec)keySpec).getEncoded());
            }
            throw new InvalidKeySpecException(strings[4]);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(strings[4]);
        }
    }

    /**
     * Generates a private key object from the provided key specification.
     * @param keySpec 		The specification (key material) of the private key. 
     * @return      	  	The private key.
     * @exception InvalidKeySpecException  if the key specification is inappropriate for this key factory to produce a private key.
     */

    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof DHPrivateKeySpec) {
                DHPrivateKeySpec spec = (DHPrivateKeySpec)keySpec;
                return new DHPrivateKey(spec.getX(), spec.getP(), spec.getG());
            }
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                return new DHPrivateKey(((PKCS8EncodedKeySpec)keySpec).getEncoded());
            }
            throw new InvalidKeySpecException(strings[4]);
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException(strings[4]);
        }
    }

    /**
     * Returns a specification (key material) of the given key object.
     * The keySpec argument identifies the specification class in which the key material is to be returned. 
     * @return 			  The key material in the requested specification.
     * @exception InvalidKeySpecException  if the requested key specification is inappropriate for the given key, or the given key cannot be dealt with (e.g., the given key has an unrecognized algorithm  or format).
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
        try {
            if (key instanceof javax.crypto.interfaces.DHPublicKey) {
                Class spec1 = Class.forName(strings[6]);
                Class spec2 = Class.forName(strings[3]);
                if (spec1.isAssignableFrom(keySpec)) {
                    javax.crypto.interfaces.DHPublicKey pubKey = (javax.crypto.interfaces.DHPublicKey)key;
                    DHParameterSpec dhSpec = pubKey.getParams();
                    return new DHPublicKeySpec(pubKey.getY(), dhSpec.getP(), dhSpec.getG());
                } 
                else if (spec2.isAssignableFrom(keySpec)) {
                    return new X509EncodedKeySpec(key.getEncoded());
                } 
                else throw new InvalidKeySpecException(strings[4]);
            } 
            else if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
                Class spec1 = Class.forName(strings[1]);
                Class spec2 = Class.forName(strings[5]);
                if (spec1.isAssignableFrom(keySpec)) {
                    javax.crypto.interfaces.DHPrivateKey priKey = (javax.crypto.interfaces.DHPrivateKey)key;
                    DHParameterSpec dhSpec = priKey.getParams();
                    return new DHPrivateKeySpec(priKey.getX(), dhSpec.getP(), dhSpec.getG());
                }
                else if (spec2.isAssignableFrom(keySpec)) {
                    return new PKCS8EncodedKeySpec(key.getEncoded());
                } 
                else throw new InvalidKeySpecException(strings[4]);
            } 
            else throw new InvalidKeySpecException(strings[2]);
        } catch (ClassNotFoundException e) {
            throw new InvalidKeySpecException(strings[0] + e.getMessage()); 
        }

    }
    
    /**
     * Translates a key object, whose provider may be unknown or potentially untrusted, into a corresponding key object of this key factory.
     * @param key 			The key whose provider is unknown or untrusted.
     * @return      	  	The translated key.
     * @exception InvalidKeyException      if the given key cannot be processed by this key factory.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        try {
            if (!(key instanceof javax.crypto.interfaces.DHPublicKey)) {
                if (key instanceof javax.crypto.interfaces.DHPrivateKey) {
                    if (key instanceof DHPrivateKey) return key;
                    else return engineGeneratePrivate((DHPrivateKeySpec)engineGetKeySpec(key, DHPrivateKeySpec.class));
                } 
                else throw new InvalidKeyException(strings[8]);
            } 
            else {
                if (key instanceof DHPublicKey)
                    return key;
                else
                    return engineGeneratePublic((DHPublicKeySpec)engineGetKeySpec(key, DHPublicKeySpec.class));
            }
        } catch (InvalidKeySpecException e) {
            throw new InvalidKeyException(strings[7]);
        }
    }

}
