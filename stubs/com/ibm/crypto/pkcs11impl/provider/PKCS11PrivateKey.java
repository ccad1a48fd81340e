/*
 * Stand-in for the outside class com.ibm.crypto.pkcs11impl.provider.PKCS11PrivateKey: a key held on a PKCS#11
 * hardware token. No token is rebuilt here, so no such key is ever made; CipherServiceImpl only asks
 * whether a key is one and whether it is marked sensitive.
 */
package com.ibm.crypto.pkcs11impl.provider;

public abstract class PKCS11PrivateKey implements java.security.PrivateKey {

    private static final long serialVersionUID = 1L;

    /** Whether the token keeps the key's value from leaving it. */
    public abstract boolean getSensitive();
}
